/*
 * Runs MAX interstitial ads for a set of named placements: each registered AdUnit gets one
 * MaxInterstitialAd keyed by its ad unit id, and load, display, click and hide results arrive
 * through the overridden onAd callbacks. Units must be registered with initAdUnit before init,
 * which builds the ad objects and the id-to-name map and then starts a load round through
 * getBids(0). getBids and load gate on per-type in-progress counters and fan out to checkAndLoad,
 * and failed loads retry with exponential backoff. When a price floor has been set from Flutter, a
 * loaded "INTERSTITIAL" ad earning below it can be destroyed and requested again under a CPM
 * ceiling. All state is static, so every instance shares the same maps, counters and flags.
 */
package in.mellavo.admon.src.admonNetwork.max.model;

import android.os.Handler;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;

import in.mellavo.AdsGameSpecific;
import in.mellavo.admon.src.admonNetwork.max.MaxMediationProvider;
import in.mellavo.admon.src.model.AdUnit;
import in.mellavo.common.Analytics;
import in.mellavo.common.Experiment;
import in.mellavo.common.PSUtil;
import in.mellavo.common.Track;
import in.mellavo.common.flutter.FlutterBridge;

import io.flutter.plugin.common.MethodCall;

import java.util.Formatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class MaxMediationInterstitials extends MaxMediationProvider {
    /**
     * Shared instance; sendTrackingPCFIT resolves ad units through it.
     */
    public static MaxMediationInterstitials maxITObj = new MaxMediationInterstitials();
    /**
     * Set only by init; updateAdUnit and loadAdForPlacement do nothing while it is false.
     */
    private static boolean isInitDone = false;
    /**
     * In-flight request counts indexed by psAdType (0 to 3). checkAndLoad increments a slot, and
     * onAdLoaded and onAdLoadFailed decrement it. A nonzero slot blocks new load rounds for that
     * type.
     */
    private static final int[] loadInProgressCount = new int[4];
    /**
     * True from onAdDisplayed until onAdHidden.
     */
    private static boolean isPlacementPlaying = false;
    /**
     * Cleared by showPlacement and after each hide, and set from outside through the setters.
     * Together with isRvBackfillShownAsIT it decides which game callback onAdHidden fires.
     */
    private static boolean isInterstitialShownAdRewardedVideo = false;
    private static boolean isRvBackfillShownAsIT = false;

    /**
     * Keyed by ad unit id. initAdUnitHelper replaces the entry whenever it builds a new object.
     */
    private static final HashMap<String, MaxInterstitialAd> maxInterstitials = new HashMap<>();
    /**
     * Keyed by placement name and reset to false at each object creation. When true, checkAndLoad
     * rebuilds the object before loading.
     */
    private static final HashMap<String, Boolean> updateInterstitials = new HashMap<>();
    /**
     * Ad unit id to placement name. Together with adUnitsMap it lets a MAX callback's ad unit id
     * be resolved to its AdUnit.
     */
    private static final HashMap<String, String> adUnitToPlacement = new HashMap<>();
    private static final HashMap<String, AdUnit> adUnitsMap = new HashMap<>();

    /**
     * Ceiling and floor last applied to the live object. An empty floor turns off the below-floor
     * reload logic in onAdLoaded.
     */
    private static String currentCPMCeilSet = "";
    private static String currentCPMFloorSet = "";

    /**
     * Pending ceiling, held when setCPMCeil could not apply it because no object existed or the
     * ids differed. checkAndLoad retries it before each load, and it is cleared once applied.
     */
    private static String adUnitIdToUse = "";
    private static String cpmCeilValueToSet = "";
    private static String cpmFloorValueToSet = "";

    /**
     * Received from Flutter as strings and parsed with Integer.parseInt in onAdLoaded, so they
     * must be numeric whenever a floor is set.
     */
    private static String timeLimitForAdReload = "";
    private static String reloadCapPerImpression = "";

    /**
     * Absolute time compared against PSUtil.getCurrentTimestamp(), so it must use the same unit
     * and epoch.
     */
    private static long timeToNextItAd = 0L;

    /**
     * Number of below-floor reloads since the last display or setTimeForNextInterstitial, capped
     * by reloadCapPerImpression.
     */
    private static int reloadCount = 0;

    public MaxMediationInterstitials() {

    }

    /**
     * Only records the unit; no ad object exists until init or updateAdUnit. A second unit with
     * the same name replaces the first.
     */
    public void initAdUnit(AdUnit adUnit) {
        adUnitsMap.put(adUnit.getName(), adUnit);
    }

    @Override
    public void init() {
        // Builds one ad object per registered unit and maps its id back to the placement name, so
        // callbacks can find their AdUnit.
        Iterator<Map.Entry<String, AdUnit>> hmIterator = adUnitsMap.entrySet().iterator();
        while (hmIterator.hasNext()) {
            Map.Entry<String, AdUnit> mapElement = hmIterator.next();
            AdUnit adUnit = mapElement.getValue();
            initAdUnitHelper(adUnit);
            adUnitToPlacement.put(adUnit.getAdUnitId(), adUnit.getName());
        }
        isInitDone = true;

        Track.trackCounter("ad_tracking_max", "interstitial_init", AD_MEDIATION_MAX, "", "", "", "", "", "");

        // psAdType 0 means all types; this only starts if nothing is already loading.
        getBids(0);
    }

    private void initAdUnitHelper(AdUnit adUnit) {
        // Builds a fresh object that reports to the shared provider listeners. It overwrites any
        // earlier object for the same id and clears the rebuild flag.
        MaxInterstitialAd interstitial = new MaxInterstitialAd(adUnit.getAdUnitId(), mediation.getMActivity());
        interstitial.setRevenueListener(maxMediationProvider);
        interstitial.setListener(maxMediationProvider);
        interstitial.setAdReviewListener(maxMediationProvider);
        maxInterstitials.put(adUnit.getAdUnitId(), interstitial);
        updateInterstitials.put(adUnit.getName(), false);
    }

    public boolean isInterstitialAdUnit(String adUnitId) {
        return adUnitToPlacement.containsKey(adUnitId);
    }

    /**
     * Requests an ad for one unit unless a ready ad is already cached and no forced load is
     * flagged for the placement. The in-flight counter is raised before the request is posted to
     * the UI thread, so a gate checked in the meantime already sees the load.
     */
    public void checkAndLoad(AdUnit adUnit) {
        try {
            Log.d("wordsearch", "mediation log: max: interstitial: " + adUnit.getName() + ": is loading " + adUnit.getAdUnitId());
            MaxInterstitialAd interstitial = maxInterstitials.get(adUnit.getAdUnitId());
            if (interstitial != null && interstitial.isReady() && !AdsGameSpecific.adLoadForced.get(adUnit.getName())) { // if ad is already present
                Log.d("wordsearch", "mediation log: max: interstitial: " + adUnit.getName() + ": not loading - playing or present: - " + getIsPlacementPlaying());
                return;
            }
            loadInProgressCount[adUnit.getPsAdType()]++;
            sendDebugAdTrackingWithAdUnitId(adUnit, loadInProgressCount[adUnit.getPsAdType()] + "");
            mediation.getMActivity().runOnUiThread(() -> {
                String placementName = adUnit.getName();
                // Rebuild the object first when the placement was flagged for update.
                if (updateInterstitials.containsKey(placementName) && updateInterstitials.get(placementName)) initAdUnitHelper(adUnit);

                // A pending ceiling is always applied against the "INTERSTITIAL" placement,
                // whichever unit is loading.
                if (!cpmCeilValueToSet.equals("") && !cpmFloorValueToSet.equals("")) {
                    setCPMCeil("INTERSTITIAL", adUnitIdToUse, cpmCeilValueToSet, cpmFloorValueToSet);
                }

                // Fetched again because initAdUnitHelper above may have replaced the object.
                MaxInterstitialAd m = maxInterstitials.get(adUnit.getAdUnitId());
                if (m == null) return;
                adUnit.setAdRequestTime();
                // A type-1 unit with Amazon video bidding enabled and initialised is handed to the
                // bid flow together with the object. Every other unit calls loadAd directly.
                if (maxMediationAPS.isAmazonVIAdsEnabled() && (adUnit.getPsAdType() == 1) && maxMediationAPS.getInitDone()) {
                    maxMediationAPSVideoInterstitials.getAmazonVideoInterstitialBids(m);
                } else {
                    m.loadAd();
                }
                Log.d("wordsearch", "mediation log: max: interstitial: " + adUnit.getName() + ": request interstitial");
                adUnit.incRequestCount();
                sendAdTrackingWithAdUnitId(adUnit, "request", adUnit.getRequestCount() + "", "");
            });
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    /**
     * Starts loads for every unit of the given type, or for all units when psAdType is 0, unless
     * that type already has a request in flight.
     */
    public void load(int psAdType) {
        if (loadInProgressCount[psAdType] > 0) {
            //already load in progress
            Log.i("wordsearch", "mediation log: max: interstitial: in load fn - load already in progress:" + loadInProgressCount[psAdType]);
            return;
        }
        Iterator<Map.Entry<String, AdUnit>> hmIterator = adUnitsMap.entrySet().iterator();
        while (hmIterator.hasNext()) {
            Map.Entry<String, AdUnit> mapElement = hmIterator.next();
            AdUnit adUnit = mapElement.getValue();
            if (psAdType != 0 && adUnit.getPsAdType() != psAdType) continue;
            checkAndLoad(adUnit);
        }
    }

    @Override
    public AdUnit getAdUnitForAdUnitId(String adUnitId) {
        try {
            String placementName = adUnitToPlacement.get(adUnitId);
            return adUnitsMap.get(placementName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Finds the unit by scanning the id map for an equal object, then resolving its id.
     */
    private AdUnit getAdUnitForInterstitial(MaxInterstitialAd interstitial) {
        try {
            Iterator<Map.Entry<String, MaxInterstitialAd>> hmIterator = maxInterstitials.entrySet().iterator();
            while (hmIterator.hasNext()) {
                Map.Entry<String, MaxInterstitialAd> mapElement = hmIterator.next();
                MaxInterstitialAd interstitialObj = mapElement.getValue();
                if (interstitialObj.equals(interstitial)) {
                    return getAdUnitForAdUnitId(mapElement.getKey());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null when the placement name is unknown or no object was built for its id.
     */
    private MaxInterstitialAd getObjectForPlacementName(String placementName) {
        try {
            AdUnit adUnit = adUnitsMap.get(placementName);
            if (adUnit == null) {
                return null;
            }
            return maxInterstitials.get(adUnit.getAdUnitId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean isPlacementAvailable(String placementName) {
        MaxInterstitialAd interstitial = getObjectForPlacementName(placementName);
        if (interstitial != null) {
            return interstitial.isReady();
        } else {
            return false;
        }
    }

    /**
     * Stores screen and puzzle info, clears both caching flags, then shows on the UI thread with
     * the placement name as the MAX placement, which ilrdItCaching and ilrdRvCaching later
     * compare. It returns true once the show is posted, not once the ad is displayed.
     */
    public boolean showPlacement(String placementName, String screen, String puzzleInfo) {
        mediation.setScreen(screen);
        mediation.setPuzzleInfo(puzzleInfo);
        isInterstitialShownAdRewardedVideo = false;
        isRvBackfillShownAsIT = false;

        AdUnit adUnit = adUnitsMap.get(placementName);

        if (isPlacementAvailable(placementName)) {
            Log.d("wordsearch", "mediation log: max: interstitial: " + placementName + ": is ready and is shown");
            MaxInterstitialAd interstitial = getObjectForPlacementName(placementName);
            if (interstitial == null) {
                return false;
            }
            mediation.getMActivity().runOnUiThread(() -> {
                interstitial.showAd(placementName);
            });
            // The cached ad's value is consumed by this show, so its stored CPM drops to 0.
            if (adUnit != null) adUnit.setCpm(0d);
            sendAdTrackingWithAdUnitId(adUnit, "view_request", "", PSUtil.isOnline() + "", adUnit.getAdUnitId());
            return true;
        } else {
            Log.d("wordsearch", "mediation log: max: interstitial: " + placementName + ": is not ready and not shown");
            if (adUnit != null) sendAdTrackingWithAdUnitId(adUnit, "view_error", "", PSUtil.isOnline() + "", adUnit.getAdUnitId());
            return false;
        }
    }

    /**
     * Ignored before init. Otherwise it swaps in a new object and the new unit under the same
     * name.
     */
    public void updateAdUnit(AdUnit adUnit) {
        if (!isInitDone) return;
        initAdUnitHelper(adUnit);
        adUnitToPlacement.put(adUnit.getAdUnitId(), adUnit.getName());
        adUnitsMap.put(adUnit.getName(), adUnit);
    }

    public HashMap<String, AdUnit> getAdUnitsMap() {
        return adUnitsMap;
    }

    private int getTotalLoadInProgress() {
        int totalLoading = 0;
        for (int value : loadInProgressCount) totalLoading += value;
        return totalLoading;
    }

    /**
     * Example with counts {0,1,0,0}: getBids(0) sees a total of 1 and returns false, getBids(1)
     * returns false on its own slot, and getBids(2) passes both checks, calls load(2) and returns
     * true.
     */
    public boolean getBids(int psAdType) {
        int loadingCount = getTotalLoadInProgress();
        if ((psAdType == 0) && (loadingCount > 0)) {
            Log.i("wordsearch", "mediation log: max: interstitial: load already in progress:" + loadingCount);
            return false;
        }
        if (loadInProgressCount[psAdType] > 0) {
            Log.i("wordsearch", "mediation log: max: interstitial: load already in progress - for psAdType:" + psAdType + " - " + loadInProgressCount[psAdType]);
            return false;
        }
        load(psAdType);
        return true;
    }

    @Override
    public void onAdLoaded(MaxAd maxAd) {
        AdUnit adUnit = getAdUnitForAdUnitId(maxAd.getAdUnitId());
        if (adUnit == null) {
            Track.trackCounter("debug", "ad_tracking", "interstitial", "loaded", "ad_unit_null", "", "", "", "");
            return;
        }
        adUnit.setCpm(maxAd.getRevenue());
        loadInProgressCount[adUnit.getPsAdType()]--;
        Log.i("wordsearch", "mediation log: max: interstitial: " + adUnit.getName() + ": is loaded:" + loadInProgressCount[adUnit.getPsAdType()] + " - " + adUnit.getAdUnitId() + ": revenue:" + maxAd.getRevenue());
        String loaded = "load_s_fail";
        MaxInterstitialAd mi = maxInterstitials.get(adUnit.getAdUnitId());
        if (mi == null) return;
        Boolean isInterstitialReady = mi.isReady();
        if (isInterstitialReady) {
            loaded = "load";
        } else {
            Log.d("wordsearch", "mediation log: max: interstitial: " + adUnit.getName() + ": is loaded: fail" + maxAd.getNetworkName() + " - " + adUnit.getAdUnitId());
        }
        updatePlacementLoadStatus(isInterstitialReady, adUnit);

        // Tracking fields are joined with "@": ad unit id, network placement and waterfall name.
        String trackSpecies = adUnit.getAdUnitId() + "@" + maxAd.getNetworkPlacement() + "@" + maxAd.getWaterfall().getName();
        String trackFamily = adUnit.getAdTimeToLoad() + "@" + adUnit.getTimeFromLastLoad() + "@" + adUnit.getRequestCount();
        sendAdTrackingWithAdUnitId(adUnit, loaded, trackFamily, maxAd.getNetworkName(), trackSpecies);
        sendAdTrackingWithAdUnitId(adUnit, "load_status", "", adUnit.getName(), trackSpecies);

        // A successful load restarts the retry backoff at its first step.
        adUnit.setLastLoadTime();
        adUnit.resetRetryAttempt();

        // pcfit smart caching
        if (!adUnit.getName().equals("INTERSTITIAL")) return;
        // An empty floor means no ceiling was ever applied, so the reload logic is skipped.
        if (currentCPMFloorSet.equals("")) return;

        sendTrackingPCFIT(maxAd);
        adUnit.setAdLoadTime();

        // smart caching logic
        boolean isEnoughTimeToReload;
        // Left at -1 once the next interstitial time has passed. Example: next time 1000, now 940
        // and a limit of "30" give 60 left, which is over 30, so a reload is allowed; at now 980
        // only 20 is left and it is not.
        long curTimestamp = PSUtil.getCurrentTimestamp();
        long timeLeftForNextItAd = -1;
        if (timeToNextItAd > curTimestamp) {
            timeLeftForNextItAd = timeToNextItAd - PSUtil.getCurrentTimestamp();
        }

        if (timeLeftForNextItAd > Integer.parseInt(timeLimitForAdReload)) {
            isEnoughTimeToReload = true;
        } else {
            isEnoughTimeToReload = false;
        }

        // Revenue is scaled by 1000 to compare in CPM terms. Example: revenue 0.0015 gives 1.5,
        // which is below a floor of "2.0".
        double curITLoadedCPM = maxAd.getRevenue() * 1000;

        Log.d("wordsearch", "max pcfit: checking on load " + Double.parseDouble(MaxMediationInterstitials.currentCPMFloorSet) + " " + MaxMediationInterstitials.timeToNextItAd + " " + curITLoadedCPM + " " + isEnoughTimeToReload + " " + timeLeftForNextItAd);

        // Reload only for a nonzero CPM under the floor, with reload budget left and enough time
        // before the next show.
        if (((curITLoadedCPM != 0) && (reloadCount < Integer.parseInt(reloadCapPerImpression)) && (curITLoadedCPM < Double.parseDouble(currentCPMFloorSet)) && isEnoughTimeToReload)) {
            MaxInterstitialAd maxInterstitialAd = maxInterstitials.get(adUnit.getAdUnitId());
            if (maxInterstitialAd != null) {
                // The low-value ad is destroyed and a new object gets the same ceiling. The type's
                // counter was lowered above, so getBids can start the new request unless another
                // load of that type is in flight.
                maxInterstitialAd.destroy();
            }
            reloadCount += 1;
            initAdUnitHelper(adUnit);
            setCPMCeil(adUnit.getName(), adUnit.getAdUnitId(), currentCPMCeilSet, currentCPMFloorSet);
            getBids(adUnit.getPsAdType());
        }
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError errorCode) {
        AdUnit adUnit = getAdUnitForAdUnitId(adUnitId);
        if (adUnit == null) {
            Track.trackCounter("debug", "ad_tracking", "interstitial", "fail", "ad_unit_null", "", "", "", "");
            return;
        }
        loadInProgressCount[adUnit.getPsAdType()]--;
        Log.i("wordsearch", "mediation log: max: interstitial: " + adUnit.getName() + ": interstitial failed to load:" + loadInProgressCount[adUnit.getPsAdType()] + " - " + errorCode);
        updatePlacementLoadStatus(false, adUnit);
        String trackSpecies = adUnit.getAdUnitId() + "@" + errorCode.getWaterfall().getName();
        // Error text is cut to its first 50 characters for the tracking field.
        sendAdTrackingWithAdUnitId(adUnit, "load_fail", adUnit.getAdTimeToLoad() + "", errorCode.toString().substring(0, Math.min(50, errorCode.toString().length())), trackSpecies);

        String trackO = "ad_tracking_max-" + adUnit.getTrackP() + "-load_fail";
        Track.trackCounter("exception", "", errorCode.toString(), trackO, "", "", "", "", "");
        adUnit.incRetryAttempt();

        // Backoff is 2 to the power of the attempt count, capped at 6, in seconds: attempt 1 waits
        // 2 s, attempt 3 waits 8 s, and any attempt from 6 on waits 64 s.
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, adUnit.getRetryAttempt())));
        Log.d("wordsearch", "mediation log: max: interstitial: " + adUnit.getName() + ": load failure, retry after: " + delayMillis + " " + adUnit.getRetryAttempt());

        // Handler() binds to the looper of the thread running this callback.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String trackSpecies = adUnit.getAdUnitId() + "@" + errorCode.getWaterfall().getName();
                sendAdTrackingWithAdUnitId(adUnit, "retry", adUnit.getRetryAttempt() + "", "", trackSpecies);
                // Calls checkAndLoad directly, so the retry bypasses the in-flight gates in
                // getBids and load.
                checkAndLoad(adUnit);
            }
        }, delayMillis);
    }

    @Override
    public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
        Log.d("wordsearch", "mediation log: max: interstitial: " + maxAd.getPlacement() + ": onAdDisplayFailed");
        AdUnit adUnit = getAdUnitForAdUnitId(maxAd.getAdUnitId());
        String trackSpecies = adUnit.getAdUnitId() + "@" + maxAd.getWaterfall().getName();
        sendAdTrackingWithAdUnitId(adUnit, "view_fail", adUnit.getAdTimeToShow() + "", "" + maxError.toString().substring(0, Math.min(50, maxError.toString().length())), trackSpecies);
        checkAndLoad(adUnit);
    }

    @Override
    public void onAdDisplayed(MaxAd maxAd) {
        Log.d("wordsearch", "mediation log: max: interstitial: " + maxAd.getPlacement() + ": onAdDisplayed, network " + maxAd.getNetworkName());
        isPlacementPlaying = true;
        AdUnit adUnit = getAdUnitForAdUnitId(maxAd.getAdUnitId());
        String trackFamily = adUnit.getAdTimeToShow() + "@" + adUnit.getLastViewTime() + "@" + adUnit.getRequestCount();
        String trackSpecies = adUnit.getAdUnitId() + "@" + maxAd.getNetworkPlacement() + "@" + maxAd.getWaterfall().getName();
        sendAdTrackingWithAdUnitId(adUnit, "view", trackFamily, maxAd.getNetworkName(), trackSpecies);
        adUnit.setLastViewTime();
        updateForAdView(adUnit);
        try {
            sendAdTrackingCreative(getAdUnitForAdUnitId(maxAd.getAdUnitId()), maxAd.getAdReviewCreativeId(), maxAd.getNetworkName(), maxAd.getNetworkPlacement(), "", maxAd.getRevenue() + "");
        } catch (Exception e) {
            e.printStackTrace();
            Analytics.logException(e);
        }
        reloadCount = 0;
    }

    @Override
    public void onAdClicked(MaxAd maxAd) {
        Log.d("wordsearch", "mediation log: max: interstitial: " + maxAd.getPlacement() + ": onAdClicked");
        AdUnit adUnit = getAdUnitForAdUnitId(maxAd.getAdUnitId());
        String trackSpecies = adUnit.getAdUnitId() + "@" + maxAd.getNetworkPlacement() + "@" + maxAd.getWaterfall().getName();
        sendAdTrackingWithAdUnitId(adUnit, "click", maxAd.getAdReviewCreativeId(), maxAd.getNetworkName(), trackSpecies);
        mediation.updateForAdClick(adUnit);
    }

    @Override
    public void onAdHidden(MaxAd maxAd) {
        Log.d("wordsearch", "mediation log: max: interstitial: " + maxAd.getPlacement() + ": onAdHidden");
        AdUnit adUnit = getAdUnitForAdUnitId(maxAd.getAdUnitId());
        isPlacementPlaying = false;
        if (adUnit == null) {
            AdsGameSpecific.grantVideoReward();
            return;
        }
        if (adUnit.getPsAdType() == 1 && mediation.isRvCachingEnabledForUser() && isInterstitialShownAdRewardedVideo) {
            AdsGameSpecific.grantVideoReward();
        } else if (adUnit.getPsAdType() == 3 && mediation.isITCachingEnabledForUser() && isRvBackfillShownAsIT) {
            AdsGameSpecific.interstitialAdDismiss();
        } else if (adUnit.getPsAdType() == 3) {
            AdsGameSpecific.grantVideoReward();
        } else {
            AdsGameSpecific.interstitialAdDismiss();
        }

        // Both flags are cleared so the next show starts from the defaults.
        setIsInterstitialShownAdRewardedVideo(false);
        isRvBackfillShownAsIT = false;

        String trackSpecies = adUnit.getAdUnitId() + "@" + maxAd.getNetworkPlacement();
        sendAdTrackingWithAdUnitId(adUnit, "close", maxAd.getAdReviewCreativeId(), maxAd.getNetworkName(), trackSpecies);
        // Reloads on close only when the chosen variant parses to 0. A non-numeric variant makes
        // parseInt throw here.
        if (Integer.parseInt(Experiment.getChosenVariant("psciRenderRateInterstitials")) == 0) {
            getBids(adUnit.getPsAdType());
        }
        if (mediation.isRvCachingEnabledForUser()) {
            MaxMediationRewardedVideos.maxRVObj.reLoadRewardedAd(adUnit);
        }
    }

    public void loadAdForPlacement(AdUnit adUnit) {
        // Only types 1 to 3 are accepted, so this never starts an all-types load.
        int placementIndex = adUnit.getPsAdType();
        if ((placementIndex <= 0) || placementIndex >= loadInProgressCount.length) {
            //invalid ad type
            return;
        }
        if (!isInitDone) {
            return;
        }
        if (loadInProgressCount[placementIndex] > 0) return;
        checkAndLoad(adUnit);
    }

    public boolean getIsPlacementPlaying() {
        return isPlacementPlaying;
    }

    /**
     * Sends a Flutter message with mType 1; it does not change any AdUnit retry counter here.
     */
    public void resetRetryCount() {
        JSONObject msgInfo = getBaseParamsForDartCall("resetRetryCount", null);
        try {
            msgInfo.put("mType", 1);
        } catch (Exception e) {
            Analytics.logException(e);
        }
        FlutterBridge.sendDataToFlutterModule(msgInfo.toString(), false);
    }

    @Override
    public void setTimeForNextInterstitial(String timeInSeconds) {
        reloadCount = 0;
        timeToNextItAd = Long.parseLong(timeInSeconds);
    }

    @Override
    public void setInterstitialPriceCeilingCPM(MethodCall call) {
        String adUnitId = call.argument("interstitialAdUnit");
        String cpmCeil = call.argument("interstitialCPMCeil");
        String cpmFloor = call.argument("interstitialCPMFloor");
        String updateAdUnit = call.argument("updateAdUnit");
        timeLimitForAdReload = call.argument("timeLimitForAdReload");
        reloadCapPerImpression = call.argument("reloadCapPerImpression");
        String placementName = "INTERSTITIAL";

        Log.d("wordsearch", "mediation log: max: PCFIT: setInterstitialPriceCeilingCPM " + adUnitId + " | ceil: " + cpmCeil + " | floor: " + cpmFloor + " | updateAdUnit: " + updateAdUnit + " | timeLimitForAdReload: " + timeLimitForAdReload);

        setCPMCeil(placementName, adUnitId, cpmCeil, cpmFloor);
    }

    /**
     * Applies the ceiling only when the placement's live object has the requested ad unit id;
     * otherwise the values are held as pending for the next checkAndLoad. Any null or empty
     * argument leaves all state unchanged.
     */
    private void setCPMCeil(String placementName, String adUnitId, String cpmCeil, String cpmFloor) {
        if (adUnitId == null || adUnitId.equals("") || cpmCeil == null || cpmCeil.equals("") || cpmFloor == null || cpmFloor.equals("")) return;
        MaxInterstitialAd maxInterstitialAd = getObjectForPlacementName(placementName);
        if (maxInterstitialAd != null) {
            if (maxInterstitialAd.getAdUnitId().equals(adUnitId)) {
                Log.d("wordsearch", "mediation log: max: PCFIT: actual setInterstitialPriceCeilingCPM " + adUnitId + " " + cpmCeil);
                maxInterstitialAd.setExtraParameter("mCv4b", cpmCeil);
                currentCPMCeilSet = cpmCeil;
                currentCPMFloorSet = cpmFloor;
                cpmCeilValueToSet = "";
                cpmFloorValueToSet = "";
                adUnitIdToUse = "";
            } else {
                cpmCeilValueToSet = cpmCeil;
                cpmFloorValueToSet = cpmFloor;
                adUnitIdToUse = adUnitId;
            }
        } else {
            cpmCeilValueToSet = cpmCeil;
            cpmFloorValueToSet = cpmFloor;
            adUnitIdToUse = adUnitId;
        }
    }

    public void sendTrackingPCFIT(MaxAd maxAd) {
        AdUnit adUnit = maxITObj.getAdUnitForAdUnitId(maxAd.getAdUnitId());
        if (adUnit == null) return;
        int floorTrigger;
        // 1 when the loaded CPM meets or beats the floor, 0 otherwise.
        if (maxAd.getRevenue() * 1000 >= Double.parseDouble(currentCPMFloorSet)) {
            floorTrigger = 1;
        } else {
            floorTrigger = 0;
        }
        long timeTillItCoolDown;
        long curTimestamp = PSUtil.getCurrentTimestamp();
        if (timeToNextItAd > curTimestamp) {
            timeTillItCoolDown = (timeToNextItAd - curTimestamp);
        } else {
            timeTillItCoolDown = -1;
        }
        String trackGenus = maxAd.getNetworkName() + "@";
        try {
            Formatter fm = new Formatter();
            if (!currentCPMCeilSet.equals("")) {
                fm.format("%.2f", Double.parseDouble(currentCPMCeilSet));
                trackGenus = trackGenus + fm.toString() + "_";
                fm.close();
            }
            if (!currentCPMFloorSet.equals("")) {
                fm = new Formatter();
                fm.format("%.2f", Double.parseDouble(currentCPMFloorSet));
                trackGenus = trackGenus + fm.toString() + "@";
                fm.close();
            }
            fm = new Formatter();
            fm.format("%.2f", maxAd.getRevenue() * 1000);
            trackGenus = trackGenus + fm.toString() + "@" + floorTrigger + "@" + timeTillItCoolDown;
            fm.close();
        } catch (Exception e) {
            Analytics.logException(e);
        }
        // trackClass records how many below-floor reloads preceded this load.
        String trackClass = "load@" + reloadCount;
        String trackFamily = "";
        // Time fields fall back to 0 when the matching timestamp was never set.
        if (adUnit.getAdLoadTime() != 0) {
            trackFamily = trackFamily + adUnit.getAdTimeToShow() + "@";
        } else {
            trackFamily = trackFamily + "0@";
        }
        if (adUnit.getAdRequestTime() != 0) {
            trackFamily = trackFamily + adUnit.getAdTimeToLoad();
        } else {
            trackFamily = trackFamily + "0";
        }

        String trackSpecies = adUnit.getAdUnitId() + "@" + maxAd.getNetworkPlacement() + "@" + maxAd.getWaterfall().getName();
        Track.trackCounter("ad_tracking_max", "price_floor_interstitial", trackClass, mediation.getScreen(), trackFamily, trackGenus, trackSpecies, "", "");
    }

    public boolean isIsInterstitialShownAdRewardedVideo() {
        return isInterstitialShownAdRewardedVideo;
    }

    public void setIsInterstitialShownAdRewardedVideo(boolean val) {
        isInterstitialShownAdRewardedVideo = val;
    }

    public boolean getIsRvBackFillShownAsIT() {
        return isRvBackfillShownAsIT;
    }

    public void setIsRvBackFillShownAsIT(boolean val) {
        isRvBackfillShownAsIT = val;
    }

    /**
     * True when a "RV_BACKFILL" ad is being shown as an interstitial.
     */
    public boolean ilrdItCaching(MaxAd maxAd) {
        return ((maxAd.getPlacement().equals("RV_BACKFILL") && getIsRvBackFillShownAsIT()));
    }

    /**
     * True when an "INTERSTITIAL" ad is being shown in place of a rewarded video.
     */
    public boolean ilrdRvCaching(MaxAd maxAd) {
        return ((maxAd.getPlacement().equals("INTERSTITIAL") && isIsInterstitialShownAdRewardedVideo()));
    }
}
