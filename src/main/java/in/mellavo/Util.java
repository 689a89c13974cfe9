/*
 * Schedules the game's local notification alarms, builds app file paths, forwards purchase
 * verification results to Flutter and reports the last process exit reason. setContext must be
 * called first, because every alarm, path and service method reads the shared static context.
 * setupDailyAlarm clears request codes 1 to 9 except 5, then re-registers four daily slot alarms
 * and the one-shot timestamp alarms for the tournament, river race and D0 notifications. Each
 * alarm targets AlarmReceiver with the notification type as its PendingIntent request code, so a
 * later registration for the same type replaces the earlier one. Game timestamps are treated as
 * seconds and multiplied by 1000 before scheduling.
 */
package in.mellavo;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.ApplicationExitInfo;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.adjust.sdk.purchase.ADJPVerificationInfo;
import com.adjust.sdk.purchase.ADJPVerificationState;
import com.adjust.sdk.purchase.AdjustPurchase;
import com.adjust.sdk.purchase.OnADJPVerificationFinished;

import in.mellavo.common.Analytics;
import in.mellavo.common.PSUtil;
import in.mellavo.common.Track;
import in.mellavo.common.flutter.FlutterBridge;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements the purchase-verification callback, so adjustPurchaseVerification can pass a fresh
 * instance as the listener for onVerificationFinished.
 */
public class Util implements OnADJPVerificationFinished {
    private static Game game;
    private static Context context = null;

    public static boolean sendJSCallBack(String functionName, String msg) {
        return false;
    }

    public static void setContext(Context c){
        context = c;
    }

    /**
     * Starts fetching the advertising ID and the Firebase app instance ID used by analytics.
     */
    public static void init() {
        // Fetch ADV ID for analytics
        PSUtil.fetchAdvId();
        Analytics.fetchFirebaseAppInstanceId();
    }

    /**
     * Rebuilds every scheduled notification from the current Game state, and is a no-op when no
     * context has been set.
     */
    public static void setupDailyAlarm() {
        if (context == null) {
            Log.i("wordsearch", "notif: Context not set in setupDailyAlarm");
            return;
        }
        Game game = null;
        try {
            // Game must have a context before Game.get() can be used, so the shared context is
            // handed over first when needed.
            if(!Game.isContextSet()) {
                Game.setContext(context);
            }
            game = Game.get();
        } catch(Exception e) {

        }

        //cancel older notifs
        cancelOlderPendingIntents(1,10);

        // The same random minute is used for all four slots, so each daily notification fires at
        // its slot hour plus that minute.
        int randomMin = game.getNotifRandomMinute();

        // The variant picks the slot hours: 9:30, 17, 13 and 19 in the variant, otherwise 13, 17,
        // 18 and 19.
        int slot1 = game.isInNotifOptsVariant() ? 9 : 13;
        int slot2 = game.isInNotifOptsVariant() ? 17 : 17;
        int slot3 = game.isInNotifOptsVariant() ? 13 : 18;
        int slot4 = game.isInNotifOptsVariant() ? 19 : 19;

        // main slot notifs
         setSlotNotifAlarm(1, slot1, game.isInNotifOptsVariant() ? 30 : 0, randomMin, 0);
         setSlotNotifAlarm(2, slot2, 0, randomMin, 0);
         setSlotNotifAlarm(3, slot3, 0, randomMin, 0);
         setSlotNotifAlarm(4, slot4, 0, randomMin, 0);

        // setting up wisdom tournament notifs
        if(game.isInWisdomTournamentVariant()) {
            if(game.isWisdomTournamentStartedForUser()) {
                long tournamentEndTime = game.getWisdomTournamentEndTime();
                // Timestamps here are seconds, so 4 * 60 * 60 = 14400 puts the warning four hours
                // before the tournament end.
                long tournamentAboutToEndTime = tournamentEndTime - 4 * 60 * 60;
                long currentTimestamp = PSUtil.getCurrentTimestamp();
                //send about to end alarm
                if(tournamentAboutToEndTime != 0 && currentTimestamp < tournamentAboutToEndTime) {
                    setTimestampNotifAlarm(6, 1000 * tournamentAboutToEndTime, 0);
                }
                //send end alarm
                if(tournamentEndTime != 0 && currentTimestamp < tournamentEndTime) {
                    setTimestampNotifAlarm(7, 1000 * tournamentEndTime, 0);
                }
            }
        }

        //river race notif, only if it falls before the race ends
        if(game.getRiverRaceNotifTimeStamp() != 0 && game.getRiverRaceNotifTimeStamp() <= game.getRiverRaceEndTime()){
            setTimestampNotifAlarm(8, 1000 * game.getRiverRaceNotifTimeStamp(), 0);
        }

        //Set D0/D1 notif only if user is in experiment
        //valid for cohort 0 and a notif time not after tomorrow midnight
        if(game.isValidD0D1NotifExperiment() && game.getCohortOfUser() == 0 && game.getD0NotifTimeStamp() != 0 && game.getD0NotifTimeStamp() <= getTomorrowsMidnightTimestamp()) {
            setTimestampNotifAlarm(9, 1000 * game.getD0NotifTimeStamp(), 0);
        }
    }

