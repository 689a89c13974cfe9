/*
 * Manages AppLovin MAX rewarded video ads for a set of placements: it creates one MaxRewardedAd
 * per registered AdUnit, loads and shows them, and decides whether a closed ad earns a reward.
 * Units are registered by placement before init(). init() creates their ads, fills the
 * unit-id-to-placement map that lookupAdUnit relies on, and starts a first load. Every load goes
 * through notifyDisplayFailed, which raises a global in-progress count and a per-placement counter
 * and then posts loadAdNow to the UI thread. The SDK callbacks onAdLoaded and onAdLoadFailed lower
 * those counters again, and a failure schedules a retry with a growing delay. All state is static
 * and shared through INSTANCE. The grant decision in onAdHidden reads flags and timestamps set
 * earlier by onRewardedVideoStarted and onUserRewarded.
 */
package ads.max;

import adunit.AdUnit;

import android.os.Handler;
import android.util.Log;

import bridge.MediationBridge;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;

import in.mellavo.common.TrackingManager;

import io.flutter.plugin.common.MethodCall;

import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import mediation.max.MaxMediation;

import placement.PlacementManager;

import app.support.ErrorReporter;
import app.support.NativeBridge;

/////////////////////////////////////////////////////////////////
// MAX REWARDED VIDEOS ADS
/////////////////////////////////////////////////////////////////
public class MaxRewardedVideoManager extends MaxMediation {
    /**
     * Single shared instance; every field below is static, so all callers and callbacks see the
     * same state.
     */
    public static MaxRewardedVideoManager INSTANCE = new MaxRewardedVideoManager();

    private static boolean initialized = false;
    /**
     * Raised in notifyDisplayFailed and lowered at the start of each load callback; while it is
     * above zero, tryLoadAd and checkPlacementsToLoad refuse to start anything.
     */
    private static int loadsInProgress = 0;
    /**
     * Set true only by onUserRewarded, and cleared when a video starts and after a reward is
     * granted; onAdHidden reads it to decide the grant.
     */
    private static boolean seenCompletely = false;
    /**
     * Seconds from NativeBridge.getSeconds(), stamped when a video starts and again when a reward
     * is granted; onAdHidden measures the time elapsed since this value.
     */
    private static long lastRewardTime = 0;
    private static boolean videoPlaying = false;
    private static String priceFloor = "";
    private static boolean priceFloorEnabled = false;

    /**
     * Outstanding loads per placement slot, indexed by PlacementManager.getIndexForPlacement, so
     * usable indexes are 0 to 3; an index of -1 is never used here.
     */
    private static final int[] loadingPerPlacement = new int[4];
    private static boolean rewardPending = false;
    /**
     * Sampling counters for trackMemoryUsage. Starting at -1 makes the first event track memory.
     * After that, memory is tracked once every undersampling-rate-plus-one events. With a rate of
     * 3, events 1, 5, 9 and so on are tracked, because the counter runs 1, 2, 3, 4 and then 4 > 3
     * resets it.
     */
    private static int loadedCounter = -1;
    private static int displayedCounter = -1;
    private static int hiddenCounter = -1;

    /**
     * Keyed by the SDK ad unit id. createAd overwrites the entry, so the map always holds the
     * latest instance for each id.
     */
    private static final HashMap<String, MaxRewardedAd> loadedAds = new HashMap<>();
    /**
     * Keyed by placement; a true value makes loadAdNow recreate the ad before loading, and
     * createAd sets it back to false.
     */
    private static final HashMap<String, Boolean> autoReloadFlags = new HashMap<>();
    /**
     * Despite its name, this map goes from ad unit id to placement; lookupAdUnit uses it as the
     * first step of resolving SDK callbacks.
     */
    private static final HashMap<String, String> placementToUnitId = new HashMap<>();

    /**
     * Registered units keyed by placement, such as "VIDEO_1"; public methods that take an
     * "adUnitId" string mostly look up this map, so they really expect a placement.
     */
    private static final HashMap<String, AdUnit> adUnits = new HashMap<>();

