/*
 * Keeps the native side of the game in static state that init fills in from the main activity: the
 * activity, a context, the GameState instance and the background exit timer. Flutter calls enter
 * through handleDartCall and routeIntent, and replies go back as JSON strings through
 * FlutterBridge.sendMessage or sendOrQueue. startExitTimer runs when the app goes to the
 * background and arms a timer that later ends the process; cancelExitTimer, called from
 * onActivityResumed and onAppForeground, disarms it. Consent and privacy values reach the game as
 * strings through NotificationScheduler.isFeatureEnabled, and alarms are rebuilt through
 * NotificationScheduler.setupDailyAlarms.
 */
package app.mediation;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;

import com.applovin.mediation.ads.MaxAdView;

import in.mellavo.AlarmReceiver;
import in.mellavo.GameState;
import in.mellavo.common.RequestClient;
import in.mellavo.common.TrackingManager;
import in.mellavo.wordsearch.MainActivity;
import in.mellavo.wordsearch.R;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import app.platform.ShareUtils;
import app.server.FlutterBridge;
import app.support.ErrorReporter;
import app.support.NativeBridge;

/**
 * Native side of the word search game: notification alarms, tracking,
 * privacy consent and messages to the Flutter layer.
 */
public class GameBridge {

    /**
     * Null until init succeeds, and stays null if GameState.getInstance throws there.
     */
    private static GameState gameState;
    private static Context appContext;
    /**
     * Set only while a background exit is pending; cancelExitTimer cancels it and clears it back
     * to null.
     */
    private static Timer timer;
    private static MainActivity mActivity;

    public static void onActivityResumed(Activity activity) { cancelExitTimer(); }
    /**
     * Must run before the other methods, since setMaxAdBackground, routeIntent and startExitTimer
     * read mActivity or gameState. The contexts are handed to the helpers before
     * GameState.getInstance so the singleton can be built with a context, and initGameServices
     * comes after that.
     */
    public static void init(MainActivity activity) {
        mActivity = activity;
        appContext = activity;
        ShareUtils.setActivity(activity);
        RequestClient.setAppContext(activity);
        GameState.setAppContext(activity);
        NotificationScheduler.setContext(activity);
        AlarmReceiver.setAppStarted(true);
        // A failure is only logged, so start-up goes on with gameState left null.
        try {
            gameState = GameState.getInstance();
        } catch (Exception e) {
            Log.d("wordsearch", "game: exception while getting: " + e.getMessage());
        }
        NotificationScheduler.initGameServices();
        GameState.reportFirstLaunch(activity);
    }

    /**
     * Relaunches the app by setting an alarm that fires the package's launch intent 100 ms from
     * now and then ending the current process, so the new launch starts in a fresh process.
     */
    public static void restartApp(Context c) {
        Intent restart = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        PendingIntent pending;
        // FLAG_IMMUTABLE exists only from API 23, so older devices get FLAG_UPDATE_CURRENT alone.
        if (Build.VERSION.SDK_INT >= 23) {
            pending = PendingIntent.getActivity(c, 0, restart, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pending = PendingIntent.getActivity(c, 0, restart, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC, NativeBridge.nowMillis() + 100, pending);
        // Exit status 2 tells this restart apart from the status 1 used by the exit timer.
        System.exit(2);
    }

    public static MainActivity getMainActivity() { return mActivity; }
    /**
     * The session time is kept as MainActivity's pause time; startExitTimer stores the current
     * seconds there and hasClockDrifted compares against it.
     */
    public static long getSessionTime() { return MainActivity.getPauseTime(); }
    public static void setSessionStart(long t) { MainActivity.setPauseTime(t); }
    public static Map<String, Object> getEmptyMap() { return new HashMap<>(); }

    /**
     * Looks at the intent's extras: a "from" of "local" marks a tap on a local notification, and a
     * non-null "shortcutIconType" marks a launch from a shortcut. The two checks are independent,
     * so one intent can trigger both.
     */
    public static void routeIntent(Intent intent, FlutterEngine engine) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            String from = extras.getString("from");
            if (from != null && from.equals("local")) {
                trackLocalNotification(extras);
            }
            // Marking the channels not ready before attaching the engine lets code that polls
            // isChannelsReady, such as trackLocalNotification, wait for the new engine.
            if (extras.getString("shortcutIconType") != null) {
                FlutterBridge.setChannelsReady(false);
                FlutterBridge.attachEngine(mActivity, engine);
                TrackingManager.sendTracking("dialog", "", "", "long_press", extras.getString("trackingFamily"),
                        "", "", "", "");
            }
        }
    }

