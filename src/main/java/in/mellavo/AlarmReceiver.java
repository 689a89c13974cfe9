/*
 * Turns a scheduled alarm broadcast into at most one local notification for a word-search game.
 * onReceive reads the JSON "info" extra and derives the player's day state from the Game config:
 * current or lapsed, and a cohort or lapsed-day tag. It then applies a night quiet window and
 * dispatches on the alarm type to a sender. Each sender picks a numeric copy id, configureContent
 * turns it into texts (optionally overridden from a JSON config loaded first), and
 * showNotification applies the app-open and daily-limit gates, then posts and tracks it. State is
 * shared through instance fields set in onReceive and the "notifPrefs" shared preferences; when
 * the app is not live, the process is ended two minutes later.
 */
package in.mellavo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import in.mellavo.wordsearch.R;

import app.mediation.AppInfo;

import in.mellavo.common.Analytics;
import in.mellavo.common.Controller;
import in.mellavo.common.PSUtil;
import in.mellavo.common.Track;
import in.mellavo.wordsearch.MainActivity;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.loader.FlutterLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * The per-alarm fields below are filled in onReceive before any sender reads them, so the senders
 * are only meaningful when called from there.
 */
public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Static flag written through setAppLive; it decides whether showNotification drops a send
     * because the app is open and whether scheduleExitIfBackground ends the process.
     */
    private static boolean appLive;
    /**
     * Written through setAppPaused; a live but paused app still receives notifications, because
     * the app-open gate needs both live and not paused.
     */
    private static boolean appPaused = false;
    private Context context = null;
    /**
     * Text overrides keyed by copy id as a decimal string; loadNotifConfig always replaces it with
     * at least an empty object, so configureContent can call has on it once loading has run.
     */
    private JSONObject notifConfig;
    /**
     * Alarm type read from the "type" key; it selects the sender and is reported as the slot in
     * every tracking call.
     */
    private int notifType = 0;
    /**
     * Copy id chosen by a sender and passed to configureContent; zero means none chosen, which
     * sendLNotif uses to detect that no schedule entry matched.
     */
    private int notifId = 0;
    /**
     * Tracking tag: "C" plus consecutive logins for current players, or "L" plus lapsed days
     * otherwise, for example "C3" or "L6".
     */
    private String trackDay = "";
    private int lastLogin = 0;
    private int cohortDay = 0;
    /**
     * Holds the day of year minus one; lapsedDays, the current-player test and isShieldEligible
     * all compare lastLogin against this value.
     */
    private int curDay = 0;
    /**
     * Days between the last login and the field curDay, minus one, wrapped into a positive number
     * across the year end.
     */
    private int lapsedDays = 0;
    private boolean isCurrentPlayer = false;
    /**
     * Static, so once one alarm has initialised Analytics, later alarms in the same process also
     * report exceptions even if their own init fails.
     */
    public static boolean loggingReady = false;
    /**
     * Game snapshot fetched once per alarm in onReceive; every sender reads its variants, streaks
     * and timestamps from it.
     */
    Game gameConfig;

    // when true, the app-open and daily limit checks are skipped
    private boolean bypassLimits = true;

    public static void setAppLive(boolean z)
    {
        appLive = z;
    }

    public static void setAppPaused(boolean z){
        appPaused = z;
    }

    /**
     * Runs the whole pipeline for one alarm; any exception inside the outer try is reported and
     * logged, after which the background exit is scheduled. The early returns for missing extras,
     * missing info and the quiet window leave before that final line, so those paths schedule no
     * exit.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            this.context = context;

            // If Analytics fails to initialise, loggingReady is left as it was and the failure is
            // ignored, so the alarm still proceeds.
            try {
                Analytics.init(context);
                loggingReady = true;
            } catch (Exception ignored) {

            }

            // Every helper receives the context before Game.get and the tracking calls below run.
            PSUtil.setContext(context);
            Controller.setContext(context);
            Game.setContext(context);
            Util.setContext(context);
            Track.setContext(context);

            // gameConfig must be set before loadNotifConfig, which reads the text-notification
            // variant and file path from it.
            gameConfig = Game.get();

            Bundle extras = intent.getExtras();
            if (extras == null) {
                Track.trackCounterNative("local","bundle_null","","","","","","1","");
                return;
            }

            String info = extras.getString("info");

            if (info == null) {
                Track.trackCounterNative("local","info_null","","","","","","1","");
                return;
            }
            // Loading happens before info is parsed, so notifConfig is set even when the parse on
            // the next line throws a JSONException into the outer catch, as a missing "type" key
            // does at getInt.
            loadNotifConfig();

            JSONObject data = new JSONObject(info);

            notifType = data.getInt("type");

            // setTime is only echoed into tracking; a missing key or a read error gives an empty
            // string, and a read error is also reported.
            String setTime;
            try {
                if (data.has("setTime"))
                {
                    setTime = data.getString("setTime");
                    if(setTime == null)
                        setTime = "";
                } else
                    setTime = "";
            }
            catch (Exception e)
            {
                setTime = "";
                Analytics.logException(e);
            }

            Track.trackCounterNative("local", "alarm_received",
                    setTime, "",
                    notifType + "", "", "", "1", "");

            Log.i("wordsearch", "notif: alarm received: " + notifType);

            // Limits are switched on only here, after the alarm has been tracked; from now on
            // showNotification applies the app-open and daily-limit gates unless sendBrainNotif
            // turns them back off.
            bypassLimits = false;

            // The local curDay is the raw day of year, while the field keeps it minus one.
            // Example: day 100 gives a field value of 99, and with lastLogin 95, lapsedDays is 99
            // - 95 - 1 = 3.
            int curDay = Util.getDayOfYear();
            lastLogin = gameConfig.getLastLogin();
            cohortDay = gameConfig.getConsecutiveLogins();
            this.curDay = curDay - 1;
            lapsedDays = this.curDay - lastLogin - 1;
            // Wraps across the year end using 365 days. Example: field curDay 2 and lastLogin 360
            // give 2 - 360 - 1 = -359, plus 365 gives 6.
            if (lapsedDays < 0)
                lapsedDays += 365;
            // Current means a lastLogin of zero, a login on the field day or the day before, or a
            // wrapped gap of zero. Example: field curDay 0 with lastLogin 364 gives -365 + 365 =
            // 0, so that player stays current across the year end. A lastLogin equal to the field
            // day gives -1 and then 364, but the explicit equality check still makes that player
            // current.
            isCurrentPlayer = (lastLogin == 0) || (lastLogin == this.curDay) || (lastLogin == this.curDay - 1) ||
                    lapsedDays == 0;

            if (isCurrentPlayer)
                trackDay = "C" + cohortDay;
            else
                trackDay = "L" + lapsedDays;

            Log.d("wordsearch", "notif: lastLogin" + lastLogin + ", curDay" + this.curDay +
                    ", lapsedDays" + lapsedDays + ", curPlayer" + isCurrentPlayer + ", trackDay" + trackDay);

            // Hour from 0 to 23 in the device's default time zone.
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

            // do not send nudges between 11PM and 7AM
            if(!isDcType() && (hour >= 23 || hour < 7)){
                // Types 8 and 9 are exempt through isDcType; any other type arriving between 23:00
                // and 06:59 is tracked with the reason early_or_late and dropped.
                Log.d("wordsearch", "notif: NO-NOTIF :: " + NotSentReason.EARLY_OR_LATE);
                Track.trackCounterNative("local", "not_sent",
                        trackDay, "",
                        notifType + "", "", NotSentReason.EARLY_OR_LATE.name().toLowerCase(),
                        "1", "");
                return;
            }

            // trigger_notif is counted for every alarm that passes the quiet window, even when the
            // sender later drops it or the type matches no case.
            Track.trackCounterNative("local", "trigger_notif",
                    trackDay, "",
                    notifType + "", "", "",
                    "1", "");

            Log.d("wordsearch", "notif: notif params: " + lastLogin + ": " + cohortDay + ": " + this.curDay
                    + ": " + lapsedDays + ": " + isCurrentPlayer + ": " + trackDay);

            // Types 1 and 3 share sendDailyReminder and its twelve-hour gap. A type outside 1 to 9
            // sends nothing and records no not_sent counter.
            switch (notifType) {
                case 1:
                    sendHintNotif();
                    break;
                case 2:
                    sendPuzzleNotif();
                    break;
                case 3:
                    sendCountryNotif();
                    break;
                case 4: // daily challenge
                    sendDcNotif();
                    break;
                case 5: // brain training
                    sendBrainNotif();
                    break;
                case 6:
                    sendEventAboutToEndNotif();
                    break;
                case 7:
                    sendEventEndNotif();
                    break;
                case 8:
                    maybeSendRiverRaceNotif();
                    break;
                case 9: //day 0
                    sendDay0Notif();
                    break;
            }

        } catch (Exception e) {
            // Exceptions from any sender also land here, so a failure while building or posting
            // ends only this alarm.
            handleException(e);
            Log.i("wordsearch","notif: exception " + e.getMessage());
        }
        scheduleExitIfBackground();
    }

    /**
     * Type 1 takes the same daily reminder path as type 3; the only difference is in sendCNotif,
     * which picks copy 9 for type 3 and copy 10 otherwise.
     */
    void sendHintNotif() {
        sendDailyReminder();
    }

    /**
     * Type 2 is handled entirely by sendWeekendEventNotif.
     */
    void sendPuzzleNotif() {
        sendWeekendEventNotif();
    }

    void sendCountryNotif() {
        sendDailyReminder();
    }

    /**
     * Picks a copy for a lapsed player from a fixed schedule of lapsed days: a table for days
     * below 27, then every 14 days from day 27 (daily challenge or hint copy) and every 14 days
     * from day 34 (hint copy). lapsedDays is at least 1 here, since a gap of zero counts as
     * current. Table days that branch on a variant may pick nothing, and the zero check after the
     * table catches that.
     */
    void sendLNotif()
    {
        if (lapsedDays < 27)
        {
            // Days 15 to 21 and day 26 have no case and go to default, which tracks no_match and
            // returns.
            switch (lapsedDays)
            {
                case 1:
                    // The broken-streak copy 21 takes precedence over hint copy 1 on days 1, 2 and
                    // 6, and on day 4 when the welcome-back experiment is not valid.
                    if(isStreakBroken())
                        notifId = 21;
                    else
                        notifId = 1;
                    break;
                case 2:
                    if (isStreakBroken())
                        notifId = 21;
                    else {
                        // Daily challenge copies 7 and 8 alternate through the stored last type: a
                        // stored 0 gives 7, sending 7 stores 1 so the next one is 8, and sending 8
                        // stores 0 again.
                        if (gameConfig.shouldShowDailyChallengeNotifForLUsers()) {
                            notifId = getLastDcNotifType() == 0 ? 7 : 8;
                        } else {
                            notifId = 1;
                        }
                    }
                    break;
                case 3:
                    // Outside the daily rewards variant notifId stays 0, so nothing is sent on
                    // this day; the same holds on day 8 and, without welcome-back, on day 11.
                    if(gameConfig.isInDailyRewardsVariant())
                        notifId = 5;
                    break;
                case 4:
                    // The welcome-back copy 26 takes precedence on days 4, 5, 10, 11, 23 and 25
                    // whenever that experiment is valid.
                    if (gameConfig.isValidWelcomeBackExperiment())
                        notifId = 26;
                    else {
                        if (isStreakBroken())
                            notifId = 21;
                        else {
                            notifId = 1;
                        }
                    }
                    break;
                case 5:
                    if (gameConfig.isValidWelcomeBackExperiment())
                        notifId = 26;
                    else {
                        notifId = 3;
                    }
                    break;
                case 6:
                    if (isStreakBroken())
                        notifId = 21;
                    else {
                        notifId = 1;
                    }
                    break;
                case 7:
                    if (gameConfig.shouldShowDailyChallengeNotifForLUsers()) {
                        notifId = getLastDcNotifType() == 0 ? 7 : 8;
                    } else {
                        notifId = 1;
                    }
                    break;
                case 8:
                    if(gameConfig.isInDailyRewardsVariant())
                        notifId = 5;
                    break;
                case 9:
                    notifId = 1;
                    break;
                case 10:
                    if (gameConfig.isValidWelcomeBackExperiment())
                        notifId = 26;
                    else
                        notifId = 2;
                    break;
                case 11:
                    if (gameConfig.isValidWelcomeBackExperiment())
                        notifId = 26;
                    else {
                        if (gameConfig.isInDailyRewardsVariant()) {
                            notifId = 5;
                        }
                    }
                    break;
                case 12:
                    notifId = 1;
                    break;
                case 13:
                    if (gameConfig.shouldShowDailyChallengeNotifForLUsers()) {
                        notifId = getLastDcNotifType() == 0 ? 7 : 8;
                    } else {
                        notifId = 1;
                    }
                    break;
                case 14:
                    notifId = 2;
                    break;
                case 22:
                    notifId = 1;
                    break;
                case 23:
                    if (gameConfig.isValidWelcomeBackExperiment())
                        notifId = 26;
                    else {
                        if (gameConfig.shouldShowDailyChallengeNotifForLUsers()) {
                            notifId = getLastDcNotifType() == 0 ? 7 : 8;
                        } else {
                            notifId = 1;
                        }
                    }
                    break;
                case 24:
                    notifId = 1;
                    break;
                case 25:
                    if (gameConfig.isValidWelcomeBackExperiment())
                        notifId = 26;
                    else {
                        notifId = 2;
                    }
                    break;
                default:
                    Track.trackCounterNative("local", "not_sent",
                            trackDay, "",
                            notifType + "", "", "no_match",
                            "1", "");
                    Log.d("wordsearch", "notif: NO-NOTIF ::" + NotSentReason.L_NO_MATCH + " NOTIF-TYPE :: " + trackDay);
                    return;
            }
        } else if ((lapsedDays - 27) % 14 == 0)
        {
            // Example: lapsed day 41 gives (41 - 27) % 14 = 0 and reaches this branch; day 48
            // gives 7 and sends copy 1; day 30 gives 3 and leaves notifId at 0.
            if (gameConfig.shouldShowDailyChallengeNotifForLUsers()) {
                notifId = getLastDcNotifType() == 0 ? 7 : 8;
            } else {
                notifId = 1;
            }
        } else if ((lapsedDays - 27) % 14 == 7)
        {
            notifId = 1;
        }

        // Any other lapsed day, and a listed day whose copy is not chosen, sends nothing.
        if (notifId == 0) {
            Track.trackCounterNative("local", "not_sent",
                    trackDay, "",
                    notifType + "", "", "no_match",
                    "1", "");
            Log.d("wordsearch", "notif: NO-NOTIF ::" + NotSentReason.L_NO_MATCH + " NOTIF-TYPE :: " + trackDay);
            return;
        }

        // Layouts are created only once a copy is known; the daily challenge choice is stored
        // before sending, so the alternation advances even when showNotification later drops the
        // notification.
        NotificationLayouts layouts = new NotificationLayouts(context);
        if (notifId == 7 || notifId == 8) {
            saveLastDcNotifType(notifId == 7 ? 1 : 0);
        }
        showNotification(configureContent(notifId, layouts));
        Log.d("wordsearch", "notif: sending L notif: " + notifId);
    }

    /**
     * Chooses a copy for a current player by priority: the daily reward window first (copies 4 to
     * 6), then the daily challenge copy, then shield copy 24, then copy 9 for type 3 or copy 10
     * for type 1. Unlike sendLNotif, it always reaches showNotification.
     */
    void sendCNotif()
    {
        NotificationLayouts layouts = new NotificationLayouts(context);

        if (isInNewUserWindow()){
            notifId = getDailyRewardCopyId();
        } else if (isEligibleForDcNotif()) {
            notifId = getDcCopyId();
            // When the streak experiment makes getDcCopyId return 16, 17 or 19, the stored type
            // becomes 0, so the next alternating copy after that is 7.
            saveLastDcNotifType(notifId == 7 ? 1 : 0);
        } else if (isShieldEligible()) {
            notifId = 24;
        } else if (notifType == 3) {
            notifId = 9;
        } else {
            notifId = 10;
        }
        showNotification(configureContent(notifId, layouts));

        Log.d("wordsearch", "notif: sending C notif: " + notifId);
    }

    /**
     * Posts the prepared layouts after its gates in this order: app open, daily limit, then build
     * and post. It returns false only when a gate drops the notification; a device with
     * notifications disabled still returns true after the send is counted.
     */
    private boolean showNotification(NotificationLayouts layouts) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // On O and later, the channel whose id is AppInfo.appName is created at high importance on
        // every send; both builders below post to that same id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager != null) {
                NotificationChannel channel = new NotificationChannel(AppInfo.appName, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel);
            }
        }

        String title = layouts.getTitle();
        // configureContent sets the count to 1 before every call in this file, so these calls
        // report "text" and take the text builder.
        String textOrImage = layouts.getCount() == 1 ? "text" : "image";

        // The app-open skip applies only while appLive is true and appPaused is false, and
        // never while bypassLimits is set.
        if (!bypassLimits && appLive && !appPaused) {
            Log.i("wordsearch", "notif:  Not sending notif as the app is open");
            Track.trackCounterNative("local", "not_sent",
                    trackDay, title,
                    notifType + "", textOrImage, "app_open",
                    "1", "");
            return false;
        }

        // A blocked device is detected here but not dropped yet: the notification is still built
        // and counted against the daily limit and the twelve-hour gap, then tracked as trackBlock
        // instead of being posted.
        String trackingTag = "not_blocked";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && notificationManager != null &&
                !notificationManager.areNotificationsEnabled()) {

            Log.d("wordsearch", "notif: System notification status - blocked in this device :'-(");
            trackingTag = "game_blocked";
        }

        if (!bypassLimits && isDailyLimitReached()) {
            Track.trackCounterNative("local", "not_sent",
                    trackDay, title,
                    notifType + "", textOrImage, "limit_reached",
                    "1", "");
            return false;
        }

        // The extras repeat the tag, title, slot and text-or-image values reported with the sent
        // counter; SINGLE_TOP reuses a MainActivity already at the top of the task instead of
        // stacking a new one.
        Intent trackIntent = new Intent(context, MainActivity.class);
        trackIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Bundle bundle = new Bundle();
        String trackFrom = "local";
        bundle.putString("from", trackFrom);
        bundle.putString("day", trackDay);
        bundle.putString("notifName", title);
        bundle.putString("notifSlot", notifType + "");
        bundle.putString("textOrImage", textOrImage);
        trackIntent.putExtras(bundle);
        Log.i("wordsearch","notif: Click tracking - on send:" + trackDay + ":" + title + ":" + notifType +":" + textOrImage);

        int permFlags;
        // FLAG_IMMUTABLE exists from API 23, hence the version check; FLAG_UPDATE_CURRENT replaces
        // the extras of a matching pending intent instead of keeping the old ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            permFlags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        else
            permFlags = PendingIntent.FLAG_UPDATE_CURRENT;

        // The request code comes from the current timestamp cast to int, so sends at different
        // timestamps get distinct PendingIntents and an older notification keeps its own extras.
        int requestCode = (int) PSUtil.getCurrentTimestamp();
        PendingIntent pendingIntent;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(context, requestCode, trackIntent, permFlags);
        }
        else
            pendingIntent = PendingIntent.getActivity(
                    context, requestCode, trackIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = buildNotificationFor(pendingIntent, layouts);
        // Both counters are written before posting and before the blocked check, so a blocked send
        // still uses one of the day's four and, for types 1 and 3, restarts the twelve-hour gap.
        recordNotifSent();
        updateLastDailyTime();
        if(trackingTag.equals("game_blocked"))
            Track.trackCounterNative("local", "not_sent",
                    trackDay, title,
                    notifType + "", textOrImage, "trackBlock",
                    "1", "");
        else
            {
            // The fixed id 10022 makes each posted notification replace this app's notification
            // still showing under that id.
            notificationManager.notify(10022, notification);
            Track.trackCounterNative("local", "sent",
                    trackDay, title,
                    notifType + "", textOrImage, "",
                    "1", "");
        }
        // This analytics event fires for blocked and posted sends alike.
        Analytics.notifSentEventFor(trackDay, "" + notifType, title, textOrImage);

        return true;
    }

    // these types are sent regardless of the time of day
    public boolean isDcType() {
        // Checked only by the quiet-window test in onReceive; types 8 and 9 are the river race and
        // day 0 alarms in its switch.
        return notifType == 8 || notifType == 9;
    }

    /**
     * Reasons printed in log lines; onReceive also sends EARLY_OR_LATE, lowercased, as the
     * tracking reason.
     */
    public enum NotSentReason {
        SENT_RECENTLY, C_0, C_NO_MATCH, C_SENT_RECENTLY,  L_0, L_NO_MATCH, L_SENT_RECENTLY, NO_LIVES, DB_GRANTED, PU_DIFFERENT, EARLY_OR_LATE
    }

    /**
     * Gate for types 1 and 3. The stored last daily time is 0 until updateLastDailyTime writes it,
     * so the first reminder always passes. 43200 is twelve hours in the seconds used by the other
     * timestamp arithmetic here. Example: last send at 1000 and now 40000 give 39000 < 43200, so
     * the reminder is dropped as sent_recently; from 44200 on it passes.
     */
    void sendDailyReminder() {
        long lastTime = getLastDailyNotifTime();
        long curTime = PSUtil.getCurrentTimestamp();

        if (curTime - lastTime < 43200L) {
            Track.trackCounterNative("local", "not_sent",
                    trackDay, "",
                    notifType + "", "", "sent_recently",
                    "1", "");

            Log.d("wordsearch", "notif: NO-NOTIF ::" + NotSentReason.L_SENT_RECENTLY + " NOTIF-TYPE :: " + trackDay);
            return;
        }

        if (isCurrentPlayer) {
            sendCNotif();
        } else {
            sendLNotif();
        }
    }

    /**
     * Only inside the D0D1 experiment. Cohort 1 qualifies when the last login is the field curDay;
     * cohort 0 qualifies when the last login is the day before it or the gap is zero. Every other
     * cohort returns false.
     */
    boolean isShieldEligible() {
        if (!gameConfig.isValidD0D1NotifExperiment()) {
            return false;
        }
        return (gameConfig.getCohortOfUser() == 1 && lastLogin == curDay)
                || (gameConfig.getCohortOfUser() == 0 && (lastLogin == curDay - 1 || lapsedDays == 0));
    }


    /**
     * Sends copy 9 with limits bypassed, so neither the app-open gate nor the daily-limit gate
     * applies, though the send still counts toward the day's total.
     */
    private void sendBrainNotif() {
        bypassLimits = true;
        notifId = 9;
        NotificationLayouts layouts = new NotificationLayouts(context);
        showNotification(configureContent(notifId, layouts));
    }

    /**
     * Fallback of sendDcNotif; sends copy 15 only to current players with the quest notification
     * enabled and the quest not yet completed.
     */
    private void sendDailyQuestNotif() {
        if (!isCurrentPlayer || !gameConfig.shouldShowDailyQuestNotif() || gameConfig.isDailyQuestCompleted()) {
            return;
        }
        this.notifId = 15;
        NotificationLayouts layouts = new NotificationLayouts(context);
        showNotification(configureContent(notifId, layouts));
    }

    /**
     * Sends copy 13 once the time is within four hours of the tournament end. Example: end 100000
     * gives a start of 100000 - 14400 = 85600; at 85599 nothing is sent, while at 85600 or any
     * later time the check passes. An end time of 0 sends nothing.
     */
    private void sendEventAboutToEndNotif() {
        if(!gameConfig.isInWisdomTournamentVariant())
            return;
        long eventEndTime = gameConfig.getWisdomTournamentEndTime();
        long endTime = eventEndTime - 4 * 60 * 60;
        long currTime = PSUtil.getCurrentTimestamp();
        if (eventEndTime == 0 || currTime < endTime) {
            Log.d("wordsearch", "notif: event end timestamp is 0 or current timestamp is not greater than end time " + endTime);
            return;
        }
        this.notifId = 13;
        NotificationLayouts layouts = new NotificationLayouts(context);
        showNotification(configureContent(notifId, layouts));
    }

    /**
     * Copy 14 is sent at or after the stored tournament end time; an end time of 0 sends nothing.
     */
    private void sendEventEndNotif() {
        if(!gameConfig.isInWisdomTournamentVariant()) {
            Log.d("wordsearch", "notif: not in wisdom tournament variant: " + notifId);
            return;
        }
        long endTime = gameConfig.getWisdomTournamentEndTime();
        long currTime = PSUtil.getCurrentTimestamp();
        if (endTime == 0 || currTime < endTime) {
            Log.d("wordsearch", "notif: event end timestamp is 0 or current timestamp is not greater than end time " + endTime);
            return;
        }
        this.notifId = 14;
        NotificationLayouts layouts = new NotificationLayouts(context);
        showNotification(configureContent(notifId, layouts));
    }

    /**
     * On Friday it sends start copy 11 when the player is eligible; on Saturday it sends
     * motivation copy 12 once the tournament has started for the player. Any other day, and Friday
     * or Saturday without the matching condition, only logs. The weekday comes from the default
     * calendar and time zone.
     */
    private void sendWeekendEventNotif() {
        if(!gameConfig.isInWisdomTournamentVariant()) {
            Log.d("wordsearch", "notif: not in wisdom tournament variant: " + notifId);
            return;
        }
        final int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        if (gameConfig.isWisdomTournamentStartNotifEligible() && dayOfWeek == Calendar.FRIDAY) {
            this.notifId = 11;
            NotificationLayouts layouts = new NotificationLayouts(context);
            showNotification(configureContent(notifId, layouts));
        } else if (gameConfig.isWisdomTournamentStartedForUser() && dayOfWeek == Calendar.SATURDAY) {
            this.notifId = 12;
            NotificationLayouts layouts = new NotificationLayouts(context);
            showNotification(configureContent(notifId, layouts));
        } else {
            Log.d("wordsearch", "notif: not friday or not saturday or event hasn't started for user or not puzzle eligible: "
                    + notifId + " " + dayOfWeek + " " + gameConfig.isWisdomTournamentStartedForUser() + " " + gameConfig.isWisdomTournamentStartNotifEligible());
        }
    }

    /**
     * Type 4 prefers the streak-lapsed copy for current players in the streak experiment, then
     * shield copy 25, and otherwise falls back to the daily quest notification.
     */
    void sendDcNotif() {
        if (isCurrentPlayer && isEligibleForDcNotif() && gameConfig.isValidDCStreakExp()) {
            this.notifId = getStreakLapsedCopyId();
            NotificationLayouts layouts = new NotificationLayouts(context);
            showNotification(configureContent(notifId, layouts));
        } else if (isShieldEligible()) {
            this.notifId = 25;
            NotificationLayouts layouts = new NotificationLayouts(context);
            showNotification(configureContent(notifId, layouts));
        } else {
            sendDailyQuestNotif();
        }
    }

    /**
     * Example: streak 2 with shield day 3 gives 18; streak 3 or more gives 20.
     */
    int getStreakLapsedCopyId() {
        if (gameConfig.getDCStreak() < gameConfig.getDCShieldDay()) {
            return 18;
        } else {
            return 20;
        }
    }

    /**
     * Example with shield day 3: streak 0 gives 16, streak 2 gives 17, streak 5 gives 19.
     */
    int getStreakCopyId() {
        if (gameConfig.getDCStreak() == 0) {
            return 16;
        }
        if (gameConfig.getDCStreak() < gameConfig.getDCShieldDay()) {
            return 17;
        }
        return 19;
    }

    /**
     * Without the streak experiment, copies 7 and 8 alternate through the stored last type, as in
     * sendLNotif.
     */
    int getDcCopyId() {
        if (gameConfig.isValidDCStreakExp()) {
            return getStreakCopyId();
        }
        if (getLastDcNotifType() == 0) {
            Log.d("wordsearch", "notif: dc notif copy 1");
            return 7;
        }
        Log.d("wordsearch", "notif: dc notif copy 2");
        return 8;
    }

    /**
     * A shield day of 0 always returns false. Example: shield day 3 with streak 3 returns true;
     * with streak 2 it returns false.
     */
    boolean isStreakBroken() {
        return gameConfig.getDCShieldDay() != 0
                && gameConfig.getDCStreak() >= gameConfig.getDCShieldDay();
    }

    boolean isEligibleForDcNotif() {
        return gameConfig.shouldShowDailyChallengeNotifForCUsers();
    }

    /**
     * True only inside the daily rewards variant and within the 24 hours starting at the next
     * daily reward timestamp. Example: a next reward at 50000 gives a window from 50000 up to, but
     * not including, 136400.
     */
    boolean isInNewUserWindow() {
        final long currentTimestamp = PSUtil.getCurrentTimestamp();
        if (gameConfig.isInDailyRewardsVariant()
                && currentTimestamp >= gameConfig.getNextDailyRewardTimestamp()
                && currentTimestamp < (gameConfig.getNextDailyRewardTimestamp() + (24 * 60 * 60))) {
            return true;
        }
        return false;
    }

    /**
     * Milestone days take copy 4; otherwise odd next-reward days take 5 and even days take 6.
     * Example: day 3 gives 5 and day 4 gives 6; a negative odd day leaves a remainder of -1 and so
     * gives 6.
     */
    int getDailyRewardCopyId() {
        if (gameConfig.isMilestoneRewardDay()) {
            return 4;
        }
        return gameConfig.getNextDailyRewardDay() % 2 == 1 ? 5 : 6;
    }

    /**
     * Copy 23 is sent only when a day 0 timestamp is stored; only its non-zero value is checked.
     */
    private void sendDay0Notif() {
        if(gameConfig.getD0NotifTimeStamp() == 0)
            return;

        this.notifId = 23;
        NotificationLayouts layouts = new NotificationLayouts(context);
        showNotification(configureContent(notifId, layouts));
    }

    /**
     * A single text layout goes to the standard text builder; any other count uses the custom
     * RemoteViews builder.
     */
    private Notification buildNotificationFor(PendingIntent pi, NotificationLayouts layouts) {
        Notification notification;

        if(layouts.getCount() == 1) {
            notification = buildTextNotification(pi, layouts);
        } else {
            notification = buildNotification(pi, layouts);
        }

        return notification;
    }


    /**
     * Below API 16 it falls back to the text form. On 16 to 23 the expanded view becomes the
     * content view and the collapsed view is written to bigContentView after build. On 24 and
     * later the expanded view goes to the custom content view and the collapsed view to the custom
     * big content view. Null views are skipped in both branches.
     */
    private Notification buildNotification(PendingIntent pi, NotificationLayouts layouts) {
        Notification notification;

        String appName = layouts.getAppName();
        String contentText = layouts.getContent();
        Bitmap largeIcon = layouts.getLargeIcon();
        int defaultSmallIcon = layouts.getColorId();
        RemoteViews expandedView = layouts.buildExpandedViews();
        RemoteViews collapsedView = layouts.buildCollapsedViews();

        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt < 16) {
            notification = buildTextNotification(pi, layouts);
        } else {
            // The channel id matches the one created in showNotification and is applied only on O
            // and later.
            String CHANNEL_ID = AppInfo.appName;
            Notification.Builder builder = new Notification.Builder(context)
                    .setContentIntent(pi)
                    .setLargeIcon(largeIcon)
                    .setSmallIcon(defaultSmallIcon)
                    .setAutoCancel(true);
            if (sdkInt >= Build.VERSION_CODES.O) {
                builder.setChannelId(CHANNEL_ID);
            }
            if (sdkInt < 24) {

                // null value not allowed otherwise the notification will error
                if (expandedView != null) {
                    builder.setContent(expandedView);
                }

                // bigContentView is a public field of the built Notification, and the builder has
                // no setter for it below 24, so it is assigned after build.
                notification = builder.build();

                // not supported for pre-24 builders
                if (collapsedView != null) {
                    notification.bigContentView = collapsedView;
                }
            } else { // sdkInt >= 24
                if (expandedView != null) {
                    builder.setCustomContentView(expandedView);
                }
                if (collapsedView != null) {
                    builder.setCustomBigContentView(collapsedView);
                }
                // build for 24+
                notification = builder.build();
            }
        }

        return notification;
    }

    /**
     * Title and body come from the app name and content that configureContent set. BigTextStyle
     * shows the full message when expanded, setOnlyAlertOnce keeps an update to this id from
     * alerting again, and auto-cancel removes the notification on tap.
     */
    private Notification buildTextNotification(PendingIntent pi, NotificationLayouts layouts) {
        String title = layouts.getAppName();
        String message = layouts.getContent();
        Bitmap largeIcon = layouts.getLargeIcon();

        Log.d("wordsearch", "notif: title and message:" + title + " " + message);
        String CHANNEL_ID = AppInfo.appName;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pi)
                .setLargeIcon(largeIcon)
                .setSmallIcon(R.drawable.notif_icon_large)
                .setOnlyAlertOnce(true)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message));

        // Above N_MR1 means O and later, the first level with channels; the compat builder already
        // holds the id, so this sets it a second time.
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.N_MR1)
            builder.setChannelId(CHANNEL_ID);

        return builder.build();
    }

    /**
     * The limit is reached only when the stored date is today and at least four were sent.
     * Example: four sent today gives true; four sent on an earlier day gives false, since
     * recordNotifSent will reset the count; three today gives false. With no record yet, the count
     * reads as -1 and passes.
     */
    private boolean isDailyLimitReached() {
        final int dailyLimit = 4;

        SharedPreferences sharedPref = context.getSharedPreferences("notifPrefs", Context.MODE_PRIVATE);

        int timesSent = sharedPref.getInt("times_sent", -1);
        String dateOfLastSent = sharedPref.getString("date_sent", "01/01/2000");

        Calendar calendar = Calendar.getInstance();

        // Dates are compared as dd/MM/yyyy strings in the default time zone, so the daily count
        // rolls over at local midnight.
        String dateToday = new SimpleDateFormat("dd/MM/yyyy").format(calendar.getTime());

        if (timesSent < dailyLimit || !dateOfLastSent.equals(dateToday)) {
            Log.d("wordsearch","notif: notif limit: " + dailyLimit + ", times sent on "
                    + dateOfLastSent + " is " + timesSent + ", limit reached not reached");
            return false;
        } else {
            Log.d("wordsearch","notif: notif limit: " + dailyLimit + ", times sent on " +
                    dateOfLastSent + " is " + timesSent + ", limit reached");
            return true;
        }
    }

    /**
     * A new day resets the count to 0 before the increment, so the first send of a day stores 1.
     * On the first call ever, the fallback date differs from today, -1 is reset to 0, and 1 is
     * stored; apply writes the change asynchronously.
     */
    private void recordNotifSent() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("notifPrefs", Context.MODE_PRIVATE);

        int timesSent = sharedPreferences.getInt("times_sent", -1);
        String dateOfLastSent = sharedPreferences.getString("date_sent", "01/01/2000");

        Calendar calendar = Calendar.getInstance();

        String dateToday = new SimpleDateFormat("dd/MM/yyyy").format(calendar.getTime());
        if (!dateOfLastSent.equals(dateToday)) {
            timesSent = 0;
        }

        timesSent++;

        Log.d("wordsearch","notif: notif limit: times sent on " + dateToday + " is " + timesSent);

        sharedPreferences.edit().putString("date_sent", dateToday)
                .putInt("times_sent", timesSent).apply();
    }

    /**
     * Returns 0 when nothing has been recorded, which lets the first daily reminder through.
     */
    private long getLastDailyNotifTime() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("notifPrefs", Context.MODE_PRIVATE);
        return sharedPreferences.getLong("last_daily_notif", 0);
    }

    /**
     * Only types 1 and 3 restart the twelve-hour gap checked by sendDailyReminder; every other
     * type leaves it untouched.
     */
    private void updateLastDailyTime() {
        if(notifType == 1 || notifType == 3)
        {
            Log.d("wordsearch","notif: sent recently updated: "+ PSUtil.getCurrentTimestamp());
            SharedPreferences sharedPreferences = context.getSharedPreferences("notifPrefs", Context.MODE_PRIVATE);

            sharedPreferences.edit().putLong("last_daily_notif",
                    PSUtil.getCurrentTimestamp()).apply();
        }
    }

    /**
     * If the app is not live, a Timer checks again after 120000 ms (two minutes) and ends the
     * whole process with System.exit when appLive is still false, so an app that came to the
     * foreground in between keeps running. When the app is live at receive time, nothing is
     * scheduled.
     */
    private void scheduleExitIfBackground() {
        Log.d("wordsearch","exit application :: appLive: " + appLive);
        if (!appLive) {
            Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    try {
                        if (!appLive) {
                            Log.i("wordsearch","exit application");
                            System.exit(0); // if in background exit the app
                        }
                    } catch (Exception e) {
                        handleException(e);
                    }
                }
            };
            timer.schedule(task, 120000);
        }
    }


    /**
     * Shared by the outer catch in onReceive and the exit timer task.
     */
    private void handleException(Exception e) {
        // Errors are reported only when Analytics.init succeeded in onReceive.
        if(loggingReady)
            Analytics.logException(e);
    }

    /**
     * River race copy 22 is sent only when the race notification timestamp is non-zero and the
     * current time is still before the race end time.
     */
    private void maybeSendRiverRaceNotif() {
        long endTime = gameConfig.getRiverRaceNotifTimeStamp();
        if (endTime == 0) {
            Log.d("wordsearch", "notif: river race notif already send or event has not started" + notifId);
            return;
        }

        long curTime = PSUtil.getCurrentTimestamp();
        if (curTime < gameConfig.getRiverRaceEndTime()) {
            notifId = 22;
            NotificationLayouts layouts = new NotificationLayouts(context);
            showNotification(configureContent(notifId, layouts));
        }
    }

    /**
     * Fills the layouts for the given copy id: the app name becomes the title line, the content
     * becomes the body, and a short title serves only as the tracking name. An id with no case
     * keeps the count of 1 with no texts set. Afterwards, an entry in notifConfig under the id's
     * decimal string replaces the title line and body when it has both "t" and "m", while the
     * tracking title stays. Example: an entry keyed "7" overrides copy 7 only.
     */
    private NotificationLayouts configureContent(int newNotifId, NotificationLayouts layouts)
    {
        layouts.setCount(1);        // this notif layout has only one text
        switch (newNotifId)
        {
            case 1: // day 2 copy
                layouts.setAppName(context.getResources().getString(R.string.day2_copy_text1));
                layouts.setContent(context.getResources().getString(R.string.day2_copy_text2));
                layouts.setTitle("hint");
                break;
            case 2: // day 4 copy
                layouts.setAppName(context.getResources().getString(R.string.day4_copy_text1));
                layouts.setContent(context.getResources().getString(R.string.day4_copy_text2));
                layouts.setTitle("puzzle");
                break;
            case 3: // day 3 copy
                layouts.setAppName(context.getResources().getString(R.string.day3_copy_text1));
                layouts.setContent(context.getResources().getString(R.string.day3_copy_text2));
                layouts.setTitle("country");
                break;
            case 4: // daily reward milestone
                layouts.setAppName(context.getResources().getString(R.string.new_eligible_dcomp_text1));
                layouts.setContent(context.getResources().getString(R.string.new_eligible_dcomp_text2));
                layouts.setTitle("daily_reward_milestone");
                break;
            case 5: // daily reward (odd day num)
                layouts.setAppName(context.getResources().getString(R.string.new_session_not_played_text1));
                layouts.setContent(context.getResources().getString(R.string.new_session_not_played_text2));
                layouts.setTitle("daily_reward_1");
                break;
            case 6: // daily reward (even day num)
                layouts.setAppName(context.getResources().getString(R.string.new_session_not_played_text3));
                layouts.setContent(context.getResources().getString(R.string.new_session_not_played_text4));
                layouts.setTitle("daily_reward_2");
                break;
            case 7: // daily challenge, copy 1
                layouts.setAppName(context.getResources().getString(R.string.powerups_dcomp_user_text1));
                layouts.setContent(context.getResources().getString(R.string.powerups_dcomp_user_text2));
                layouts.setTitle("daily_challenge_1");
                break;
            case 8: // daily challenge, copy 2
                layouts.setAppName(context.getResources().getString(R.string.powerups_dcomp_user_text3));
                layouts.setContent(context.getResources().getString(R.string.powerups_dcomp_user_text4));
                layouts.setTitle("daily_challenge_2");
                break;
            case 9: // brain training, copy 1
                layouts.setAppName(context.getResources().getString(R.string.notif_bt_title_copy1));
                layouts.setContent(context.getResources().getString(R.string.notif_bt_message_copy1));
                layouts.setTitle("brain");
                break;
            case 10: // brain training, copy 2
                layouts.setAppName(context.getResources().getString(R.string.notif_bt_title_copy2));
                layouts.setContent(context.getResources().getString(R.string.notif_bt_message_copy2));
                layouts.setTitle("brain");
                break;
            case 11:    // wisdom tournament start
                layouts.setAppName(context.getResources().getString(R.string.notification_title_event_start));
                layouts.setContent(context.getResources().getString(R.string.notification_msg_event_start));
                layouts.setTitle("event_start");
                break;
            case 12: // wisdom tournament motivation
                layouts.setAppName(context.getResources().getString(R.string.notification_title_event_motivation));
                layouts.setContent(context.getResources().getString(R.string.notification_msg_event_motivation));
                layouts.setTitle("event_motivation");
                break;
            case 13:
                layouts.setAppName(context.getResources().getString(R.string.notification_title_event_about_to_end));
                layouts.setContent(context.getResources().getString(R.string.notification_msg_event_about_to_end));
                layouts.setTitle("event_about_to_end");
                break;
            case 14:
                layouts.setAppName(context.getResources().getString(R.string.notification_title_event_end));
                layouts.setContent(context.getResources().getString(R.string.notification_msg_event_end));
                layouts.setTitle("event_end");
                break;
            case 15:
                layouts.setAppName(context.getResources().getString(R.string.notification_title_daily_quest));
                layouts.setContent(context.getResources().getString(R.string.notification_msg_daily_quest));
                layouts.setTitle("daily_quest");
                break;
            case 16:
                layouts.setAppName(context.getResources().getString(R.string.notification_title_dc_streak_zero));
                layouts.setContent(context.getResources().getString(R.string.notification_msg_dc_streak_zero));
                layouts.setTitle("dc_streak_zero");
                break;
            case 17:
                layouts.setAppName(context.getResources().getString(R.string.notification_title_dc_streak_motivation_json));
                layouts.setContent(context.getResources().getString(R.string.notification_msg_dc_streak_motivation_json));
                layouts.setTitle("dc_streak_motivation");
                break;
            case 18:
                layouts.setAppName(context.getResources().getString(R.string.notification_title_dc_streak_urgent_json));
                layouts.setContent(context.getResources().getString(R.string.notification_msg_dc_streak_urgent_json));
                layouts.setTitle("dc_streak_urgent");
                break;
            case 19:
                layouts.setAppName(context.getResources().getString(R.string.notification_title_dc_post_shield_daytime_json));
                layouts.setContent(context.getResources().getString(R.string.notification_msg_dc_post_shield_daytime_json));
                layouts.setTitle("dc_post_shield_daytime");
                break;
            case 20:
                layouts.setAppName(context.getResources().getString(R.string.notification_title_dc_post_shield_eod_json));
                layouts.setContent(context.getResources().getString(R.string.notification_msg_dc_post_shield_eod_json));
                layouts.setTitle("dc_post_shield_eod");
                break;
            case 21:
                layouts.setAppName(context.getResources().getString(R.string.notification_title_dc_streak_lapser_json));
                layouts.setContent(context.getResources().getString(R.string.notification_msg_dc_streak_lapser_json));
                layouts.setTitle("dc_streak_lapser");
                break;
            case 22:
                layouts.setAppName(context.getResources().getString(R.string.notification_title_river_race_motivation_json));
                layouts.setContent(context.getResources().getString(R.string.notification_msg_river_race_motivation_json));
                layouts.setTitle("rr_motivation");
                break;
            case 23:    // day0 notif
                layouts.setAppName(context.getResources().getString(R.string.notification_title_day0_json));
                layouts.setContent(context.getResources().getString(R.string.notification_msg_day0_json));
                layouts.setTitle("d0");
                break;
            case 24: // day 1 copy 1
                layouts.setAppName(context.getResources().getString(R.string.notification_title_d1_1_json));
                layouts.setContent(context.getResources().getString(R.string.notification_msg_d1_1_json));
                layouts.setTitle("d1_1");
                break;
            case 25: // day 1 copy 2
                layouts.setAppName(context.getResources().getString(R.string.notification_title_d1_2_json));
                layouts.setContent(context.getResources().getString(R.string.notification_msg_d1_2_json));
                layouts.setTitle("d1_2");
                break;
            case 26:    // welcome back
                layouts.setAppName(context.getResources().getString(R.string.notification_title_welcome_back));
                layouts.setContent(context.getResources().getString(R.string.notification_msg_welcome_back));
                layouts.setTitle("welcome_back");
                break;
        }

        // check if notif config has this notifId, if it has set the data and overwrite title,message and count
        if (notifConfig.has(Integer.toString(newNotifId))) {
            // A failure while reading the entry keeps the resource strings already set and reports
            // the exception.
            try {
                JSONObject config = notifConfig.getJSONObject(Integer.toString(newNotifId));
                Log.d("wordsearch", "notif: notif config:" + config.has("t") + " " + config.has("m"));
                // An entry with only one of the two keys is ignored entirely.
                if (config.has("t") && config.has("m")) {
                    layouts.setCount(1);
                    layouts.setAppName(config.getString("t"));
                    layouts.setContent(config.getString("m"));
                }
            } catch (Exception e){
                Analytics.logException(e);
                Log.d("wordsearch", "Error while setting text notif parasm");
            }
        }
        return layouts;
    }

    /**
     * Starts from an empty object so configureContent always has one. Nothing is loaded when the
     * variant is 0 or less or the path is empty. The file is read either as a Flutter asset
     * through its lookup key or from the file-system path. If the parsed object has a key equal to
     * the variant number, that sub-object becomes the config; otherwise the whole file is used.
     * Read or parse errors are only logged, keeping whatever notifConfig held at that moment.
     */
    private void loadNotifConfig(){
        try {
            notifConfig = new JSONObject("{}");
            if(gameConfig.getTextNotifVariant() <= 0 || gameConfig.getFilePathForTextNotifConfig().equals("")){
                return;
            }
            InputStream inputStream;
            if (gameConfig.shouldUseLocalFileForTextNotifConfig()) {
                FlutterLoader flutterLoader = FlutterInjector.instance().flutterLoader();
                // Flutter packages its assets under a lookup key that differs from the declared
                // path, so the path is translated before AssetManager.open.
                String lookupKey = flutterLoader.getLookupKeyForAsset(gameConfig.getFilePathForTextNotifConfig());
                AssetManager am = context.getAssets();
                inputStream = am.open(lookupKey);
            } else {
                final File file = new File(gameConfig.getFilePathForTextNotifConfig());
                inputStream = new FileInputStream(file);
            }
            String json = Util.convertStreamToString(inputStream);
            if(json.isEmpty()){
                Log.d("wordsearch", "notif: json is empty");
                return;
            }
            notifConfig = new JSONObject(json);
            if(notifConfig.has(Integer.toString(gameConfig.getTextNotifVariant())))
                notifConfig = notifConfig.getJSONObject(Integer.toString(gameConfig.getTextNotifVariant()));
        } catch (Exception e){
            Log.d("wordsearch", "notif: exception while parsing json " + e.toString());
        }
    }

    /**
     * Returns 0 when nothing is stored, which makes the first alternating daily challenge copy 7.
     */
    private int getLastDcNotifType() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("notifPrefs", Context.MODE_PRIVATE);
        return sharedPreferences.getInt("last_sent_dc_notif_type", 0);
    }

    /**
     * Callers store 1 after copy 7 and 0 after any other daily challenge copy.
     */
    private void saveLastDcNotifType(int type) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("notifPrefs", Context.MODE_PRIVATE);
        sharedPreferences.edit().putInt("last_sent_dc_notif_type", type).apply();
    }
}
