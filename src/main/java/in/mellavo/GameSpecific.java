/*
 * Connects the Android host app to the game's Flutter layer, driven by the host activity's
 * lifecycle. setActivity has to run first: it stores the activity as shared static state and
 * passes it to the helper modules, and the lifecycle hooks, notification handling and
 * handleDartCall depend on it. The lifecycle hooks send route/controller/action JSON messages to
 * Flutter and set pause flags on AlarmReceiver. On stop, a five-minute timer may be armed that
 * closes activities and exits the process. Dart calls come in through handleDartCall, and privacy,
 * consent and permission results go back to the game as callbacks.
 */
package in.mellavo;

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

import in.mellavo.common.Analytics;
import in.mellavo.common.Controller;
import in.mellavo.common.PSUtil;
import in.mellavo.common.Track;
import in.mellavo.common.flutter.FlutterBridge;
import in.mellavo.pspn.XPromoUtil;
import in.mellavo.wordsearch.MainActivity;
import in.mellavo.wordsearch.R;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class GameSpecific {
    /**
     * Holds the result of Game.get(). It stays null if that lookup throws, which is why onStop and
     * handleDartCall check it before use.
     */
    private static Game game;
    /**
     * setActivity sets context and activity to the same object, but setContext can later replace
     * context alone.
     */
    private static Context context = null;
    private static MainActivity activity = null;
    /**
     * Kill timer armed by onStop. It is non-null only between onStop and the next
     * endAppPauseTimer.
     */
    private static Timer appPauseTimer = null;


    //Method called from onCreate and onResume of the host app

    public static void setActivity(MainActivity act) {
        // The helper modules receive the activity before Util.init and Game.init run at the end of
        // this method.
        context = activity = act;
        XPromoUtil.setActivity(act);
        Controller.setContext(activity);
        Game.setContext(activity);
        Util.setContext(activity);

        //Some of the things will run on a timer. Mark that the app is live now.
        AlarmReceiver.setAppLive(true);
        try {
            // A failure here is only logged. game keeps its previous value (null on first launch)
            // and initialisation continues.
            game = Game.get();
        } catch (Exception e) {
            Log.d("wordsearch", "game: exception while getting: " + e.getMessage());
        }
        Util.init();
        Game.init(act);
    }

    public static MainActivity getActivity() {
        return activity;
    }

    public static void setContext(Context c) {
        context = c;
    }

    public static void processResponse(String response) {
        try {
            //{"c":"rm", "s":true, "a":"", "d": { ... }}
            Log.i("wordsearch", "Got response:" + response);
            // getBoolean, getString and getJSONObject throw JSONException when a key is missing or
            // has the wrong type. These reads therefore act as a shape check: a malformed response
            // goes to Analytics through the catch and never reaches the controller dispatch.
            JSONObject res = new JSONObject(response);
            res.getBoolean("s");
            String controller = res.getString("c");
            res.getString("a");
            res.getJSONObject("d");

            // "track" is the only recognised controller and it needs no handling. Any other value
            // is just logged.
            if (controller.equals("track")) {

                //Got response for /track
            } else {
                Log.i("wordsearch", "Unknown controller received from server:" + response);
            }
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    public static int getPushNotifLayout(boolean small) {
        return 0;
    }

    public static int getPushNotifImage(boolean small) {
        return 0;
    }

    public static int getPushNotifIcon() {
        return R.mipmap.icon_notif;
    }

    public static String getPushNotifChannelName() {
        return null;
    }

    public static void saveUpdatedFirebaseToken(String token) {
        JSONObject obj = new JSONObject();

        try {
            obj.put("token", token);
            obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static String getGoogleSignInClient() {
        String g_OauthSignInCliendId = "";

        return g_OauthSignInCliendId;
    }

    //Initializes local storage system in which data will be stored (E.g. JSON)
    public static boolean initLocalStorage(Context context) {
        return false;
    }

    //Loads the data stored in local storage into a String object.
    public static String loadFromLocalStorage(String key) {
        return null;
    }

    //Saves the provided data with the given key in local storage
    public static boolean saveToLocalStorage(String key, String data) {
        return true;
    }

    //Sends the given data to the Flutter module
    public static boolean sendCallBack(String methodName, String data){
        // Both overloads forward to FlutterBridge with the flags false and true. They return true
        // once that call returns.
        FlutterBridge.sendDataToFlutterModule(data,false,true);
        return true;
    }

    public static boolean sendCallBack(String params){
        FlutterBridge.sendDataToFlutterModule(params,false,true);
        return true;
    }


    //Method can be used to download a file from a remote server to the local file system
    static public void downloadFile(String fileName, String url, String handlerId, String processType, String params) {

    }

    public static void setupDailyAlarm() {
        // Util receives the current context again because setContext may have replaced it since
        // setActivity ran.
        Util.setContext(context);
        Util.setupDailyAlarm();
    }

    public static boolean platformInitCompleted() {
        return FlutterBridge.isChannelsInitialized();
    }

    //The following methods are equivalent to their Android method counterparts. They are called when the app starts, comes back from background, etc.
    public static void onCreate() {
    }

    public static void onStart() {
    }

    public static void onPause() {
        // When the app pauses, asks the Flutter side to run the quests action
        // "shareDataBetweenGames". onResume sends the matching "gettingSharedData" request.
        // PSPNGameSpecific forwards these same action names to XPromoUtil.
        JSONObject msgInfo = new JSONObject();
        try{
            msgInfo.put("route", "pspn");
            msgInfo.put("controller", "quests");
            msgInfo.put("action", "shareDataBetweenGames");
        } catch(Exception e) {

        }

        FlutterBridge.sendDataToFlutterModule(msgInfo.toString(),false);
    }

    public static void onResume() {
        // Clears the paused flag set in onStop and removes shown notifications through Util before
        // asking Flutter for the shared data.
        AlarmReceiver.setAppPaused(false);
        Util.cancelAllNotifications();
        JSONObject msgInfo = new JSONObject();
        try{
            msgInfo.put("route", "pspn");
            msgInfo.put("controller", "quests");
            msgInfo.put("action", "gettingSharedData");
        } catch(Exception e) {

        }
        FlutterBridge.sendDataToFlutterModule(msgInfo.toString(),false);
    }


    public static void onRestart(Context ctx) {
        // Coming back from stop cancels the kill timer armed in onStop.
        endAppPauseTimer();
    }

    public static void onStop() {
        // Stores the stop time so shouldGameRestart can later measure how long the app stayed in
        // the background.
        setActivityBackgroundTime(PSUtil.getCurrentTimestamp());
        AlarmReceiver.setAppPaused(true);

        // The kill timer is armed only when game exists and was installed from a DT build.
        // Otherwise only a log line is written.
        if (game != null && game.isInstalledFromDtBuild()) {
            appPauseTimer = new Timer();
            appPauseTimer.schedule(new TimerTask() {
                @Override
                public void run() {
        /*
            closing all the activities
                 */
                    try {
                        // Runs on the Timer's own thread after 5 * 60 * 1000 = 300000 ms. It
                        // finishes every activity in PSUtil.activityList except MainActivity and
                        // names containing "com.facebook", then exits the process with status 1.
                        for (Activity activity : PSUtil.activityList) {
                            String activityName = activity.getLocalClassName();
                            if (!activityName.equalsIgnoreCase("MainActivity") && !activityName.contains("com.facebook")) {
                                try {
                                    activity.finish();
                                } catch (Exception e) {
                                    e.getStackTrace();
                                }
                            }
                        }
                        System.exit(1);

                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }
            }, 5 * 60 * 1000);
        } else {
            Log.d("wordsearch", "battery log: not installed from DT build");
        }

    }

    /**
     * Bringing any activity to the front cancels the pending kill timer, the same as onRestart.
     */
    public static void setCurrentActivity(Activity d) {
        endAppPauseTimer();
    }

    public static void endAppPauseTimer() {
        // A second call finds the field null and does nothing.
        if (appPauseTimer != null) {
            appPauseTimer.cancel();
            appPauseTimer = null;
        }
    }

    public static void onDestroy() {
    }

    //This method can be used to disable back button from working
    public static void onBackPressed() {
        return;
    }

    //This method can be used to perform an operation when an Activity called via this app finishes
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean processed = false;

        return processed;
    }


    //This method will be called whenever this app is opened via a notification click by the user
    public static void handleIntent(Intent intent, FlutterEngine flutterEngine) {
        // Checks two independent extras. A "from" value of "local" marks a local notification
        // click. A "shortcutIconType" value marks a launch from a long-pressed shortcut. A single
        // intent can trigger both.
        Bundle b = intent.getExtras();
        if (b != null) {
            String from = b.getString("from");
            if (from != null && from.equals("local")) {
                handleNotifClick(b);
            } //intent is of local push notification

            String shortcutIconType = b.getString("shortcutIconType");
            if (shortcutIconType != null) {
                // Clears the channel flag before re-attaching the bridge to the activity and
                // engine, so platformInitCompleted reads false at this point.
                FlutterBridge.setChannelsInitialized(false);
                FlutterBridge.setActivity(activity,flutterEngine);
                String trackingFamily = b.getString("trackingFamily");
                Track.trackCounter("dialog", "", "", "long_press", trackingFamily, "", "", "", "");
            }
        }
    }

    //Tracks that the user clicked on the given notification
    public static void handleNotifClick(Bundle b) {
        // Copies the extras into final locals so the timer callbacks below can use them after this
        // method returns.
        final String from = b.getString("from");
        final String trackDay = b.getString("day");
        final String notifTrackingName = b.getString("notifName");
        final String notifSlot = b.getString("notifSlot");
        final String textOrImage = b.getString("textOrImage");

        //If a user click comes when the game is killed, the entire Flutter layer of the game will restart at the time we get the intent, so the counter track will not proceed through the Flutter layer
        //so we wait for maximum 20 seconds for the Flutter layer to become available, and proceed with the tracking after
        CountDownTimer timer = new CountDownTimer(20000, 2000) {
            boolean trackingDone = false;

            public void onTick(long millisUntilFinished) {
                tryToTrack();
            }

            public void onFinish() {
                tryToTrack();
            }

            private void tryToTrack() {
                // trackingDone stops a later tick or onFinish from sending the counter again.
                // cancel() also stops further ticks.
                if (trackingDone || !FlutterBridge.isChannelsInitialized()) return;

                Log.i("wordsearch", "notif: Tracking notif click:" + notifTrackingName);
                Track.trackCounter(from, "click", trackDay, notifTrackingName, notifSlot, textOrImage, "", "1", "");
                trackingDone = true;
                cancel();
            }
        };
        timer.start();
    }

    /*
     XMPPIntegration
    * */

    public static void chatMessageReceived(String from, String body, String stanzaId) {
        Log.i("wordsearch", "chat: message received - " + from + " - " + body + " - " + stanzaId);
    }

    public static void chatUserConnectedCallback(boolean status) {
        Log.i("wordsearch", "chat: user connected - " + status);
    }

    public static void setActivityBackgroundTime(long currentTime) {
        MainActivity.setBackGroundTime(currentTime);
    }

    public static long getActivityBackgroundTime() {
        return MainActivity.getBackGroundTime();
    }

    public static boolean shouldGameRestart() {
        boolean restart = false;
        // restartTime is 5 * 60 = 300, measured in the same units as PSUtil.getCurrentTimestamp,
        // the value onStop stores. Example: stored 1000 and now 1301 gives a gap of 301 > 300, so
        // the result is true; a gap of exactly 300 gives false. A stored 0 means nothing was
        // recorded and never triggers a restart. Math.abs also counts a clock that moved
        // backwards.
        long restartTime = 5 * 60;
        long currentTime = PSUtil.getCurrentTimestamp();
        long backgroundTime = getActivityBackgroundTime();
        if (backgroundTime != 0 && (Math.abs(currentTime - backgroundTime) > restartTime)) {
            restart = true;
        }
        return restart;
    }


    /**
     * Relaunches the app by scheduling its own launch intent on AlarmManager 100 ms ahead. It then
     * kills the process with status 2, so the alarm starts a fresh process.
     */
    public static void restartGame(Context ctx) {
        int delay = 100; //Setting the delay of 100ms
        Intent restartIntent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        PendingIntent intent;
        // FLAG_IMMUTABLE exists only from API 23 (Android M), so older devices get
        // FLAG_UPDATE_CURRENT alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            intent = PendingIntent.getActivity(ctx, 0, restartIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            intent = PendingIntent.getActivity(ctx, 0, restartIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        AlarmManager manager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // AlarmManager.RTC uses wall-clock time, so the delay is added to the current time in
        // milliseconds.
        manager.set(AlarmManager.RTC, PSUtil.getCurrentTimestampMs()+delay, intent);
        System.exit(2);
    }

    static public void updateUserPrivacyDataFromDart(String data){
        Util.sendJSCallBack("gameSpecificObj.updateUserPrivacyDataFromDart", data);
    }


    static public int getRemoteConfigsXMLDefaults() {
        return -1;
    }

    static public Map<String, Object> getRemoteConfigsMapDefaults() {
        return new HashMap<>();
    }

    static public void remoteConfigFetchOnSuccess() {

    }

    static public void remoteConfigFetchOnFailure() {

    }

    static public void updateUserChosenConsentStatusToGame(boolean userOptedOut, String consentMessage){
        Log.d("wordsearch","CCPA: DATA_PRIVACY: CONSENT: sending consent data to game " + userOptedOut + ":" + consentMessage);
        // The payload is "1" or "0" followed by ":" and the message. For example, userOptedOut
        // true with "ok" gives "1:ok".
        Util.sendJSCallBack("psPrivacyObj.updateUserChosenConsentStatusToGame", (((userOptedOut ? 1 : 0) + ":") + consentMessage));
    }

    static public void updateCurrentConsentStatusToGame(boolean consentStatus) {
        Log.d("wordsearch","CCPA: DATA_PRIVACY: CONSENT: sending consent status to game" + consentStatus);
        // Sends the status as the string "1" or "0".
        Util.sendJSCallBack("psPrivacyObj.setCurrentConsentStatus", "" + (consentStatus ? 1 : 0));
    }

    static public String handleDartCall(MethodCall call) {
        String result = null;

        // The action comes from argument "a", and other arguments are read inside each case. An
        // action not listed below leaves result null, so the caller gets null instead of "true".
        String action = (String) call.argument("a");

        Log.i("wordsearch", "flutter GameSpecific handle Dart Call - action:" + action);

        //If the method has parameters, DO NOT add anything here. Implement inside the case
        switch (action) {
            case "setupDailyAlarm":
                Util.setupDailyAlarm();
                result = "true";
                break;

            case "sendTestNotif":
                Util.sendTestNotif();
                result = "true";
                break;

            case "adjustPurchaseVerification":
                String sku = (String) call.argument("sku");
                String token = (String) call.argument("purchaseToken");
                String payload = (String) call.argument("developerPayload");
                Util.adjustPurchaseVerification(sku, token, payload);
                result = "true";
                break;
            case "adjustCustomInstall":
                String syncId = (String) call.argument("syncId");
                // A missing syncId or refid becomes "", so installEvent never receives null. The
                // refid is copied into game only when no tracking ref is stored yet, so the first
                // one received wins.
                if (syncId == null) syncId = "";
                String refId = (String) call.argument("refid");
                if (refId == null) refId = "";

                if (game != null && game.getTrackingRefId().equals("")) game.setTrackingRefId(refId);
                Analytics.installEvent(refId, syncId);
                Track.trackCounterImmediate("runtime", "adjust_event", (String) call.argument("eventName"), "native", "", "", "", "", "");

                result = "true";
                break;
            case "adjustEvent":
                // Uses the same first-wins rule for refid, but passes the raw argument on,
                // including null.
                if (game != null && game.getTrackingRefId().equals("")) game.setTrackingRefId((String) call.argument("refid"));
                Analytics.triggerAdjustEvent((String) call.argument("refid"), (String) call.argument("eventToken"), (String) call.argument("duration"));
                Track.trackCounterImmediate("runtime", "adjust_event", (String) call.argument("eventName"), "native", "", "", "", "", "");
                result = "true";
                break;
        }

        return result;
    }

    public static boolean getIsFlutterGame() {
        return true;
    }

    public static String getForceUpdateString() {
        String forceUpdateString = "2";
        return forceUpdateString;
    }

    public static void setFlutterBannerBackgroundColor(MaxAdView flutterBannerMsgView){
        // Reads resources through activity, so setActivity must have run before this is called.
        flutterBannerMsgView.setBackgroundColor(activity.getResources().getColor(R.color.transparent));
    }

    //Is the app Downtown build?
    public static boolean getDTFlag() {
        return false;
    }

    public static void callBackOnRequestPermissionResult(Boolean permStatus, String allowed, String denied) {
        // If building the message fails, for example when a null permStatus cannot unbox, the
        // inner catch logs it and the message is still sent with the keys added so far. The outer
        // catch sends failures of the send itself to Analytics. Example: permStatus true puts the
        // allowed string under "permStatus".
        try {
            JSONObject msgInfo = new JSONObject();
            try {
                msgInfo.put("route", "notifPermission");
                msgInfo.put("action", "callBackOnRequestPermissionResult");
                msgInfo.put("permStatus", permStatus ? allowed : denied);
            } catch (Exception e) {
                Log.d("wordsearch", "call back request permission issue -> " + e);
            }
            FlutterBridge.sendDataToFlutterModule(msgInfo.toString(), false);
        }
        catch(Exception e){
            Analytics.logException(e);
        }
    }

    public static int getBuildNum(){
        return PSUtil.getVersionCode();
    }
}
