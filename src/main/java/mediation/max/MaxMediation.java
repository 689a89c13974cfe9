/*
 * Connects the AppLovin MAX SDK to the app's mediation layer. It initializes the SDK, starts the
 * ad units once the SDK is ready, the ad units are computed and consent allows it, and passes MAX
 * callbacks to the interstitial, rewarded or banner manager that owns the ad unit ID.
 * getPlacementType picks the handler from the ID: 3 for rewarded, 1 for interstitial, and 2
 * (banner) for anything else. The w2e and backfill helpers send some interstitial callbacks to the
 * rewarded manager and some rewarded callbacks to the interstitial manager. Banner work goes to
 * the multi-banner manager when multiBannerManager.isTrackingEnabled() is true and to
 * MaxBannerAdapter otherwise.
 */
package mediation.max;

import android.os.Bundle;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxNetworkResponseInfo;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.flutter.plugin.common.MethodCall;

import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;

import manager.BannerManager;
import manager.InterstitialManager;
import manager.AdSettings;
import manager.RewardedManager;

import ads.max.MaxBannerAdapter;
import ads.max.MaxInterstitialManager;
import ads.max.MaxRewardedVideoManager;

import ads.banner.MaxBannerAds;

import org.json.JSONObject;

import bridge.MediationBridge;

import core.AdMediator;
import core.AdUnit;
import core.DeviceInfo;

import mediation.MediationConfig;

import app.support.ErrorReporter;
import app.support.NativeBridge;
import app.support.PromoAds;

import app.server.FlutterBridge;

import in.mellavo.common.TrackingManager;

public class MaxMediation extends MediationBridge implements AdMediator, MaxAdViewAdListener, MaxAdListener, MaxRewardedAdListener, MaxAdRevenueListener, MaxAdReviewListener {

    /**
     * The three variant fields are static, are written only by handleSessionData and are read
     * through the static getters. They stay 0 until Dart first sends session data.
     */
    private static int bannerVariant;
    private static int interstitialVariant;
    private static int videoVariant;
    /**
     * Set by grantConsent and revokeConsent. The SDK init callback and initAdUnitsIfReady treat
     * it, together with MediationConfig.isEnabledByDefault(), as the consent part of their start
     * condition.
     */
    private Boolean consentGranted2 = false;
    /**
     * Created eagerly when the class loads, so the constructor's MaxBannerAds lookup runs at that
     * point too.
     */
    public static MaxMediation instance2 = new MaxMediation();
    /**
     * One-shot latch: once set, later calls to initAdUnitsIfReady from the SDK callback or the
     * consent methods do not start the ad units again.
     */
    private boolean adUnitsStarted = false;

    public BannerManager bannerCache = new BannerManager();
    public InterstitialManager interstitialManagerCache = new InterstitialManager();
    /**
     * Becomes true only inside the SDK initialization callback. loadBannerCache and
     * initAdUnitsIfReady check it so that no loading starts before the SDK reports ready.
     */
    private Boolean sdkInitialized = false;
    public AdSettings rewardedSettings = new AdSettings();
    public RewardedManager videoCache = new RewardedManager();

    /**
     * Shared banner manager whose isTrackingEnabled() decides, in almost every method here,
     * whether banner work goes to it or to MaxBannerAdapter.
     */
    private MaxBannerAds multiBannerManager;

    /**
     * Fills multiBannerManager from the MaxBannerAds singleton. Nearly every method dereferences
     * this field without a null check, so getInstance() must return an object.
     */
    public MaxMediation() {
        if (multiBannerManager == null) {
            multiBannerManager = MaxBannerAds.getInstance();
        }
    }

    /**
     * Turns an ad unit ID into the label used in latency tracking. getPlacementType returns only
     * 1, 2 or 3, so an unknown ID falls through to 2 and is labelled "BANNER".
     */
    private String getAdTypeName(String adUnitId) {
        String logTag = "";
        int type = getPlacementType(adUnitId);
        switch (type) {
            case 1:
                logTag = "INTERSTITIAL";
                break;

            case 2:
                logTag = "BANNER";
                break;

            case 3:
                logTag = "REWARDED";
                break;

            default:
                break;
        }
        return logTag;
    }

