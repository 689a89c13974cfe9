/*
 * Acts as the static hub that the host activity drives: init() stores the activity as the shared
 * context, hands it to the analytics, tracking, user, bridge and ad mediation modules, and then
 * starts ad mediation and the Facebook wrapper after a delay. The lifecycle methods forward each
 * activity event to a Flutter route, to mediation and to GameSpecific, in that order. Most device,
 * package and path getters read the stored activity or context, so init() must run before them.
 * handleDartCall() is the Flutter entry point to these getters and to the Play in-app update flow,
 * whose manager, listener and pending flag are static fields shared by forceUpdate(), onStop() and
 * onResume().
 */
package in.mellavo.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.adjust.sdk.Adjust;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.facebook.CallbackManager;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;
import com.safedk.android.utils.Logger;

import in.mellavo.GameSpecific;
import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.common.experimental.AdIntelligence;
import in.mellavo.common.experimental.Speak;
import in.mellavo.common.flutter.FlutterBridge;
import in.mellavo.common.flutter.FlutterViewActivity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Utility functions used by the library
 * 
 */

public class PSUtil {
	/**
	 * Set once by init() and used by most getters, dialogs and the update flow; it stays null
	 * until init() runs.
	 */
	private static Activity activity = null;
	/**
	 * Holds whichever activity last called setCurrentActivity(), which may differ from the
	 * activity passed to init().
	 */
	private static Activity currentActivity = null;
	/**
	 * Not deduplicated: registering the same activity twice adds two entries, and removeActivity()
	 * drops only one of them.
	 */
	public static ArrayList<Activity> activityList = new ArrayList<Activity>();
	/**
	 * Set to the activity by init() but replaceable through setContext(); the path, network,
	 * version and device-id helpers read this field rather than the activity.
	 */
	private static Context context = null;
	/**
	 * True between onPause() and the next onResume().
	 */
	private static boolean appPaused = false;
	/**
	 * Created on first use by getmRequestQueue() and then reused for the life of the process.
	 */
	private static RequestQueue mRequestQueue = null;
	/**
	 * Set in onResume() and cleared in onStop(); isOnAnyAppActivity() and isActualAppResume() read
	 * it together with the Flutter activity's flag.
	 */
	private static boolean isMovingToGame = false;
	public final static String FLUTTER_ROUTE_NAME = "psUtil";

	/**
	 * Delay in milliseconds before mediation and Facebook start; it is read when init() builds its
	 * timer.
	 */
	private static int delayedInitTime = 1500;

	/**
	 * Replaced by each forceUpdate() or checkForPendingInstall() call, so the listener callbacks
	 * and completeUpdate() act on the most recently created manager.
	 */
	private static AppUpdateManager appUpdateManager = null;
	private static InstallStateUpdatedListener installStateUpdatedListener = null;
	/**
	 * Holds the Play store's available version code and is written only by forceUpdate().
	 */
	private static int versionNumberToUpdate = 0;
	/**
	 * Set when an IMMEDIATE update is launched and cleared only once that download reaches
	 * DOWNLOADED; while it stays set, every onResume() starts the hard update again.
	 */
	private static boolean isForcedUpdatePending = false;
	/**
	 * Stays true after the first DOWNLOADING state, so "update_click" is tracked at most once per
	 * process.
	 */
	private static boolean updateStartTrackingFired = false;

	private final static Mediation mediation = new Mediation();

