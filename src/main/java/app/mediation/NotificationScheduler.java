/*
 * Schedules local-notification alarms that AlarmManager delivers as broadcasts to AlarmReceiver,
 * using the static context that setContext must provide before any alarm method runs. Each alarm's
 * request code is its notification type, so scheduling a type again replaces its earlier alarm,
 * and cancelPendingAlarms can find alarms by type alone. setupDailyAlarms first clears the older
 * alarms, then sets four daily repeating alarms through scheduleAlarm and some one-shot alarms
 * through scheduleAlarmAt, based on timestamps read from GameState. The class also serves as the
 * callback for purchase verification and sends the result to Flutter.
 */
package app.mediation;

import android.app.AlarmManager;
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

import in.mellavo.AlarmReceiver;
import in.mellavo.GameState;
import in.mellavo.common.TrackingManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;

import org.json.JSONObject;

import app.server.FlutterBridge;
import app.support.ErrorReporter;
import app.support.NativeBridge;

/**
 * Schedules daily alarms for the native notification system.
 */
public class NotificationScheduler implements OnADJPVerificationFinished {

    /**
     * Set by GameBridge.init and GameBridge.reschedule; the scheduling, cancelling and path
     * methods all dereference it.
     */
    private static Context appContext;

    /**
     * A new instance is passed as the callback, so the outcome arrives in onVerificationFinished.
     */
    public static void verifyPurchase(String sku, String purchaseToken, String developerPayload) {
        AdjustPurchase.verifyPurchase(sku, purchaseToken, developerPayload, new NotificationScheduler());
    }

