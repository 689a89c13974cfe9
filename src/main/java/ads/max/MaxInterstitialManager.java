/*
 * Manages interstitial ads from the AppLovin MAX SDK, keyed by placement, and feeds their load,
 * display and price results to tracking. Configs are registered with addConfig, then init builds
 * one MaxInterstitialAd per config and starts loading. Every load passes through
 * notifyDisplayFailed, which raises a per-type in-flight counter and posts requestAd to the UI
 * thread; onAdLoaded and onAdLoadFailed lower it again, and a failure schedules a retry with
 * backoff. For the "INTERSTITIAL" placement, a loaded ad whose CPM is under the configured ceiling
 * can be destroyed and reloaded, limited by a per-impression cap and the time left before the next
 * allowed ad. All state is held in static fields and shared by every instance.
 */
package ads.max;

import android.os.Handler;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;

import io.flutter.plugin.common.MethodCall;

import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import mediation.max.MaxMediation;

import bridge.MediationBridge;

import ads.AdCoordinator;

import config.AdUnit;

import app.support.ErrorReporter;
import app.support.NativeBridge;

import in.mellavo.common.TrackingManager;

/**
 * Every field is static, so instance3 and any other instance of this class read and write the same
 * maps, counters and flags.
 */
public class MaxInterstitialManager extends MaxMediation {

    /**
     * Used by logPriceCeilingEvent to resolve an ad unit id back to its config.
     */
    public static MaxInterstitialManager instance3 = new MaxInterstitialManager();

    private static boolean initialized = false;

    // Pending load requests, indexed by ad type
    private static final int[] loadingCounts = new int[4];

    /**
     * Set true in onAdDisplayed and cleared in onAdHidden, but only when the hidden ad's unit is
     * found.
     */
    private static boolean adShowing = false;
    /**
     * Both flags are cleared by each showInterstitial call and set through the two setters; the
     * backfill checks read them.
     */
    private static boolean interstitialOvertaken = false;
    private static boolean rewardOvertaken = false;