	// init() function starts
	public static void init(Activity act, FlutterEngine flutterEngine) {
		// this gives us access to the activity object, used in some functions
		activity = act;
		// The activity is stored before any module receives it, because the device getters called
		// at the end of init() read these fields.
		context = activity;
		AdIntelligence.init(activity);
		Analytics.init(activity);
		Controller.setContext(activity);
		FacebookWrapper.setActivity(activity);
		Experiment.setContext(activity);
		Track.setContext(activity);
		User.setContext(activity);
		Speak.setActivity(activity);
		PSRuntime.init(activity);
		PSServerTime.init(activity);
		FlutterBridge.setActivity(activity, flutterEngine);
		PSNotifPermAndroid.init(activity);
		// sets the activity on the Mediation object
		mediation.setActivity(activity);

		// The duration and the interval are the same value, so this timer works as a one-shot
		// delay; only onFinish has work to do.
		new CountDownTimer(delayedInitTime, delayedInitTime) {

			public void onTick(long millisUntilFinished) {

			}

			// Mediation and Facebook start only after the delay, so with the default 1500 ms they
			// begin about 1.5 s after init().
			public void onFinish() {
				mediation.initMediation();
				FacebookWrapper.get();
			}
		}.start();


		// A failure in Track.get() is printed and swallowed so that the device info below is still
		// reported.
		try {
			Track.get();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The width, height and online flag are sent as strings, for example "1080" and "true".
		Analytics.setDeviceInfo(getCpuArch(), "" + getDeviceWidth(), "" + getDeviceHeight(), getDeviceModel(),
				getDeviceId(), getCountry(), "" + isOnline());
	}// init() ends

	/**
	 * Also forwards the activity to GameSpecific; the activity given to init() stays unchanged.
	 */
	public static void setCurrentActivity(Activity activity) {
		currentActivity = activity;
		activityList.add(activity);
		GameSpecific.setCurrentActivity(activity);
	}

	/**
	 * ArrayList.remove(Object) removes only the first matching entry, so one call undoes one
	 * registration.
	 */
	public static void removeActivity(Activity activity) {
		if (activityList.contains(activity)) {
			activityList.remove(activity);
		}
	}

	public static Activity getCurrentActivity() {
		return currentActivity;
	}

	public static Activity getActivity() {

		return activity;
	}

	// getActivity() ends

	public static void setDelayedInitTime(int val) {
		// Only takes effect if called before init(), because init() reads the value when it builds
		// its timer.
		delayedInitTime = val;
	}

	/* Handling the activity lifecycle events */
	public static void onCreate(Bundle savedInstanceState) {
		// Mediation gets each event before GameSpecific; the other lifecycle methods keep the same
		// order, and they tell the Flutter route first.
		mediation.mediationOnCreate();
		GameSpecific.onCreate();
	}// onCreate() ends

	public static void onStart() {
		Log.d("wordsearch", "activity starting");
		FlutterBridge.sendStateToFlutterModule(FLUTTER_ROUTE_NAME, "onStart");
		mediation.mediationOnStart();
		GameSpecific.onStart();
	}// onStart() ends

	public static void onRestart(Context context) {
		Log.d("wordsearch", "activity re-starting");
		// A game that returns from the background either restarts or has its recorded background
		// time reset to 0.
		if (GameSpecific.shouldGameRestart()) {
			GameSpecific.restartGame(context);
		} else {
			GameSpecific.setActivityBackgroundTime(0);
		}
		FlutterBridge.sendStateToFlutterModule(FLUTTER_ROUTE_NAME, "onRestart");
		mediation.mediationOnRestart();
		GameSpecific.onRestart(context);
	}// onRestart() ends

	public static void onResume() {
		Log.d("wordsearch", "activity resuming");
		// isMovingToGame is set before the check below, so isActualAppResume() then depends only
		// on the Flutter activity's flag.
		appPaused = false;
		isMovingToGame = true;
		FlutterBridge.sendStateToFlutterModule(FLUTTER_ROUTE_NAME, "onResume");
		mediation.mediationOnResume();

		// App-open analytics, the server time fetch and GameSpecific.onResume() run only when
		// isActualAppResume() is true; the "App resumed" report and the pending update check run
		// on every resume.
		if (isActualAppResume()) {
			Analytics.setAppOpen();
			PSServerTime.fetchServerTime();

			GameSpecific.onResume();
		}

		Analytics.sendReport("App resumed");
		checkAndTriggerPendingUpdateFlow();
	}// onResume() ends

	public static void onPause() {
		appPaused = true;
		FlutterBridge.sendStateToFlutterModule(FLUTTER_ROUTE_NAME, "onPause");
		mediation.mediationOnPause();
		GameSpecific.onPause();
		Analytics.sendReport("App paused");
	}// onPause() ends

	public static void onStop() {
		isMovingToGame = false;
		FlutterBridge.sendStateToFlutterModule(FLUTTER_ROUTE_NAME, "onStop");

		mediation.mediationOnStop();
		GameSpecific.onStop();
		// Unregisters the install listener so no further install states reach it once the activity
		// stops; a later forceUpdate() registers a new one.
		if (appUpdateManager != null && installStateUpdatedListener != null) {
			appUpdateManager.unregisterListener(installStateUpdatedListener);
		}
	}// onStop() ends

	public static void onDestroy() {
		FlutterBridge.sendStateToFlutterModule(FLUTTER_ROUTE_NAME, "onDestroy");
		mediation.mediationOnDestroy();
		GameSpecific.onDestroy();
	}// onDestroy() ends

	public static void onBackPressed() {
		FlutterBridge.sendStateToFlutterModule(FLUTTER_ROUTE_NAME, "onBackPressed");
		mediation.mediationOnBackPressed();
		GameSpecific.onBackPressed();
	}// onBackPressed() ends

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("wordsearch", "force update: on activity result: requestCode " + requestCode + " resultCode" + resultCode);
		// GameSpecific gets the first chance; if it handles the result, neither the speech nor the
		// update tracking below runs.
		boolean handled = GameSpecific.onActivityResult(requestCode, resultCode, data);
		CallbackManager fbCallbackManager = FacebookWrapper.getCallbackManager();
		// The speech case is reached only when the Facebook callback manager exists and does not
		// consume the result; if the manager is null, this switch is skipped.
		if (!handled && fbCallbackManager != null && !fbCallbackManager.onActivityResult(requestCode, resultCode, data)) {
			switch (requestCode) {
				case 100:
					if (resultCode == Activity.RESULT_OK && data != null) {
						// Speech input from user
						ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
						Log.i("wordsearch", "Result of speech input:" + result.get(0));
						handled = true;
					}
					break;
			}
		}

		if (!handled) {
			switch (requestCode) {
				// Request codes 101 and 102 are the ones forceUpdate() passes for the soft and
				// hard Play update flows; only a RESULT_CANCELED is tracked here, as a "close"
				// event.
				case 101:
				case 102:
					if (resultCode == Activity.RESULT_CANCELED && requestCode == 101)
						Track.trackCounterNative("dialog", "force_update", "close", "soft", "" + getVersionCode(), "", "", "", "");
					else if (resultCode == Activity.RESULT_CANCELED && requestCode == 102)
						Track.trackCounterNative("dialog", "force_update", "close", "hard", "" + getVersionCode(), "", "", "", "");
					break;

			}
		}

	}// onActivityResult() ends