    /**
     * Gets the SDK ad for the unit id with the bridge activity, routes revenue, event and review
     * callbacks to instance2, and stores it, replacing any earlier ad for that id.
     */
    private void createAd(AdUnit adUnit) {
        String unitId = adUnit.getAdUnitId();

        MaxRewardedAd ad = MaxRewardedAd.getInstance(unitId, MediationBridge.instance.getActivity());
        ad.setRevenueListener(instance2);
        ad.setListener(instance2);
        ad.setAdReviewListener(instance2);
        loadedAds.put(unitId, ad);
        autoReloadFlags.put(adUnit.getPlacement(), false);
    }

    /*
     * Loads rewarded video ad immediately for a place
     */
    private void loadAdNow(AdUnit adUnit) {
        // Holds the placement, not the unit id, because the reload flags are keyed by placement.
        String adUnitId = adUnit.getPlacement();

        // recreate the ad first when its flag is set
        if (autoReloadFlags.containsKey(adUnitId)) {
            if (autoReloadFlags.get(adUnitId)) {
                createAd(adUnit);
            }
        }

        // A unit registered after init without updateAdUnit has no ad yet, so nothing is requested
        // for it.
        MaxRewardedAd ad = loadedAds.get(adUnit.getAdUnitId());
        if (ad == null) {
            return;
        }

        adUnit.onLoadStart();

        // price floor only for the first one
        if (adUnitId.equals("VIDEO_1") && priceFloorEnabled && priceFloor != null && !priceFloor.equals("")) {
            Log.d("wordsearch", "mediation log: max: video: loading VIDEO_1 with priceFloor: " + priceFloor);
            AppLovinSdk appLovinSdk = AppLovinSdk.getInstance(MediationBridge.instance.getActivity());
            appLovinSdk.getSettings().setExtraParameter("disable_b2b_ad_unit_ids", ad.getAdUnitId());
            ad.setExtraParameter("jC7Fp", priceFloor);
        }

        // Cache mode 3 goes through videoCache only when bannerCache is both enabled and ready;
        // every other case loads straight from the SDK.
        if (bannerCache.isEnabled() && adUnit.getCacheMode() == 3) {
            if (bannerCache.isReady()) {
                videoCache.load(ad);
            } else {
                ad.loadAd();
            }
        } else {
            ad.loadAd();
        }

        Log.d("wordsearch", "mediation log: max: video: " + adUnit.getPlacement() + ": request video");
        adUnit.onLoadRequested();
        trackAdEvent(adUnit, "request", "" + adUnit.getRequestCount(), "");
    }