    /**
     * Dispatches a Flutter method call on its "a" argument and returns "true" for a known action
     * or null for an unknown one, which tells the caller that nothing handled it.
     */
    @SuppressWarnings("ConstantConditions")
    public static String handleDartCall(MethodCall data) {
        String action = data.<String>argument("a");
        String res = "true";
        Log.i("wordsearch", "flutter GameSpecific handle Dart Call - action:" + action);
        switch (action) {
            case "adjustCustomInstall": {
                final String syncIdArg = data.<String>argument("syncId");
                // A missing syncId or refid becomes an empty string before being passed on.
                final String syncId = syncIdArg != null ? syncIdArg : "";
                final String ref = data.<String>argument("refid");
                final String refId = ref != null ? ref : "";

                // The tracking ref is written only while it is still empty, so the first ref
                // received is the one kept.
                if (gameState != null && gameState.getTrackingRef().equals("")) {
                    gameState.setTrackingRef(refId);
                }
                ErrorReporter.trackAdjustInstall(refId, syncId);
                TrackingManager.sendSyncTracking("runtime", "adjust_event",
                        data.<String>argument("eventName"),
                        "native", "", "", "", "", "");
                break;
            }
            case "adjustEvent": {
                if (gameState != null && gameState.getTrackingRef().equals("")) {
                    gameState.setTrackingRef(data.<String>argument("refid"));
                }
                // Unlike adjustCustomInstall, the refid goes through as received, null included.
                ErrorReporter.trackAdjustEvent(data.<String>argument("refid"),
                        data.<String>argument("eventToken"),
                        data.<String>argument("duration"));
                TrackingManager.sendSyncTracking("runtime", "adjust_event",
                        data.<String>argument("eventName"),
                        "native", "", "", "", "", "");
                break;
            }
            // The verification result arrives later in
            // NotificationScheduler.onVerificationFinished, which sends it to Flutter.
            case "adjustPurchaseVerification":
                NotificationScheduler.verifyPurchase(data.<String>argument("sku"),
                        data.<String>argument("purchaseToken"),
                        data.<String>argument("developerPayload"));
                break;
            case "setupDailyAlarm":
                NotificationScheduler.setupDailyAlarms();
                break;
            case "sendTestNotif":
                NotificationScheduler.scheduleTestNotification();
                break;
            // An unknown action returns null and has no side effects.
            default: res = null;
        }
        return res;
    }

    public static String getLegacyValue(String key) { return null; }

    public static boolean isPremiumUser(Context c) { return false; }

    public static boolean isExitDialogEnabled() { return false; }

    /**
     * Uses mActivity's resources, so init must have run first.
     */
    public static void setMaxAdBackground(MaxAdView adView) {
        adView.setBackgroundColor(mActivity.getResources().getColor(R.color.adsBackgroundColor));
    }

    /**
     * Accepts any sku and token without checking them.
     */
    public static boolean isValidPurchase(String sku, String token) { return true; }

    public static void onGameStarted() {}
    public static void onGameResumed() {}
    public static void onGamePaused() {}

    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * The route, controller and action fields tell the Flutter side what to handle; a failed put
     * is ignored and the message is sent anyway.
     */
    public static void shareDataBetweenGames() {
        JSONObject json = new JSONObject();
        try {
            json.put("route", "pspn");
            json.put("controller", "quests");
            json.put("action", "shareDataBetweenGames");
        } catch (Exception e) {}
        FlutterBridge.sendMessage(json.toString(), false);
    }

    /**
     * Marks the app as in the foreground, removes every notification still showing, and asks
     * Flutter for the shared data.
     */
    public static void onAppResumed() {
        AlarmReceiver.setInBackground(false);
        NotificationScheduler.cancelAllNotifications();
        JSONObject json = new JSONObject();
        try {
            json.put("route", "pspn");
            json.put("controller", "quests");
            json.put("action", "gettingSharedData");
        } catch (Exception e) {}
        FlutterBridge.sendMessage(json.toString(), false);
    }

    public static void onAppForeground(Context context) { cancelExitTimer(); }

    /**
     * Stores the current seconds as the session start for hasClockDrifted, then marks the app as
     * being in the background for AlarmReceiver.
     */
    public static void startExitTimer() {
        setSessionStart(NativeBridge.getSeconds());
        AlarmReceiver.setInBackground(true);

        // Reads gameState directly, so init must have set it. The exit timer is armed only when
        // the daily tip has been shown; otherwise only a log line is written.
        if (gameState.isDailyTipShown()) {
            // Closes the app after five minutes in the background
            timer = new Timer();
            // The delay is 300000 ms, which is 5 minutes. When it runs, it finishes every tracked
            // activity except MainActivity and those whose names contain the excluded package
            // prefix, then ends the process with status 1.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        for (Activity ac : NativeBridge.activities) {
                            String name = ac.getLocalClassName();
                            if (name.equalsIgnoreCase("MainActivity") || name.contains("com.facebook")) {
                                continue;
                            }
                            try {
                                ac.finish();
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }
                        System.exit(1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 300000);
        } else {
            Log.d("wordsearch", "battery log: not installed from DT build");
        }
    }

    /**
     * Safe to call when no timer is pending; clearing the field makes a later call do nothing.
     */
    public static void cancelExitTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public static boolean isTrackingEnabled() { return FlutterBridge.isChannelsReady(); }

    public static void setContext(Context c) { appContext = c; }