    public static void cancelAllNotifications() {
        ((NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    /**
     * Rebuilds every alarm: types 1 to 9 except 5 are cancelled, types 1 to 4 are set to repeat
     * daily, and types 6 to 9 are set once when their GameState conditions hold. GameState gets
     * the scheduler's context first if it has none.
     */
    public static void setupDailyAlarms() {
        if (appContext == null) {
            Log.i("wordsearch", "notif: Context not set in setupDailyAlarm");
            return;
        }
        GameState gs = null;
        try {
            if (!GameState.isContextReady()) {
                GameState.setAppContext(appContext);
            }
            gs = GameState.getInstance();
        } catch (Exception e) { }
        cancelPendingAlarms(1, 10);
        // The same random minute is added to each daily slot.
        int randomMin = gs.getNotifRandomMinute();

        // The minute values here go into scheduleAlarm's offset parameter and randomMin goes into
        // its minute parameter. For example, novice mode with randomMin 45 gives 9 h, offset 30,
        // minute 45, and scheduleAlarm turns that into 10:15.
        int startHour15to24 = gs.isNoviceMode()? 9:13;
        int startMin15to24 = gs.isNoviceMode()? 30:0;

        int startHour25to35 = 17;
        int startMin25to35 = 0;

        int startHour36to60 = gs.isNoviceMode()? 13:18;
        int startMin36to60 = gs.isNoviceMode()? 0:0;

        int startHour60plus = 19;
        int startMin60plus = 0;
        scheduleAlarm(1, startHour15to24, startMin15to24,  randomMin, 0);
        scheduleAlarm(2, startHour25to35, startMin25to35,  randomMin, 0);
        scheduleAlarm(3, startHour36to60,  startMin36to60,  randomMin, 0);
        scheduleAlarm(4, startHour60plus, startMin60plus, randomMin, 0);
        // Both wait flags must be set. Type 6 fires four hours before the wait ends, at 14400
        // seconds earlier: a wait end of 100000 gives 85600. Type 7 fires when the wait ends.
        if(gs.isWaitToView() && gs.isWaitToSkipUnlock()) {
            long wtv = gs.getWaitEndTime();
            long wtvNotif = wtv - 60 * 60 * 4;
            long gameTime = NativeBridge.getSeconds();
            // Only times still ahead of the current game seconds are scheduled; the seconds are
            // multiplied by 1000 because scheduleAlarmAt takes milliseconds.
            if(wtvNotif!=0 && gameTime < wtvNotif) {
                scheduleAlarmAt(6, wtvNotif * 1000L, 0);
            }
            if(wtv!=0 && gameTime < wtv) {
                scheduleAlarmAt(7, wtv * 1000L, 0);
            }
        }
        // Type 8 is set only when a revive request time exists and is not after the revive end
        // time.
        if (gs.getReviveRequestTime()!=0 && gs.getReviveRequestTime() <= gs.getReviveEndTime()) {
            scheduleAlarmAt(8,  gs.getReviveRequestTime() * 1000L, 0);
        }
        // Type 9 needs the feature flag, zero coins, and a next time that is set and falls no
        // later than the coming midnight.
        if(gs.isVd0d1Enabled() && gs.getCoinsOnHand() == 0 && gs.getDay0NextTime()!=0 &&
                gs.getDay0NextTime() <= secondsUntilMidnight()){
            scheduleAlarmAt(9, gs.getDay0NextTime() * 1000L, 0);
        }
    }

    /**
     * The upper bound is exclusive, so (1, 10) covers types 1 to 9.
     */
    private static void cancelPendingAlarms(int fromNotifType, int toNotifType) {
        Log.d("wordsearch", "notif: cancelling older pending alarms in range " + fromNotifType + ":" + toNotifType);
        for (int notifType = fromNotifType; notifType < toNotifType; ++notifType) {
            if(notifType==5) {
                // Type 5 is the test notification and is not cancelled here
                continue;
            }
            try {
                // The intent has no extras, but PendingIntent matching ignores extras, so it finds
                // the alarm that scheduleAlarm or scheduleAlarmAt set with the same request code.
                Intent alarmIntent = new Intent(appContext, AlarmReceiver.class);
                alarmIntent.setFlags(PendingIntent.FLAG_NO_CREATE);
                PendingIntent pendingIntentAlarm;
                if (Build.VERSION.SDK_INT >= 23) {
                    pendingIntentAlarm = PendingIntent.getBroadcast(appContext, notifType, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    pendingIntentAlarm = PendingIntent.getBroadcast(appContext, notifType, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(pendingIntentAlarm);
            } catch (Exception e) {
                // The first failure is tracked and stops the loop, so the types after it stay
                // scheduled.
                TrackingManager.forceUpdateTracking("local", "alarm", e.toString(), "fail_cancel" , "", "", "", "", "");
                Log.d("wordsearch", "notif: some error occured while cancelling alarms");
                break;
            }
        }
    }

    public static int getDayOfYear() {
        Calendar calendar = Calendar.getInstance(); // creates calendar
        return calendar.get(Calendar.DAY_OF_YEAR); // return the day of the year
    }

    /**
     * The parent of the files directory is the app's data directory.
     */
    public static String getAppDataDir() {
        return appContext.getFilesDir().getParentFile().getAbsolutePath();
    }

    /**
     * For example, "x.json" maps to the data directory plus "/app_flutter/flutter-x.json".
     */
    public static String getFlutterPath(String fileName) {
        return getAppDataDir() + "/app_flutter/flutter-" + fileName;
    }

    /**
     * Each line gets a trailing newline, the last one included. Any read error gives back an empty
     * string.
     */
    public static String readStream(InputStream is) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line;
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

    /**
     * Returns the current seconds plus the seconds left in the local day, which is the time of the
     * next midnight. At 22:30:00, 86400 - 79200 - 1800 leaves 5400.
     */
    public static long secondsUntilMidnight() {
        Calendar now = Calendar.getInstance();
        long secondsLeftFromNow =
                60*60*24
                        - now.get(Calendar.HOUR_OF_DAY) * 3600
                        - now.get(Calendar.MINUTE) * 60
                        - now.get(Calendar.SECOND);
        return NativeBridge.getSeconds() + secondsLeftFromNow;
    }

    public static void initGameServices() {
        NativeBridge.init();
        ErrorReporter.init();
    }

    /**
     * Calls scheduleAlarm with type 5, the current hour, offset 0, and the minute and second of
     * five seconds from now. Type 5 is never moved to the next day, so it fires within seconds.
     */
    public static void scheduleTestNotification() {
        Calendar calNow = Calendar.getInstance();
        calNow.add(Calendar.SECOND, 5);
        scheduleAlarm(5, calNow.get(Calendar.HOUR_OF_DAY), 0, calNow.get(Calendar.MINUTE), calNow.get(Calendar.SECOND));
    }
    /**
     * Returns false for every name and value.
     */
    public static boolean isFeatureEnabled(String methodName, String value) { return false; }

    public static void setContext(Context context) {
        appContext = context;
    }

    /**
     * Sets a daily repeating alarm, or a one-shot alarm for type 5, at startHour:startMin plus
     * startOffsetMins. The extras carry JSON with the type and the current seconds as setTime.
     */
    public static boolean scheduleAlarm(int notifType, int startHour, int startOffsetMins, int startMin, int startSec) {
        Intent alarmIntent = new Intent(appContext, AlarmReceiver.class);
        alarmIntent.setFlags(PendingIntent.FLAG_NO_CREATE);
        JSONObject storageObj = new JSONObject();
        try {
            storageObj.put("type", notifType);
            storageObj.put("setTime", Long.toString(NativeBridge.getSeconds()));
        } catch (Exception e) {
            ErrorReporter.logException(e);
        }

        Bundle data = new Bundle();
        data.putString("info", storageObj.toString());
        alarmIntent.putExtras(data);

        PendingIntent pendingIntentAlarm;
        if (Build.VERSION.SDK_INT >= 23) {
            pendingIntentAlarm = PendingIntent.getBroadcast(appContext, notifType, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntentAlarm = PendingIntent.getBroadcast(appContext, notifType, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        int setStartHour = startHour;
        int setStartMin = startMin;

        // A sum of 60 or more moves to the next hour, for example 9 h and 45 + 30 gives 10:15.
        if (startOffsetMins != 0) {
            // Apply the minute offset
            setStartMin += startOffsetMins;
            if (setStartMin >= 60) {
                setStartHour += 1;
                setStartMin %= 60;}
        }
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY); //24 hours format
        int current = calendar.get(Calendar.MINUTE);
        // A time of day that has already passed today moves to tomorrow; at 10:20 a 10:15 slot is
        // set for the next day.
        if (((hour == setStartHour && current >= setStartMin) || hour > setStartHour) && notifType!= 5) {
            //after start of the current day
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        calendar.set(Calendar.HOUR_OF_DAY, setStartHour);
        calendar.set(Calendar.MINUTE, setStartMin);
        calendar.set(Calendar.SECOND, startSec);

        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        // Cancelling before setting keeps only one alarm for this type.
        alarmManager.cancel(pendingIntentAlarm); // Clean the existing alarms

        // The test notification fires once, the others repeat daily
        if(notifType==5){
            // The test alarm fires once; the other types use setInexactRepeating with
            // INTERVAL_DAY, so the system may shift their delivery.
            alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntentAlarm);
        } else {
            alarmManager.setInexactRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntentAlarm);
        }
        Log.i("wordsearch", "notif: Setting up alarm in Android: " + notifType + " " + calendar.getTime());
        return true;
    }

    /**
     * timeRequested is in milliseconds and startOffsetMins is subtracted from it. The alarm is set
     * only if the result is still in the future, and false is returned when it is not.
     */
    public static boolean scheduleAlarmAt(int notifType, long timeRequested, int startOffsetMins) {
        Intent alarmIntent = new Intent(appContext, AlarmReceiver.class);
        alarmIntent.setFlags(PendingIntent.FLAG_NO_CREATE);
        JSONObject storageObj = new JSONObject();
        try {
            storageObj.put("type", notifType);
            storageObj.put("setTime", Long.toString(NativeBridge.getSeconds()));
        } catch (Exception e) {
            ErrorReporter.logException(e);
        }

        Bundle data = new Bundle();
        data.putString("info", storageObj.toString());
        alarmIntent.putExtras(data);

        PendingIntent pendingIntentAlarm;
        if (Build.VERSION.SDK_INT >= 23) {
            pendingIntentAlarm = PendingIntent.getBroadcast(appContext, notifType, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntentAlarm = PendingIntent.getBroadcast(appContext, notifType, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeRequested - startOffsetMins * 60 * 1000); // time is in milliseconds
        if(calendar.compareTo(Calendar.getInstance()) > 0) {
            AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntentAlarm);
            alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntentAlarm);
            Log.i("wordsearch", "notif: Setting up alarm in Android: " + notifType + " " + calendar.getTime());
            return true;
        }
        return false;
    }

    /**
     * Turns the verification state into "Passed", "Failed", "Unknown" or "Not verified" and sends
     * it to Flutter with route "native"; any error while building or sending is ignored.
     */
    @Override
    public void onVerificationFinished(ADJPVerificationInfo verificationInfo) {
        String verificationState;
        if (verificationInfo.getVerificationState() == ADJPVerificationState.ADJPVerificationStatePassed) {
            verificationState = "Passed";
        } else if (verificationInfo.getVerificationState() == ADJPVerificationState.ADJPVerificationStateFailed) {
            verificationState = "Failed";
        } else if (verificationInfo.getVerificationState() == ADJPVerificationState.ADJPVerificationStateUnknown) {
            verificationState = "Unknown";
        } else {
            verificationState = "Not verified";
        }
        try {
            JSONObject obj = new JSONObject();
            obj.put("route", "native");
            obj.put("action", "adjustPurchaseVerification");
            obj.put("status", verificationState);
            FlutterBridge.sendOrQueue(obj.toString(), false, true);
        } catch (Exception e) { }
    }
}
