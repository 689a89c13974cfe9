/*
 * Wraps Firebase Analytics, Crashlytics, Remote Config and the Adjust SDK behind static methods,
 * so game code can log events, crash keys and attribution without holding SDK objects. init stores
 * the Firebase instances in static fields and sets up Remote Config once. Most other methods use
 * those fields directly, so init must run first, and only the Activity overload stores the
 * activity that the preference-reading methods and Task listeners need. Most event methods copy
 * their arguments into a Bundle and log one named Firebase event, while Adjust events carry fixed
 * gid and cli values plus the app version code. One-shot Adjust events are deduplicated through
 * boolean flags in the GamePrefs preferences file, and asynchronous results (remote config fetch,
 * app instance id) are handed back through GameSpecific callbacks.
 */
package in.mellavo.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import in.mellavo.GameSpecific;

import java.util.Map;

import org.json.JSONObject;

public class Analytics {
  /**
   * Set by either init overload; setUserId, setDeviceInfo, screenView, levelStart, levelEnd and
   * sendReport call it directly, so those need init to have run.
   */
  private static FirebaseCrashlytics crashlytics = null;
  /**
   * Last app instance id reported by Firebase, written by setFirebaseAppInstanceId; it stays empty
   * until that lookup completes.
   */
  public static String firebaseAppInstanceId = "";
  /**
   * Created once in initializeRemoteConfig; while it is null, the getters return fixed fallback
   * values and fetchAndActivateRemoteConfig returns early.
   */
  private static FirebaseRemoteConfig mFirebaseRemoteConfig;

  /**
   * Use this overload from an Activity: besides the Firebase setup it stores the activity that
   * installEvent, triggerAdjustCustomEvent and the Task listeners rely on.
   */
  public static void init(Activity act) {
    try {
      mFirebaseAnalytics = FirebaseAnalytics.getInstance(act);
      crashlytics = FirebaseCrashlytics.getInstance();
      initializeRemoteConfig();
    } catch (Exception e) {
    }
    // Assigned outside the try, so the activity is kept even when Firebase setup throws.
    activity = act;
  }

  /**
   * Same Firebase setup without storing an activity, for callers that only have a Context; methods
   * that need the activity still depend on an earlier Activity init.
   */
  public static void init(Context act) {
    try {
      mFirebaseAnalytics = FirebaseAnalytics.getInstance(act);
      crashlytics = FirebaseCrashlytics.getInstance();
      initializeRemoteConfig();
    } catch (Exception e) {
    }
  }

  /**
   * Goes through FirebaseCrashlytics.getInstance() rather than the cached field, so it works
   * before init; any failure while recording is swallowed, so reporting never throws into the
   * caller.
   */
  public static void logException(Exception e) {
    try {
      FirebaseCrashlytics.getInstance().recordException(e);
    } catch (Exception ee) {
    }
  }

  public static void setAppOpen() {
    try {
      Bundle b = new Bundle();
      // If init has not run, mFirebaseAnalytics is null; the exception is caught and reported
      // through Track as a debug analytics_error counter instead.
      mFirebaseAnalytics.logEvent("app_open", b);
    } catch (Exception e) {
      Track.trackCounterImmediate("debug", "analytics_error", "", "", "", "", "", "", "");
    }
  }

  public static void setUserId(String rid) {
    // The id is set both as the Crashlytics user id and as the custom key rid, so it shows in both
    // places on crash reports.
    crashlytics.setUserId(rid);
    crashlytics.setCustomKey("rid", rid);
  }

  public static void setDeviceInfo(
      String cpuArch,
      String deviceWidth,
      String deviceHeight,
      String deviceModel,
      String deviceId,
      String country,
      String isOnline) {

    crashlytics.setCustomKey("cpu_arch", cpuArch);
    // String concatenation turns a null argument into the text null, so these keys always receive
    // a non-null string.
    crashlytics.setCustomKey("device_width", "" + deviceWidth);
    crashlytics.setCustomKey("device_height", "" + deviceHeight);
    crashlytics.setCustomKey("device_model", deviceModel);
    crashlytics.setCustomKey("country", country);
    crashlytics.setCustomKey("online", "" + isOnline);
  }