    /**
     * Resolves placement to config, config to ad unit id, and ad unit id to ad, returning null
     * when any step has no entry.
     */
    private MaxInterstitialAd getInterstitialAd(String placement) {
        try {
            AdUnit unit = configsByPlacement.get(placement);
            if (unit == null) {
                return null;
            }

            String adUnitId = unit.getAdUnitId();
            return interstitialAds.get(adUnitId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sum over all ad types; loadIfIdle uses it to refuse a type-0 load while any load is in
     * flight.
     */
    private int getTotalLoadingCount() {
        int result = 0;
        for (int i : loadingCounts) {
            result += i;
        }
        return result;
    }

    /**
     * Keyed by ad unit id; createAd overwrites the entry, so callers that replace an ad destroy
     * the old one first.
     */
    private static final HashMap<String, MaxInterstitialAd> interstitialAds = new HashMap<>();
    /**
     * Keyed by placement; a true value makes requestAd rebuild the ad before loading, and createAd
     * resets it to false.
     */
    private static final HashMap<String, Boolean> reloadOnLoad = new HashMap<>();
    /**
     * Reverse map from ad unit id to placement, filled only by init and updateAd, so ids are
     * unknown before those run.
     */
    private static final HashMap<String, String> placementByAdUnit = new HashMap<>();
    private static final HashMap<String, AdUnit> configsByPlacement = new HashMap<>();
    /**
     * Floor and ceiling that were last applied to a matching ad; onAdLoaded compares revenue
     * against priceCeiling.
     */
    private static String priceFloor = "";
    private static String priceCeiling = "";
    /**
     * Values waiting for an ad with the matching unit id; requestAd retries applying them before
     * each load.
     */
    private static String pendingAdUnit = "";
    private static String pendingFloor = "";
    private static String pendingCeiling = "";
    /**
     * Kept as text and parsed with Integer.parseInt in onAdLoaded, so they must hold integer text
     * once a ceiling is set.
     */
    private static String reloadTimeLimit = "";
    private static String reloadCapPerImpression = "";
    /**
     * Seconds timestamp of the next allowed ad, compared with NativeBridge.getSeconds().
     */
    private static long reloadAvailableAt = 0;
    /**
     * Reloads done for the current impression; reset when the next-ad time is set and when an ad
     * is displayed.
     */
    private static int reloadCount = 0;

    /**
     * The three counters start at -1 so the first event always samples memory; afterwards sampling
     * happens once the count exceeds the undersampling rate. With a rate of 10: samples on events
     * 1, 12, 23, that is every 11th event.
     */
    private static int loadEventCount = -1;

    private static int displayEventCount = -1;

    private static int hideEventCount = -1;

    /**
     * Builds the ad on the bridge's activity and routes its revenue, load and review callbacks to
     * MaxMediation.instance2.
     */
    private void createAd(AdUnit unit) {
        MaxInterstitialAd newAd = new MaxInterstitialAd(unit.getAdUnitId(), MediationBridge.instance.getActivity());
        newAd.setRevenueListener(MaxMediation.instance2);
        newAd.setListener(MaxMediation.instance2);
        newAd.setAdReviewListener(MaxMediation.instance2);
        interstitialAds.put(unit.getAdUnitId(), newAd);
        reloadOnLoad.put(unit.getPlacement(), false);
    }

    /**
     * Runs on the UI thread, posted by notifyDisplayFailed, after the in-flight counter was
     * already raised.
     */
    private void requestAd(AdUnit unit) {
        String placement = unit.getPlacement();
        if (reloadOnLoad.containsKey(placement) && reloadOnLoad.get(placement)) {
            createAd(unit);
        }
        // Pending values are flushed against the "INTERSTITIAL" placement whatever unit is
        // loading, so they apply as soon as that ad has the pending unit id.
        if (!pendingFloor.equals("") && !pendingCeiling.equals("")) {
            applyPriceCeiling("INTERSTITIAL", pendingAdUnit, pendingFloor, pendingCeiling);

        }
        MaxInterstitialAd ad = interstitialAds.get(unit.getAdUnitId());
        if (ad == null) {
            return;
        }
        // The timer starts before the load so getLoadDuration in the load callbacks covers the
        // whole request.
        unit.startLoadTimer();
        // Type-1 units go through bidLoader only when bidding and its interstitial switch are both
        // on; every other case loads directly.
        if (bidConfig.isEnabled() && unit.getAdType() == 1 && bidConfig.isInterstitialEnabled()) {
            bidLoader.load(ad);
        } else {
            ad.loadAd();
        }
        Log.d("wordsearch", "mediation log: max: interstitial: " + unit.getPlacement() + ": request interstitial");
        unit.incrementRequestCount();
        trackAdEvent(unit, "request", unit.getRequestCount() + "", "");
    }

    private static void showAd(MaxInterstitialAd ad, String placement) {
        ad.showAd(placement);
    }

    // Applies the values right away when the loaded ad unit matches, otherwise keeps them pending
    private void applyPriceCeiling(String placement, String adUnit, String floor, String ceiling) {
        if (adUnit == null || adUnit.equals("") || floor == null || floor.equals("") || ceiling == null || ceiling.equals("")) {
            return;
        }

        MaxInterstitialAd interstitialAd = getInterstitialAd(placement);
        if (interstitialAd != null && interstitialAd.getAdUnitId().equals(adUnit)) {
            Log.d("wordsearch", "mediation log: max: PCFIT: actual setInterstitialPriceCeilingCPM " + adUnit + " " + floor);
            interstitialAd.setExtraParameter("mCv4b", floor);

            priceFloor = floor;
            priceCeiling = ceiling;

            pendingFloor = "";
            pendingCeiling = "";
            pendingAdUnit = "";
        } else {
            pendingFloor = floor;
            pendingCeiling = ceiling;
            pendingAdUnit = adUnit;
        }

    }

    /**
     * The reload time limit and cap are stored even when the price values are incomplete and
     * applyPriceCeiling returns early.
     */
    public void setInterstitialCpm(MethodCall call) {
        String interstitialAdUnit = ((String) (call.argument("interstitialAdUnit")));
        String ceil = ((String) (call.argument("interstitialCPMCeil")));
        String floor = ((String) (call.argument("interstitialCPMFloor")));
        String updateAdUnit = ((String) (call.argument("updateAdUnit")));
        reloadTimeLimit = ((String) (call.argument("timeLimitForAdReload")));
        reloadCapPerImpression = (String) (call.argument("reloadCapPerImpression"));
        Log.d("wordsearch", "mediation log: max: PCFIT: setInterstitialPriceCeilingCPM " + interstitialAdUnit + " | ceil: " + ceil + " | floor: " + floor + " | updateAdUnit: " + updateAdUnit + " | timeLimitForAdReload: " + reloadTimeLimit);

        applyPriceCeiling("INTERSTITIAL", interstitialAdUnit, ceil, floor);

    }

    @Override
    public void setTimeForNextInterstitial(String sNextAdTS) {
        reloadCount = 0;
        reloadAvailableAt = Long.parseLong(sNextAdTS);
    }

    public HashMap<String, AdUnit> getAdConfigs() {
        return configsByPlacement;
    }

    /**
     * Type 0 stands for all types and is refused while any load is in flight; other types are
     * refused only while their own slot is busy. With counts [0,1,0,0], loadIfIdle(0) returns
     * false and loadIfIdle(2) starts type-2 loads. True means loadAdsOfType was reached, even if
     * it then loaded nothing.
     */
    public boolean loadIfIdle(int psAdType) {
        int sum = getTotalLoadingCount();
        if (psAdType == 0 && sum > 0) {
            Log.i("wordsearch", "mediation log: max: interstitial: " + "load already in progress:" + sum);
            return false;
        } else if (loadingCounts[psAdType] > 0) {
            Log.i("wordsearch", "mediation log: max: interstitial: " + "load already in progress - for psAdType:" + psAdType + " - " + loadingCounts[psAdType]);
            return false;
        }
        loadAdsOfType(psAdType);
        return true;
    }


    public boolean isAdShowing() {
        return adShowing;
    }

    public boolean isRewardBackfillEnabled() {
        return rewardOvertaken;
    }

    /**
     * True only for an ad shown under the "RV_BACKFILL" placement while the reward flag is set.
     */
    public boolean isRewardBackfill(MaxAd ad) {
        boolean backfill = ad.getPlacement().equals("RV_BACKFILL");
        return backfill && isRewardBackfillEnabled();
    }

    public boolean isInterstitialBackfill(MaxAd ad) {
        boolean backfill = ad.getPlacement().equals("INTERSTITIAL");
        return backfill && isInterstitialEnabled2();
    }

    @Override
    public boolean isAvailable(String placement) {
        MaxInterstitialAd ad = getInterstitialAd(placement);
        if (ad != null) {
            return ad.isReady();
        }
        return false;
    }

    public void addConfig(AdUnit config) {
        configsByPlacement.put(config.getPlacement(), config);
    }

    public boolean hasAdUnit(String adUnitId) {
        return placementByAdUnit.containsKey(adUnitId);
    }

    /**
     * Must run after the addConfig calls; configs added later need updateAd to get an ad and a
     * reverse mapping. Ends by requesting loads of every type.
     */
    @Override
    public void init() {
        for (Map.Entry<String, AdUnit> entry : configsByPlacement.entrySet()) {
            AdUnit unit = entry.getValue();
            createAd(unit);
            placementByAdUnit.put(unit.getAdUnitId(), unit.getPlacement());
        }
        initialized = true;
        TrackingManager.sendTracking("ad_tracking_max", "interstitial_init", initDetail, "", "", "", "", "", "");
        loadIfIdle(0);
    }

    public boolean isInterstitialEnabled2() {
        return interstitialOvertaken;
    }

    /**
     * Type 0 matches every config; the guard checks only the slot for the requested type.
     */
    public void loadAdsOfType(int psAdType) {
        if (loadingCounts[psAdType] > 0) {
            Log.i("wordsearch", "mediation log: max: interstitial: " + "in load fn - load already in progress:" + loadingCounts[psAdType]);
            return;
        }
        for (Map.Entry<String, AdUnit> entry : configsByPlacement.entrySet()) {
            AdUnit adConfig = entry.getValue();
            if (psAdType == 0 || adConfig.getAdType() == psAdType) {
                notifyDisplayFailed(adConfig);

            }
        }
    }

    /**
     * Accepts only types 1 to 3, does nothing before init, and skips while a load of the same type
     * is in flight.
     */
    public void loadIfNeeded(AdUnit unit) {
        int psAdType = unit.getAdType();
        if (psAdType <= 0 || psAdType >= loadingCounts.length) {
            return;
        }
        if (!initialized) {
            return;
        }

        if (loadingCounts[psAdType] > 0) {
            return;
        }

        notifyDisplayFailed(unit);

    }

    /**
     * Throws away the current "INTERSTITIAL" ad and loads a new one; revenue is zeroed first so
     * the dropped ad's value is not carried over.
     */
    public void reloadPriceCeilingAd() {
        if (!MediationBridge.instance.isMediationEnabled() || !MediationBridge.instance.isItReloadEnabled()) {
            return;
        }

        AdUnit unit = configsByPlacement.get("INTERSTITIAL");
        if (unit == null) {
            return;
        }

        MaxInterstitialAd ad = interstitialAds.get(unit.getAdUnitId());
        if (ad == null) {
            return;
        }
        unit.setRevenue(0f);
        ad.destroy();
        createAd(unit);
        notifyDisplayFailed(unit);
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        Log.d("wordsearch", "mediation log: max: interstitial: " + ad.getPlacement() + ": onAdClicked");
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError maxError) {
        Log.d("wordsearch", "mediation log: max: interstitial: " + ad.getPlacement() + ": onAdDisplayFailed");
        MediationBridge.retryViewFailInterstitial();
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        Log.d("wordsearch", "mediation log: max: interstitial: " + ad.getPlacement() + ": onAdDisplayed, network " + ad.getNetworkName());
        adShowing = true;
        AdUnit unit = instance2.lookupAdUnit(ad.getAdUnitId());
        if (unit == null) {
            return;
        }
        trackImpression(unit);

        if (MediationBridge.instance.isViewSwitch() && (displayEventCount == -1 || displayEventCount > MediationBridge.instance.getUndersamplingRate())) {
            trackMemoryUsage();
            displayEventCount = 0;
        }
        displayEventCount += 1;
        trackSound(unit.getPlacement(), "start");
        // Reset so the next loaded ad starts with the full reload cap.
        reloadCount = 0;
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        Log.d("wordsearch", "mediation log: max: interstitial: " + ad.getPlacement() + ": onAdHidden");
        AdUnit unit = instance2.lookupAdUnit(ad.getAdUnitId());
        if (unit == null) {
            return;
        }
        adShowing = false;

        AdCoordinator.notifyInterstitialDismissed();
        if (hideEventCount == -1 || hideEventCount > MediationBridge.instance.getUndersamplingRate()) {
            trackMemoryUsage();
            hideEventCount = 0;
        }
        hideEventCount += 1;
        trackSound(unit.getPlacement(), "end");
        // Type-3 units are reloaded through reloadPriceCeilingAd once the ad closes, while
        // mediation is on.
        if (MediationBridge.instance.isMediationEnabled() && unit.getAdType() == 3) {
            reloadPriceCeilingAd();
        }
        resetShownFlags();
        instance2.isAdUnitEnabled(unit.getPlacement());
    }

    @Override
    public void onAdLoadFailed(String s, MaxError maxError) {

        AdUnit unit = lookupAdUnit(s);
        if (unit == null) {
            TrackingManager.sendTracking("debug", "ad_tracking", "interstitial", "fail", "ad_unit_null", "", "", "", "");
            return;
        }
        loadingCounts[unit.getAdType()]--;
        Log.i("wordsearch", "mediation log: max: interstitial: " + unit.getPlacement() + ": " + "interstitial failed to load:" + loadingCounts[unit.getAdType()] + " - " + maxError);
        notifyLoadResult(false, unit);
        String metricEventName = "load_fail";

        String adDetail = unit.getAdUnitId() + "@";
        if (maxError.getWaterfall() != null) {
            adDetail += maxError.getWaterfall().getName();
        }
        // The error text is cut to at most 50 characters.
        trackAdEventDetail(unit, metricEventName, (unit.getLoadDuration()) + "", maxError.toString().substring(0, Math.min(50, maxError.toString().length())), adDetail);

        String trackingSource = "ad_tracking_max-" + unit.getFormat() + "-" + metricEventName;
        TrackingManager.sendTracking("exception", "", maxError.toString(), trackingSource, "", "", "", "", "");
        // The retry count is raised before the delay is derived: a count of 1 waits 2 s, 3 waits 8
        // s, and 6 or more waits 64 s.
        unit.incrementRetryCount();
        // Exponential backoff, capped at 2^6 seconds
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, unit.getRetryCount())));
        Log.d("wordsearch", "mediation log: max: interstitial: " + unit.getPlacement() + ": load failure, retry after: " + delayMillis + " " + unit.getRetryCount());
        // The retry goes back through notifyDisplayFailed, which raises the counter again and
        // requests a new load; onAdLoaded resets the retry count.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String adDetail = unit.getAdUnitId() + "@";
                if (maxError.getWaterfall() != null) {
                    adDetail += maxError.getWaterfall().getName();
                }

                trackAdEventDetail(unit, "retry", "" + unit.getRetryCount(), "", adDetail);
                notifyDisplayFailed(unit);
            }
        }, delayMillis);

    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        AdUnit unit = lookupAdUnit(ad.getAdUnitId());
        if (unit == null) {
            TrackingManager.sendTracking("debug", "ad_tracking", "interstitial", "loaded", "ad_unit_null", "", "", "", "");
            return;
        }

        if ((loadEventCount == -1 || loadEventCount > MediationBridge.instance.getUndersamplingRate())) {
            trackMemoryUsage();
            loadEventCount = 0;
        }

        loadEventCount += 1;


        unit.setRevenue(ad.getRevenue());
        loadingCounts[unit.getAdType()]--;
        Log.i("wordsearch", "mediation log: max: interstitial: " + unit.getPlacement() + ": is loaded:" + loadingCounts[unit.getAdType()] + " - " + unit.getAdUnitId() + ": revenue:" + ad.getRevenue());

        MaxInterstitialAd interstitialAd = interstitialAds.get(unit.getAdUnitId());
        if (interstitialAd == null) {
            return;
        }
        String metricEventName = "load";
        boolean isReady = interstitialAd.isReady();
        // An ad that loads but is not ready is tracked as "load_s_fail" and reported as a failed
        // load.
        if (!isReady) {
            Log.d("wordsearch", "mediation log: max: interstitial: " + unit.getPlacement() + ": is loaded: fail" + ad.getNetworkName() + " - " + unit.getAdUnitId());
            metricEventName = "load_s_fail";
        }
        notifyLoadResult(isReady, unit);
        String adDetail = unit.getAdUnitId() + "@" + ad.getNetworkPlacement() + "@";
        if (ad.getWaterfall() != null) {
            adDetail += ad.getWaterfall().getName();
        }

        String value = unit.getLoadDuration() + "@" + unit.getLoadCount() + "@" + unit.getRequestCount();
        String payload = ad.getNetworkName() + "@";
        // Revenue is written with six decimals, so 0.0015 becomes "0.001500" after the network
        // name.
        try {
            Formatter f2 = new Formatter();
            f2.format("%.6f", ad.getRevenue());
            payload += f2.toString();
            f2.close();
        } catch (Exception ex) {
            ErrorReporter.report(ex);
        }
        trackAdEventDetail(unit, metricEventName, value, payload, adDetail);
        trackAdEventDetail(unit, "load_status", "", unit.getPlacement(), adDetail);

        unit.markLoaded();
        unit.resetRetryCount();

        // The price ceiling logic applies only to the "INTERSTITIAL" placement and only once a
        // ceiling was applied.
        if (!unit.getPlacement().equals("INTERSTITIAL")) {
            return;
        }
        if (priceCeiling.equals("")) {
            return;
        }

        logPriceCeilingEvent(ad);
        unit.startReloadTimer();
        // Reload when the revenue is under the configured value, enough time is left and the reload cap allows it
        boolean isTimeInLimit = false;
        long remainingTime = -1;
        // remainingTime stays -1 once the next-ad time has passed, so the time check then fails
        // for any non-negative limit.
        if(reloadAvailableAt > NativeBridge.getSeconds()) {
            remainingTime = reloadAvailableAt - NativeBridge.getSeconds();
        }
         if (remainingTime > Integer.parseInt(reloadTimeLimit)) {
            isTimeInLimit = true;
        }
        double revenueCpm = ad.getRevenue() * 1000;
        Log.d("wordsearch", "max pcfit: checking on load " + Double.parseDouble(priceCeiling) + " " + reloadAvailableAt + " " + revenueCpm + " " +isTimeInLimit + " " + remainingTime);
        // Example: revenue 0.002 gives CPM 2.0; with ceiling "5", cap "2", reloadCount 0 and 120 s
        // left against a limit of "60", the ad is destroyed, rebuilt with the stored floor and
        // ceiling, and loaded again. A CPM of 0 never triggers a reload.
        if (revenueCpm != 0 && reloadCount < Integer.parseInt(reloadCapPerImpression) && revenueCpm < Double.parseDouble(priceCeiling) && isTimeInLimit) {
            MaxInterstitialAd ad2 = interstitialAds.get(unit.getAdUnitId());
            if (ad2 != null) {
                ad2.destroy();
            }
            reloadCount += 1;
            createAd(unit);
            applyPriceCeiling(unit.getPlacement(), unit.getAdUnitId(), priceFloor, priceCeiling);
            loadIfIdle(unit.getAdType());
        }
    }

    public void logPriceCeilingEvent(MaxAd ad) {
        AdUnit unit = instance3.lookupAdUnit(ad.getAdUnitId());
        if (unit == null) {
            return;
        }
        boolean high = false;
        if (ad.getRevenue() * 1000 >= Double.parseDouble(priceCeiling)) {
            high = true;
        }
        long remainingTime = -1;
        if (reloadAvailableAt > NativeBridge.getSeconds()) {
            remainingTime = reloadAvailableAt - NativeBridge.getSeconds();
        }
        String payload = ad.getNetworkName() + "@";
        try {
            Formatter f2 = new Formatter();
            if (!priceFloor.equals("")) {
                f2.format("%.2f", Double.parseDouble(priceFloor));
                payload += f2.toString() + "_";
                f2.close();
            }
            if (!priceCeiling.equals("")) {
                f2 = new Formatter();
                f2.format("%.2f", Double.parseDouble(priceCeiling));
                payload += f2.toString() + "@";
                f2.close();
            }
            f2 = new Formatter();
            f2.format("%.2f", ad.getRevenue() * 1000);
            payload += f2.toString() + "@" + (high ? 1 : 0) + "@" + remainingTime;
            f2.close();
        } catch (Exception ex) {
            ErrorReporter.report(ex);
        }
        String value = "load" + "@" + reloadCount;
        // Timing is reload duration and load duration joined by "@", with 0 for either timer that
        // was never started.
        String timing;
        if (unit.getReloadStartTime() != 0) {
            timing = unit.getReloadDuration() + "@";
        } else {
            timing = "" + "0@";
        }
        if (unit.getLoadStartTime() != 0) {
            timing += unit.getLoadDuration();
        } else {
            timing += "0";
        }
        String adDetail = unit.getAdUnitId() + "@" + ad.getNetworkPlacement() + "@";
        if (ad.getWaterfall() != null) {
            adDetail += ad.getWaterfall().getName();
        }
        TrackingManager.sendTracking("ad_tracking_max", "price_floor_interstitial", value, MediationBridge.instance.getScreen(), timing, payload, adDetail, "", "");

    }

    @Override
    public void notifyDisplayFailed(AdUnit adConfig) {
        try {
            Log.d("wordsearch", "mediation log: max: interstitial: " + adConfig.getPlacement() + ": is loading " + adConfig.getAdUnitId());
            MaxInterstitialAd interstitialAd = interstitialAds.get(adConfig.getAdUnitId());
            if (interstitialAd != null && interstitialAd.isReady() && !AdCoordinator.placementStates.get(adConfig.getPlacement())) {
                Log.d("wordsearch", "mediation log: max: interstitial: " + adConfig.getPlacement() + ": not loading - playing or present: - " + isAdShowing());
                return;
            }
            loadingCounts[adConfig.getAdType()]++;
            trackDebugEvent(adConfig, "" + loadingCounts[adConfig.getAdType()]);
            MediationBridge.instance.getActivity().runOnUiThread(() -> requestAd(adConfig));

        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    public void setInterstitialEnabled(boolean overtaken) {
        if (overtaken) {
            interstitialOvertaken = true;
        } else {
            interstitialOvertaken = false;
        }
    }

    public void setRewardBackfillEnabled(boolean overtaken) {
        if (overtaken) {
            rewardOvertaken = true;
        } else {
            rewardOvertaken = false;
        }
    }

    @Override
    public AdUnit lookupAdUnit(String adUnitId) {
        try {
            String placement = placementByAdUnit.get(adUnitId);
            return configsByPlacement.get(placement);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Both overtaken flags are cleared on every call, even when nothing is shown. The show is
     * posted to the UI thread, so true means the show was requested, not that the ad appeared;
     * revenue is zeroed once it is requested.
     */
    public boolean showInterstitial(String placement, String screen, String puzzleInfo) {
        MediationBridge.instance.setScreen(screen);
        MediationBridge.instance.setPuzzleInfo(puzzleInfo);
        interstitialOvertaken = false;
        rewardOvertaken = false;
        AdUnit unit = configsByPlacement.get(placement);
        if (unit == null) {
            return false;
        }
        if (isAvailable(placement)) {
            Log.d("wordsearch", "mediation log: max: interstitial: " + placement + ": is ready and is shown");
            MaxInterstitialAd interstitialAd = getInterstitialAd(placement);
            if (interstitialAd == null) {
                return false;
            }
            MediationBridge.instance.getActivity().runOnUiThread(() -> showAd(interstitialAd, placement));
            if (unit != null) {
                unit.setRevenue(0f);
            }
            // A placement with no config has already returned false above, so unit is set here
            // and in the else branch.
            trackAdEventDetail(unit, "view_request", "", NativeBridge.isOnline() + "", unit.getAdUnitId());
            return true;
        } else {
            Log.d("wordsearch", "mediation log: max: interstitial: " + placement + ": is not ready and not shown");
            trackAdEventDetail(unit, "view_error", "", NativeBridge.isOnline() + "", unit.getAdUnitId());
        }
        return false;
    }

    /**
     * Does nothing before init; registers or replaces the config and builds a new ad for it but
     * starts no load, and an ad under an earlier unit id stays in interstitialAds.
     */
    public void updateAd(AdUnit unit) {
        if (!initialized) {
            return;
        }

        createAd(unit);

        placementByAdUnit.put(unit.getAdUnitId(), unit.getPlacement());
        configsByPlacement.put(unit.getPlacement(), unit);
    }
}