    /**
     * Sets up placements, then makes sure the SDK has a user identifier, then sets the mediation
     * provider, and only then starts the asynchronous SDK initialization. The callback marks the
     * SDK ready and starts the ad units only if consent is already granted or mediation is enabled
     * by default. Otherwise startup waits for a later consent call to reach initAdUnitsIfReady.
     */
    private void initAppLovinSdk() {
        MediationConfig.initPlacements();
        ensureUserIdentifier();

        AppLovinSdk.getInstance(MediationBridge.instance.getActivity()).setMediationProvider("max");
        AppLovinSdk.initializeSdk(MediationBridge.instance.getActivity(), new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration config) {
                Log.i("wordsearch", "mediation log: max: Ad SDK initialization finished");
                TrackingManager.sendTracking("ad_tracking_max", "", "init_callback", "", "success", "", "", "", "");
                sdkInitialized = true;

                try {
                    // initAdUnitsIfReady checks all of its conditions again, so this check only
                    // avoids a call that would do nothing. Any exception is sent to ErrorReporter
                    // rather than thrown out of the SDK callback.
                    if (MediationConfig.isEnabledByDefault() || consentGranted2) {
                        initAdUnitsIfReady();
                    }
                } catch (Exception ex) {
                    ErrorReporter.logException(ex);
                }
            }
        });
    }

    /**
     * Runs on the UI thread, posted by initAdUnitsIfReady. Exactly one banner implementation is
     * initialized, chosen by the tracking flag, and then the interstitial and rewarded managers
     * are initialized.
     */
    private void initAdUnits() {
        if (multiBannerManager.isTrackingEnabled()) {
            multiBannerManager.init();
        } else {
            MaxBannerAdapter.INSTANCE.init();
        }
        MaxInterstitialManager.instance.init();
        MaxRewardedVideoManager.INSTANCE.init();
    }

    /**
     * With multi-banner tracking, the adUnit string is passed to setGenus. Otherwise it goes to
     * MaxBannerAdapter.setNetworkCpm. The cpm argument is not passed on by either branch.
     */
    private void onBannerImpressionCpm(String adUnit, String cpm) {
        if (multiBannerManager.isTrackingEnabled()) {
            multiBannerManager.setGenus(adUnit);
        } else {
            MaxBannerAdapter.INSTANCE.setNetworkCpm(adUnit);
        }
    }

    /**
     * The multi-banner manager receives both price values but no ad unit. MaxBannerAdapter
     * receives the ad unit and only the first value, min.
     */
    private void setBannerCpm(String adUnit, String min, String max) {
        if (multiBannerManager.isTrackingEnabled()) {
            multiBannerManager.setPriceData(min, max);
        } else {
            MaxBannerAdapter.INSTANCE.setPriceCeilingCpm(adUnit, min);
        }
    }

    /**
     * Passes the whole Dart call through, so the interstitial manager reads its own argument keys.
     */
    private void setInterstitialCpm(MethodCall call) {
        MaxInterstitialManager.instance.setInterstitialCpm(call);
    }

    /**
     * Has no effect once the bridge reports the ad units as computed, so multi-banner caching data
     * only applies if it arrives before that point.
     */
    private void setMultipleBannersCaching(MethodCall call) {
        if (MediationBridge.instance.isAdUnitsComputed()) {
            return;
        }
        multiBannerManager.setMultipleBannersCaching(call);
    }

    private void setRewardedVideoPriceFloor(MethodCall call) {
        MaxRewardedVideoManager.INSTANCE.setRewardedVideoPriceFloor(call);
    }

    /**
     * Keeps any user identifier the SDK already has. A null or empty one is replaced with the
     * value from fetchUid() through setUserIdentifier2.
     */
    private void ensureUserIdentifier() {
        String userId = AppLovinSdk.getInstance(MediationBridge.instance.getActivity()).getUserIdentifier();
        if (userId == null || userId.equals("")) {
            setUserIdentifier2(fetchUid());
        }
    }

    private void trackViewCachingCpm(MaxAd ad) {
        String adUnit = ad.getPlacement();
        double cpm = ad.getRevenue();
        double interCpm = 0, video1Cpm = 0, video2Cpm = 0, rvbCpm = 0;
        // interstitial
        interCpm = adUnit.equals("INTERSTITIAL") ? cpm : MediationBridge.instance.getPlacement("INTERSTITIAL").getCpm();
        interCpm = interCpm * 1000;

        // video
        video1Cpm = adUnit.equals("VIDEO_1") ? cpm : MediationBridge.instance.getPlacement("VIDEO_1").getCpm();
        video1Cpm = video1Cpm * 1000;
        video2Cpm = adUnit.equals("VIDEO_2") ? cpm : MediationBridge.instance.getPlacement("VIDEO_2").getCpm();
        video2Cpm = video2Cpm * 1000;

        // rvb
        rvbCpm = adUnit.equals("RV_BACKFILL") ? cpm : MediationBridge.instance.getPlacement("RV_BACKFILL").getCpm();
        rvbCpm = rvbCpm * 1000;

        // Locale.US keeps the decimal separator as "." whatever the device locale is, so the
        // "@"-split fields stay parseable.
        String cpmValues = String.format(Locale.US, "%.2f", interCpm) + "@" + String.format(Locale.US, "%.2f", video1Cpm) + "@" + String.format(Locale.US, "%.2f", video2Cpm) + "@" + String.format(Locale.US, "%.2f", rvbCpm);
        String details = ad.getAdUnitId() + "@" + ad.getNetworkPlacement() + "@" + ad.getWaterfall().getName();
        // The header string lists the placements in the same order as cpmValues, so field N of one
        // matches field N of the other.
        TrackingManager.sendTracking("ad_tracking_max", adUnit, "view_caching_cpm", MediationBridge.instance.getScreen(), "INTERSTITIAL@VIDEO_1@VIDEO_2@RV_BACKFILL", cpmValues, details, "", "");
    }

    /**
     * Variant values as last received from Dart in handleSessionData.
     */
    public static int getBannerVariant() {
        return bannerVariant;
    }

    public static int getInterstitialVariant() {
        return interstitialVariant;
    }

    public static int getVideoVariant() {
        return videoVariant;
    }

    /**
     * Checks the rewarded manager first and the interstitial manager second. An ID that neither
     * manager knows is treated as a banner, so unknown IDs always go to the banner handlers.
     */
    private int getPlacementType(String adUnitId) {
        if (MaxRewardedVideoManager.INSTANCE.hasPlacement(adUnitId)) {
            return 3;
        }
        if (MaxInterstitialManager.instance.hasAdUnit(adUnitId)) {
            return 1;
        }
        return 2;
    }

    /**
     * True for an interstitial-type unit when both the bridge's and the manager's interstitial
     * flags are on. The manager flag is set by showPlacement after a successful INTERSTITIAL show
     * with birthday true, and resetShownFlags clears it. When true, callbacks go to the rewarded
     * manager and tracking uses the "w2e" tag.
     */
    public boolean isCpmEligibleInterstitial(AdUnit adUnit) {
        if (adUnit == null) return false;
        return adUnit.getAdType() == 1
                && MediationBridge.instance.isInterstitialEnabled()
                && MaxInterstitialManager.instance.isInterstitialEnabled2();
    }

    /**
     * Also applies to interstitial-type units (type 1). It needs mediation to be enabled and the
     * reward-backfill flag that showPlacement sets after a successful RV_BACKFILL show with
     * birthday false. Tracking then uses the "interstitial" tag.
     */
    public boolean isCpmEligibleRewarded(AdUnit adUnit) {
        if (adUnit == null) return false;
        return adUnit.getAdType() == 1
                && MediationBridge.instance.isMediationEnabled()
                && MaxInterstitialManager.instance.isRewardBackfillEnabled();
    }

    /**
     * An interstitial-type unit with source type 3 counts as w2e backfill unless the
     * reward-backfill case above applies. By default, such units send their callbacks to the
     * rewarded manager.
     */
    public boolean isBackfillInterstitial(AdUnit adUnit) {
        if (adUnit == null) return false;
        return adUnit.getAdType() == 1
                && adUnit.getSourceType() == 3
                && !isCpmEligibleRewarded(adUnit);
    }

    /**
     * True for a rewarded unit while mediation is enabled and the rewarded manager's pending flag
     * is set. showPlacement sets that flag after a successful rewarded show with birthday false.
     * While it holds, display and hidden callbacks go to the interstitial manager, and the
     * rewarded lifecycle callbacks below are dropped.
     */
    public boolean isBackfillRewarded(AdUnit adUnit) {
        if (adUnit == null) return false;
        return adUnit.getAdType() == 3
                && MediationBridge.instance.isMediationEnabled()
                && MaxRewardedVideoManager.INSTANCE.isRewardPending();
    }

    /**
     * Clears all three routing flags together. onAdDisplayFailed calls it only after it has routed
     * the failure, so the failed callback itself is still routed using the flags as they were.
     */
    public void resetShownFlags() {
        MaxInterstitialManager.instance.setInterstitialEnabled(false);
        MaxInterstitialManager.instance.setRewardBackfillEnabled(false);
        MaxRewardedVideoManager.INSTANCE.setRewardPending(false);
    }

    /**
     * Passes the arguments straight through, in order, under the "ad_tracking_max" category.
     */
    public void trackEvent(String type, String ad, String extra, String network, String responseId, String error) {
        TrackingManager.sendTracking("ad_tracking_max", type, ad, extra, network, responseId, error, "", "");
    }


    /**
     * Logs and drops the event when the unit is null. onAdDisplayed and onCreativeIdGenerated pass
     * lookupAdUnit results straight in, so an unknown ad unit ID ends here.
     */
    public void trackCreative(AdUnit adUnit, String responseId, String creative, String placement, String source, String cpm) {
        if (adUnit == null) {
            Log.i("wordsearch", "mediation log: max: BAD LOGIC - adUnit match failed in tracking");
            return;
        }
        TrackingManager.sendTracking("ad_tracking_creative", adUnit.getPlacementTag(), responseId, creative, placement, source, cpm, "", "");
    }

    /* Common Tracking */
    public void trackAdEvent(AdUnit adUnit, String event, String extra, String error) {
        // The placement tag is replaced so that cross-routed impressions are reported under the
        // other tag. The w2e checks come first, then the rewarded-backfill checks. Example: a
        // type-1 unit with source type 3, while the reward-backfill flag is clear, is reported as
        // "w2e".
        if (adUnit == null) {
            Log.i("wordsearch", "mediation log: max: BAD LOGIC - adUnit match failed in tracking");
            return;
        }
        String tagPortion = adUnit.getPlacementTag();
        if (isCpmEligibleInterstitial(adUnit) || isBackfillInterstitial(adUnit)) {
            tagPortion = "w2e";
        } else if (isBackfillRewarded(adUnit) || isCpmEligibleRewarded(adUnit)) {
            tagPortion = "interstitial";
        }

        TrackingManager.sendTracking("ad_tracking_max", tagPortion, event, MediationBridge.instance.getScreen(), extra, error, adUnit.getName(), "", "");
    }

    /* Common Tracking */
    public void trackAdEventDetail(AdUnit adUnit, String event, String extra, String network, String error) {
        // Uses the same tag rule as trackAdEvent, but the network and error arguments fill the
        // fields that trackAdEvent uses for error and unit name. The callbacks here pass a
        // name@placement@waterfall details string as error.
        if (adUnit == null) {
            Log.i("wordsearch", "mediation log: max: BAD LOGIC - adUnit match failed in tracking");
            return;
        }
        String tagPortion = adUnit.getPlacementTag();
        if (isCpmEligibleInterstitial(adUnit) || isBackfillInterstitial(adUnit)) {
            tagPortion = "w2e";
        } else if (isBackfillRewarded(adUnit) || isCpmEligibleRewarded(adUnit)) {
            tagPortion = "interstitial";
        }

        TrackingManager.sendTracking("ad_tracking_max", tagPortion, event, MediationBridge.instance.getScreen(), extra, network, error, "", "");
    }

    public void trackDebugEvent(AdUnit adUnit, String event) {
        if (adUnit == null) {
            Log.i("wordsearch", "mediation log: max BAD LOGIC - adUnit match failed in tracking");
            return;
        }
        // Reports online status as the string "true" or "false", alongside the unit's subtype and
        // name.
        TrackingManager.sendTracking("debug", adUnit.getPlacementTag(), event, MediationBridge.instance.getScreen(), NativeBridge.isOnline() + "", adUnit.getSubtype(), adUnit.getName(), "", "");
    }

    /* Set user identifier */
    public void setUserIdentifier2(String uid) {
        // Writes the identifier to the SDK instance tied to the bridge's current activity.
        AppLovinSdk.getInstance(MediationBridge.instance.getActivity()).setUserIdentifier(uid);
    }

    /**
     * Passes the value through unchanged as a string of seconds. The interstitial manager parses
     * and enforces it.
     */
    public void setTimeForNextInterstitial(final String timeInSeconds) {
        MaxInterstitialManager.instance.setTimeForNextInterstitial(timeInSeconds);
    }

    public void trackMemoryUsage() {
        // Only runs when config flag three is set. usage is available memory, free storage and
        // thermal state joined with "@". The count is the multi-banner request count, or the fixed
        // "1" for the single-banner adapter.
        if (MediationConfig.isConfigFlagThreeSet()) {
            String usage = DeviceInfo.getAvailableMemory(MediationBridge.instance.getActivity()) + "@" + DeviceInfo.getFreeStorage() + "@" +
                    DeviceInfo.getThermalState();
            String networkActiveCount = "";
            if (multiBannerManager.isTrackingEnabled()) {
                networkActiveCount += multiBannerManager.getRequestCount();
            } else {
                networkActiveCount = "1";
            }
            String moreDetails = DeviceInfo.isAirplaneModeOn(MediationBridge.instance.getActivity()) ? "airplane_mode_on" : "airplane_mode_off";
            TrackingManager.sendTracking("ad_tracking_max", "memory_tracking", usage, networkActiveCount, "1", "3", DeviceInfo.getTotalMemory(MediationBridge.instance.getActivity()) + "@" + DeviceInfo.getNetworkType(MediationBridge.instance.getActivity()) + "@" + moreDetails, "", "");
        }
    }

    @Override
    public AdUnit getPlacement(String tag) {
        // Builds a new merged map on every call, in the order rewarded, interstitial, banner, so a
        // key present in more than one source resolves to the banner entry. With multi-banner
        // tracking on, the generic "BANNER" tag is rewritten to "banner_0" and returns that unit.
        // tag must be non-null in that mode. An unknown tag returns null.
        HashMap<String, AdUnit> map = new HashMap<>();
        map.putAll(MaxRewardedVideoManager.INSTANCE.getAdUnits());
        map.putAll(MaxInterstitialManager.instance.getAdConfigs());
        if (multiBannerManager.isTrackingEnabled()) {
            if (tag.equals("BANNER")) {
                tag = "BANNER".toLowerCase() + "_0";
            }
            map.putAll(multiBannerManager.getAdUnits());
        } else {
            map.putAll(MaxBannerAdapter.INSTANCE.getAdUnits());
        }

        return map.get(tag);
    }

    @Override
    public void trackPuzzleClear(String ad, String extra, boolean bag) {
        AdUnit adUnit = getPlacement(ad);
        if (adUnit == null) {
            return;
        }

        // ctx is CPM × 1000 with two decimals, then "@", then the load timestamp. Example: a CPM
        // of 0.0015 gives "1.50@" followed by the timestamp. extra2 reads like
        // "available@true@true": availability, then the bag flag, then online status.
        double cpm = adUnit.getCpm() * 1000;
        long timeStamp = adUnit.getLoadTimestamp();
        String ctx = String.format(Locale.US, "%.2f", cpm) + "@" + timeStamp;
        String extra2 = isAvailable(ad) ? "available" : "not_available";
        extra2 += bag ? "@true" : "@false";
        extra2 += "@" + NativeBridge.isOnline();

        TrackingManager.sendTracking("ad_tracking_max", adUnit.getPlacementTag(), "puzzle_clear", extra, extra2, ctx, adUnit.getName(), "", "");
    }

    @Override
    public void handleSessionData(MethodCall call) {
        // call.argument is inferred as Integer here and unboxed into an int, so a missing or null
        // value throws NullPointerException. Dart must send all three variants.
        bannerVariant = call.argument("bannerVariant");
        interstitialVariant = call.argument("interstitialVariant");
        videoVariant = call.argument("videoVariant");
        Log.d("wordsearch", "mediation log: max: updateSessionDataReceivedFromDart: "
                + bannerVariant + " " + interstitialVariant + " " + videoVariant);

        /* Banner */
        String bannerAu = call.argument("bannerAdUnit");
        String bannerCeil = call.argument("bannerCPMCeil");
        String bannerFloor = call.argument("bannerCPMFloor");

        // Banner prices are applied only when all three values are present. Partial data is
        // ignored silently rather than clearing earlier prices.
        if (bannerCeil != null && bannerFloor != null && bannerAu != null) {
            setBannerCpm(bannerAu, bannerCeil, bannerFloor);
        }

        /* Interstitial */
        String interstitialAu = call.argument("interstitialAdUnit");
        String interstitialCeil = call.argument("interstitialCPMCeil");
        String interstitialFloor = call.argument("interstitialCPMFloor");
        // Only the presence of the three keys is checked here. setInterstitialCpm receives the
        // whole call and reads the values itself.
        if (interstitialAu != null && interstitialCeil != null && interstitialFloor != null) {
            setInterstitialCpm(call);
        }

        /* Video */
        String videoFloor = call.argument("rewardedVideoCPMFloor");
        String videoFloorSwitch = call.argument("rewardedVideoCPMFloorSwitch");
        // The rewarded floor needs both the floor and its switch value before it is forwarded.
        if (videoFloor != null && videoFloorSwitch != null) {
            setRewardedVideoPriceFloor(call);
        }

        // Runs after every session update. loadBannerCache checks its own conditions, so calls
        // made before readiness do nothing.
        loadBannerCache();
    }

    @Override
    public void showMediationDebugger2() {
        // Opens the SDK's built-in mediation debugger over the current activity.
        AppLovinSdk.getInstance(MediationBridge.instance.getActivity()).showMediationDebugger();
    }

    @Override
    public void initAdUnits(final String lastSeenSessionInfo) {
        // Expects a JSON object keyed by ad unit name. null or "{}" leaves everything unchanged.
        // Each known unit whose key holds a non-empty value other than "null" gets updateData and
        // is then handed to its manager by ad type. A key missing from the JSON stays "" and is
        // skipped. Any parse or update exception stops the loop and is only logged, so units
        // updated before the failure keep their new data.
        Log.d("wordsearch", "mediation log: max: updateAdUnits: " + lastSeenSessionInfo);

        if (lastSeenSessionInfo != null && !lastSeenSessionInfo.equals("{}")) {
            try {
                JSONObject obj = new JSONObject(lastSeenSessionInfo);

                HashMap<String, AdUnit> adUnits = getAllAdUnits();
                for (String key : adUnits.keySet()) {
                    AdUnit adUnit = adUnits.get(key);
                    String adUnitJson = "";
                    if (obj.has(key)) {
                        adUnitJson = obj.getString(key);
                    }
                    // The string "null" is checked as well as the empty string, so an explicit
                    // null value for a key is skipped and not passed to updateData.
                    if (adUnit == null || adUnitJson.equals("null") || adUnitJson.equals("")) {
                        continue;
                    }

                    adUnit.updateData(adUnitJson);
                    Log.i("wordsearch", "mediation max log: updated ad unit: " + adUnit.getLabel() + " " + adUnit.getName());
                    switch (adUnit.getAdType()) {
                        // Type-2 units always go to MaxBannerAdapter here, even with multi-banner
                        // tracking on. The multi-banner manager gets the whole object afterwards
                        // instead.
                        case 2:
                            MaxBannerAdapter.INSTANCE.updateAdUnit(adUnit);
                            break;

                        case 1:
                            MaxInterstitialManager.instance.updateAd(adUnit);
                            break;

                        case 3:
                            MaxRewardedVideoManager.INSTANCE.updateAdUnit(adUnit);
                            break;
                    }
                }

                if (multiBannerManager.isTrackingEnabled()) {
                    multiBannerManager.updateAdUnits(obj);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.i("wordsearch", "mediation log: max: updateAdUnits - Unable to parse as json - " + lastSeenSessionInfo);
            }
        }
    }

    @Override
    public void hideAdUnits(String adUnits) {
        // Placement names are colon-separated. Each name goes to hidePlacement, which issues
        // per-type load requests rather than hiding anything.
        for (String ad : adUnits.split(":")) {
            hidePlacement(ad);
        }
    }

    @Override
    public boolean isAvailable(String ad) {
        AdUnit adUnit = getPlacement(ad);
        if (adUnit == null) {
            return false;
        }
        boolean ret = false;
        switch (adUnit.getAdType()) {
            case 1:
                ret = MaxInterstitialManager.instance.isAvailable(ad);
                break;

            case 2:
                ret = true;
                break;

            case 3:
                ret = MaxRewardedVideoManager.INSTANCE.isAvailable(ad) || PromoAds.isReady();
                break;
        }

        return ret;
    }

    @Override
    public boolean hideBanner(String ad, String portraitTag, String landscapeTag) {
        AdUnit adUnit = getPlacement(ad);
        if (adUnit == null) {
            if (multiBannerManager.isTrackingEnabled()) {
                multiBannerManager.setVisible(false);
            } else {
                MaxBannerAdapter.INSTANCE.setBannerVisible(false);
            }
            return false;
        }
        Log.d("wordsearch", "mediation log: max: multiple banners: hidePlacement: " + adUnit.getConfig().toString());
        if (adUnit.getAdType() == 2 && adUnit.getSourceType() != 4) {
            if (multiBannerManager.isTrackingEnabled()) {
                return multiBannerManager.hidePlacement(portraitTag, landscapeTag);
            }
            return MaxBannerAdapter.INSTANCE.hideBanner(portraitTag, landscapeTag);
        }

        return false;
    }

    @Override
    public void init() {
        // SDK initialization is asynchronous, so the banner cache is initialized right away but
        // cannot preload until the SDK callback sets sdkInitialized.
        initAppLovinSdk();
        bannerCache.initialize();
        setAdsEnabled(MediationConfig.isLegacyMode());
        // Only runs when config flag three is set. Sends battery level, available storage @ app
        // memory, and the airplane-mode state at session start.
        if (MediationConfig.isConfigFlagThreeSet()) {
            TrackingManager.sendTracking("ad_tracking_max", "memory_tracking_session_start", "" + DeviceInfo.getBatteryLevel(),
                    DeviceInfo.getAvailableStorage(MediationBridge.instance.getActivity()) + "@" + DeviceInfo.getAppMemory(MediationBridge.instance.getActivity()),
                    DeviceInfo.isAirplaneModeOn(MediationBridge.instance.getActivity()) ? "airplane_mode_on" : "airplane_mode_off", "", "", "", "");
        }
    }

    @Override
    public boolean isConsentGranted2() {
        return this.consentGranted2;
    }

    @Override
    public void hidePlacement(String ad) {
        AdUnit adUnit = getPlacement(ad);
        if (adUnit == null) {
            return;
        }
        switch (adUnit.getAdType()) {
            case 1:
                MaxInterstitialManager.instance.loadIfNeeded(adUnit);
                break;

            case 2: {
                if (adUnit.getSourceType() == 4) {
                    return;
                }
                if (multiBannerManager.isTrackingEnabled()) {
                    // The second argument, false, is passed through to the multi-banner manager's
                    // load.
                    multiBannerManager.loadBanner(adUnit.getName(), false);
                } else {
                    MaxBannerAdapter.INSTANCE.requestBannerLoad();
                }
                break;
            }

            case 3:
                MaxRewardedVideoManager.INSTANCE.loadAdIfAllowed(adUnit);
                break;
        }
    }

    @Override
    public boolean handleDartCall(MethodCall call) {
        // Dispatches on the "a" argument and returns true when this class handled the call. A
        // missing or unknown name returns false.
        String functionName = call.argument("a");
        if (functionName == null) {
            return false;
        }
        switch (functionName) {
            case "setRewardedVideoPriceFloor": {
                setRewardedVideoPriceFloor(call);
                return true;
            }

            case "setInterstitialCPMCeil": {
                setInterstitialCpm(call);
                return true;
            }

            case "newCPMCeilAfterBannerImpression": {
                // For this call the "cpmCeil" argument is passed as onBannerImpressionCpm's
                // adUnit, and "cpmFloor" as its cpm.
                String adUnit = call.argument("cpmCeil");
                String cpm = call.argument("cpmFloor");
                onBannerImpressionCpm(adUnit, cpm);
                return true;
            }

            case "setBannerCPMCeil": {
                String adUnit = call.argument("adUnit");
                // "cpmCeil" becomes setBannerCpm's min and "cpmFloor" its max, the same order
                // handleSessionData uses.
                String min = call.argument("cpmCeil");
                String max = call.argument("cpmFloor");
                setBannerCpm(adUnit, min, max);
                return true;
            }

            case "setMultipleBannersCachingData": {
                setMultipleBannersCaching(call);
                return true;
            }

            case "setTimeForNextInterstitial": {
                String time = call.argument("timeInSeconds");
                setTimeForNextInterstitial(time);
                return true;
            }
        }
        return false;
    }

    @Override
    public void grantConsent(boolean manual) {
        Log.d("wordsearch", "mediation log: max: consent: grant consent getting called on native");
        Log.i("wordsearch", "mediation log:  max: privacy: grant consent");
        TrackingManager.sendTracking("consent", "max_mediation", "true", "", "", "", "", "", "");
        // enable data collection
        AppLovinPrivacySettings.setHasUserConsent(true, MediationBridge.instance.getActivity());
        AppLovinPrivacySettings.setDoNotSell(false, MediationBridge.instance.getActivity());

        updateConsentStatus(true);
        consentGranted2 = true;

        MediationConfig.grantConsent(true);

        try {
            TrackingManager.sendTracking("consent_sdk", "max_mediation", "" + AppLovinPrivacySettings.hasUserConsent(MediationBridge.instance.getActivity()), "", "", "", "", "", "");
        } catch (Exception ex) {
            ex.printStackTrace();
            ErrorReporter.logException(ex);
        }

        if (!manual) {
            initAdUnitsIfReady();
        }
    }

    @Override
    public void revokeConsent(boolean manual) {
        Log.i("wordsearch", "mediation log: max: privacy: revoke consent");
        TrackingManager.sendTracking("consent", "max_mediation", "false", "", "", "", "", "", "");
        // disable data collection
        AppLovinPrivacySettings.setHasUserConsent(false, MediationBridge.instance.getActivity());
        AppLovinPrivacySettings.setDoNotSell(true, MediationBridge.instance.getActivity());

        updateConsentStatus(false);
        consentGranted2 = true;

        MediationConfig.grantConsent(false);

        try {
            TrackingManager.sendTracking("consent_sdk", "max_mediation", "" + AppLovinPrivacySettings.hasUserConsent(MediationBridge.instance.getActivity()), "", "", "", "", "", "");
        } catch (Exception ex) {
            ex.printStackTrace();
            ErrorReporter.logException(ex);
        }

        if (!manual) {
            initAdUnitsIfReady();
        }
    }

    @Override
    public boolean showPlacement(String ad, String portraitTag, String landscapeTag, boolean birthday) {
        AdUnit adUnit = getPlacement(ad);
        if (adUnit == null) {
            return false;
        }
        Log.d("wordsearch", "mediation log: max: multiple banners: showPlacement2: " + adUnit.getConfig().toString());
        boolean shown = false;
        switch (adUnit.getAdType()) {
            case 1:
                shown = MaxInterstitialManager.instance.showInterstitial(ad, portraitTag, landscapeTag);

                if (birthday && shown && ad.equals("INTERSTITIAL")) {
                    MaxInterstitialManager.instance.setInterstitialEnabled(true);
                } else if (!birthday && shown && ad.equals("RV_BACKFILL")) {
                    MaxInterstitialManager.instance.setRewardBackfillEnabled(true);
                }
                break;

            case 2: {
                if (adUnit.getSourceType() != 4) {
                    if (multiBannerManager.isTrackingEnabled()) {
                        // null is passed as the first argument, with the given portrait and
                        // landscape tags.
                        shown = multiBannerManager.checkAndShowPlacement(null, portraitTag, landscapeTag);
                    } else {
                        shown = MaxBannerAdapter.INSTANCE.showBanner(portraitTag, landscapeTag);
                    }
                }
                break;
            }

            case 3:
                shown = MaxRewardedVideoManager.INSTANCE.showRewardedVideo(ad, portraitTag, landscapeTag);
                if (!birthday && shown) {
                    MaxRewardedVideoManager.INSTANCE.setRewardPending(true);
                }
                break;
        }

        return shown;
    }

    @Override
    public void onAdClicked(final MaxAd ad) {
        Log.d("wordsearch", "mediation log: max: onAdClicked " + ad.getPlacement());
        AdUnit adUnit = lookupAdUnit(ad.getAdUnitId());
        if (adUnit == null) {
            return;
        }
        if (adUnit.getAdType() == 1 || adUnit.getAdType() == 3) {
            String details = adUnit.getName() + "@" + ad.getNetworkPlacement() + "@";
            if (ad.getWaterfall() != null) {
                details += ad.getWaterfall().getName();
            }
            trackAdEventDetail(adUnit, "click", ad.getAdReviewCreativeId(), ad.getNetworkName(), details);
            MediationBridge.instance.registerPlacement(adUnit);
        }
        switch (getPlacementType(ad.getAdUnitId())) {
            case 1:
                if (isCpmEligibleInterstitial(adUnit) || isBackfillInterstitial(adUnit)) {
                    MaxRewardedVideoManager.INSTANCE.onAdClicked(ad);
                } else {
                    MaxInterstitialManager.instance.onAdClicked(ad);
                }
                break;

            case 2:
                if (multiBannerManager.isTrackingEnabled()) {
                    multiBannerManager.onAdClicked(ad);
                } else {
                    MaxBannerAdapter.INSTANCE.onAdClicked(ad);
                }
                break;

            case 3:
                if (isBackfillRewarded(adUnit)) {
                    MaxInterstitialManager.instance.onAdClicked(ad);
                } else {
                    MaxRewardedVideoManager.INSTANCE.onAdClicked(ad);
                }
                break;
        }
    }

    @Override
    public void onAdCollapsed(final MaxAd ad) {
        Log.d("wordsearch", "mediation log: max: onAdCollapsed " + ad.getPlacement());

        switch (getPlacementType(ad.getAdUnitId())) {
            case 2:
                if (multiBannerManager.isTrackingEnabled()) {
                    multiBannerManager.onAdCollapsed(ad);
                } else {
                    MaxBannerAdapter.INSTANCE.onAdCollapsed(ad);
                }
                break;

            case 3:
                MaxRewardedVideoManager.INSTANCE.onAdCollapsed(ad);
                break;
        }
    }

    @Override
    public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
        Log.d("wordsearch", "mediation log: max: onAdDisplayFailed " + ad.getPlacement());
        AdUnit adUnit = lookupAdUnit(ad.getAdUnitId());
        if (adUnit == null) {
            return;
        }
        if (adUnit.getAdType() == 1 || adUnit.getAdType() == 3) {
            String data = "";
            if (ad.getNetworkName() != null) {
                data += ad.getNetworkName() + "@";
            }
            data += error.toString().substring(0, Math.min(50, error.toString().length()));
            String details = adUnit.getName() + "@";
            if (ad.getWaterfall() != null) {
                details += ad.getWaterfall().getName();
            }
            trackAdEventDetail(adUnit, "view_fail", adUnit.getRetryCount() + "", data, details);
            if (MediationBridge.instance.getViewFailRetryCount() > 0 || MediationBridge.instance.getRvViewFailRetryCount() > 0) {
                details = adUnit.getName() + "@";
                if (ad.getWaterfall() != null) {
                    details += ad.getWaterfall().getName();
                }
                trackAdEventDetail(adUnit, "view_retry", "fail", ad.getNetworkName(), details);
            }
        }

        switch (getPlacementType(ad.getAdUnitId())) {
            case 1:
                if (isCpmEligibleInterstitial(adUnit) || isBackfillInterstitial(adUnit)) {
                    MaxRewardedVideoManager.INSTANCE.onAdDisplayFailed(ad, error);
                } else {
                    MaxInterstitialManager.instance.onAdDisplayFailed(ad, error);
                }
                break;

            case 2:
                if (multiBannerManager.isTrackingEnabled()) {
                    multiBannerManager.onAdDisplayFailed(ad, error);
                } else {
                    MaxBannerAdapter.INSTANCE.onAdDisplayFailed(ad, error);
                }
                break;

            case 3:
                if (isBackfillRewarded(adUnit)) {
                    MaxInterstitialManager.instance.onAdDisplayFailed(ad, error);
                } else {
                    MaxRewardedVideoManager.INSTANCE.onAdDisplayFailed(ad, error);
                }
                break;
        }
        resetShownFlags();
        notifyDisplayFailed(adUnit);
    }

    @Override
    public void onAdDisplayed(final MaxAd ad) {
        Log.d("wordsearch", "mediation log: max: onAdDisplayed " + ad.getPlacement() + " " + ad.getNetworkName());
        AdUnit adUnit = lookupAdUnit(ad.getAdUnitId());
        if (adUnit == null) {
            return;
        }

        if (adUnit.getAdType() == 1 || adUnit.getAdType() == 3) {
            String extra = adUnit.getRetryCount() + "@" + adUnit.getInstanceCount() + "@" + adUnit.getPriority();
            String data = adUnit.getName() + "@" + ad.getNetworkPlacement() + "@";
            if (ad.getWaterfall() != null) {
                data += ad.getWaterfall().getName();
            }
            trackAdEventDetail(adUnit, "view", extra, ad.getNetworkName(), data);
            if (MediationBridge.instance.getViewFailRetryCount() > 0 || MediationBridge.instance.getRvViewFailRetryCount() > 0) {
                trackAdEventDetail(adUnit, "view_retry", "success", ad.getNetworkName(), data);
            }
            adUnit.recordView();

            try {
                trackCreative(lookupAdUnit(ad.getAdUnitId()), ad.getAdReviewCreativeId(),
                        ad.getNetworkName(), ad.getNetworkPlacement(), "", ad.getRevenue() + "");
            } catch (Exception ex) {
                ex.printStackTrace();
                ErrorReporter.logException(ex);
            }
        }

        switch (getPlacementType(ad.getAdUnitId())) {
            case 1:
                if (isCpmEligibleInterstitial(adUnit) || isBackfillInterstitial(adUnit)) {
                    MaxRewardedVideoManager.INSTANCE.onAdDisplayed(ad);
                    MaxRewardedVideoManager.INSTANCE.onRewardedVideoStarted(ad);
                } else {
                    MaxInterstitialManager.instance.onAdDisplayed(ad);
                }
                break;

            case 3:
                if (isBackfillRewarded(adUnit)) {
                    MaxInterstitialManager.instance.onAdDisplayed(ad);
                } else {
                    MaxRewardedVideoManager.INSTANCE.onAdDisplayed(ad);
                }
                break;
        }
        MediationBridge.instance.setViewFailRetryCount(0);
        MediationBridge.instance.setRvViewFailRetryCount(0);
    }

    @Override
    public void onAdExpanded(final MaxAd ad) {
        Log.d("wordsearch", "mediation log: max: onAdExpanded " + ad.getPlacement());

        switch (getPlacementType(ad.getAdUnitId())) {
            case 2:
                if (multiBannerManager.isTrackingEnabled()) {
                    multiBannerManager.onAdExpanded(ad);
                } else {
                    MaxBannerAdapter.INSTANCE.onAdExpanded(ad);
                }
                break;

            case 3:
                MaxRewardedVideoManager.INSTANCE.onAdExpanded(ad);
                break;
        }
    }

    @Override
    public void onAdHidden(final MaxAd ad) {
        Log.d("wordsearch", "mediation log: max: onAdHidden " + ad.getPlacement());
        AdUnit adUnit = lookupAdUnit(ad.getAdUnitId());
        if (adUnit == null) {
            return;
        }
        if (adUnit.getAdType() == 1 || adUnit.getAdType() == 3) {
            String details = adUnit.getName() + "@" + ad.getNetworkPlacement();
            trackAdEventDetail(adUnit, "close", ad.getAdReviewCreativeId(), ad.getNetworkName(), details);
        }

        switch (getPlacementType(ad.getAdUnitId())) {
            case 1:
                if (isCpmEligibleInterstitial(adUnit) || isBackfillInterstitial(adUnit)) {
                    MaxRewardedVideoManager.INSTANCE.onRewardedVideoCompleted(ad);
                    MaxRewardedVideoManager.INSTANCE.onUserRewarded(ad, null);
                    MaxRewardedVideoManager.INSTANCE.onAdHidden(ad);
                } else {
                    MaxInterstitialManager.instance.onAdHidden(ad);
                }
                break;

            case 3:
                if (isBackfillRewarded(adUnit)) {
                    MaxInterstitialManager.instance.onAdHidden(ad);
                } else {
                    MaxRewardedVideoManager.INSTANCE.onAdHidden(ad);
                }
                break;
        }
    }

    @Override
    public void onAdLoadFailed(final String arg, final MaxError error) {
        Log.d("wordsearch", "mediation log: max: onAdLoadFailed " + arg + ", " + error.getMessage());
        if (MediationConfig.isConfigFlagTwoSet() && error.getWaterfall() != null) {
            try {
                StringBuilder networkDetails = new StringBuilder();

                for (MaxNetworkResponseInfo info : error.getWaterfall().getNetworkResponses()) {
                    networkDetails.append(info.getMediatedNetwork().getName());
                    networkDetails.append("@");
                    networkDetails.append(info.getCredentials().getString("placement_id"));
                    networkDetails.append("@");
                    networkDetails.append(String.format(Locale.US, "%.5f", info.getLatencyMillis() / 1000.0));
                    networkDetails.append("@");
                    networkDetails.append(info.getAdLoadState().ordinal());
                    networkDetails.append("#");
                }

                String adType = getAdTypeName(arg);
                TrackingManager.sendLatencyTracking("ad_tracking_max_l", adType + "@" + error.getWaterfall().getName(),
                        error.getWaterfall().getTestName(),
                        "" + String.format(Locale.US, "%.5f", error.getWaterfall().getLatencyMillis() / 1000.0),
                        "",
                        "-1",
                        arg,
                        "",
                        "");

                TrackingManager.sendLatencyTracking("ad_tracking_max_l", adType + "@" + error.getWaterfall().getName(),
                        networkDetails.toString(),
                        "",
                        "",
                        "",
                        arg,
                        "",
                        "");
            } catch (Exception ex) {
                ErrorReporter.logException(ex);
            }
        }

        switch (getPlacementType(arg)) {
            case 1:
                MaxInterstitialManager.instance.onAdLoadFailed(arg, error);
                break;

            case 2:
                if (multiBannerManager.isTrackingEnabled()) {
                    multiBannerManager.onAdLoadFailed(arg, error);
                } else {
                    MaxBannerAdapter.INSTANCE.onAdLoadFailed(arg, error);
                }
                break;

            case 3:
                MaxRewardedVideoManager.INSTANCE.onAdLoadFailed(arg, error);
                break;
        }
    }

    @Override
    public void onAdLoaded(final MaxAd ad) {
        Log.d("wordsearch", "mediation log: max: onAdLoaded " + ad.getPlacement() + " " + ad.getNetworkName());
        if (MediationConfig.isConfigFlagTwoSet()) {
            try {
                StringBuilder networkDetails = new StringBuilder();
                long winnerTTL = -1;
                for (MaxNetworkResponseInfo info : ad.getWaterfall().getNetworkResponses()) {
                    networkDetails.append(info.getMediatedNetwork().getName());
                    networkDetails.append("@");
                    networkDetails.append(info.getCredentials().getString("placement_id"));
                    networkDetails.append("@");
                    networkDetails.append(String.format(Locale.US, "%.5f", info.getLatencyMillis() / 1000.0));
                    networkDetails.append("@");
                    networkDetails.append(info.getAdLoadState().ordinal());
                    networkDetails.append("#");

                    if (info.getAdLoadState() == MaxNetworkResponseInfo.AdLoadState.AD_LOADED) {
                        winnerTTL = info.getLatencyMillis();
                        break;
                    }
                }

                String adType = getAdTypeName(ad.getAdUnitId());
                TrackingManager.sendLatencyTracking("ad_tracking_max_l", adType + "@" + ad.getWaterfall().getName(),
                        ad.getWaterfall().getTestName(),
                        String.format(Locale.US, "%.5f", ad.getWaterfall().getLatencyMillis() / 1000.0),
                        ad.getNetworkName() + "@" + ad.getNetworkPlacement(),
                        "" + String.format(Locale.US, "%.5f", winnerTTL / 1000.0),
                        ad.getAdUnitId(),
                        "",
                        "");

                TrackingManager.sendLatencyTracking("ad_tracking_max_l", adType + "@" + ad.getWaterfall().getName(),
                        networkDetails.toString(),
                        "",
                        "",
                        "",
                        ad.getAdUnitId(),
                        "",
                        "");
            } catch (Exception ex) {
                ErrorReporter.logException(ex);
            }
        }
        switch (getPlacementType(ad.getAdUnitId())) {
            case 1:
                MaxInterstitialManager.instance.onAdLoaded(ad);
                break;

            case 2:
                if (multiBannerManager.isTrackingEnabled()) {
                    multiBannerManager.handleAdLoaded(ad);
                } else {
                    MaxBannerAdapter.INSTANCE.onBannerLoaded(ad);
                }
                break;

            case 3:
                MaxRewardedVideoManager.INSTANCE.onAdLoaded(ad);
                break;
        }
    }

    @Override
    public void onAdRevenuePaid(MaxAd ad) {
        String encCpm;

        try {
            try {
                encCpm = ad != null ? ad.getAdValue("encrypted_cpm", "") : "";
            } catch (Exception ex) {
                ex.printStackTrace();
                encCpm = "";
            }

            boolean isCpmFetched = false;
            try {
                String cpm = "";
                if (!encCpm.equals("")) {
                    cpm += encCpm;
                } else if (ad != null) {
                    isCpmFetched = true;
                    cpm += ad.getRevenue();
                }
                // Global impression data analysis
                if (ad == null) {
                    return;
                }
                // network is "<network>.<screen>". ".w2e" and ".inter" are appended by separate
                // checks, so one impression can carry both suffixes.
                String network = ad.getNetworkName() + "." + MediationBridge.instance.getScreen();
                if (ad.getPlacement() != null && MaxInterstitialManager.instance.isInterstitialBackfill(ad)) {
                    network += ".w2e";
                }
                if (ad.getPlacement() != null && (MaxInterstitialManager.instance.isRewardBackfill(ad) || MaxRewardedVideoManager.INSTANCE.isRewardedPlacement(ad))) {
                    network += ".inter";
                }
                TrackingManager.sendTracking("max_ilrd", ad.getNetworkPlacement(), ad.getPlacement(),
                        ad.getAdUnitId(),
                        network, ad.getAdReviewCreativeId(), cpm, "", "");

                // Only non-banner impressions feed the cross-placement CPM report, and only while
                // mediation or interstitials are enabled. With multi-banner tracking on, banner
                // placements arrive as lowercase "banner..." names, so those are excluded here as
                // well as the plain "BANNER" tag. A null placement, as on the Flutter banner view,
                // skips it too.
                if (ad.getPlacement() != null && !ad.getPlacement().equals("BANNER") &&
                        (MediationBridge.instance.isMediationEnabled() || MediationBridge.instance.isInterstitialEnabled())
                        && !(multiBannerManager.isTrackingEnabled() && ad.getPlacement().startsWith("BANNER".toLowerCase()))) {
                    trackViewCachingCpm(ad);
                }

                // The fixed 12-decimal format never uses exponent notation. By contrast, string
                // concatenation turns a revenue of 0.000123 into "1.23E-4", while this gives
                // "0.000123000000".
                Formatter formatter = new Formatter(Locale.US);
                formatter.format("%.12f", ad.getRevenue());
                String cpm1 = formatter.toString();
                formatter.close();

                MediationConfig.calculateAndStoreAdRevenue(ad.getNetworkPlacement(), ad.getPlacement(),
                        ad.getAdUnitId(), ad.getNetworkName() + "." + MediationBridge.instance.getScreen(), "" + cpm1, ad.getFormat().getLabel());
            } catch (Exception ex) {
                ex.printStackTrace();
                return;
            }

            if (isCpmFetched) {
                try {
                    String adType = ad.getPlacement();
                    if (adType != null) {
                        // Multi-banner placements arrive with lowercase "banner" names, so they
                        // are folded into "BANNER" to match the switch below.
                        if (multiBannerManager.isTrackingEnabled() && adType.startsWith("BANNER".toLowerCase())) {
                            adType = "BANNER";
                        }

                        JSONObject object = new JSONObject();
                        object.put("placementType", adType);
                        object.put("revenue", ad.getRevenue());

                        Log.d("wordsearch", "mediation log: max: revenue and placement " + ad.getRevenue() + " " + adType);

                        // maxCpm is the highest stored CPM among INTERSTITIAL, VIDEO_2 and
                        // RV_BACKFILL, multiplied by 1000. VIDEO_1 is not part of it. Example:
                        // 0.002, 0.0035 and 0.001 give 3.5. It is added only for interstitial
                        // impressions while the manager flag is on, and for the video and
                        // RV_BACKFILL placements.
                        if ((ad.getPlacement().equals("INTERSTITIAL") && MaxInterstitialManager.instance.isInterstitialEnabled2())
                                || ad.getPlacement().equals("VIDEO_1")
                                || ad.getPlacement().equals("VIDEO_2")
                                || ad.getPlacement().equals("RV_BACKFILL")
                        ) {
                            double maxCpm = MediationBridge.instance.getPlacement("INTERSTITIAL").getCpm();
                            maxCpm = Math.max(maxCpm, MediationBridge.instance.getPlacement("VIDEO_2").getCpm());
                            maxCpm = Math.max(maxCpm, MediationBridge.instance.getPlacement("RV_BACKFILL").getCpm());
                            maxCpm = maxCpm * 1000;

                            object.put("maxCpm", maxCpm);
                        }

                        boolean sendImpressionEvent = false;
                        // The cases share one assignment with no break. Any other placement name
                        // leaves the flag false, and no Flutter event is sent.
                        switch (adType) {
                            case "VIDEO_1":
                            case "VIDEO_2":
                            case "INTERSTITIAL":
                            case "BANNER":
                            case "RV_BACKFILL":
                                sendImpressionEvent = true;
                        }

                        if (sendImpressionEvent) {
                            // impressionInfo is put in as a JSON string nested inside the event,
                            // for example
                            // {"placementType":"VIDEO_1","revenue":0.0025,"maxCpm":3.5}. The event
                            // is sent even if adding the fields threw.
                            JSONObject onImpressionReceivedEvent = createEventJson("onImpressionReceived", null);
                            try {
                                onImpressionReceivedEvent.put("impressionInfo", object.toString());
                                onImpressionReceivedEvent.put("mediationType", MediationConfig.getPlacementTag());
                            } catch (Exception e) {
                                ErrorReporter.logException(e);
                            }
                            FlutterBridge.sendMessage(onImpressionReceivedEvent.toString(), false);
                        }
                    }
                } catch (Exception ex) {
                    ErrorReporter.logException(ex);
                }
            }

            try {
                // Runs for every non-null impression, whether or not the CPM was encrypted.
                // Currency and precision are sent as empty strings.
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(MediationBridge.instance.getActivity());
                Bundle bundle = new Bundle();
                bundle.putString("adunit_id", ad.getAdUnitId());
                bundle.putString("adunit_name", ad.getPlacement());
                bundle.putString("publisher_revenue", ad.getRevenue() + "");
                bundle.putString("currency", "");
                bundle.putString("network_name", ad.getNetworkName());
                bundle.putString("precision", "");
                mFirebaseAnalytics.logEvent("ad_impression_shown", bundle);

                Log.d("wordsearch", "mediation log: max: impression data received: " + ad.getNetworkName() + " - " + ad.getAdUnitId() + " - " + ad.getAdReviewCreativeId() + " - " + ad.getRevenue() + " - " + ad.getNetworkPlacement() + " - " + ad.getPlacement() + " - " + MediationBridge.instance.getScreen());
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onCreativeIdGenerated(String id, MaxAd ad) {
        Log.i("wordsearch", "mediation log: max: onCreativeIdGenerated " + id);
        trackCreative(lookupAdUnit(ad.getAdUnitId()), ad.getAdReviewCreativeId(),
                ad.getNetworkName(), ad.getNetworkPlacement(), "onCreativeIdGenerated", ad.getRevenue() + "");
    }

    @Override
    public void onRewardedVideoCompleted(MaxAd ad) {
        Log.d("wordsearch", "mediation log: max: onRewardedVideoCompleted " + ad.getPlacement());
        if (!isBackfillRewarded(lookupAdUnit(ad.getAdUnitId()))) {
            MaxRewardedVideoManager.INSTANCE.onRewardedVideoCompleted(ad);
        }
    }

    @Override
    public void onRewardedVideoStarted(MaxAd ad) {
        Log.d("wordsearch", "mediation log: max: onRewardedVideoStarted " + ad.getPlacement());
        if (!isBackfillRewarded(lookupAdUnit(ad.getAdUnitId()))) {
            MaxRewardedVideoManager.INSTANCE.onRewardedVideoStarted(ad);
        }
    }

    @Override
    public void onUserRewarded(final MaxAd ad, final MaxReward reward) {
        Log.d("wordsearch", "mediation log: max: onUserRewarded " + ad.getPlacement());
        if (!isBackfillRewarded(lookupAdUnit(ad.getAdUnitId()))) {
            MaxRewardedVideoManager.INSTANCE.onUserRewarded(ad, reward);
        }
    }

    @Override
    public void trackSound(String screen, String postfix) {
        if (MediationConfig.isConfigFlagFourSet()) {
            TrackingManager.sendTracking("ad_tracking_max", screen, "sound_tracking", postfix, DeviceInfo.getCpuUsage(MediationBridge.instance.getActivity()) + "", "", "", "", "");
        }
    }

    public void loadBannerCache() {
        // Needs bridge consent, computed ad units and SDK readiness all at once. It is called from
        // both handleSessionData and initAdUnitsIfReady and has no once-only latch, so each
        // session update after readiness preloads again.
        if (MediationBridge.instance.isConsentGranted() && MediationBridge.instance.isAdUnitsComputed() && sdkInitialized) {
            bannerCache.preload(MediationBridge.instance.getActivity());
        }
    }

    @Override
    public boolean isAnyAvailable(String placements) {
        String[] ads = placements.split(":");
        for (String ad : ads) {
            if (isAvailable(ad)) {
                return true;
            }
        }
        return PromoAds.isReady() && PromoAds.allPlacementsReady(ads);
    }

    /**
     * Banners and other types are ignored. adUnit must be non-null, which onAdDisplayFailed
     * ensures by returning early.
     */
    public void notifyDisplayFailed(AdUnit adUnit) {
        switch (adUnit.getAdType()) {
            case 1:
                MaxInterstitialManager.instance.notifyDisplayFailed(adUnit);
                break;

            case 3:
                MaxRewardedVideoManager.INSTANCE.notifyDisplayFailed(adUnit);
                break;
        }
    }

    @Override
    public boolean canShow(int type, int source) {
        boolean ret = false;
        switch (type) {
            case 2:
                if (source != 4) {
                    if (multiBannerManager.isTrackingEnabled()) {
                        // An empty name and false are passed to the multi-banner load.
                        ret = multiBannerManager.loadBanner("", false);
                    } else {
                        ret = MaxBannerAdapter.INSTANCE.requestBannerLoad();
                    }
                }
                break;

            case 1:
                ret = MaxInterstitialManager.instance.loadIfIdle(source);
                break;

            case 3:
                ret = MaxRewardedVideoManager.INSTANCE.tryLoadAd(source);
                break;
        }
        return ret;
    }

    @Override
    public boolean showAny(String[] placements, String pTag, String lTag, boolean birthday) {
        for (String ad : placements) {
            if (isAvailable(ad)) {
                if (showPlacement(ad, pTag, lTag, birthday)) {
                    return true;
                }
            }
        }

        if (PromoAds.isReady() && PromoAds.allPlacementsReady(placements)) {
            PromoAds.sendPlacement();
            return true;
        }
        return false;
    }

    @Override
    public void initAdUnitsIfReady() {
        Log.d("wordsearch", "mediation log: max: checkAndInitAdUnits "
                + MediationBridge.instance.isAdUnitsComputed() + " " + sdkInitialized + " " + consentGranted2);
        if (MediationBridge.instance.isAdUnitsComputed() && sdkInitialized &&
                (consentGranted2 || MediationConfig.isEnabledByDefault())) {
            if (!adUnitsStarted) {
                adUnitsStarted = true;
                loadBannerCache();
                MediationBridge.instance.getActivity().runOnUiThread(() -> initAdUnits());
                MediationConfig.notifyMediationInitCallback();
            }
        }
    }

    public AdUnit lookupAdUnit(String adUnitId) {
        // Searches the rewarded, interstitial and active banner manager in that order, returns the
        // first match, and returns null when none of them knows the ID.
        AdUnit adUnit = MaxRewardedVideoManager.INSTANCE.lookupAdUnit(adUnitId);
        if (adUnit == null) {
            adUnit = MaxInterstitialManager.instance.lookupAdUnit(adUnitId);
            if (adUnit == null) {
                if (multiBannerManager.isTrackingEnabled()) {
                    adUnit = multiBannerManager.getAdManager().findAdUnit(adUnitId);
                } else {
                    adUnit = MaxBannerAdapter.INSTANCE.lookupAdUnit(adUnitId);
                }
            }
        }
        return adUnit;
    }

    public HashMap<String, AdUnit> getAllAdUnits() {
        // Same merge order as getPlacement but without the "BANNER" rewrite, returned as a new map
        // on each call.
        HashMap<String, AdUnit> map = new HashMap<>();
        map.putAll(MaxRewardedVideoManager.INSTANCE.getAdUnits());
        map.putAll(MaxInterstitialManager.instance.getAdConfigs());
        if (multiBannerManager.isTrackingEnabled()) {
            map.putAll(multiBannerManager.getAdUnits());
        } else {
            map.putAll(MaxBannerAdapter.INSTANCE.getAdUnits());
        }
        return map;
    }

    public boolean isAdUnitEnabled(String adUnit) {
        // INTERSTITIAL and RV_BACKFILL go to the interstitial manager's loadIfIdle, and every
        // other name goes to the rewarded manager's tryLoadAd, both with the unit's source type.
        // adUnit must name a known placement, because au is dereferenced without a check.
        AdUnit au = getPlacement(adUnit);
        if (adUnit.equals("INTERSTITIAL") || adUnit.equals("RV_BACKFILL")) {
            return MaxInterstitialManager.instance.loadIfIdle(au.getSourceType());
        } else {
            return MaxRewardedVideoManager.INSTANCE.tryLoadAd(au.getSourceType());
        }
    }

    public void setAdsEnabled(boolean enabled) {
    }

    @Override
    public void onReady() {
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }
}
