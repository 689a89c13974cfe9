/*
 * Drives the ad code as Dart does, through the mediation, PSXpromoAds and audioAds channels of
 * DartSide. It checks the results against the fake AppLovin, Amazon and audio SDKs. Each test
 * resets the static state of the SDK fakes and mediation classes, then starts Dart with start.
 * Dart may have first written a native data file and sent the ad units. Tests advance virtual time
 * with idle and inspect what reached Dart through nativeCalls and tracked. They cover consent,
 * rewarded, interstitial and banner lifecycles, CPM ceilings, APS bids, cross-promo fallback, load
 * retries and audio ads.
 */
package in.mellavo.wordsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.applovin.mediation.MaxAdServer;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;

import audioads.AudioAdsManager;

import in.mellavo.admon.src.admonNetwork.max.MaxMediationProvider;
import in.mellavo.admon.src.admonNetwork.max.aps.MaxMediationAPS;
import in.mellavo.admon.src.admonNetwork.max.model.MaxMediationBanners;
import in.mellavo.admon.src.admonNetwork.max.model.MaxMediationInterstitials;
import in.mellavo.admon.src.admonNetwork.max.model.MaxMediationRewardedVideos;
import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.model.MediationInstanceHandler;
import in.mellavo.common.Experiment;
import in.mellavo.common.PSUtil;
import in.mellavo.common.PSXpromoAds;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ad jobs as Dart drives them (route "mediation", "PSXpromoAds", "audioAds") and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * These are the unit ids for rewarded video, interstitial and banner. UNITS maps placement
     * names to units as the JSON that unitsComputed expects, and RV_BACKFILL has its own unit
     * without a constant.
     */
    static final String RV = "3f2a9c1d7e5b4a60", IT = "8c1e4b2a9d3f7e05", BN = "1b9e6c3a7d2f4e80";
    static final String UNITS = "{\"VIDEO_1\":\"" + RV + "\",\"INTERSTITIAL\":\"" + IT
            + "\",\"RV_BACKFILL\":\"5d7a2e9c4b1f8a36\",\"BANNER\":\"" + BN + "\"}";

    /** The ad classes keep their state in statics, which outlive a test. */
    @Before
    public void resetAds() throws Exception {
        // The fake SDK singletons keep load counts, failure switches and extra parameters, and
        // these are cleared first.
        MaxAdServer.reset();
        MaxRewardedAd.reset();
        AppLovinSdk.reset();
        AdRegistration.reset();
        DTBAdRequest.reset();
        // Every static field of these classes is reset by its type. Maps are cleared in place,
        // whatever their declared type, and a null map is skipped. int arrays are zero-filled,
        // fields declared exactly as List get a new ArrayList, primitives become zero or false and
        // Strings become empty. Fields of any other type are left alone, which is why the
        // singletons are replaced below.
        for (Class<?> c : new Class<?>[] {MaxMediationProvider.class, MaxMediationRewardedVideos.class,
                MaxMediationInterstitials.class, MaxMediationBanners.class, MaxMediationAPS.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers())) continue;
                f.setAccessible(true);
                Class<?> t = f.getType();
                if (f.get(null) instanceof Map) ((Map<?, ?>) f.get(null)).clear();
                else if (t == int[].class) Arrays.fill((int[]) f.get(null), 0);
                else if (t == List.class) f.set(null, new ArrayList<>());
                else if (t == boolean.class) f.setBoolean(null, false);
                else if (t == int.class) f.setInt(null, 0);
                else if (t == long.class) f.setLong(null, 0);
                else if (t == String.class) f.set(null, "");
            }
        }
        // New instances replace the shared mediation objects so no listener or loaded ad carries
        // over. The cross-promo flags go off, and the render-rate experiment key that
        // interstitialFrequencyRules sets is removed.
        Mediation.mediation = new Mediation();
        MediationInstanceHandler.mediationProvider = new MaxMediationProvider();
        MaxMediationRewardedVideos.maxRVObj = new MaxMediationRewardedVideos();
        MaxMediationInterstitials.maxITObj = new MaxMediationInterstitials();
        MaxMediationBanners.maxBNObj = new MaxMediationBanners();
        PSXpromoAds.eligibleForPSXpromoAds = false;
        PSXpromoAds.arePSXpromoAdsCreativesAvailable = false;
        Experiment.getExpMap().remove("psciRenderRateInterstitials");
    }

    /**
     * Any native data is written before the channel starts so the start-up code can read it. It
     * goes to app_flutter/flutter-ws_native_data.json under the app's data directory, the parent
     * of the files directory. With units set to true the ad units are announced and one more
     * second is idled, so the first loads are done when the test begins.
     */
    private static DartSide start(String nativeData, boolean units) throws Exception {
        if (nativeData != null) {
            File file = new File(RuntimeEnvironment.getApplication().getFilesDir().getParentFile(),
                    "app_flutter/flutter-ws_native_data.json");
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), nativeData.getBytes("UTF-8"));
        }
        DartSide dart = new DartSide();
        dart.call("dartChannelInitialized", "{}");
        dart.idle(2500);
        if (units) {
            mediation(dart, "a", "unitsComputed", "adUnits", UNITS);
            dart.idle(1000);
        }
        return dart;
    }

    private static Object mediation(DartSide dart, Object... keysAndValues) throws Exception {
        JSONObject args = new JSONObject();
        // Arguments alternate between a String key and a value, so an odd count throws an index
        // error. Values keep their JSON types: the int 40 for userInCooldown and false for
        // rvCachingEnabled are not sent as strings.
        for (int i = 0; i < keysAndValues.length; i += 2) args.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return dart.call("mediation", args.toString());
    }

    private static Object show(DartSide dart, String placement) throws Exception {
        // Every show uses the screen puzzle_clear and puzzleInfo 3_12, so the tracking fragments
        // the tests look for are built from these.
        return mediation(dart, "a", "showPlacement", "placementName", placement, "screen", "puzzle_clear", "puzzleInfo", "3_12");
    }

    private static List<JSONObject> nativeCalls(DartSide dart, String method) {
        List<JSONObject> found = new ArrayList<>();
        // Only flutterNativeCall messages on the mediation channel are kept. A message without a
        // method field reads as empty and never matches.
        for (JSONObject m : dart.on("mediation", "flutterNativeCall")) {
            if (method.equals(m.optString("method"))) found.add(m);
        }
        return found;
    }

    private static int tracked(DartSide dart, String part) {
        int n = 0;
        for (JSONObject m : dart.on("psUtil", "tracking")) {
            // Matching is by substring, so every tracking event containing the fragment counts,
            // and none gives 0.
            if (m.optString("data").contains(part)) n++;
        }
        return n;
    }

    @Test
    public void mediationStartsAfterInitAndConsentReachesDartAndTheNetworks() throws Exception {
        DartSide dart = new DartSide();
        dart.call("dartChannelInitialized", "{}");
        // The uid is sent before the idle, so it is already set when mediation initialises.
        // AppLovin then reports it as the user identifier, and nativeInitDone reaches Dart once.
        mediation(dart, "a", "setUid", "uid", "u-58213");
        dart.idle(2500);
        Activity activity = dart.controller.get();
        assertEquals(1, nativeCalls(dart, "nativeInitDone").size());
        assertEquals("u-58213", AppLovinSdk.getInstance(activity).getUserIdentifier());
        assertEquals(true, mediation(dart, "a", "configLoaded"));

        // An opt-out removes consent and sets do-not-sell on AppLovin, and it also withdraws the
        // audio ads consent. grantAllConsents gives both back, and Dart gets the status as the
        // strings false and then true.
        mediation(dart, "a", "updateMediationConsentStatus", "optedOut", "true", "optReason", "ccpa_settings");
        assertFalse(AppLovinPrivacySettings.hasUserConsent(activity));
        assertTrue(AppLovinPrivacySettings.isDoNotSell(activity));
        assertFalse(AudioAdsManager.getInstance().hasConsent());
        mediation(dart, "a", "grantAllConsents");
        assertTrue(AppLovinPrivacySettings.hasUserConsent(activity));
        assertTrue(AudioAdsManager.getInstance().hasConsent());
        List<JSONObject> status = dart.on("mediation", "updateConsentStatus");
        assertEquals("false", status.get(0).getString("status"));
        assertEquals("true", status.get(1).getString("status"));

        mediation(dart, "a", "showMediationDebugger");
        assertEquals(1, AppLovinSdk.getMediationDebuggerShownCount());
    }

    @Test
    public void rewardedVideoGrantsTheRewardAndReportsItsRevenue() throws Exception {
        DartSide dart = start(null, true);
        assertEquals(true, mediation(dart, "a", "isPlacementAvailable", "placementName", "VIDEO_1"));
        // Eight seconds covers the whole video. The reward is granted once with no
        // closed-without-reward call, and afterView and the revenue calculation both name VIDEO_1.
        assertEquals(true, show(dart, "VIDEO_1"));
        dart.idle(8000);
        assertEquals(1, nativeCalls(dart, "grantVideoReward").size());
        assertEquals(0, nativeCalls(dart, "rewardedVideoClosed").size());
        assertEquals("VIDEO_1", nativeCalls(dart, "afterView").get(0).getJSONObject("adUnit").getString("name"));
        assertEquals("VIDEO_1", nativeCalls(dart, "calculateAndStoreAdRevenueOnClientMax").get(0).getString("placement"));
        assertEquals(1, dart.on("mediation", "onImpressionReceived").size());
        // The placement is available again after the impression, so the unit was loaded once more
        // after closing.
        assertEquals(true, mediation(dart, "a", "isPlacementAvailable", "placementName", "VIDEO_1"));
    }

    @Test
    public void skippedVideoIsClosedWithoutRewardAndTheBackfillGrants() throws Exception {
        DartSide dart = start(null, true);
        // With the user skipping, the rewarded close reports rewardedVideoClosed and grants
        // nothing. The single grant counted afterwards comes from RV_BACKFILL alone.
        MaxAdServer.setUserSkipsRewarded(true);
        show(dart, "VIDEO_1");
        dart.idle(3000);
        assertEquals(0, nativeCalls(dart, "grantVideoReward").size());
        assertEquals(1, nativeCalls(dart, "rewardedVideoClosed").size());
        // RV_BACKFILL is a full-screen unit of rewarded type: its close grants
        show(dart, "RV_BACKFILL");
        dart.idle(2500);
        assertEquals(1, nativeCalls(dart, "grantVideoReward").size());
    }

    @Test
    public void interstitialIsDismissedAndLoadedAgain() throws Exception {
        DartSide dart = start(null, true);
        // No cooldown has been configured yet, so 40 seconds is tracked as available with the
        // cooldown flag false.
        mediation(dart, "a", "sendITAvailableTracking", "placementName", "INTERSTITIAL", "puzzleType", "3", "userInCooldown", 40);
        assertEquals(1, tracked(dart, "puzzle_clear:3:available@false@"));
        assertEquals(true, show(dart, "INTERSTITIAL"));
        dart.idle(2500);
        assertEquals(1, nativeCalls(dart, "interstitialAdDismiss").size());
        assertEquals("INTERSTITIAL", nativeCalls(dart, "afterView").get(0).getJSONObject("adUnit").getString("name"));
        // The two loads are the first load and the reload after the dismissal.
        assertEquals(2, MaxAdServer.getLoadCount(IT));
    }

    @Test
    public void interstitialFrequencyRules() throws Exception {
        DartSide dart = start(null, false);
        // a ceiling under the floor while the next interstitial is far: one reload (cap 1)
        mediation(dart, "a", "setInterstitialCPMCeil", "interstitialAdUnit", IT, "interstitialCPMCeil", "6.0",
                "interstitialCPMFloor", "7.0", "timeLimitForAdReload", "10", "reloadCapPerImpression", "1");
        // The next interstitial is set 60 ahead of PSUtil.getCurrentTimestamp().
        mediation(dart, "a", "setTimeForNextInterstitial", "timeInSeconds", "" + (PSUtil.getCurrentTimestamp() + 60));
        // The ceiling rules are sent before the units, so they already apply to the first load.
        // With a cap of 1 there is exactly one reload: loads 0 and 1 are tracked, and the unit is
        // loaded twice.
        mediation(dart, "a", "unitsComputed", "adUnits", UNITS);
        dart.idle(1500);
        assertEquals(2, MaxAdServer.getLoadCount(IT));
        assertEquals(1, tracked(dart, "price_floor_interstitial:load@0:"));
        assertEquals(1, tracked(dart, "price_floor_interstitial:load@1:"));
        // render-rate variant 1: no reload on close
        Experiment.getExpMap().put("psciRenderRateInterstitials", "1");
        show(dart, "INTERSTITIAL");
        dart.idle(2500);
        // The count stays 2 after the show, so no interstitial is ready for the tracking calls
        // below, and both report not_available.
        assertEquals(2, MaxAdServer.getLoadCount(IT));
        // cooldown after the last impression, from itImpsDauImprovement
        mediation(dart, "a", "itImpsDauImprovement", "toShowImpression", "true", "minTime", "30");
        mediation(dart, "a", "sendITAvailableTracking", "placementName", "INTERSTITIAL", "puzzleType", "3", "userInCooldown", 29);
        mediation(dart, "a", "sendITAvailableTracking", "placementName", "INTERSTITIAL", "puzzleType", "4", "userInCooldown", 30);
        // With minTime 30, 29 seconds is tracked with the cooldown flag true. 30 seconds, equal to
        // minTime, is tracked with it false.
        assertEquals(1, tracked(dart, "puzzle_clear:3:not_available@true@"));
        assertEquals(1, tracked(dart, "puzzle_clear:4:not_available@false@"));
    }

    @Test
    public void bannerShowsAtTheBottomRefreshesAndHides() throws Exception {
        DartSide dart = start(null, true);
        assertEquals(true, show(dart, "BANNER"));
        dart.idle(1000);
        MaxAdView banner = null;
        ViewGroup root = dart.controller.get().findViewById(android.R.id.content);
        // The banner is looked up among the direct children of the content view. If there were
        // several, the last one found wins.
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof MaxAdView) banner = (MaxAdView) root.getChildAt(i);
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) banner.getLayoutParams();
        assertEquals(Gravity.BOTTOM, params.gravity);
        // The height is 50 dp converted by the display density and rounded, so at density 2.0 it
        // would be 100 pixels.
        assertEquals(Math.round(50 * dart.controller.get().getResources().getDisplayMetrics().density), params.height);
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) banner.getBackground()).getColor());
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(dart.on("mediation", "onImpressionReceived").get(0).getString("impressionInfo").contains("BANNER"));
        // Idling 30.5 seconds passes the refresh, which gives a second load and a second
        // impression.
        dart.idle(30500);
        assertEquals(2, MaxAdServer.getLoadCount(BN));
        assertEquals(2, dart.on("mediation", "onImpressionReceived").size());
        // Once hidden, the banner is gone and another 31 seconds brings no third load, so a hidden
        // banner does not refresh.
        assertEquals(true, mediation(dart, "a", "hidePlacement", "placementName", "BANNER", "screen", "home", "puzzleInfo", ""));
        dart.idle(31000);
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(2, MaxAdServer.getLoadCount(BN));
    }

    @Test
    public void bannerCeilingsApplyToTheViewOfTheirUnit() throws Exception {
        DartSide dart = start(null, false);
        // set before the banner view exists: kept and applied when it is built; a unit change waits for the units
        mediation(dart, "a", "setBannerCPMCeil", "adUnit", BN, "cpmCeil", "0.8");
        mediation(dart, "a", "updatedBannerUnitWithCPMCeil", "adUnits", "{\"BANNER\":\"7e4d2b9a1c6f3e58\"}", "cpmCeil", "0.5");
        mediation(dart, "a", "unitsComputed", "adUnits", UNITS);
        show(dart, "BANNER");
        dart.idle(1000);
        // The ceiling set before the view existed goes out as the mCv4b extra parameter on the
        // banner's first load.
        assertEquals("0.8", MaxAdServer.getLastExtraParameters(BN).get("mCv4b"));
        assertEquals(1, tracked(dart, ":AppLovin@0.800000,0.800000,0.000800:"));
        // After newCPMCeilAfterBannerImpression only the middle figure of the tracked triple
        // changes, from 0.8 to 0.6, on the refresh 30.5 seconds later.
        mediation(dart, "a", "newCPMCeilAfterBannerImpression", "cpmCeil", "0.6");
        dart.idle(30500);
        assertEquals(1, tracked(dart, ":AppLovin@0.800000,0.600000,0.000800:"));
        // The unit change is sent again, now that the units are known. The old banner unit stays
        // at two loads, and the new unit is loaded twice with the ceiling 0.5.
        mediation(dart, "a", "updatedBannerUnitWithCPMCeil", "adUnits", "{\"BANNER\":\"7e4d2b9a1c6f3e58\"}", "cpmCeil", "0.5");
        dart.idle(31000);
        assertEquals(2, MaxAdServer.getLoadCount(BN));
        assertEquals(2, MaxAdServer.getLoadCount("7e4d2b9a1c6f3e58"));
        assertEquals("0.5", MaxAdServer.getLastExtraParameters("7e4d2b9a1c6f3e58").get("mCv4b"));
    }

    @Test
    public void apsBidsGoWithTheFirstLoadsOfEligibleVariants() throws Exception {
        // The native data file and sessionData both give variants 1, 2 and 3 for banner,
        // interstitial and video.
        DartSide dart = start("{\"aapsev_bn\":\"1\",\"aapsev_it\":\"2\",\"aapsev_rv\":\"3\"}", false);
        mediation(dart, "a", "sessionData", "bannerVariant", 1, "interstitialVariant", 2, "videoVariant", 3);
        // The banner slot gets no bid, so its load carries amazon_ad_error, while the interstitial
        // and rewarded loads carry a DTBAdResponse. There are three APS requests, one per format.
        DTBAdRequest.setNoBid("YOUR_AMAZON_BANNER_SLOT_ID", true);
        mediation(dart, "a", "unitsComputed", "adUnits", UNITS);
        show(dart, "BANNER");
        dart.idle(1000);
        assertTrue(AdRegistration.isInitialized());
        assertTrue(MaxAdServer.getLastLocalExtraParameters(IT).get("amazon_ad_response") instanceof DTBAdResponse);
        assertEquals(1, tracked(dart, ":APS:" + IT + "@YOUR_AMAZON_INTERSTITIAL_SLOT_ID@"));
        assertTrue(MaxAdServer.getLastLocalExtraParameters(RV).get("amazon_ad_response") instanceof DTBAdResponse);
        assertTrue(MaxAdServer.getLastLocalExtraParameters(BN).containsKey("amazon_ad_error"));
        assertEquals(3, DTBAdRequest.getRequestCount());
        show(dart, "INTERSTITIAL");
        dart.idle(3000);
        // The reload after the interstitial show has no local extras, so a bid goes only with the
        // first load of a unit.
        assertEquals(2, MaxAdServer.getLoadCount(IT));
        assertTrue(MaxAdServer.getLastLocalExtraParameters(IT).isEmpty());
    }

    @Test
    public void crossPromoStandsInForRewardedVideos() throws Exception {
        DartSide dart = start(null, false);
        // Every unit fails to load, so the rewarded placement has no ad of its own. BANNER still
        // reports available.
        MaxAdServer.setLoadFails(MaxAdServer.ALL_UNITS, true);
        mediation(dart, "a", "unitsComputed", "adUnits", UNITS);
        dart.idle(1000);
        // JSONObject.quote turns the JSON into a quoted string, so the channel receives the
        // settings as one string argument.
        dart.call("initialisePSXpromoAds", JSONObject.quote("{\"isStaging\":false,\"isLAT\":false,\"adId\":\"a1\"}"));
        assertEquals("22", dart.on("PSXpromoAds", "init").get(0).getString("hostGameId"));
        assertEquals(false, mediation(dart, "a", "isPlacementAvailable", "placementName", "VIDEO_1"));
        assertEquals(true, mediation(dart, "a", "isPlacementAvailable", "placementName", "BANNER"));

        dart.call("setEligibleForPSXpromoAdsVariables",
                JSONObject.quote("{\"eligibleForPSXpromoAds\":true,\"phylumForTracking\":\"xpromo_rv\"}"));
        // The initComplete arguments are URI-encoded JSON, and creativesAvailable true, together
        // with the eligibility above, lets cross-promo answer for rewarded placements.
        dart.call("PSXpromoAds", new JSONObject().put("method", "initComplete")
                .put("args", Uri.encode("{\"creativesAvailable\":true}")).toString());
        // The names are colon-separated. The rewarded pair becomes available through cross-promo,
        // while INTERSTITIAL stays unavailable.
        assertEquals(true, mediation(dart, "a", "isAnyPlacementAvailable", "colonSeparatedPlacementNames", "VIDEO_1:RV_BACKFILL"));
        assertEquals(false, mediation(dart, "a", "isAnyPlacementAvailable", "colonSeparatedPlacementNames", "INTERSTITIAL"));
        // Showing any rewarded placement goes to cross-promo, which receives the phylum given in
        // setEligibleForPSXpromoAdsVariables.
        assertEquals(true, mediation(dart, "a", "showAnyRVPlacementAvailable", "placementNames", "VIDEO_1",
                "screen", "hint", "puzzleInfo", "3_12", "rvCachingEnabled", false));
        assertEquals("xpromo_rv", dart.on("PSXpromoAds", "showPlacement").get(0).getString("phylumString"));
    }

    @Test
    public void failedLoadIsRetriedAndCanBeRetriedFromDart() throws Exception {
        DartSide dart = start(null, false);
        MaxAdServer.setLoadFails(RV, true);
        mediation(dart, "a", "unitsComputed", "adUnits", UNITS);
        dart.idle(1000);
        // The failed first rewarded load is tracked once, and 2.2 seconds later a second load
        // attempt has been made.
        assertEquals(1, tracked(dart, "w2e:load_fail::"));
        assertEquals(false, mediation(dart, "a", "isPlacementAvailable", "placementName", "VIDEO_1"));
        dart.idle(2200);
        assertEquals(2, MaxAdServer.getLoadCount(RV));
        MaxAdServer.setLoadFails(RV, false);
        // After loads succeed again, the first retry request answers true and a second one
        // straight after answers false. Within 600 ms the placement is available.
        assertEquals(true, mediation(dart, "a", "retryAdLoadForPlacementType", "mediationPlacementType", 3, "psPlacementType", 3));
        assertEquals(false, mediation(dart, "a", "retryAdLoadForPlacementType", "mediationPlacementType", 3, "psPlacementType", 3));
        dart.idle(600);
        assertEquals(true, mediation(dart, "a", "isPlacementAvailable", "placementName", "VIDEO_1"));
    }

    @Test
    public void audioAdsPlayWhileTheActivityIsResumed() throws Exception {
        DartSide dart = start(null, false);
        // The first audioAds message reports isResume true, because the activity is resumed when
        // the channel starts.
        assertTrue(nativeCalls(dart, "audioAds").get(0).getBoolean("isResume"));
        assertEquals(true, dart.call("audioAds", "{\"a\":\"showAd\",\"placement\":\"level_end\"}"));
        // Idling one second past the ad's length lets it play through, so Dart gets onAdDisplayed
        // and then onAdClosed.
        dart.idle(AudioAdsManager.AD_LENGTH_MS + 1000);
        List<JSONObject> audio = nativeCalls(dart, "audioAds");
        assertEquals("onAdDisplayed", audio.get(1).getString("methodName"));
        assertEquals("onAdClosed", audio.get(2).getString("methodName"));
        // After a pause the fourth message reports isResume false, and showAd answers false while
        // the activity is paused. The activity is resumed again before the test ends.
        dart.controller.pause();
        assertFalse(nativeCalls(dart, "audioAds").get(3).getBoolean("isResume"));
        assertEquals(false, dart.call("audioAds", "{\"a\":\"showAd\",\"placement\":\"level_end\"}"));
        dart.controller.resume();
    }
}
