/*
 * Exposes device, network and lifecycle information to the Flutter side, and forwards activity
 * lifecycle callbacks to the mediation, game, tracking and Flutter bridge helpers. handleDartCall
 * dispatches on the "a" argument to the static getters and returns each result as a string. init
 * must run first: it stores the host activity as both currentActivity and appContext, which most
 * other methods read, and passes the activity on to the helper classes. The force-update path
 * (forceUpdate, handleForceUpdateResult, the install listener and resumePendingUpdate) shares
 * appUpdateManager, installListener and immediateUpdate, and reports back to Flutter through
 * sendForceUpdateRoute.
 */
package app.support;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.play.core.install.InstallState;
import com.safedk.android.utils.Logger;

import in.mellavo.common.FacebookBridge;
import in.mellavo.common.RequestClient;
import in.mellavo.common.ServerClock;
import in.mellavo.common.TrackingManager;
import in.mellavo.common.UserInfo;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;

import java.util.ArrayList;

import app.mediation.GameBridge;

import org.json.JSONObject;

import app.mediation2.MediationBridge;

import t9.ActivityHolder;
import t9.ModuleSetup;

import app.server.FlutterBridge;
import app.server.ForegroundState;

public class NativeBridge {

    /**
     * Filled by addActivity and trimmed by removeActivity; addActivity does not check for
     * duplicates, so the same activity can appear more than once.
     */
    public static ArrayList<Activity> activities = new ArrayList<>();

    /**
     * The activity most recently passed to addActivity, which need not be the one init stored in
     * currentActivity.
     */
    private static Activity launchActivity;
    /**
     * Null until init or setContext runs; getDeviceId, getVersionCode and hasNetworkConnectivity
     * check for null and fall back to an empty default.
     */
    private static Context appContext = null;
    private static Activity currentActivity;

    /**
     * Used as both the length and the tick interval of the countdown in init, so all of the
     * deferred work sits in onFinish.
     */
    private static int forceDelayMs = 1500;
    /**
     * True from onResume until onStop; read by canShowAds and isForeground together with
     * ForegroundState.active.
     */
    private static boolean resumed = false;

    private static final MediationBridge lifecycleHandler = new MediationBridge();

    private static String advertiserId;

    /**
     * Time of the last real connectivity query, in whole seconds; starting at 0 makes the first
     * call query the system.
     */
    private static long lastNetworkCheck = 0;
    private static boolean networkAvailable = true;

    /**
     * Replaced on every forceUpdate and checkForUpdate call.
     */
    private static s3.b_2 appUpdateManager = null;
    /**
     * Registered in forceUpdate and unregistered in onStop.
     */
    private static u3.b_2 installListener = null;
    /**
     * Set when the type "2" flow starts and cleared by the install listener; while it is set,
     * every onResume runs forceUpdate("2") again.
     */
    private static boolean immediateUpdate = false;
    /**
     * Never reset, so update_click is tracked at most once per process.
     */
    private static boolean updateClickLogged = false;

    public static long nowMillis () {
        return System.currentTimeMillis();
    }

    /**
     * Reads the current activity's default display metrics, so it returns 0 until init has stored
     * an activity.
     */
    public static int getDeviceHeight() {
        if (currentActivity != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            currentActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            return displayMetrics.heightPixels;
        }
        Log.i("wordsearch", "Activity not set in getDeviceHeight");
        return 0;
    }