  public static void screenView(String screen) {
    // Keeps the current screen as a Crashlytics key, so a later crash report shows the last screen
    // passed here.
    crashlytics.setCustomKey("screen", screen);

    Bundle b = new Bundle();
    b.putString("item_name", screen);
    mFirebaseAnalytics.logEvent("view_item", b);
  }

  public static void purchase(
      boolean success,
      float usdPrice,
      String productToUnlock,
      String packType,
      String scCoins,
      String hcCoins,
      String purchaseToken,
      String purchaseData,
      String dataSignature) {

    // Only successful purchases are reported; a failed one logs nothing. The same price goes to
    // Adjust as revenue and to Firebase as the purchase value, with the purchase token as
    // transaction_id.
    if (success) {
      AdjustEvent adjustEvent = new AdjustEvent("");
      adjustEvent.setRevenue(usdPrice, productToUnlock);
      Adjust.trackEvent(adjustEvent);

      Bundle b = new Bundle();
      b.putDouble("value", (double) usdPrice);
      b.putString("currency", productToUnlock);
      b.putString("transaction_id", purchaseToken);
      mFirebaseAnalytics.logEvent("purchase", b);
    }
  }

  public static void purchaseBegin(
      float usdPrice,
      String productToUnlock,
      String packType,
      String scCoins,
      String hcCoins) {

    // Logged before checkout completes; unlike purchase it carries no transaction id and sends
    // nothing to Adjust.
    Bundle b = new Bundle();
    b.putDouble("value", (double) usdPrice);
    b.putString("currency", productToUnlock);
    mFirebaseAnalytics.logEvent("begin_checkout", b);
  }

  public static void updateVirtualCurrency(
      String item, int coins, String currency, String reason) {
  }

  public static void share(String where, String screen, String success, String reason) {
    // Maps the four arguments onto Firebase share parameters: where as method, screen as
    // item_name, success as content_type and reason as item_id.
    Bundle b = new Bundle();
    b.putString("method", where);
    b.putString("item_name", screen);
    b.putString("content_type", success);
    b.putString("item_id", reason);
    mFirebaseAnalytics.logEvent("share", b);
  }

  public static void rating(int rate, String skip) {
    Bundle b = new Bundle();
    b.putInt("rate", rate);
    b.putString("item_name", skip);
    mFirebaseAnalytics.logEvent("rating", b);
  }

  public static void signUp(String method, String isAuthenticated, boolean reminder) {
    Bundle b = new Bundle();
    b.putString("method", method);
    b.putString("rid", isAuthenticated);
    b.putBoolean("success", reminder);
    mFirebaseAnalytics.logEvent("sign_up", b);
  }

  public static void login(String method, String screen, boolean reminder) {
    Bundle b = new Bundle();
    b.putString("screen", screen);
    b.putBoolean("success", reminder);
    mFirebaseAnalytics.logEvent("login", b);
  }

  public static void invite(String method, String success, int count) {
    Bundle b = new Bundle();
    b.putString("method", method);
    b.putString("screen", success);
    b.putInt("count", count);
    mFirebaseAnalytics.logEvent("invite", b);
  }

  public static void levelStart(String name, String package1, String version) {
    // Crashlytics keeps the last level started and the last level ended under separate keys, so
    // comparing level_start with level_end on a crash report tells which level was running.
    crashlytics.setCustomKey("level_start", name);

    Bundle b = new Bundle();
    b.putString("level", name);
    mFirebaseAnalytics.logEvent("level_start", b);
  }

  public static void levelEnd(
      String name, String package1, String version, int score, boolean success) {
    crashlytics.setCustomKey("level_end", name);

    Bundle b = new Bundle();
    b.putString("level", name);
    b.putInt("score", score);
    b.putBoolean("success", success);
    mFirebaseAnalytics.logEvent("level_end", b);
  }