    /**
     * Fires a one-shot type-5 alarm about five seconds from now, reusing the slot scheduler with
     * extraMinute 0.
     */
    public static void sendTestNotif() {
        Calendar currentTime = Calendar.getInstance();
        currentTime.add(Calendar.SECOND, 5); // schedule notif 5 seconds later
        setSlotNotifAlarm(5, currentTime.get(Calendar.HOUR_OF_DAY), 0 ,currentTime.get(Calendar.MINUTE), currentTime.get(Calendar.SECOND));
    }

    /**
     * set slot-based alarm
     * @param type type of notification
     * @param hour24 the hour part in 24 h clock format. Eg: 5 PM is 17
     * @param extraMinute minutes added on top of the minute part
     * @param randomMinute the minute part of the notif time
     * @param second the second part of the notif time
     * @return if successfully set the alarm
     */
    public static boolean setSlotNotifAlarm(int type, int hour24, int extraMinute, int randomMinute, int second) {
        // The PendingIntent is identified by this component plus the request code type, so each
        // type owns one alarm slot that re-registering overwrites.
        Intent schedulerIntent = new Intent(context, AlarmReceiver.class);
        schedulerIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        //putting extra info for notif logging
        JSONObject info = new JSONObject();
        try {
            info.put("type", type);
            info.put("setTime", Long.toString(PSUtil.getCurrentTimestamp()));
        } catch (Exception e) {
            Analytics.logException(e);
        }
        Bundle b = new Bundle();
        b.putString("info", info.toString() );
        schedulerIntent.putExtras(b);

        PendingIntent schedulerPendingIntent;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent for this type,
            // so the receiver sees the latest type and setTime.
            schedulerPendingIntent = PendingIntent.getBroadcast(context, type, schedulerIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        else {
            schedulerPendingIntent = PendingIntent.getBroadcast(context, type, schedulerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Adds the extra minutes and carries into the hour, e.g. randomMinute 45 plus extraMinute
        // 30 gives 75, which becomes hour 10, minute 15 for slot 9.
        if(extraMinute != 0) {
            randomMinute += extraMinute;
            if (randomMinute >= 60) {
                hour24++;
                randomMinute %= 60;
            }
        }

        Calendar alarmCalendar = Calendar.getInstance();
        int currentHour = alarmCalendar.get(Calendar.HOUR_OF_DAY);
        int currentMinute = alarmCalendar.get(Calendar.MINUTE);
        // If today's slot time is already reached, the first alarm starts tomorrow, e.g. at 17:20
        // a 17:10 slot rolls to the next day. Type 5 never rolls over, so the test alarm stays
        // five seconds out.
        if(type!=5 && (( currentHour == hour24 && currentMinute >= randomMinute) || currentHour > hour24) ) { //schedule for the next day
            alarmCalendar.add(Calendar.DATE, 1);
        }
        alarmCalendar.set(Calendar.HOUR_OF_DAY, hour24);
        alarmCalendar.set(Calendar.MINUTE, randomMinute);
        alarmCalendar.set(Calendar.SECOND, second);

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling first removes any earlier schedule for this request code before the new one
        // is set.
        manager.cancel(schedulerPendingIntent);


        //if the notif is a test notif then we set alarm only for once
        if(type != 5) {
            // RTC alarms use wall-clock time and do not wake the device, and the inexact daily
            // repeat lets the system batch deliveries.
            manager.setInexactRepeating(AlarmManager.RTC, alarmCalendar.getTimeInMillis(),
                    AlarmManager.INTERVAL_DAY, schedulerPendingIntent);
        }
        else {
            manager.set(AlarmManager.RTC, alarmCalendar.getTimeInMillis(), schedulerPendingIntent);
        }

        Log.i("wordsearch", "notif: Setting up alarm in Android: " + type + " " + alarmCalendar.getTime());
        return true;
    }

    /**
     * set exact timestamp based alarm
     * @param type type of notification
     * @param timestamp the time of notif in timestamp in milis
     * @param numberOfMinuteBefore how many minutes before the timestamp the notif fires
     * @return if successfully set the alarm
     */
    public static boolean setTimestampNotifAlarm(int type, long timestamp, int numberOfMinuteBefore) {
        Intent schedulerIntent = new Intent(context, AlarmReceiver.class);
        schedulerIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        //putting extra info for notif logging
        JSONObject info = new JSONObject();
        try {
            info.put("type", type);
            info.put("setTime", Long.toString(PSUtil.getCurrentTimestamp()));
        } catch (Exception e) {
            Analytics.logException(e);
        }
        Bundle b = new Bundle();
        b.putString("info", info.toString());
        schedulerIntent.putExtras(b);

        PendingIntent schedulerPendingIntent;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            schedulerPendingIntent = PendingIntent.getBroadcast(context, type, schedulerIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        else {
            schedulerPendingIntent = PendingIntent.getBroadcast(context, type, schedulerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Calendar alarmCalendar = Calendar.getInstance();

        // timestamp is in milliseconds, e.g. numberOfMinuteBefore 10 moves the alarm 600000 ms
        // earlier.
        alarmCalendar.setTimeInMillis(timestamp - (numberOfMinuteBefore * 60 * 1000));

        // Times at or before now are rejected with false and no alarm is set.
        if(alarmCalendar.compareTo(Calendar.getInstance()) <= 0) {
            return false;
        }

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.cancel(schedulerPendingIntent);
        manager.set(AlarmManager.RTC, alarmCalendar.getTimeInMillis(), schedulerPendingIntent);

        Log.i("wordsearch", "notif: Setting up alarm in Android: " + type + " " + alarmCalendar.getTime());
        return true;
    }

    /**
     * Cancels request codes from startRange up to endRange, exclusive of endRange, skipping 5 so a
     * pending test notification survives. The intent matches the ones used when scheduling, and
     * PendingIntent matching ignores extras, so no extras are needed here.
     */
    private static void cancelOlderPendingIntents(int startRange, int endRange){
        Log.d("wordsearch", "notif: cancelling older pending alarms in range " + startRange + ":" + endRange);
        for(int i=startRange; i<endRange; i++){
            if(i == 5){ //test notification
                continue;
            }
            try {
                Intent schedulerIntent = new Intent(context, AlarmReceiver.class);
                schedulerIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                PendingIntent schedulerPendingIntent;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    schedulerPendingIntent = PendingIntent.getBroadcast(context, i, schedulerIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                }
                else {
                    schedulerPendingIntent = PendingIntent.getBroadcast(context, i, schedulerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                manager.cancel(schedulerPendingIntent);
            } catch (Exception e){
                Track.trackCounterNative("local", "alarm", e.toString(), "fail_cancel", "","", "", "", "");
                Log.d("wordsearch", "notif: some error occured while cancelling alarms");
                // After the first failure, the error is tracked once and the remaining codes are
                // left untouched.
                break;
            }
        }
    }

    public static String getFlutterFilePath(String fileName){
        // Paths sit under the app_flutter folder inside the app data directory from
        // getFilesDirPath.
        return getFilesDirPath() + "/app_flutter/flutter-" + fileName;
    }

    public static String getDownloadedFilePath(String fileName){
        return getFilesDirPath() + "/app_flutter/22/" + fileName;
    }

    public static String getFilesDirPath(){
        // The parent of the files directory is the app's own data directory, not the files folder
        // itself.
        return context.getFilesDir().getParentFile().getAbsolutePath();
    }

    /**
     * Reads the stream line by line and appends "\n" after each line, so CRLF endings become LF
     * and non-empty output ends with a newline. Any read error yields an empty string.
     */
    public static String convertStreamToString(InputStream is) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            reader.close();
            return sb.toString();
        } catch (Exception e) {
            Log.i("wordsearch", "game: convertStreamToString exception " + e.getMessage());
            return "";
        }
    }

    public static int getDayOfYear(){
        return Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Verification runs asynchronously, and its result arrives in onVerificationFinished on the
     * new Util instance.
     */
    public static void adjustPurchaseVerification(String sku, String transactionId, String receipt){
        AdjustPurchase.verifyPurchase(
            sku,
            transactionId,
            receipt,
            new Util());
    }
    public static void cancelAllNotifications() {
        // Removes every notification this app has posted, including those shown from the alarms
        // above.
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    @Override
    public void onVerificationFinished(ADJPVerificationInfo answer) {
        // Any state other than passed, failed or unknown is reported as "Not verified".
        String status = "Not verified";
        if (answer.getVerificationState() == ADJPVerificationState.ADJPVerificationStatePassed) {
            status = "Passed";
        } else if(answer.getVerificationState() == ADJPVerificationState.ADJPVerificationStateFailed) {
            status = "Failed";
        }else if(answer.getVerificationState() == ADJPVerificationState.ADJPVerificationStateUnknown) {
            status = "Unknown";
        }
        try{
            JSONObject obj  = new JSONObject();
            obj.put("route", "native");
            obj.put("action", "adjustPurchaseVerification");
            obj.put("status", status);
            // The result goes to the Flutter module as a JSON message with route "native" and
            // action "adjustPurchaseVerification". Errors while building or sending it are
            // ignored.
            FlutterBridge.sendDataToFlutterModule(obj.toString(), false, true);
        }catch (Exception e) {

        }
    }

    /**
     * Process exit records exist only on Android R and later, so older versions report nothing.
     */
    public static void trackLastSessionCloseReason() {
        try{
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                // With pid 0 and maxNum 0, all recorded exits for the package are returned, newest
                // first, so the first element is the most recent close.
                List<ApplicationExitInfo> exitReasons = activityManager.getHistoricalProcessExitReasons("in.mellavo.wordsearch", 0, 0);
                Iterator<ApplicationExitInfo> iterator = exitReasons.iterator();
                //send only latest
                if(iterator.hasNext()) {
                    ApplicationExitInfo exitInfo = iterator.next();
                    Log.d("wordsearch", "exit info: reason: " + exitInfo.getReason() + ", timestamp: " + exitInfo.getTimestamp() + ", description: " + exitInfo.getDescription());
                    Track.trackCounterImmediate("debug", "app_close_reason", String.valueOf(exitInfo.getReason()), String.valueOf(exitInfo.getTimestamp()), exitInfo.getDescription(), "", "", "", "");
                }
            }
        }
        catch (Exception e) {
            Track.trackCounterImmediate("debug", "app_close_reason_err", e.toString(), "","","", "", "", "");
        }

    }

    /**
     * Returns the seconds timestamp at the start of tomorrow by adding the seconds left today to
     * now, e.g. at 22:30:15 it adds 86400 - 79200 - 1800 - 15 = 5385.
     */
    public static long getTomorrowsMidnightTimestamp() {
        Calendar cal = Calendar.getInstance();
        long hour = cal.get(Calendar.HOUR_OF_DAY);
        long minute = cal.get(Calendar.MINUTE);
        long second = cal.get(Calendar.SECOND);

        // seconds left until the end of today
        long timeRemaining = 86400L - 3600*hour - 60 * minute - second;

        return PSUtil.getCurrentTimestamp() + timeRemaining;
    }
}