	public static void setContext(Context con) {
		context = con;
	}

	public static void handleNotifClick(Bundle b) {
		GameSpecific.handleNotifClick(b);
	}// handleNotifClick() ends

	// functions to fetch app directory paths
	public static String getFilesDirPath() {
		// These path getters read the shared context and need init() or setContext() to have run
		// first.
		return context.getFilesDir().getAbsolutePath();
	}

	public static String getBaseDirPath() {
		// Returns the parent of the cache directory, which is the app's private base directory.
		return context.getCacheDir().getParent();
	}

	public static String getCacheDirPath() {
		return context.getCacheDir().getAbsolutePath();
	}

	public static String getExternalBaseDirPath() {
		String dir = null;
		try {
			// getExternalCacheDir() returns null when external storage is unavailable; the
			// resulting exception is caught, so the method returns null.
			dir = context.getExternalCacheDir().getParent();
		} catch (Exception e) {

		}
		return dir;
	}

	public static boolean getAppPaused() {
		return appPaused;
	}

	public static int getBatteryLevel() {
		int batteryLevel;
		// From Lollipop on, the percentage is read directly; older versions scale the sticky
		// battery broadcast, for example level 50 on scale 200 gives 50 * 100 / 200 = 25.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			BatteryManager bm = (BatteryManager) activity.getSystemService(Context.BATTERY_SERVICE);
			batteryLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
		} else {
			Intent intent = new ContextWrapper(activity.getApplicationContext()).registerReceiver(null,
					new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			batteryLevel = (intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100)
					/ intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		}
		return batteryLevel;
	}

	public static String getAndroidId() {
		// ANDROID_ID is read through the activity, so init() must have run; getDeviceId() returns
		// the same value through the context with a null check.
		String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);

		Log.i("wordsearch", "Android id for user:" + androidId);