    /**
     * Always reports success, because the message is only handed to FlutterBridge to send or
     * queue.
     */
    public static boolean sendToServer(String jsonData) {
        FlutterBridge.sendOrQueue(jsonData, false, true);
        return true;
    }

    /**
     * Checks that the reply has an "s" boolean, a "c" string, an "a" string and a "d" object; any
     * of them missing or of the wrong type throws JSONException, which ends up in ErrorReporter.
     * Only the "track" controller is accepted without a log line.
     */
    public static void handleServerResponse(String data) {
        try {
            Log.i("wordsearch", "Got response:" + data);
            JSONObject json = new JSONObject(data);
            // Fields are read only to make sure they are present
            json.getBoolean("s");
            String controller = json.getString("c");
            json.getString("a");
            json.getJSONObject("d");
            if (!controller.equals("track")) {
                Log.i("wordsearch", "Unknown controller received from server:" + data);
            }
        } catch (Exception e) {
            ErrorReporter.logException(e);
        }
    }

    public static boolean isReady() { return true; }

    /**
     * dest is not used; the message goes to FlutterBridge's send-or-queue path and true is always
     * returned.
     */
    public static boolean sendMessage(String dest, String message) {
        FlutterBridge.sendOrQueue(message, false, true);
        return true;
    }

    /**
     * Records a tap on a local notification once the Flutter channels are ready. A CountDownTimer
     * checks every 2 seconds for up to 20 seconds, so a click whose channels never become ready in
     * that time is not tracked.
     */
    public static void trackLocalNotification(Bundle extras) {
        final String from = extras.getString("from");
        final String day = extras.getString("day");
        final String notifName = extras.getString("notifName");
        final String notifSlot = extras.getString("notifSlot");
        final String textOrImage = extras.getString("textOrImage");

        // Waits until the Flutter channels are ready before tracking the click
        new CountDownTimer(20000, 2000) {
            // Together with cancel(), this keeps the click from being sent twice, including by the
            // check in onFinish that follows the last tick.
            boolean clicked;

            public void onTick(long millisUntilFinished) {
                trackClick();
            }

            public void onFinish() { trackClick(); }

            private void trackClick() {
                if (!clicked && FlutterBridge.isChannelsReady()) {
                    Log.i("wordsearch", "notif: Tracking notif click:" + notifName);
                    TrackingManager.sendTracking(from, "click", day, notifName, notifSlot, textOrImage, "", "1", "");
                    clicked = true;
                    cancel();
                }
            }
        }.start();
    }

    /**
     * Hands the stored context back to the scheduler before rebuilding alarms, because
     * setupDailyAlarms returns early while its context is null.
     */
    public static void reschedule() {
        NotificationScheduler.setContext(appContext);
        NotificationScheduler.setupDailyAlarms();
    }

    /**
     * True only when a session start is stored and the current seconds differ from it by more than
     * 300 in either direction; for example, now 1000 against a stored 600 gives 400, which is
     * true. A stored 0 always gives false.
     */
    public static boolean hasClockDrifted() {
        long now = NativeBridge.getSeconds();
        long appSession = getSessionTime();
        if (appSession != 0 && Math.abs(now - appSession) > 300) {
            return true;
        }
        return false;
    }

    public static void sendConsentStatus(boolean value) {
        Log.d("wordsearch", "CCPA: DATA_PRIVACY: CONSENT: sending consent status to game" + value);
        // true is sent as "1" and false as "0".
        NotificationScheduler.isFeatureEnabled("psPrivacyObj.setCurrentConsentStatus", value ? "" + 1 : "" + 0);
    }

    public static void sendConsentData(boolean value, String popUpText) {
        Log.d("wordsearch", "CCPA: DATA_PRIVACY: CONSENT: sending consent data to game " + value + ":" + popUpText);
        // The value is joined to the popup text, for example true with "Accept" gives "1:Accept".
        NotificationScheduler.isFeatureEnabled("psPrivacyObj.updateUserChosenConsentStatusToGame", value ? 1 + ":" + popUpText : 0 + ":" + popUpText);
    }

    public static void sendPrivacyData(String cause) {
        NotificationScheduler.isFeatureEnabled("gameSpecificObj.updateUserPrivacyDataFromDart", cause);
    }

    /**
     * The JSON is built in its own try so that a failed put still lets the message go out. A null
     * data throws while unboxing, which the inner catch takes, and the message is then sent
     * without permStatus.
     */
    public static void sendPermissionResult(Boolean data, String permSuccess, String permNotallow) {
        try {
            JSONObject obj = new JSONObject();
            try {
                obj.put("route", "notifPermission");
                obj.put("action", "callBackOnRequestPermissionResult");
                String permStatus = data ? permSuccess : permNotallow;
                obj.put("permStatus", permStatus);
            } catch (Exception e) {
                Log.d("wordsearch", "call back request permission issue -> " + e);
            }
            FlutterBridge.sendMessage(obj.toString(), false);
        } catch (Exception e) {
            ErrorReporter.logException(e);
        }
    }
}