  public static void customEvent(
      String refId,
      String k,
      String p,
      String c,
      String o,
      String f,
      String g,
      String s,
      int co,
      String oppId) {

    // Joins the ten values with semicolons in argument order, e.g. (r1, k, p, c, o, f, g, s, 3, x)
    // gives r1;k;p;c;o;f;g;s;3;x; the int co is converted by concatenation.
    String crumb = refId + ";" + k + ";" + p + ";" + c + ";" + o + ";" + f + ";" + g + ";" + s + ";" + co + ";" + oppId;
    // Sent as a Crashlytics log line, not an analytics event, so it only appears attached to crash
    // or non-fatal reports.
    sendReport(crumb);
  }

  public static void sendReport(String crumb) {
    try {
      // If crashlytics is still null the exception is caught and counted through Track instead.
      crashlytics.log(crumb);
    } catch (Exception e) {
      Track.trackCounterImmediate("debug", "analytics_error_sendReport", "", "", "", "", "", "", "");
    }
  }

  public static void install(
      String event,
      String utm_source,
      String utm_medium,
      String utm_term,
      String utm_content,
      String utm_campaign) {

    // Without a source no event is logged; other missing UTM fields become empty strings, so the
    // bundle always carries all five keys.
    if (utm_source == null) {
      return;
    }
    if (utm_medium == null) utm_medium = "";
    if (utm_term == null) utm_term = "";
    if (utm_content == null) utm_content = "";
    if (utm_campaign == null) utm_campaign = "";

    try {
      if (mFirebaseAnalytics == null) {
        Log.i("wordsearch", "Null objects while tracking installs");
      } else {
        Bundle b = new Bundle();
        b.putString("source", utm_source);
        b.putString("medium", utm_medium);
        b.putString("term", utm_term);
        b.putString("content", utm_content);
        b.putString("campaign", utm_campaign);
        // The event name comes from the caller rather than being fixed.
        mFirebaseAnalytics.logEvent(event, b);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Shared Firebase Analytics handle set by init; only install and setUserProperty check it for
   * null before use.
   */
  private static FirebaseAnalytics mFirebaseAnalytics;
  /**
   * Only set by init(Activity); read by installEvent and triggerAdjustCustomEvent and used as the
   * lifecycle owner of the Task listeners.
   */
  private static Activity activity = null;

  public static void userSyncStart(boolean isAuthenticated) {
    String eventName = "SyncStartUser";
    Bundle b = new Bundle();
    b.putBoolean("hasRefId", isAuthenticated);
    mFirebaseAnalytics.logEvent(eventName, b);
  }

  public static void userSyncEnd(boolean isAuthenticated, String method, boolean success) {
    String eventName = "SyncEndUser";
    Bundle b = new Bundle();
    b.putBoolean("hasRefId", isAuthenticated);
    b.putString("action", method);
    b.putBoolean("success", success);
    mFirebaseAnalytics.logEvent(eventName, b);
  }

  public static void refIdMissing(int level) {
    String eventName = "RefIdMissing";
    // Adds the current online state from PSUtil next to the level.
    boolean isOnline = PSUtil.isOnline();
    Bundle b = new Bundle();
    b.putInt("level", level);
    b.putBoolean("online", isOnline);
    mFirebaseAnalytics.logEvent(eventName, b);
  }

  public static void installEvent(String refid, String syncid) {
    // Mode 0 opens GamePrefs privately; the flag key install_<syncid> makes the Adjust event fire
    // at most once per sync id, e.g. syncid abc uses install_abc.
    SharedPreferences pref = activity.getSharedPreferences("GamePrefs", 0);
    String installPref = "install_" + syncid;

    String eventType = "install";
    // Scans every stored key: if any contains the same token string used for this Adjust event,
    // evty is sent as logout instead of install.
    Map<String, ?> allEntries = pref.getAll();
    for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
      if (entry.getKey().contains("6zcoie")) {
        eventType = "logout";
        break;
      }
    }

    // Diagnostic counter logged on every call, before the once-only check, recording whether the
    // install flag is still unset.
    Track.trackCounterImmediate(
        "runtime",
        "adjust_event",
        "custom_install",
        "native_1",
        "" + (pref != null) + "",
        "" + (!pref.getBoolean(installPref, false)),
        refid + "_" + syncid,
        "",
        "");

    // Fires only while the flag is false; the flag is written at the end of this block, so a
    // second call with the same syncid skips it.
    if (pref != null && !pref.getBoolean(installPref, false)) {
      AdjustEvent adjustEvent = new AdjustEvent("6zcoie");
      // Partner parameters carry the user id, sync id, app version code and the GameSpecific DT
      // flag alongside the fixed gid and cli values.
      adjustEvent.addPartnerParameter("refid", refid);
      adjustEvent.addPartnerParameter("gid", "22");
      adjustEvent.addPartnerParameter("cli", "0");
      adjustEvent.addPartnerParameter("b", PSUtil.getVersionCode() + "");
      adjustEvent.addPartnerParameter("evty", eventType + "");
      adjustEvent.addPartnerParameter("syncid", syncid);
      adjustEvent.addPartnerParameter("dtflag", GameSpecific.getDTFlag() + "");
      Adjust.trackEvent(adjustEvent);
      Log.d(
          "wordsearch",
          "Adjust: firing custom install event 6zcoie with refid::" + refid + " sync id: " + syncid);
      Track.trackCounterImmediate(
          "runtime",
          "adjust_event",
          "custom_install",
          "native_2",
          "",
          "",
          refid + "_" + syncid,
          "",
          "");

      // apply() writes to disk asynchronously, but the in-memory preferences see true at once, so
      // a call made right after this one is already skipped.
      SharedPreferences.Editor editor = pref.edit();
      editor.putBoolean(installPref, true);
      editor.apply();
    }
  }

  public static void incentLevelComplete(String refid, String level) {
    String adJustTokenEvent = "";
    // Delegates to the once-per-refid path, with the level passed as the ts parameter.
    triggerAdjustCustomEvent(refid, adJustTokenEvent, level);
  }

  public static void triggerAdjustCustomEvent(String refid, String customEvent, String param) {
    SharedPreferences pref = activity.getSharedPreferences("GamePrefs", 0);
    // Deduplication key is the event token, an underscore and the refid, e.g. token abc and refid
    // 42 give abc_42, so each token fires once per refid.
    String incentPref = customEvent + "_" + refid;

    if (pref != null && !pref.getBoolean(incentPref, false)) {
      triggerAdjustEvent(refid, customEvent, param);

      SharedPreferences.Editor editor = pref.edit();
      editor.putBoolean(incentPref, true);
      editor.apply();
    }
  }

  /**
   * Fires on every call with no deduplication; triggerAdjustCustomEvent wraps it for once-only
   * events.
   */
  public static void triggerAdjustEvent(String refid, String customEvent, String param) {
    AdjustEvent adjustEvent = new AdjustEvent(customEvent);
    adjustEvent.addPartnerParameter("refid", refid);
    adjustEvent.addPartnerParameter("gid", "22");
    adjustEvent.addPartnerParameter("cli", "0");
    adjustEvent.addPartnerParameter("b", PSUtil.getVersionCode() + "");
    // ts is added as both a callback and a partner parameter, so it reaches server callbacks as
    // well as partners.
    adjustEvent.addCallbackParameter("ts", param);
    adjustEvent.addPartnerParameter("ts", param);
    Adjust.trackEvent(adjustEvent);
    Log.d("wordsearch", "Adjust: firing adjust event with refid::" + refid);
  }

  public static void syncFabricEvent(String evtName, String isSuccess) {
  }

  public static void crashEvent(String where, String what, String clevel) {
    // Routes crash notes to the Track counter pipeline rather than to Firebase or Crashlytics.
    Track.trackCounter("crash", where, what, clevel, "", "", "", "1", "");
  }

  public static void alarmErrorEvent(String k) {
    Bundle b = new Bundle();
    b.putString("type", k);
    mFirebaseAnalytics.logEvent("alarm_error", b);
  }

  public static void alarmEvent(String k) {
    Bundle b = new Bundle();
    b.putString("type", k);
    mFirebaseAnalytics.logEvent("alarm", b);
  }

  public static void alarmEventFor(String day, String type) {
    // Uses the same alarm event name as alarmEvent but adds the day.
    Bundle b = new Bundle();
    b.putString("day", day);
    b.putString("type", type);
    mFirebaseAnalytics.logEvent("alarm", b);
  }

  public static void notifSentEventFor(String day, String type, String name, String graphic) {
    Bundle b = new Bundle();
    b.putString("day", day);
    b.putString("type", type);
    b.putString("name", name);
    b.putString("graphic", graphic);
    mFirebaseAnalytics.logEvent("alarm_sent_", b);
  }

  public static void notifNotSentEventFor(String day, String type, String reason) {
    Bundle b = new Bundle();
    b.putString("day", day);
    b.putString("type", type);
    b.putString("reason", reason);
    mFirebaseAnalytics.logEvent("alarm_not_sent_", b);
  }

  public static void bannerEventFor(String status) {
    Bundle b = new Bundle();
    b.putString("status", status);
    mFirebaseAnalytics.logEvent("BannerAds", b);
  }

  public static void interstitialEventFor(String status) {
    Bundle b = new Bundle();
    b.putString("status", status);
    mFirebaseAnalytics.logEvent("interstitialAds", b);
  }

  public static void videoEventFor(String status) {
    Bundle b = new Bundle();
    b.putString("status", status);
    mFirebaseAnalytics.logEvent("videoAds", b);
  }

  public static void offerwallEventFor(String status, String offerwallType) {
    Bundle b = new Bundle();
    b.putString("status", status);
    b.putString("offerwallType", offerwallType);
    mFirebaseAnalytics.logEvent("offerwallAds", b);
  }

  public static void sendFirebaseErrorEvents(String eventName, String spriteName) {
    Bundle b = new Bundle();
    b.putString("SpriteName", spriteName);
    mFirebaseAnalytics.logEvent(eventName, b);
  }

  public static void sendFirebasePositionEvents(String eventName, String screen) {
    Bundle b = new Bundle();
    b.putString("ScreenName", screen);
    mFirebaseAnalytics.logEvent(eventName, b);
  }

  public static void sendFirebaseScreenErrorEvent(String screen) {
    Bundle b = new Bundle();
    b.putString("Updating", screen);
    mFirebaseAnalytics.logEvent("ScreenUpdateError", b);
  }

  public static void sendFirebaseCustomEvent(String eventName, String refid) {
    Bundle b = new Bundle();
    b.putString("refid", refid);
    // Adds, as Firebase ints, the same gid, cli and version code values that the Adjust methods
    // send as strings.
    b.putInt("gid", 22);
    b.putInt("cli", 0);
    b.putInt("b", PSUtil.getVersionCode());
    mFirebaseAnalytics.logEvent(eventName, b);
  }

  public static void triggerAdsAdjustEvents(String customEvent) {
    // Ad events carry no refid, only the fixed gid and cli values and the version code.
    AdjustEvent adjustEvent = new AdjustEvent(customEvent);
    adjustEvent.addPartnerParameter("gid", "22");
    adjustEvent.addPartnerParameter("cli", "0");
    adjustEvent.addPartnerParameter("b", PSUtil.getVersionCode() + "");
    Adjust.trackEvent(adjustEvent);
  }

  public static void setUserProperty(String property, String value) {
    FirebaseAnalytics firebaseAnalytics = Analytics.mFirebaseAnalytics;
    // Unlike most event methods, this one checks for a missing init and only logs instead of
    // throwing.
    if (firebaseAnalytics == null) {
      Log.i("wordsearch", "setUserProperty: firebase analytics not initialized");
      return;
    }
    firebaseAnalytics.setUserProperty(property, value);
  }

  private static void initializeRemoteConfig() {
    try {
      // Runs once per process: both init overloads call it, and any later call keeps the existing
      // instance and settings.
      if (mFirebaseRemoteConfig == null) {
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings =
            new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(3600).build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        // These GameSpecific defaults are what the getters return before the first successful
        // activation.
        mFirebaseRemoteConfig.setDefaultsAsync(GameSpecific.getRemoteConfigsMapDefaults());
      }
    } catch (Exception e) {
      Analytics.logException(e);
    }
  }

  public static void fetchAndActivateRemoteConfig() {
    if (mFirebaseRemoteConfig == null) {
      Log.i("wordsearch", "REMOTE CONFIG fetchAndActivateRemoteConfig: remote config not initialized");
      return;
    }
    try {
      // The listener is scoped to the stored activity and is removed when that activity stops; the
      // outcome goes to the GameSpecific success or failure hook.
      mFirebaseRemoteConfig
          .fetchAndActivate()
          .addOnCompleteListener(
              activity,
              new OnCompleteListener<Boolean>() {
                @Override
                public void onComplete(Task<Boolean> task) {
                  // A failed fetch, including one refused by the one-hour minimum interval, leaves
                  // the previously activated values or the defaults in use.
                  if (task.isSuccessful()) {
                    GameSpecific.remoteConfigFetchOnSuccess();
                  } else {
                    GameSpecific.remoteConfigFetchOnFailure();
                  }
                }
              });
    } catch (Exception e) {
      Analytics.logException(e);
    }
  }

  public static String getRemoteConfigStringValue(String key) {
    // Each getter returns a fixed fallback ("", false, 0 or 0.0) when remote config was never
    // initialised, and otherwise the active remote value or its default.
    if (mFirebaseRemoteConfig == null) {
      Log.i("wordsearch", "REMOTE CONFIG getRemoteConfigStringValue: remote config not initialized");
      return "";
    } else {
      String val = mFirebaseRemoteConfig.getString(key);
      return val;
    }
  }

  public static boolean getRemoteConfigBooleanValue(String key) {
    if (mFirebaseRemoteConfig == null) {
      Log.i("wordsearch", "REMOTE CONFIG getRemoteConfigBooleanValue: remote config not initialized");
      return false;
    } else {
      boolean val = mFirebaseRemoteConfig.getBoolean(key);
      return val;
    }
  }

  public static long getRemoteConfigLongValue(String key) {
    if (mFirebaseRemoteConfig == null) {
      Log.i("wordsearch", "REMOTE CONFIG getRemoteConfigLongValue: remote config not initialized");
      return 0;
    } else {
      long val = mFirebaseRemoteConfig.getLong(key);
      return val;
    }
  }

  public static double getRemoteConfigDoubleValue(String key) {
    if (mFirebaseRemoteConfig == null) {
      Log.i("wordsearch", "REMOTE CONFIG getRemoteConfigDoubleValue: remote config not initialized");
      return 0.0d;
    } else {
      double val = mFirebaseRemoteConfig.getDouble(key);
      return val;
    }
  }

  public static void fetchFirebaseAppInstanceId() {
    try {
      // The id arrives asynchronously; setFirebaseAppInstanceId stores it and forwards it to the
      // game, so callers get it through that callback rather than as a return value.
      mFirebaseAnalytics
          .getAppInstanceId()
          .addOnCompleteListener(
              activity,
              new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                  try {
                    // getResult throws when the task failed; catching it leaves the stored id
                    // unchanged.
                    String appInstanceIdStr = task.getResult();
                    setFirebaseAppInstanceId(appInstanceIdStr);
                  } catch (Exception e) {
                    e.printStackTrace();
                  }
                }
              });
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void setFirebaseAppInstanceId(String appInstanceIdStr) {
    firebaseAppInstanceId = appInstanceIdStr;

    try {
      // Forwarded as JSON such as
      // {"route":"psUtil","action":"firebaseAppInstanceId","data":"abc"}; a JSON failure is
      // swallowed after the field has already been updated.
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("route", "psUtil");
      jsonObject.put("action", "firebaseAppInstanceId");
      jsonObject.put("data", "" + firebaseAppInstanceId);
      GameSpecific.sendCallBack(jsonObject.toString());
    } catch (Exception e) {
    }
  }

  public static void getFirebaseAppInstanceId() {
    // Returns nothing; the id is delivered later through setFirebaseAppInstanceId.
    fetchFirebaseAppInstanceId();
  }
}
