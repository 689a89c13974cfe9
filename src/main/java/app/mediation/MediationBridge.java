/*
 * Turns native ad and audio-ad events into JSON messages and hands each one to
 * FlutterBridge.sendOrQueue. Each message carries route "mediation", action "flutterNativeCall", a
 * "method" naming the handler, and any event fields. It also keeps static ad state: initPlacements
 * registers five ad units with the rewarded, interstitial and banner managers, fills the placement
 * index and state maps, and then announces nativeInitDone, so getIndexForPlacement returns -1 for
 * every unit until it has run. The remaining getters answer configuration questions, several by
 * reading GameState and reporting any exception through ErrorReporter before returning false.
 */
package app.mediation;

import android.util.Log;
import android.widget.FrameLayout;

import adsconfig.AdsGlobals;
import adunit.AdUnit;
import audioads.AudioAdsManager;
import ads.max.MaxBannerAdapter;
import ads.max.MaxInterstitialManager;
import ads.max.MaxRewardedVideoManager;

import app.server.FlutterBridge;
import app.support.ErrorReporter;
import in.mellavo.GameState;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MediationBridge {

    /**
     * Compared case-sensitively by isBottomPosition, so only the exact text "BOTTOM" counts as
     * bottom; "bottom" or "TOP" do not.
     */
    public static String bannerPosition = "BOTTOM";
    /**
     * Read once from AdsGlobals.defaultPlacementTag when this class initializes; later changes to
     * that global do not reach this field.
     */
    public static String placementTag = AdsGlobals.defaultPlacementTag;
    /**
     * Maps placement name to index for the two rewarded video placements only; empty until
     * initPlacementIndexes runs.
     */
    private static final HashMap<String, Integer> placementIndexes = new HashMap<>();
    /**
     * One flag per placement name; empty until initPlacementStates sets all five names to false.
     */
    public static HashMap<String, Boolean> placementStates = new HashMap<>();

    /**
     * Carries only the routing keys and the handleMediationInitCallback method name.
     */
    public static void notifyMediationInitCallback() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("route", "mediation");
            obj.put("action", "flutterNativeCall");
            obj.put("method", "handleMediationInitCallback");
            FlutterBridge.sendOrQueue(obj.toString(), false, true);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Sent as the last step of initPlacements, after the ad units are registered and both maps are
     * filled.
     */
    public static void notifyNativeInitDone() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("route", "mediation");
            obj.put("action", "flutterNativeCall");
            obj.put("method", "nativeInitDone");
            FlutterBridge.sendOrQueue(obj.toString(), false, true);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    public static void notifyDisplayFailedPlaceholder() {
    }

    /**
     * The audio-ad manager is told first and outside the try, so an exception there propagates and
     * no message is sent; otherwise isResume carries the same flag.
     */
    public static void notifyActivityStateChange(boolean arg1) {
        AudioAdsManager.getInstance().onActivityStateChange(arg1);
        try {
            JSONObject obj = new JSONObject();
            obj.put("route", "mediation");
            obj.put("action", "flutterNativeCall");
            obj.put("method", "audioAds");
            obj.put("methodName", "activityStateChange");
            obj.put("isResume", arg1);
            FlutterBridge.sendOrQueue(obj.toString(), false, true);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Audio-ad events share method "audioAds" and are told apart by methodName.
     */
    public static void notifyAudioAdDisplayed() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("route", "mediation");
            obj.put("action", "flutterNativeCall");
            obj.put("method", "audioAds");
            obj.put("methodName", "onAdDisplayed");
            FlutterBridge.sendOrQueue(obj.toString(), false, true);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    public static void notifyAudioAdClosed() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("route", "mediation");
            obj.put("action", "flutterNativeCall");
            obj.put("method", "audioAds");
            obj.put("methodName", "onAdClosed");
            FlutterBridge.sendOrQueue(obj.toString(), false, true);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Sends grantVideoReward with no reward details attached.
     */
    public static void notifyRewardGranted() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("route", "mediation");
            obj.put("action", "flutterNativeCall");
            obj.put("method", "grantVideoReward");
            FlutterBridge.sendOrQueue(obj.toString(), false, true);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Only the exact string "INTERSTITIAL" selects interstitialAdDismiss; any other value, such as
     * "VIDEO_1" or "RV_BACKFILL", sends rewardedVideoClosed. A null argument throws inside the
     * try, so it is printed and nothing is sent.
     */
    public static void notifyAdDismissed(String arg1) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("route", "mediation");
            obj.put("action", "flutterNativeCall");
            if(arg1.equals("INTERSTITIAL")) {
                obj.put("method", "interstitialAdDismiss");
            }  else {
                obj.put("method", "rewardedVideoClosed");
            }
            FlutterBridge.sendOrQueue(obj.toString(), false, true);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Sends the same message as notifyAdDismissed("INTERSTITIAL"), without the type check.
     */
    public static void notifyInterstitialDismissed() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("route", "mediation");
            obj.put("action", "flutterNativeCall");
            obj.put("method", "interstitialAdDismiss");
            FlutterBridge.sendOrQueue(obj.toString(), false, true);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }
    /**
     * 1 selects interstitialAdViewFail; every other value, for example 0 or 3, selects
     * rewardedVideoViewFail.
     */
    public static void notifyViewFailed(int arg1) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("route", "mediation");
            obj.put("action", "flutterNativeCall");
            if(arg1 == 1) {
                obj.put("method", "interstitialAdViewFail");
            }  else {
                obj.put("method", "rewardedVideoViewFail");
            }
            FlutterBridge.sendOrQueue(obj.toString(), false, true);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Identifies the unit by placement name, unlike afterClick and afterView, which send the ad
     * unit id; a null unit throws inside the try, so nothing is sent.
     */
    public static void notifyPlacementLoadStatus(boolean arg1, AdUnit arg2) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("route", "mediation");
            obj.put("action", "flutterNativeCall");
            obj.put("method", "updatePlacementLoadStatus");
            obj.put("success", arg1);
            obj.put("adUnitName", arg2.getPlacementName());
            FlutterBridge.sendOrQueue(obj.toString(), false, true);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * No arithmetic happens here: the six strings are forwarded unchanged, in argument order,
     * under networkPlacement, placement, adUnitId, adGroupName, revenueDetails and adFormat. A
     * null argument drops its key, since JSONObject.put removes the mapping for a null value.
     */
    public static void calculateAndStoreAdRevenue(String arg1, String arg2, String arg3, String arg4, String arg5, String arg6) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("route", "mediation");
            obj.put("action", "flutterNativeCall");
            obj.put("method", "calculateAndStoreAdRevenueOnClientMax");
            obj.put("networkPlacement", arg1);
            obj.put("placement", arg2);
            obj.put("adUnitId", arg3);
            obj.put("adGroupName", arg4);
            obj.put("revenueDetails", arg5);
            obj.put("adFormat", arg6);
            FlutterBridge.sendOrQueue(obj.toString(), false, true);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * The adUnit key holds getAdUnitId(), not the placement name; a null unit throws inside the
     * try, so nothing is sent.
     */
    public static void notifyAfterClick(AdUnit arg1) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("route", "mediation");
            obj.put("action", "flutterNativeCall");
            obj.put("method", "afterClick");
            obj.put("adUnit", arg1.getAdUnitId());
            FlutterBridge.sendOrQueue(obj.toString(), false, true);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Mirrors notifyAfterClick with method afterView.
     */
    public static void notifyAfterView(AdUnit arg1) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("route", "mediation");
            obj.put("action", "flutterNativeCall");
            obj.put("method", "afterView");
            obj.put("adUnit", arg1.getAdUnitId());
            FlutterBridge.sendOrQueue(obj.toString(), false, true);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    public static void onSdkStop() {
    }

    public static void onSdkReset() {
    }

    /**
     * Units are registered before the maps are filled and nativeInitDone is sent, so the receiver
     * is told only after registration has finished. Repeating the call rebuilds the units and
     * re-puts the same map keys, which resets both maps to their initial values.
     */
    public static void initPlacements() {
        AdUnit videoAdUnit1 = new AdUnit(0, "VIDEO_1", 3, "YOUR_MAX_AD_UNIT_ID_VIDEO_1",
                "w2e", "max_1", 3);
        MaxRewardedVideoManager.INSTANCE.registerAdUnit(videoAdUnit1);

        AdUnit interstitialAdUnit = new AdUnit(1, "INTERSTITIAL", 1, "YOUR_MAX_AD_UNIT_ID_INTERSTITIAL",
                "interstitial", "max_vi", 1);
        MaxInterstitialManager.INSTANCE.addConfig(interstitialAdUnit);

        // RV_BACKFILL goes to the interstitial manager, not the rewarded one, so
        // removeAdPlacements never reaches it.
        AdUnit RV_BACKFILL_AdUnit = new AdUnit(2, "RV_BACKFILL", 1, "YOUR_MAX_AD_UNIT_ID_RV_BACKFILL",
                "w2e", "max_rv_backfill", 3);
        MaxInterstitialManager.INSTANCE.addConfig(RV_BACKFILL_AdUnit);

        AdUnit bannerAdUnit = new AdUnit(3, "BANNER", 2, "YOUR_MAX_AD_UNIT_ID_BANNER",
                "banner", "max_banner", 2);
        MaxBannerAdapter.INSTANCE.registerAdUnit(bannerAdUnit);

        AdUnit videoAdUnit2 = new AdUnit(4, "VIDEO_2", 3, "YOUR_MAX_AD_UNIT_ID_VIDEO_2",
                "w2e", "max_2", 3);
        MaxRewardedVideoManager.INSTANCE.registerAdUnit(videoAdUnit2);

        initPlacementIndexes();
        initPlacementStates();
        notifyNativeInitDone();
    }

    /**
     * Matching uses each unit's own getIndex(), not placementIndexes, and only units held by the
     * rewarded manager are visited; with no registered units the loop does nothing.
     */
    public static void removeAdPlacements(int arg1) {
        // an index of 0 selects every rewarded ad unit
        for(Map.Entry<String, AdUnit> iter : MaxRewardedVideoManager.INSTANCE.getAdUnits().entrySet()) {
            final AdUnit unit = iter.getValue();
            if(arg1 == 0 || unit.getIndex() == arg1) {
                MaxRewardedVideoManager.INSTANCE.notifyDisplayFailed(unit);
            }
        }
    }

    /**
     * Reports consent as not granted by default.
     */
    public static Boolean getDefaultConsent() {
        return false;
    }

    /**
     * Only the audio-ad manager receives the consent value; no message goes out over the bridge.
     */
    public static void grantConsent(boolean arg1) {
        Log.d("wordsearch", "Odeeo: Custom: granting consent call from adsGameSpecific file ");
        AudioAdsManager.getInstance().setConsent(arg1);
    }

    public static boolean isLegacyMode() {
        return false;
    }

    public static boolean isExperimentalMode() {
        return false;
    }

    /**
     * Only the exact environment string "staging" gives true; any exception, such as a null
     * environment, is reported and yields false.
     */
    public static boolean isStagingEnvironment() {
        try {
            return GameState.getInstance().getGameEnvironment().equals("staging");
        } catch (Exception e) {
            ErrorReporter.report(e);
            return false;
        }
    }

    public static int getSdkVersionCode() {
        return 22;
    }

    public static boolean isEnabledByDefault() {
        return true;
    }

    /**
     * Looks up the platform content container of the main activity and casts it to FrameLayout; it
     * relies on GameBridge already holding that activity.
     */
    public static FrameLayout getContentFrame() {
        return (FrameLayout) GameBridge.getMainActivity().findViewById(android.R.id.content);
    }

    /**
     * Example after initPlacements: a unit named VIDEO_2 gives 1, while BANNER, an unregistered
     * name or a null unit gives -1. Before initialization the map is empty, so every unit gives
     * -1.
     */
    public static int getIndexForPlacement(AdUnit arg1) {
        Log.d("wordsearch", "max log: getIndexForPlacementName: " + arg1);
        if(arg1 == null) {
            return -1;
        }

        String placementName = arg1.getPlacementName();
        if(placementIndexes.containsKey(placementName)) {
            Log.i("wordsearch", "max log: getIndexForPlacementName: - 1 - " + placementName + " - " + placementIndexes.get(placementName));
            return placementIndexes.get(placementName);
        } else {
            return -1;
        }
    }

    /**
     * Re-putting the same keys overwrites them, so repeated calls keep the same two entries.
     */
    public static void initPlacementIndexes() {
        placementIndexes.put("VIDEO_1", 0);
        placementIndexes.put("VIDEO_2", 1);
    }

    /**
     * Resets every listed placement to false, including any that were set to true earlier.
     */
    public static void initPlacementStates() {
        placementStates.put("VIDEO_1", false);
        placementStates.put("VIDEO_2", false);
        placementStates.put("INTERSTITIAL", false);
        placementStates.put("RV_BACKFILL", false);
        placementStates.put("BANNER", false);
    }

    public static boolean isBottomPosition() {
        return bannerPosition.equals("BOTTOM");
    }

    public static String getPlacementTag() {
        return placementTag;
    }

    /**
     * System.gc only requests collection; the runtime may ignore it.
     */
    public static void runGarbageCollection() {
        System.gc();
    }

    /**
     * Each config flag check is true only when its GameState value equals exactly 1, so 0, 2 or -1
     * give false; any exception is reported and also gives false.
     */
    public static boolean isConfigFlagOneSet() {
        try {
            return GameState.getInstance().getBannerLatencyImprovementExperiment() == 1;
        } catch (Exception e) {
            ErrorReporter.report(e);
            return false;
        }
    }

    public static boolean isConfigFlagTwoSet() {
        try {
            return GameState.getInstance().getLatencyTrackingSwitch() == 1;
        } catch (Exception e) {
            ErrorReporter.report(e);
            return false;
        }
    }

    public static boolean isConfigFlagThreeSet() {
        try {
            return GameState.getInstance().getMemoryTrackingSwitch() == 1;
        } catch (Exception e) {
            ErrorReporter.report(e);
            return false;
        }
    }

    public static boolean isConfigFlagFourSet() {
        try {
            return GameState.getInstance().getSoundTrackingSwitch() == 1;
        } catch (Exception e) {
            ErrorReporter.report(e);
            return false;
        }
    }
}