    /**
     * Returns the Settings.Secure ANDROID_ID, or an empty string when no context is set.
     */
    public static String getDeviceId() {
        if (appContext != null) {
            return Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        Log.i("wordsearch", "Context not set in getDeviceId");
        return "";
    }

    public static String getDeviceModel () {
        return android.os.Build.MODEL;
    }

    /**
     * Any exception, including one from a missing context, is reported, and 0 is returned.
     */
    public static float getDeviceRefreshRate() {
        try {
            WindowManager windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            return display.getRefreshRate();
        } catch (Exception e) {
            ErrorReporter.logException(e);
        }
        return 0;
    }

    public static int getDeviceWidth() {
        if (currentActivity != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            currentActivity.getWindowManager()
                    .getDefaultDisplay()
                    .getMetrics(displayMetrics);
            return displayMetrics.widthPixels;
        } else {
            Log.i("wordsearch", "Activity not set in getDeviceWidth");
        }
        return 0;
    }

    public static String getOsVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * Math.random() lies in [0, 1), so min is inclusive and max is exclusive: for example,
     * randomInt(1, 4) yields 1, 2 or 3.
     */
    public static int randomInt(int min, int max) {
        return min + (int)(Math.random() * (max - min));
    }

    public static long getTotalMemory() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ((ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mi);
        // Integer division by 1048576 (2^20) truncates to whole megabytes: for example,
        // 3,900,000,000 bytes gives 3719.
        long totalMegs = mi.totalMem / 1048576L;
        return totalMegs;
    }

    /**
     * Returns 0 when no context is set or when the package lookup throws.
     */
    public static int getVersionCode () {
        int _brand = 0;
        if (appContext != null) {
            try {
                _brand = appContext
                        .getPackageManager()
                        .getPackageInfo(appContext.getPackageName(), 0)
                        .versionCode;
            } catch (Exception ignored) {}
        } else {
            Log.i("wordsearch", "Context not set in getVersionCode");
        }
        return _brand;
    }

    /**
     * Numeric and boolean results are turned into strings by concatenation, so isOnline yields
     * "true" or "false"; an action with no case returns null.
     */
    public static String handleDartCall(MethodCall dart) {
        String action = dart.argument("a");
            Log.i("wordsearch", "flutter handle Dart Call - action:" + action);
            switch (action) {

                case "getDeviceHeight":
                    return "" + getDeviceHeight();

                case "getDeviceWidth":
                    return "" + getDeviceWidth();

                case "getDeviceModel":
                    return getDeviceModel();

                case "getDeviceId":
                    return getDeviceId();

                case "getOsVersion":
                    return getOsVersion();

                case "getDeviceRefreshRate":
                    return "" + getDeviceRefreshRate();

                case "isOnline":
                    return "" + isOnline();

                case "getCountry":
                    return getCountry();

                case "versionCode":
                    return "" + getVersionCode();

                case "getTotalMemory":
                    return "" + getTotalMemory();

                // Returns "true" at once, before the update check finishes; the outcome reaches
                // Flutter later, asynchronously, through sendForceUpdateRoute.
                case "forceUpdate":
                    String type = dart.argument("type");
                    forceUpdate(type);
                    return "true";

                case "updateInfraCheckPendingInstall":
                    checkForUpdate();
                    return "true";

                case "getAdjustId":
                    return getAdjustId();

                case "getAdvertiserId":
                    return getStoredAdvertiserId();
            }
        return null;
    }

    /**
     * Caches the answer for 5 seconds: a query at second 1000 is reused at 1004 and repeated at
     * 1005. Availability means only that an active network info exists. With no context it returns
     * false without moving lastNetworkCheck, so the next call tries again.
     */
    public static boolean hasNetworkConnectivity() {
        long seconds = NativeBridge.getSeconds();
        if ((seconds - lastNetworkCheck) < 5) {
            return networkAvailable;
        }
        if (appContext == null) {
            Log.i("wordsearch", "Context not set in hasNetworkConnectivity");
            return false;
        }
        lastNetworkCheck = seconds;
        NetworkInfo netInfo = ((ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (netInfo == null) {
            networkAvailable = false;
        } else {
            networkAvailable = true;
        }
        return networkAvailable;
    }

    /**
     * Stores the activity before anything else, because the helper inits and the device-info
     * getters below read currentActivity and appContext.
     */
    public static void init(Activity hostActivity, FlutterEngine flutterEngine) {
        currentActivity = hostActivity;
        appContext = hostActivity;

        ActivityHolder.setActivity(currentActivity);
        ErrorReporter.setActivity(currentActivity);
        RequestClient.setAppContext(currentActivity);
        FacebookBridge.setActivity(currentActivity);
        ActivitySetup.init(currentActivity);
        TrackingManager.setContext(currentActivity);
        UserInfo.setContext(currentActivity);
        ModuleSetup.init(currentActivity);
        PsRuntimeHelper.init(currentActivity);
        ServerClock.init(currentActivity);
        FlutterBridge.attachEngine(currentActivity, flutterEngine);
        SdkComponentFactoryApi.init(currentActivity);
        lifecycleHandler.attachActivity(currentActivity);
        // Defers mediation init and creation of the Facebook bridge instance until forceDelayMs
        // (1500 ms) after init returns.
        new CountDownTimer(forceDelayMs, forceDelayMs) {
            @Override
            public void onTick(long millisUntilFinished) {}

            @Override
            public void onFinish() {
                lifecycleHandler.initMediation();
                FacebookBridge.getInstance();
            }
        }.start();

        // A failure here is printed and ignored, so init still goes on to record the device info.
        try {
            TrackingManager.getInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A one-time snapshot taken at init; the isOnline call here makes the first real
        // connectivity query.
        ErrorReporter.setDeviceInfo(
                getCpuAbi(),
                "" + getDeviceWidth(),
                "" + getDeviceHeight(),
                getDeviceModel(),
                getDeviceId(),
                getCountry(),
                "" + NativeBridge.isOnline()
        );
    }

    /**
     * Returns false only when resumed and ForegroundState.active are both true; every other
     * combination, including both false, gives true.
     */
    public static boolean canShowAds() {
        if (resumed && ForegroundState.active) {
            return false;
        }

        return true;
    }

    /**
     * getApplicationInfo throws when the package is not found, and any exception maps to false.
     */
    public static boolean isPackageInstalled(String packageName) {
        boolean result = false;
        try {
            appContext.getPackageManager().getApplicationInfo(packageName, 0);
            result = true;
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    public static boolean isForeground() {
        return resumed || ForegroundState.active;
    }

    public static boolean isOnline() { return hasNetworkConnectivity(); }

    /**
     * Divides pixel sizes by densityDpi, so the diagonal is in inches, and it is compared against
     * 5.7. For example, 1080x1920 at 420 dpi gives 2.57 and 4.57, a diagonal of about 5.24, so the
     * result is false. Requires currentActivity to be set.
     */
    public static boolean isTablet() {
        DisplayMetrics metrics = new DisplayMetrics();
        currentActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        int displayDensity = metrics.densityDpi;
        double widthDp = (double) width / displayDensity;
        double heightDp = (double) height / displayDensity;
        double screenDiagonal = Math.sqrt((widthDp * widthDp) + (heightDp * heightDp));
        if (screenDiagonal >= 5.7) {
            return true;
        }
        return false;
    }

    // Completes an already downloaded update, or resumes an update flow that is still in progress
    private static void handleUpdateState(s3.a_2 appUpdateInfo) {
        if (appUpdateInfo.b() == 11) {
            appUpdateManager.c();
        }
        if (appUpdateInfo.e() == 3) {
            try {
                // Exceptions from restarting the flow are swallowed; request code 1 is not one
                // that onActivityResult tracks.
                appUpdateManager.a(appUpdateInfo, 0, currentActivity, 1);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Type "1" and type "2" start their flows with request codes 101 and 102, which
     * onActivityResult matches on cancel. Every other outcome (type "0", no update, the mode check
     * failing, or an exception) falls back to sendForceUpdateRoute, which messages Flutter only
     * for type "2".
     */
    private static void handleForceUpdateResult(String type, s3.a_2 appUpdateInfo) {
        try {
            Log.i("wordsearch", "force update start " + appUpdateInfo.e());
            if (appUpdateInfo.e() == 2) {
                Log.i("wordsearch", "force update available");
                appUpdateInfo.a();
                if (!type.equals("0")) {
                    if (appUpdateInfo.c(0) && type.equals("1")) {
                        Log.i("wordsearch", "force update flexible");
                        appUpdateManager.a(appUpdateInfo, 0, currentActivity, 101);
                        TrackingManager.forceUpdateTracking(
                                "dialog",
                                "force_update",
                                "view",
                                "soft",
                                getVersionCode() + "",
                                "", "", "", "");
                    } else if (appUpdateInfo.c(1) && type.equals("2")) {
                        Log.i("wordsearch", "force update immediate");
                        // Set before the flow starts, so that each later onResume re-enters
                        // forceUpdate("2") until the install listener clears the flag.
                        immediateUpdate = true;
                        appUpdateManager.a(appUpdateInfo, 1, currentActivity, 102);
                        TrackingManager.forceUpdateTracking(
                                "dialog",
                                "force_update",
                                "view",
                                "hard",
                                getVersionCode() + "",
                                "",
                                "",
                                "",
                                "");
                    } else {
                        sendForceUpdateRoute(type);
                    }
                } else {
                    Log.i("wordsearch", "force update not starting:" + type);
                    sendForceUpdateRoute(type);
                }
            } else {
                Log.i("wordsearch", "force update no update available:" + type);
                sendForceUpdateRoute(type);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            sendForceUpdateRoute(type);
        }
    }

    /**
     * A failed info request is handled like a missing update: only type "2" gets the resume
     * message.
     */
    private static void onForceUpdateFailed(String type, Exception e) {
        Log.i("wordsearch", "force update failed");
        e.printStackTrace();
        sendForceUpdateRoute(type);
    }

    /**
     * Toasts must be shown on the UI thread; showMessage posts this call there.
     */
    private static void showToast(String msg) {
        Toast toast = Toast.makeText(currentActivity, msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Returns false when the package manager has no launch intent for the package.
     */
    public static boolean launchPackage(String packageName) {
        Intent launchIntent = appContext
                .getPackageManager()
                .getLaunchIntentForPackage(packageName);

        if (launchIntent != null) {
            startActivityFromContext(appContext, launchIntent);
            return true;
        }

        return false;
    }

    /**
     * GameBridge gets the result first; the Facebook callback manager is consulted only when
     * GameBridge did not handle it and the manager exists. The speech result for request code 100
     * is only logged, and only when Facebook did not consume it.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d("wordsearch", "force update: on activity result: requestCode " + requestCode + " resultCode" + resultCode);
        boolean handled = GameBridge.handleActivityResult(requestCode, resultCode, data);
        h0.e_2 callbackManager = FacebookBridge.getCallbackManager();

        if (
            !handled &&
            callbackManager != null &&
            !callbackManager.onActivityResult(requestCode, resultCode, data) &&
            requestCode == 100 &&
            resultCode == Activity.RESULT_OK &&
            data != null
        ) {
            ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            Log.i("wordsearch", "Result of speech input:" + results.get(0));
            handled = true;
        }
        // Cancelling the soft (101) or hard (102) update dialog is tracked as a close event.
        if (!handled && (requestCode == 101 || requestCode == 102) && resultCode == Activity.RESULT_CANCELED) {
            TrackingManager.forceUpdateTracking(
                    "dialog",
                    "force_update",
                    "close",
                    requestCode == 101 ? "soft" : "hard",
                    getVersionCode() + "",
                    "", "", "", ""
            );
        }
    }

    public static void onCreate(Bundle savedInstanceState) {
        lifecycleHandler.onCreate2();
        GameBridge.onGameStarted();
    }

    public static void onDestroy() {
        FlutterBridge.queueRouteEvent("psUtil", "onDestroy");
        lifecycleHandler.onDestroy2();
        GameBridge.onGamePaused();
    }

    public static void onPause() {
        FlutterBridge.queueRouteEvent("psUtil", "onPause");
        lifecycleHandler.onPause2();

        GameBridge.shareDataBetweenGames();
        ErrorReporter.log("App paused");
    }

    /**
     * Restarts the app when GameBridge reports clock drift; otherwise it resets the session start
     * to 0.
     */
    public static void onRestart(Context startingActivity) {
        Log.d("wordsearch", "activity re-starting");
        if (GameBridge.hasClockDrifted()) {
            GameBridge.restartApp(startingActivity);
        } else {
            GameBridge.setSessionStart(0L);
        }
        FlutterBridge.queueRouteEvent("psUtil", "onRestart");
        lifecycleHandler.onTrimMemory();
        GameBridge.onAppForeground(startingActivity);
    }

    /**
     * resumed is set before canShowAds runs, so that check passes here only when
     * ForegroundState.active is false. resumePendingUpdate runs last, after the other resume work.
     */
    public static void onResume() {
        Log.d("wordsearch", "activity resuming");
        resumed = true;
        FlutterBridge.queueRouteEvent("psUtil", "onResume");
        lifecycleHandler.onResume2();

        if (canShowAds()) {
            ErrorReporter.onResume();
            ServerClock.pingServer();
            GameBridge.fetchSharedData();
        }
        ErrorReporter.log("App resumed");

        resumePendingUpdate();
    }

    public static void onStart() {
        Log.d("wordsearch", "activity starting");
        FlutterBridge.queueRouteEvent("psUtil", "onStart");
        lifecycleHandler.onStart2();
        GameBridge.onGameResumed();
    }

    /**
     * Clears resumed and unregisters the install listener; the fields keep their values until the
     * next forceUpdate replaces them.
     */
    public static void onStop() {
        resumed = false;
        FlutterBridge.queueRouteEvent("psUtil", "onStop");
        lifecycleHandler.onStop2();
        GameBridge.startExitTimer();

        if (appUpdateManager != null && installListener != null)
            appUpdateManager.e(installListener);
    }

    /**
     * Exceptions, such as a parse failure or no activity to handle the VIEW intent, are printed
     * and ignored.
     */
    public static void openUrl(String url) {
        try {
            Uri uri = Uri.parse(url);
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivityFromActivity(currentActivity, intent);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes only the first occurrence when the activity was added more than once.
     */
    public static void removeActivity(Activity activity) {
        if (activities.contains(activity)) {
            activities.remove(activity);
        }
    }

    public static void setContext(Context context) {
        appContext = context;
    }

    public static void addActivity(Activity activity) {
        launchActivity = activity;
        activities.add(activity);
        GameBridge.resetExitTimer(activity);
    }

    /**
     * Skips the toast when there is no activity or it is finishing, and posts the toast to the UI
     * thread otherwise.
     */
    public static void showMessage (String msg) {
        if (currentActivity == null || currentActivity.isFinishing()) {
            Log.i("wordsearch", "Activity not set in showMessage");
            return;
        }
        currentActivity.runOnUiThread(() -> showToast(msg));
    }

    /**
     * Only type "2" sends updateInfraResumeGameFlow, letting Flutter continue the game when the
     * hard-update path ends without an install; other types send nothing.
     */
    public static void sendForceUpdateRoute(String type) {
        if (type.equals("2")) {
            JSONObject answer = new JSONObject();
            try {
                answer.put("route", "psUtil");
                answer.put("action", "updateInfraResumeGameFlow");
                FlutterBridge.sendMessage(answer.toString(), false);
            } catch (Exception ignored) {}
        }
    }

    public static void resumePendingUpdate() {
        if (immediateUpdate) {
            forceUpdate("2");
        }
    }

    /**
     * Replaces appUpdateManager and registers no install listener, so only the state handling in
     * handleUpdateState applies.
     */
    public static void checkForUpdate() {
        appUpdateManager = s3.c_2.a(appContext);
        appUpdateManager.d().addOnSuccessListener(info -> { handleUpdateState(info); });
    }

    /**
     * Looks up the advertising ID off the main thread, then sends it to Flutter from onPostExecute
     * on the main thread. On failure it sends an empty ID and false; the static advertiserId is
     * set only on success.
     */
    public static void fetchAdvertisingId() {
        new AsyncTask<Void, Void, Void>() {

            String advertisingId = "";
            boolean limitAdTracking = false;

            @Override
            protected Void doInBackground(Void... params) {
                Log.i("wordsearch", "advid: trying to retrieve adv id:");
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(appContext);
                    advertisingId = adInfo.getId();
                    limitAdTracking = adInfo.isLimitAdTrackingEnabled();
                    advertiserId = advertisingId;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                try {
                    // Expose advertising ID and anything dependent
                    JSONObject json = new JSONObject();
                    json.put("route", "native");
                    json.put("action", "blockingCalls");
                    json.put("advertiserId", advertisingId);
                    json.put("isLimitAdTracking", limitAdTracking);
                    json.put("deviceId", getDeviceId());
                    FlutterBridge.sendOrQueue(json.toString(), false, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.execute();
    }

    /**
     * Type "0" returns early without touching the manager; "1" is tracked as soft and any other
     * type as hard. A new manager and listener are created on each call, then the update info is
     * requested and passed to handleForceUpdateResult or onForceUpdateFailed.
     */
    public static void forceUpdate(String type) {

        Log.d("wordsearch", "got call in native force update function");
        if (type.equals("0"))
            return;

        String updateMode = type.equals("1") ? "soft" : "hard";
        appUpdateManager = s3.c_2.a(appContext);
        // The state code chooses the tracked event: 11 completes the install and tracks
        // install_success, 2 tracks update_click once, 5 tracks fail, 6 tracks cancel, and 3 and 4
        // do nothing.
        installListener = new u3.b_2() {
            @Override
            public void a(InstallState state) {
                appUpdateManager.d();
                Log.i("wordsearch", "force update install start");
                if (state.c() == 11) {
                    if (!type.equals("0")) {
                        try {
                            if (type.equals("1")) {
                                appUpdateManager.c();
                                TrackingManager.forceUpdateTracking(
                                        "dialog",
                                        "force_update",
                                        "install_success",
                                        "soft",
                                        getVersionCode() + "",
                                        "", "", "", "");
                            } else {
                                // Clearing the flag stops onResume from relaunching the hard flow
                                // after the install completes.
                                immediateUpdate = false;
                                appUpdateManager.c();
                                TrackingManager.forceUpdateTracking(
                                        "dialog",
                                        "force_update",
                                        "install_success",
                                        "hard",
                                        getVersionCode() + "",
                                        "", "", "", "");
                            }
                        } catch (Exception ignored) {
                            ignored.printStackTrace();
                        }
                    }
                } else if (state.c() == 4) {

                } else if (state.c() == 2 && !updateClickLogged) {
                    TrackingManager.forceUpdateTracking(
                            "dialog",
                            "force_update",
                            "update_click",
                            updateMode,
                            getVersionCode() + "",
                            "", "", "", "");
                    updateClickLogged = true;
                } else if (state.c() == 3) {

                } else if (state.c() == 5) {
                    TrackingManager.forceUpdateTracking(
                            "dialog",
                            "force_update",
                            "fail",
                            updateMode,
                            getVersionCode() + "",
                            "", "", "", "");
                } else if (state.c() == 6) {
                    TrackingManager.forceUpdateTracking(
                            "dialog",
                            "force_update",
                            "cancel",
                            updateMode,
                            getVersionCode() + "",
                            "", "", "", "");
                }
            }
        };
        Log.i("wordsearch", "this is force update v " + type);
        appUpdateManager.b(installListener);
        appUpdateManager.d().addOnSuccessListener(info -> { handleForceUpdateResult(type, info); })
                .addOnFailureListener(e -> { onForceUpdateFailed(type, e); });
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static String getAdjustId() {
        return Adjust.getAdid();
    }

    public static String getStoredAdvertiserId() {
        return advertiserId;
    }

    /**
     * On API 21 and above it reads the capacity property directly. Below that it computes a
     * percentage from the sticky battery intent as level * 100 / scale, so 45 of 50 gives 90.
     * Requires currentActivity to be set.
     */
    public static int getBatteryLevel() {
        int batteryLevel = -1;
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            BatteryManager bm = (BatteryManager) currentActivity.getSystemService(Context.BATTERY_SERVICE);
            batteryLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        } else {
            Intent intent = new ContextWrapper(currentActivity.getApplicationContext()).
                    registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            batteryLevel = (intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100) / intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        }
        return batteryLevel;
    }

    /**
     * Returns the SIM country ISO; a missing activity gives an empty string, and an exception is
     * reported and gives an empty string.
     */
    public static String getCountry() {
        if (currentActivity != null) {
            String countryCode = "";
            try {
                TelephonyManager tm = (TelephonyManager) currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
                countryCode = tm.getSimCountryIso();
            } catch (Exception e) {
                ErrorReporter.logException(e);
            }
            return countryCode;
        }

        Log.i("wordsearch", "Activity not set in getCountry");
        return "";
    }

    public static String getCpuAbi() {
        return android.os.Build.CPU_ABI;
    }

    public static Activity getLaunchActivity() {
        return launchActivity;
    }

    public static long getSessionTime() {
        return ServerClock.getServerTime();
    }

    /**
     * Integer division truncates to whole seconds since the epoch; hasNetworkConnectivity uses
     * this for its 5-second cache.
     */
    public static long getSeconds() {
        return NativeBridge.nowMillis() / 1000;
    }

    /**
     * A null intent is ignored rather than passed to startActivity.
     */
    public static void startActivityFromActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    public static void startActivityFromContext(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