		return androidId;
	}

	// tablet check
	public static boolean isTablet() {
		// A device counts as a tablet when its diagonal is at least 5.7 inches.
		boolean istablet;
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Pixels divided by density give inches; for example 1080x1920 at 420 dpi gives 2.57 and
		// 4.57, a diagonal of about 5.25, so the device is not a tablet.
		double x = (double) dm.widthPixels / dm.densityDpi;
		double y = (double) dm.heightPixels / dm.densityDpi;
		double screenInches = Math.sqrt(x * x + y * y);
		if (screenInches >= 5.7) {
			istablet = true;
		} else {
			istablet = false;
		}
		return istablet;
	}

	public static RequestQueue getmRequestQueue() {

		if (mRequestQueue == null) {
			// The queue is built on the application context, so it does not hold a reference to
			// the activity.
			mRequestQueue = Volley.newRequestQueue(activity.getApplicationContext(), new HurlStack());
		}

		return mRequestQueue;
	}

	public static void handleNewIntent(Intent intent) {

		String data = intent.getDataString();
		Log.d("wordsearch", "Adjust log: the deeplinkg parameters: " + data);
		// Passes the intent's URI to Adjust so it can attribute the deep link that opened the app.
		Adjust.appWillOpenUrl(intent.getData(), context);

	}

	public static boolean isOnline() {
		// Subject to the five-second cache in hasNetworkConnectivity().
		if (!hasNetworkConnectivity()) {
			return false;
		} else {
			return true;
		}
	}

	public static String getDeviceModel() {
		return android.os.Build.MODEL;

	}

	public static String getCpuArch() {

		// Returns only the primary ABI the device reports.
		return Build.CPU_ABI;
	}

	// Start of Util functions added for CommonCode

	private static boolean userIsNetworkConnected = true;
	// caches the result of hasNetworkConnectivity() for a few seconds
	private static long lastNetworkCheck = 0;

	/**
	 * Timestamps are in whole seconds, so a check made at second 100 is reused for calls at 100
	 * through 104 and refreshed at 105.
	 */
	public static boolean hasNetworkConnectivity() {
		long curTimestamp = getCurrentTimestamp();
		if (curTimestamp - lastNetworkCheck < 5) {
			return userIsNetworkConnected;
		}

		// Returns false without updating the cache or its timestamp, so the next call checks
		// again.
		if (context == null) {
			Log.i("wordsearch", "Context not set in hasNetworkConnectivity");
			return false;
		}
		lastNetworkCheck = curTimestamp;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// Any active network counts as connected, even one without working internet access.
		if (ni == null)
			userIsNetworkConnected = false;
		else
			userIsNetworkConnected = true;
		return userIsNetworkConnected;
	}

	/*
	 * min - inclusive
	 * max - exclusive
	 */
	public static int getRandomIntInRange(int min, int max) {

		// The cast truncates toward zero: for min 3 and max 7, Math.random() * 4 lies in [0, 4),
		// which gives 0 to 3 and so a result from 3 to 6.
		int rand = (int) (Math.random() * (max - min)) + min;
		return rand;
	}

	public static long getCurrentTimestampMs() {
		return System.currentTimeMillis();
	}

	public static long getCurrentTimestamp() {
		// Integer division drops the milliseconds, for example 1500 ms becomes 1.
		return getCurrentTimestampMs() / 1000;
	}

	public static int getSystemUpTime() {
		// Counts seconds since boot, including deep sleep, and is unaffected by changes to the
		// wall clock.
		return (int) (SystemClock.elapsedRealtime() / 1000);
	}

	public static boolean isSoundPlayable() {

		// Starts as true, so an unknown ringer mode or a failure to read it still allows sound;
		// only silent and vibrate modes block it.
		boolean isSoundPlayable = true;
		try {
			AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
			switch (am.getRingerMode()) {
				case AudioManager.RINGER_MODE_SILENT:
					isSoundPlayable = false;
					break;
				case AudioManager.RINGER_MODE_VIBRATE:
					isSoundPlayable = false;
					break;
				case AudioManager.RINGER_MODE_NORMAL:
					isSoundPlayable = true;
					break;
				default:
					break;
			}
		} catch (Exception e) {
			Analytics.logException(e);

		}
		return isSoundPlayable;
	}

	/**
	 * returns true is app is installed and false other wise
	 */
	public static boolean isAppInstalled(String pkgName) {
		// getApplicationInfo throws when the package is not found, and that exception or any other
		// makes the method return false.
		boolean result = true;
		try {

			PackageManager pm = context.getPackageManager();
			pm.getApplicationInfo(pkgName, 0);

		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	public static void showMessage(final String msg) {
		// A finishing activity is skipped as well, and the toast is posted to the UI thread so
		// callers on any thread can use this method.
		if (activity != null && !activity.isFinishing()) {
			activity.runOnUiThread(() -> {
				Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			});
		} else {
			Log.i("wordsearch", "Activity not set in showMessage");
		}

	}

	/**
	 * Returns the device Id, uses android id
	 *
	 * @return returns empty if the context is not set, the android id otherwise
	 */
	public static String getDeviceId() {
		// The same ANDROID_ID as getAndroidId(), but read through the shared context and returned
		// as "" instead of failing when that context is missing.
		if (context == null) {
			Log.i("wordsearch", "Context not set in getDeviceId");
			return "";
		}

		String deviceId = android.provider.Settings.Secure.getString(context.getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);
		return deviceId;
	}

	public static int getVersionCode() {
		if (context == null) {
			Log.i("wordsearch", "Context not set in getVersionCode");
			return 0;
		}
		int versionCode = 0;
		try {
			// Reads the int versionCode field from the installed package info and falls back to 0
			// on any failure.
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
		}
		return versionCode;
	}

	private static String advertiserId;
	/**
	 * Both fields are written from the background thread in fetchAdvId().
	 */
	private static boolean isLimitAdTracking;

	/*
	 * Returns the advertiser id stored by fetchAdvId(), null until it has been fetched
	 */
	public static String getAdvertiserId() {

		return advertiserId;
	}

	public static boolean getLimitAdTracking() {

		return isLimitAdTracking;
	}

	public static String getAdjustId() {
		// Returns whatever Adjust currently holds, which may be null before Adjust has assigned an
		// id.
		return Adjust.getAdid();
	}

	// Get the os version
	public static String getOsVersion() {
		return android.os.Build.VERSION.RELEASE;
	}

	// get the os version code
	public static int getOsCode() {
		return android.os.Build.VERSION.SDK_INT;
	}

	// get the device width
	public static int getDeviceWidth() {

		// Returns 0 instead of failing when init() has not run; getDeviceHeight() follows the same
		// rule.
		if (activity == null) {
			Log.i("wordsearch", "Activity not set in getDeviceWidth");
			return 0;
		}

		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}// getDeviceWidth() ends

	// get the device height
	public static int getDeviceHeight() {

		if (activity == null) {
			Log.i("wordsearch", "Activity not set in getDeviceHeight");
			return 0;
		}

		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.heightPixels;
	}// getDeviceHeight() ends

	public static String getBuildVersion() {
		// "0" is the fallback when there is no activity or the package lookup fails.
		String version = "0";
		if (activity == null) {
			Log.i("wordsearch", "Activity not set in contactUs");
			return version;
		}
		try {
			version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
		return version;
	}

	public static void showAlert(final String title, final String msg) {
		if (activity == null || activity.isFinishing()) {
			Log.i("wordsearch", "Activity not set in showAlert");
			return;
		}
		Log.i("wordsearch", "Showing Alert " + title + msg);
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// The dialog can be dismissed with back or the OK button but not by touching
				// outside it.
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(msg).setTitle(title).setCancelable(true)
						.setPositiveButton("OK", (dialogInterface, i) -> {
							dialogInterface.dismiss();
						});
				AlertDialog dialog = builder.create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}
		});
	}

	public static String getCountry() {
		String country = "";
		if (activity == null) {
			Log.i("wordsearch", "Activity not set in getCountry");
			return country;
		}
		// Setup Telephony
		try {
			TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
			// Returns the SIM's ISO country code, which can be empty without a SIM; a missing
			// telephony service is caught and logged, which leaves "".
			country = telephonyManager.getSimCountryIso();
		} catch (Exception e) {
			Analytics.logException(e);
		}
		return country;
	}// getCountry() ends

	// get the refresh rate of the device
	public static float getDeviceRefreshRate() {
		float refreshRate = 0.0f;
		try {
			final WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			final Display display = window.getDefaultDisplay();
			// Returns 0.0 if the window service or display cannot be read.
			refreshRate = display.getRefreshRate();
		} catch (Exception e) {
			Analytics.logException(e);
		}
		return refreshRate;
	}

	// get the total memory of the device in MB
	public static long getTotalMemory() {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		long totalMem = mi.totalMem;
		// Converts bytes to MB by dividing by 1024 * 1024, for example 4294967296 bytes gives
		// 4096.
		return totalMem / 1048576L;
	}

	public static boolean isOnAnyAppActivity() {
		// True while either the native game or the Flutter activity is being moved to.
		return (PSUtil.isMovingToGame || FlutterViewActivity.isMovingToFlutter);
	}

	public static boolean isActualAppResume() {
		// False only when both flags are set; true when either one is clear.
		return (!PSUtil.isMovingToGame || !FlutterViewActivity.isMovingToFlutter);
	}

	public static boolean launchAnotherGame(String pkgName) {
		final PackageManager pm = context.getPackageManager();
		final Intent launchIntent = pm.getLaunchIntentForPackage(pkgName);
		// getLaunchIntentForPackage returns null when the package is missing or has no launcher
		// activity, and then the method returns false.
		if (launchIntent != null) {
			safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context, launchIntent);
			return true;
		}
		return false;
	}

	public static void openUrl(String url) {
		try {
			// Any exception, including the case where no app can open the URI, is printed and not
			// passed on.
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(activity, intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void contactUs(String refId, String issueTag, String subjectIssue, String theme, String isPayer, String puzzlesSolved) {
		User user = null;
		String trackingRefId = "";
		// A failure to read the user leaves trackingRefId as "".
		try {
			user = User.get();
			trackingRefId = user.getTrackingRefId();
		} catch (Exception e) {
		}

		// If any put fails, the remaining fields are skipped but the partly filled object is still
		// sent to Flutter.
		JSONObject helpBotInfo = new JSONObject();
		try {
			helpBotInfo.put("route", "helpCenter");
			helpBotInfo.put("theme", theme);
			helpBotInfo.put("r", refId);
			helpBotInfo.put("pi", user.getPsId());
			helpBotInfo.put("tr", trackingRefId);
			helpBotInfo.put("g", "22");
			helpBotInfo.put("c", "0");
			helpBotInfo.put("v", "" + getVersionCode());
			helpBotInfo.put("o", "" + getOsVersion());
			helpBotInfo.put("a", "");
			helpBotInfo.put("cc", getCountry());
			helpBotInfo.put("m", getDeviceModel());
			helpBotInfo.put("cn", user.getChosenName());
			helpBotInfo.put("ce", user.getChosenEmail());
			helpBotInfo.put("issue", issueTag);
			helpBotInfo.put("t", Track.getLastNJsTracking());
			helpBotInfo.put("gi", user.getGameUserInfoHash());
			helpBotInfo.put("createdAt", user.getCreated());
			helpBotInfo.put("email", user.getEmail());
			helpBotInfo.put("pnp", isPayer);
			helpBotInfo.put("p", "PuzzlesSolved^" + puzzlesSolved);
		} catch (Exception e) {
		}
		FlutterBridge.sendDataToFlutterModule(helpBotInfo.toString(), true);
	}

	public static void fetchAdvId() {
		// The network and Play services lookup runs on a background thread, and the result is sent
		// to Flutter in onPostExecute on the UI thread.
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			// These fields hide the static fields of the same names; they keep "" and false if the
			// lookup fails, and those values are still sent to Flutter.
			String advertiserId = "";
			boolean isLimitAdTracking = false;

			@Override
			protected Void doInBackground(final Void... params) {

				Log.i("wordsearch", "advid: trying to retrieve adv id:");
				try {
					AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
					advertiserId = adInfo.getId();
					isLimitAdTracking = adInfo.isLimitAdTrackingEnabled();
					// The static copies are updated only on success, so getAdvertiserId() keeps
					// its earlier value after a failed lookup.
					PSUtil.advertiserId = advertiserId;
					PSUtil.isLimitAdTracking = isLimitAdTracking;

				} catch (Exception e) {
					e.printStackTrace();
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				try {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("route", "native");
					jsonObject.put("action", "blockingCalls");
					jsonObject.put("advertiserId", advertiserId);
					jsonObject.put("isLimitAdTracking", isLimitAdTracking);
					jsonObject.put("deviceId", PSUtil.getDeviceId());
					FlutterBridge.sendDataToFlutterModule(jsonObject.toString(), false, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		};

		task.execute();
	}

	public static String handleDartCall(MethodCall call) {
		// The action comes from argument "a"; a missing argument makes the String switch throw
		// NullPointerException, and an unknown action returns null.
		String action = call.argument("a");
		Log.i("wordsearch", "flutter handle Dart Call - action:" + action);
		String result = null;
		switch (action) {
			case "getDeviceId":
				result = getDeviceId();
				break;
			case "getAdvertiserId":
				result = getAdvertiserId();
				break;
			case "getAdjustId":
				result = getAdjustId();
				break;
			case "getCountry":
				result = getCountry();
				break;
			case "getDeviceWidth":
				result = "" + getDeviceWidth();
				break;
			case "getDeviceHeight":
				result = "" + getDeviceHeight();
				break;
			case "getOsVersion":
				result = getOsVersion();
				break;
			case "getDeviceModel":
				result = getDeviceModel();
				break;
			case "isOnline":
				result = "" + isOnline();
				break;
			case "versionCode":
				result = "" + getVersionCode();
				break;
			// Starts the update flow without waiting for it and returns "true" right away.
			case "forceUpdate":
				String type = call.argument("type");
				forceUpdate(type);
				result = "true";
				break;
			case "updateInfraCheckPendingInstall":
				checkForPendingInstall();
				result = "true";
				break;
			case "getDeviceRefreshRate":
				result = "" + getDeviceRefreshRate();
				break;
			case "getTotalMemory":
				result = "" + getTotalMemory();
				break;
		}
		return result;
	}

	/**
	 * "0" does nothing, "1" asks for a FLEXIBLE (soft) update with request code 101, "2" asks for
	 * an IMMEDIATE (hard) update with request code 102; the code labels any value other than "1"
	 * as hard for tracking.
	 */
	public static void forceUpdate(String updateFlowType) {
		Log.d("wordsearch", "got call in native force update function");
		String forceUpdate = updateFlowType;
		if (forceUpdate.equals("0")) {
			return;
		}

		// we take the flutter inputs for forced updated and decide accordingly
		String updateType = "hard";
		if (forceUpdate.equals("1")) {
			updateType = "soft";
		}

		// creating an update manager which is used to update the app
		appUpdateManager = AppUpdateManagerFactory.create(context);

		String finalUpdateType = updateType;
		installStateUpdatedListener = new InstallStateUpdatedListener() {
			public void onStateUpdate(InstallState state) {

				Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

				Log.i("wordsearch", "force update install start");

				// Once the download finishes, completeUpdate() installs it and restarts the app;
				// the hard branch first clears the pending flag so onResume() does not start the
				// flow again.
				if (state.installStatus() == InstallStatus.DOWNLOADED) {
					if (!forceUpdate.equals("0"))
						try {
							if (forceUpdate.equals("1")) {
								// this completes the soft update installation and closes the app
								appUpdateManager.completeUpdate();
								Track.trackCounterNative("dialog", "force_update", "install_success", "soft",
										"" + getVersionCode(), "", "", "", "");

							} else {
								isForcedUpdatePending = false;
								// this completes the hard update installation and closes the app
								appUpdateManager.completeUpdate();
								Track.trackCounterNative("dialog", "force_update", "install_success", "hard",
										"" + getVersionCode(), "", "", "", "");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
				} else if (state.installStatus() == InstallStatus.INSTALLED) {

				} else if (state.installStatus() == InstallStatus.DOWNLOADING
						&& updateStartTrackingFired == false) {
					Track.trackCounterNative("dialog", "force_update", "update_click", finalUpdateType, "" + getVersionCode(), "", "", "", "");
					updateStartTrackingFired = true;
				} else if (state.installStatus() == InstallStatus.INSTALLING) {
				} else if (state.installStatus() == InstallStatus.FAILED) {
					Track.trackCounterNative("dialog", "force_update", "fail", finalUpdateType, "" + getVersionCode(), "", "", "", "");
				} else if (state.installStatus() == InstallStatus.CANCELED) {
					Track.trackCounterNative("dialog", "force_update", "cancel", finalUpdateType, "" + getVersionCode(), "", "", "", "");
				}
			}
		};

		// after the download listener is created we register it with the update manager and subscribe to the google play in app update task
		Log.i("wordsearch", "this is force update v " + forceUpdate);
		// The listener is registered before the update info is requested, so it receives every
		// install state of the flow started below.
		appUpdateManager.registerListener(installStateUpdatedListener);
		Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
		appUpdateInfoTask
				.addOnSuccessListener(appUpdateInfo -> {

					try {
						// checks whether an update is available on the play store
						Log.i("wordsearch", "force update start " + appUpdateInfo.updateAvailability());
						if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {

							Log.i("wordsearch", "force update available");
							versionNumberToUpdate = appUpdateInfo.availableVersionCode();
							// checks if we want to update or not
							if (forceUpdate.equals("0")) {
								Log.i("wordsearch", "force update not starting:" + forceUpdate);
								checkAndResumeGameFlow(forceUpdate);
								return;
							}

							// checks and triggers the requested type of update, otherwise resumes the game flow
							if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE) && forceUpdate.equals("1")) {
								Log.i("wordsearch", "force update flexible");
								appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, activity, 101);
								Track.trackCounterNative("dialog", "force_update", "view", "soft", "" + getVersionCode(), "", "", "", "");

							} else if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE) && forceUpdate.equals("2")) {
								Log.i("wordsearch", "force update immediate");
								// The flag is set before the flow starts so that a resume during
								// the update starts it again through
								// checkAndTriggerPendingUpdateFlow().
								isForcedUpdatePending = true;
								appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, activity, 102);
								Track.trackCounterNative("dialog", "force_update", "view", "hard", "" + getVersionCode(), "", "", "", "");

							} else {
								checkAndResumeGameFlow(forceUpdate);
							}

						} else {
							Log.i("wordsearch", "force update no update available:" + forceUpdate);
							checkAndResumeGameFlow(forceUpdate);
						}
					} catch (Exception e) {
						e.printStackTrace();
						checkAndResumeGameFlow(forceUpdate);
					}


				})
				.addOnFailureListener(e -> {
					Log.i("wordsearch", "force update failed");
					e.printStackTrace();
					// A failed update-info lookup is treated like "no update", so the game can
					// continue.
					checkAndResumeGameFlow(forceUpdate);
				});

	}

	/**
	 * Only the hard flow ("2") sends anything, because only that flow blocks the game while the
	 * update is checked; other values return silently.
	 */
	public static void checkAndResumeGameFlow(String updateFlowType) {
		// for the hard update flow, tells flutter to resume the game
		if (updateFlowType.equals("2")) {
			JSONObject msgInfo = new JSONObject();
			try {
				msgInfo.put("route", "psUtil");
				msgInfo.put("action", "updateInfraResumeGameFlow");
				FlutterBridge.sendDataToFlutterModule(msgInfo.toString(), false);
			} catch (Exception e) {
			}
		}
	}

	public static void checkForPendingInstall() {
		// Replaces any manager created by forceUpdate() without registering the install listener
		// on the new one.
		appUpdateManager = AppUpdateManagerFactory.create(context);
		Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
		appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
			// A download that finished earlier, for example before the app was restarted, is
			// installed at once.
			if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
				appUpdateManager.completeUpdate();
			}
			// An update this app started that is still in progress is resumed as FLEXIBLE with
			// request code 1, which onActivityResult() does not track.
			if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
				try {
					appUpdateManager.startUpdateFlowForResult(
							appUpdateInfo,
							AppUpdateType.FLEXIBLE,
							activity,
							1
					);
				} catch (Exception e) {
				}
			}
		});

	}

	/**
	 * Uses the platform AlertDialog and posts to the UI thread; the Install button completes the
	 * update only if a manager has been created.
	 */
	public static void popupSnackbarForCompleteUpdate() {
		activity.runOnUiThread(() -> {
			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
			builder.setMessage("New update is ready!").setTitle("Download Completed");
			builder.setPositiveButton("Install", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (appUpdateManager != null) {
						// this completes the soft update installation and closes the app
						appUpdateManager.completeUpdate();
					}
				}
			});


			android.app.AlertDialog dialog = builder.create();
			dialog.show();
		});
	}

	public static void checkAndTriggerPendingUpdateFlow() {
		// Called on every onResume(); a hard update that has not reached DOWNLOADED yet is
		// restarted each time the app comes back.
		if (isForcedUpdatePending) {
			forceUpdate("2");
		}
	}

	public static long getCurrentServerTime() {
		return PSServerTime.getCurrentTime();
	}

	/**
	 * Logs the call, then starts the intent from the given activity; a null intent returns without
	 * starting anything.
	 */
	public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity p0, Intent p1) {
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
		if (p1 == null) {
			return;
		}
		p0.startActivity(p1);
	}

	/**
	 * Same as the activity variant above, but starts the intent through a Context, as
	 * launchAnotherGame() does.
	 */
	public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context p0, Intent p1) {
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
		if (p1 == null) {
			return;
		}
		p0.startActivity(p1);
	}

}