    /**
     * Runs on the UI thread, posted from showRewardedVideo. Showing with the placement name makes
     * MaxAd.getPlacement() in later callbacks return that placement. Any exception is logged and
     * swallowed.
     */
    private void showAdNow(AdUnit adUnit) {
        try {
            if (adUnit == null) {
                return;
            }

            MaxRewardedAd ad = loadedAds.get(adUnit.getAdUnitId());

            if (ad != null) {
                ad.showAd(adUnit.getPlacement());
            }

            // Revenue is cleared before the view is tracked, even when no ad instance was found.
            adUnit.setRevenue(0.0);
            trackAdEventDetail(adUnit, "view_request", "", NativeBridge.isOnline() + "",
                    adUnit.getAdUnitId());
        } catch (Exception e) {
            Log.d("wordsearch", "mediation log: max: exception when showing video, " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void setRewardedVideoPriceFloor(MethodCall call) {
        // Only the exact string "1" turns the floor on; an absent argument gives null, which
        // Objects.equals treats as not equal, so the floor is off.
        priceFloorEnabled = Objects.equals(call.argument("rewardedVideoCPMFloorSwitch"), "1");
        // This may be null if the argument is absent. loadAdNow checks it for null before calling
        // equals on it.
        priceFloor = call.argument("rewardedVideoCPMFloor");
        Log.d("wordsearch", "mediation log: max: video: use price floor " + priceFloor + "  " + priceFloorEnabled);
    }

    public HashMap<String, AdUnit> getAdUnits() {
        return adUnits;
    }

    /**
     * Returns false while any load is outstanding. True only means checkPlacementsToLoad ran, and
     * that method repeats the same check.
     */
    public boolean tryLoadAd(int index) {
        if (loadsInProgress > 0) {
            Log.i("wordsearch", "mediation log: max: video: load already in progress:" + loadsInProgress);
            return false;
        }

        checkPlacementsToLoad(index);
        return true;
    }

    public boolean isVideoPlaying() {
        return videoPlaying;
    }

    public boolean isRewardPending() {
        return rewardPending;
    }

    public boolean isPriceFloorEnabled() {
        return priceFloorEnabled;
    }

    /**
     * True only for VIDEO_1 or VIDEO_2 while rewardPending is set; showRewardedVideo clears the
     * flag every time it is called.
     */
    public boolean isRewardedPlacement(MaxAd ad) {
        return (ad.getPlacement().equals("VIDEO_1") || ad.getPlacement()
                .equals("VIDEO_2")) && isRewardPending();
    }

    /**
     * Only stores the unit, replacing any earlier unit with the same placement; its ad is created
     * by init() or updateAdUnit().
     */
    public void registerAdUnit(AdUnit adUnit) {
        adUnits.put(adUnit.getPlacement(), adUnit);
    }

    /**
     * The argument is looked up as a placement. Returns false before init, for an unknown
     * placement, or when no ad exists; otherwise it reports the SDK's isReady(). Exceptions are
     * tracked, reported and turned into false.
     */
    @Override
    public boolean isAvailable(String adUnitId) {
        if (!initialized) {
            return false;
        }

        AdUnit adUnit = adUnits.get(adUnitId);
        if (adUnit == null) {
            return false;
        }

        try {
            MaxRewardedAd ad = loadedAds.get(adUnit.getAdUnitId());
            if (ad == null) {
                return false;
            }

            return ad.isReady();
        } catch (Exception e) {
            trackAdEvent(adUnit, "exception", "", "");
            Log.d("wordsearch", "mediation log: max: video: is video available exception " + e.getMessage());
            e.printStackTrace();
            ErrorReporter.reportException(e);
            return false;
        }
    }

    /**
     * Linear scan over the current units' ad unit ids. After updateAdUnit replaces a unit, its old
     * id stops matching, and the load callbacks use that to drop stale results.
     */
    public boolean isValidAdUnit(String adUnitId) {
        for (Map.Entry<String, AdUnit> entry : adUnits.entrySet()) {
            if (adUnitId.equals(entry.getValue().getAdUnitId())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks the keys of placementToUnitId, which are ad unit ids.
     */
    public boolean hasPlacement(String placement) {
        return placementToUnitId.containsKey(placement);
    }

    /**
     * Units must be registered before this call. initialized is set before tryLoadAd(0) because
     * notifyDisplayFailed returns early until it is true.
     */
    @Override
    public void init() {
        for (Map.Entry<String, AdUnit> entry : adUnits.entrySet()) {
            AdUnit adUnit = entry.getValue();
            createAd(adUnit);

            placementToUnitId.put(adUnit.getAdUnitId(), adUnit.getPlacement());
        }

        initialized = true;

        // init tracking
        TrackingManager.sendTracking("ad_tracking_max", "rewarded_video_init", mediationTag, "", "", "", "", "", "");

        // Also load default
        tryLoadAd(0);
    }

    /**
     * Defers to PlacementManager.removeAdPlacements for the given index, but only when no load is
     * outstanding.
     */
    public void checkPlacementsToLoad(int index) {
        if (loadsInProgress > 0) {
            Log.d("wordsearch", "mediation log: max: video: in load fn - load already in progress:" + loadsInProgress);
            return;
        }

        Log.d("wordsearch", "mediation log: max: call checkRewardedPlacementsToLoadAd from load");
        PlacementManager.removeAdPlacements(index);
    }

    /**
     * Starts a load for the unit only if its placement has a slot index, init has run, and that
     * slot has no outstanding load.
     */
    public void loadAdIfAllowed(AdUnit adUnit) {
        int index = PlacementManager.getIndexForPlacement(adUnit);

        Log.i("wordsearch", "mediation log: max: video load call java side:" + index + " - " + adUnit.getPlacement() + " - " + adUnit.getAdUnitId());
        if (index == -1) {
            return;
        }

        if (!initialized) {
            return;
        }

        if (loadingPerPlacement[index] > 0) {
            return;
        }

        notifyDisplayFailed(adUnit);
    }

    /**
     * Applies only when the price floor is off, the bridge allows reloads, and the closed ad was
     * not VIDEO_1. In that case VIDEO_1's ad is rebuilt and loaded again, unless it is missing or
     * already loading.
     */
    public void reloadFallbackAd(AdUnit currentAd) {
        if (!isPriceFloorEnabled() && MediationBridge.instance.isRvReloadEnabled()
                && !currentAd.getPlacement().equals("VIDEO_1")) {

            AdUnit fallbackAdUnit = adUnits.get("VIDEO_1");
            if (fallbackAdUnit == null) {
                return;
            }

            MaxRewardedAd fallbackAd = loadedAds.get(fallbackAdUnit.getAdUnitId());
            int fallbackIndex = PlacementManager.getIndexForPlacement(fallbackAdUnit);

            if (fallbackAd == null || loadingPerPlacement[fallbackIndex] > 0) {
                return;
            }

            fallbackAdUnit.setRevenue(0.0);
            // The old SDK instance is destroyed before createAd replaces its map entry with a
            // fresh one, which is then loaded through notifyDisplayFailed.
            fallbackAd.destroy();
            createAd(fallbackAdUnit);
            notifyDisplayFailed(fallbackAdUnit);
        }
    }

    public void setRewardPending(boolean isRewardPending) {
        rewardPending = isRewardPending;
    }

    /**
     * The argument is a placement key. Screen and puzzle info are handed to the bridge first, and
     * rewardPending is cleared. Returning true means the show was posted to the UI thread, not
     * that the ad actually displayed. If the ad is unavailable, a view error is tracked and false
     * is returned.
     */
    public boolean showRewardedVideo(String adUnitId, String screen, String puzzleInfo) {
        MediationBridge.instance.setScreen(screen);
        MediationBridge.instance.setPuzzleInfo(puzzleInfo);

        rewardPending = false;

        AdUnit adUnit = adUnits.get(adUnitId);
        try {
            if (isAvailable(adUnitId)) {
                Log.d("wordsearch", "mediation log: max: video: showing rewarded video for " + adUnitId);

                MediationBridge.instance.getActivity().runOnUiThread(() -> showAdNow(adUnit));

                return true;
            } else {
                trackAdEventDetail(adUnit, "view_error", "", NativeBridge.isOnline() + "",
                        adUnit.getAdUnitId());
            }
        } catch (Exception e) {
            trackAdEvent(adUnit, "exception", "", "");
            Log.d("wordsearch", "mediation log: max: video: exception when showing rewarded video -> " + e.getMessage());
            e.printStackTrace();

            ErrorReporter.reportException(e);
        }

        return false;
    }
    /////////////////////////////////////////////////////////////////////
    // MAX LISTENERS CALLBACKS
    /////////////////////////////////////////////////////////////////////


    // Rewarded Video Listener
    @Override
    public void onAdClicked(final MaxAd ad) {
        Log.d("wordsearch", "mediation log: max: video: " + ad.getPlacement() + ": clicked");
    }

    @Override
    public void onAdDisplayed(final MaxAd ad) {
        Log.d("wordsearch", "mediation log: max: video: " + ad.getPlacement() + ": onAdDisplayed, network " + ad.getNetworkName());
        // SDK callbacks carry the unit id, so the unit is resolved through id, then placement,
        // then unit; an unknown id is ignored.
        AdUnit adUnit = instance2.lookupAdUnit(ad.getAdUnitId());

        if (adUnit == null) {
            return;
        }

        // Memory sampling on display happens only when the bridge's view switch is on; the counter
        // still advances in every case.
        if (MediationBridge.instance.isViewSwitch() && (displayedCounter == -1 ||
                displayedCounter > MediationBridge.instance.getUndersamplingRate())) {
            trackMemoryUsage();
            displayedCounter = 0;
        }

        displayedCounter++;
        trackPlaybackEvent(adUnit.getPlacement(), "start");
    }

    @Override
    public void onAdHidden(final MaxAd ad) {
        AdUnit adUnit = instance2.lookupAdUnit(ad.getAdUnitId());

        if (adUnit == null) {
            return;
        }

        // Seconds since the video started, or since the last grant if that happened more recently.
        long deltaRewardTime = NativeBridge.getSeconds() - lastRewardTime;
        Log.d("wordsearch", "mediation log: max: video: " + ad.getPlacement() + ": video closed, " + deltaRewardTime);

        // if the viewer saw the end of the ad then grant reward
        if ((seenCompletely && deltaRewardTime >= 5) || deltaRewardTime > 15 || (seenCompletely
                && adUnit.getGrantMode() == 1)) {

            Log.d("wordsearch", "mediation log: max: video: " + ad.getPlacement() + ": video seen completely, so granting reward");
            seenCompletely = false;

            lastRewardTime = NativeBridge.getSeconds();
            String track = adUnit.getAdUnitId() + "@" + ad.getNetworkPlacement();
            trackAdEventDetail(adUnit, "grant", ad.getAdReviewCreativeId(),
                    ad.getNetworkName(), track);
            PlacementManager.notifyRewardGranted();
        } else {
            PlacementManager.notifyAdDismissed("");
        }

        if (hiddenCounter == -1 || hiddenCounter > MediationBridge.instance.getUndersamplingRate()) {
            trackMemoryUsage();
            hiddenCounter = 0;
        }

        hiddenCounter++;
        trackPlaybackEvent(adUnit.getPlacement(), "end");

        // After a close, playback is marked over, the VIDEO_1 fallback may be rebuilt, and a new
        // load for this unit is requested.
        videoPlaying = false;

        if (MediationBridge.instance.isInterstitialEnabled()) {
            reloadFallbackAd(adUnit);
        }

        resetShownFlags();

        instance2.notifyDisplayFailed(adUnit);
    }

    /**
     * Does nothing for a null unit or one whose placement has no slot index.
     */
    private void releasePlacementSlot(AdUnit adUnit) {
        int index = adUnit == null ? -1 : PlacementManager.getIndexForPlacement(adUnit);
        if (index != -1) {
            loadingPerPlacement[index]--;
        }
    }

    @Override
    public void onAdLoadFailed(final String adUnitId, final MaxError error) {
        // The global count drops first, before any early return, so every finished request frees
        // it whether or not the unit is still valid.
        loadsInProgress--;
        AdUnit adUnit = lookupAdUnit(adUnitId);

        if (!isValidAdUnit(adUnitId)) {
            // adUnit may be null here when the id is unknown, so this log uses only the id. A unit
            // whose id was replaced still releases its placement's load slot.
            Log.d("wordsearch", "mediation log: max: video: load failure - of invalid adUnit - " + adUnitId);
            releasePlacementSlot(adUnit);
            return;
        }

        Log.d("wordsearch", "mediation log: max: video: " + adUnit.getPlacement() + ": load failure - " + adUnitId + " - " + error.toString());
        int index = PlacementManager.getIndexForPlacement(adUnit);
        if (index != -1) {
            loadingPerPlacement[index]--;
        }

        String track = adUnit.getAdUnitId() + "@";
        if (error.getWaterfall() != null) {
            track = track + error.getWaterfall().getName();
        }

        trackAdEventDetail(adUnit, "load_fail", adUnit.getLoadCount() + "",
                error.toString().substring(0, Math.min(50, error.toString().length())), track);
        String extra = "ad_tracking_max-" + adUnit.getAdType() + "-load_fail";
        TrackingManager.sendTracking("exception", "", error.toString(), extra, "", "", "", "", "");
        updateLoadStatus(false, adUnit);
        adUnit.onLoadFail();

        // The delay doubles with each retry and is capped at 2^6 seconds. A retry count of 0 waits
        // 1000 ms, a count of 3 waits 8000 ms, and 10 or more waits 64000 ms.
        long retryDelay = TimeUnit.SECONDS.toMillis
                ((long) Math.pow(2, Math.min(6, adUnit.getRetryCount())));

        Log.d("wordsearch", "mediation log: max: video: " + adUnit.getPlacement() + ": load failure, retry after: " + retryDelay + " " + adUnit.getRetryCount());

        // new Handler() binds to the looper of the thread delivering this callback. The retry goes
        // back through notifyDisplayFailed, which raises both counters again.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String track = adUnit.getAdUnitId() + "@";
                if (error.getWaterfall() != null) {
                    track = track + error.getWaterfall().getName();
                }

                trackAdEventDetail(adUnit, "retry", adUnit.getRetryCount() + "", "", track);
                notifyDisplayFailed(adUnit);
            }
        }, retryDelay);
    }

    @Override
    public void onAdLoaded(final MaxAd ad) {
        Log.i("wordsearch", "mediation log: checking onAdLoaded rewarded");

        // As in onAdLoadFailed, the global count is lowered before the stale-id check.
        loadsInProgress--;
        String adUnitId = ad.getAdUnitId();
        AdUnit adUnit = lookupAdUnit(adUnitId);

        if (!isValidAdUnit(adUnitId)) {
            // As in onAdLoadFailed, adUnit may be null here, so this log uses only the id.
            Log.d("wordsearch", "mediation log: max: video: load success - of invalid adUnit - " + adUnitId);
            releasePlacementSlot(adUnit);
            return;
        }

        // Reached only if the id is valid but lookupAdUnit still fails; this is recorded as a
        // debug event and nothing else happens.
        if (adUnit == null) {
            TrackingManager.sendTracking("debug", "ad_tracking", "w2e", "loaded", "ad_unit_null", "", "", "", "");
            return;
        }

        if (loadedCounter == -1 || loadedCounter > MediationBridge.instance.getUndersamplingRate()) {
            trackMemoryUsage();
            loadedCounter = 0;
        }

        loadedCounter++;
        adUnit.onLoadSuccess();
        // The loaded ad's revenue is stored on the unit; showAdNow resets it to 0.0 once a view is
        // requested.
        adUnit.setRevenue(ad.getRevenue());

        int index = PlacementManager.getIndexForPlacement(adUnit);
        if (index != -1) {
            loadingPerPlacement[index]--;
        }

        adUnit.onLoadComplete();
        MaxRewardedAd maxAd = loadedAds.get(adUnitId);
        if (maxAd == null) {
            return;
        }

        // A finished load whose ad still reports not ready is tracked as "load_s_fail" instead of
        // "load".
        boolean isAvailable = maxAd.isReady();

        String event = "load";
        if (!isAvailable) {
            Log.d("wordsearch", "mediation log: max: video: " + adUnit.getPlacement() + ": load success - resetting to default - " + adUnitId);
            event = "load_s_fail";
        }

        Log.d("wordsearch",
                "mediation log: max: video: " + adUnit.getPlacement() + ": load success - " + adUnitId + " is available " +
                        isAvailable + " " + ad.getRevenue());
        updateLoadStatus(isAvailable, adUnit);

        String extra = adUnit.getLoadCount() + "@" + adUnit.getLoadTime() + "@" + adUnit.getRequestCount();
        String track = adUnit.getAdUnitId() + "@" + ad.getNetworkPlacement() + "@";
        if (ad.getWaterfall() != null) {
            track = track + ad.getWaterfall().getName();
        }

        String revenue = ad.getNetworkName() + "@";
        try {
            Formatter formatter = new Formatter();
            formatter.format("%.6f", ad.getRevenue());

            revenue += formatter.toString();
            formatter.close();
        } catch (Exception e) {
            ErrorReporter.reportException(e);
        }

        trackAdEventDetail(adUnit, event, extra, revenue, track);
        trackAdEventDetail(adUnit, "load_status", "", adUnit.getPlacement(), track);
        adUnit.onLoadTracked();
    }

    @Override
    public void onAdCollapsed(MaxAd ad) {

    }

    @Override
    public void onAdExpanded(MaxAd ad) {

    }

    @Override
    public void onAdDisplayFailed(final MaxAd ad, MaxError error) {
        Log.d("wordsearch", "mediation log: max: video: " + ad.getPlacement() + ": playback error,"
                + ad.getAdUnitId() + error.toString());
        // A display failure changes none of the counters here; the retry is left to the bridge.
        MediationBridge.retryViewFailRewardedVideo();
    }

    @Override
    public void onRewardedVideoCompleted(final MaxAd ad) {
        AdUnit adUnit = instance2.lookupAdUnit(ad.getAdUnitId());

        if (adUnit == null) {
            return;
        }

        String track = adUnit.getAdUnitId() + "@" + ad.getNetworkPlacement() + "@";
        if (ad.getWaterfall() != null) {
            track = track + ad.getWaterfall().getName();
        }

        trackAdEventDetail(adUnit, "video_completed", ad.getAdReviewCreativeId(), ad.getNetworkName(),
                track);
    }

    @Override
    public void onRewardedVideoStarted(final MaxAd ad) {
        // Resets the completion flag and starts the timer that onAdHidden compares against for the
        // grant decision.
        seenCompletely = false;
        lastRewardTime = NativeBridge.getSeconds();
        videoPlaying = true;

        Log.d("wordsearch", "mediation log: max: video: " + ad.getPlacement() + ": started, video seen completely: " + seenCompletely);
        AdUnit adUnit = instance2.lookupAdUnit(ad.getAdUnitId());

        if (adUnit == null) {
            return;
        }

        trackVideoStart(adUnit);
    }

    @Override
    public void onUserRewarded(final MaxAd ad, final MaxReward maxReward) {
        // Set before the unit lookup, so the flag is recorded even when the id cannot be resolved.
        seenCompletely = true;
        Log.d("wordsearch", "mediation log: max: onUserRewarded: " + ad.getPlacement() + ": video completed, video seen " +
                "completely: " + seenCompletely);
        AdUnit adUnit = instance2.lookupAdUnit(ad.getAdUnitId());

        if (adUnit == null) {
            return;
        }

        String track = adUnit.getAdUnitId() + "@" + ad.getNetworkPlacement() + "@";
        if (ad.getWaterfall() != null) {
            track = track + ad.getWaterfall().getName();
        }

        trackAdEventDetail(adUnit, "grant_approved", ad.getAdReviewCreativeId(),
                ad.getNetworkName(), track);
    }

    /**
     * Ignored before init. Creates an ad for the new id and maps it, then replaces the unit stored
     * under its placement. The old id keeps its mapping entry, so lookupAdUnit still resolves it
     * to the new unit.
     */
    public void updateAdUnit(AdUnit adUnit) {
        if (!initialized) {
            return;
        }

        createAd(adUnit);
        placementToUnitId.put(adUnit.getAdUnitId(), adUnit.getPlacement());
        adUnits.put(adUnit.getPlacement(), adUnit);
    }

    @Override
    public void notifyDisplayFailed(AdUnit adUnit) {
        try {
            PlacementManager.runGarbageCollection();
        } catch (java.lang.NoSuchMethodError ignore) {
        }

        if (!initialized) {
            return;
        }

        try {
            Log.d("wordsearch", "mediation log: max: video: " + adUnit.getPlacement() + ": is loading " + adUnit.getAdUnitId());
            MaxRewardedAd ad = loadedAds.get(adUnit.getAdUnitId());

            // No load is started when the ad is already ready and the placement's state in
            // PlacementManager is false.
            if (ad != null && ad.isReady() && !PlacementManager.placementStates.get(adUnit.getPlacement())) {
                Log.d("wordsearch", "mediation log: max: video: " + adUnit.getPlacement() + ": rewarded video not loading - playing or " +
                        "present:" + adUnit.getAdUnitId() + " - " + isVideoPlaying());
                return;
            }

            // Both counters are raised before loadAdNow is posted; onAdLoaded or onAdLoadFailed
            // lowers them again.
            loadsInProgress++;
            int index = PlacementManager.getIndexForPlacement(adUnit);
            if (index != -1) {
                loadingPerPlacement[index]++;
            }

            trackDebugEvent(adUnit, loadsInProgress + "");
            MediationBridge.instance.getActivity().runOnUiThread(() -> loadAdNow(adUnit));
        } catch (Exception e) {
            Log.d("wordsearch", "mediation log: max: video: " + adUnit.getPlacement() + ": exception when loading video " + adUnit.getAdUnitId());
            trackAdEvent(adUnit, "exception", "" + e.getMessage(), "");
            e.printStackTrace();

            ErrorReporter.reportException(e);
        }
    }

    // Utils
    @Override
    public AdUnit lookupAdUnit(String adUnitId) {
        try {
            String placement = placementToUnitId.get(adUnitId);
            return adUnits.get(placement);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
