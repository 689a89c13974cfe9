/*
 * Manages AppLovin MAX rewarded video ads for a set of named placements, each described by an
 * AdUnit, through static state shared by every method. Callers first call setActivity, register
 * units with initAdUnit, then call init, which creates one SDK ad per ad unit id and starts
 * loading. Loads go through checkAndLoad, which bumps a global in-progress counter and a
 * per-placement counter before posting loadAd to the UI thread, and the load callbacks decrement
 * both. The remaining callbacks track playback, decide on close whether to grant the reward, and
 * queue the next load, with failed loads retried after an exponential delay.
 */
package in.mellavo.common.max;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.ads.MaxRewardedAd;

import in.mellavo.AdsGameSpecific;
import in.mellavo.GameSpecific;
import in.mellavo.common.AdUnit;
import in.mellavo.common.Analytics;
import in.mellavo.common.PSAds;
import in.mellavo.common.PSUtil;
import in.mellavo.common.Track;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class PSMaxRewardedVideos {
    /**
     * Used both to create the SDK ad instances and to post load and show calls to the UI thread,
     * so it must be set before init.
     */
    private static Activity activity;
    private static boolean isInitDone = false;
    /**
     * Counts loads started by checkAndLoad across all placements; load and getBids start nothing
     * while it is above zero.
     */
    private static int loadInProgressCount = 0;
    /**
     * Set by onUserRewarded and read by onAdHidden to decide whether closing the video earns the
     * reward.
     */
    public static boolean videoSeenCompletely = false;
    public static long videoStartedTime = 0;
    private static boolean isPlacementPlaying = false;
    /**
     * Per-placement in-flight load counts, indexed by AdsGameSpecific.getIndexForPlacementName, so
     * valid indexes are 0 to 3; an index of -1 means the placement is not tracked here.
     */
    private static int[] loadInProgressArr = new int[4];
    /**
     * Keyed by ad unit id, unlike adUnitsMap, which is keyed by placement name.
     */
    private static HashMap<String, MaxRewardedAd> maxRewardedVideo = new HashMap<String, MaxRewardedAd>();
    /**
     * Keyed by placement name; a true value makes checkAndLoad rebuild the SDK instance before
     * loading.
     */
    private static HashMap<String, Boolean> updateRewardedVideo = new HashMap<String, Boolean>();
    /**
     * Entries are added and never removed, so an id replaced by updateAdUnit still maps to its
     * placement name.
     */
    private static HashMap<String, String> adUnitToPlacement = new HashMap<String, String>();
    private static HashMap<String, AdUnit> adUnitsMap = new HashMap<String, AdUnit>();
    private static String keywords = null;

    public static void setActivity(Activity act) {
        activity = act;
    }

    public static void initAdUnit(AdUnit adUnit){
        adUnitsMap.put(adUnit.getName(), adUnit);
    }

    public static void init(){
        // Every registered unit gets its SDK instance before isInitDone is set, because
        // checkAndLoad and isPlacementAvailable look instances up by id and return early until the
        // flag is set.
        Iterator<Map.Entry<String, AdUnit>> hmIterator = adUnitsMap.entrySet().iterator();
        while (hmIterator.hasNext()) {
            Map.Entry<String, AdUnit> mapElement = hmIterator.next();
            AdUnit adUnit = mapElement.getValue();
            initAdUnitHelper(adUnit);
            adUnitToPlacement.put(adUnit.getAdUnitId(), adUnit.getName());
        }
        isInitDone = true;
        getBids(0);
    }

    private static void initAdUnitHelper(AdUnit adUnit) {
        // The listeners are the object returned by GameSpecific.getActivity(), so SDK events reach
        // that object rather than this class directly.
        MaxRewardedAd rewardedAd = MaxRewardedAd.getInstance(adUnit.getAdUnitId(),activity);
        rewardedAd.setRevenueListener(GameSpecific.getActivity());
        rewardedAd.setListener(GameSpecific.getActivity());
        maxRewardedVideo.put(adUnit.getAdUnitId(), rewardedAd);
        // Resets the rebuild flag, so a rebuild inside checkAndLoad does not repeat on the next
        // load.
        updateRewardedVideo.put(adUnit.getName(), false);
    }

    /**
     * Compares against the current units only, so an id that updateAdUnit has replaced returns
     * false even though isRewardedVideoAdUnit still returns true for it.
     */
    public static boolean isAdUnitInUse(String adUnitId){
        Iterator<Map.Entry<String, AdUnit>> hmIterator = adUnitsMap.entrySet().iterator();
        while (hmIterator.hasNext()) {
            Map.Entry<String, AdUnit> mapElement = hmIterator.next();
            AdUnit adUnit = mapElement.getValue();
            if(adUnitId.equals(adUnit.getAdUnitId())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isRewardedVideoAdUnit(String adUnitId) {
        return adUnitToPlacement.containsKey(adUnitId);
    }

    /**
     * Resolves in two steps, id to placement name to AdUnit; for a replaced id this yields the
     * placement's current unit, and for an unknown id it returns null.
     */
    public static AdUnit getAdUnitForAdUnitId(String adUnitId) {
        try {
            String placement = adUnitToPlacement.get(adUnitId);
            AdUnit adUnit = adUnitsMap.get(placement);
            return adUnit;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns true only when a load was queued; false means not initialised, the ad was already
     * ready and no forced load was asked for, or an exception was caught.
     */
    public static boolean checkAndLoad(AdUnit adUnit) {
        try {
            // A NoSuchMethodError from this call is swallowed so that loading still goes ahead.
            AdsGameSpecific.cleanGarbageBeforeAdLoad();
        } catch (NoSuchMethodError e) {

        }

        if(!isInitDone){
            return false;
        }
        try {
            Log.d("wordsearch", "max log: video: "+adUnit.getName()+": is loading "+adUnit.getAdUnitId());
            MaxRewardedAd rewardedAd = maxRewardedVideo.get(adUnit.getAdUnitId());
            // A forced load for the placement reloads even when an ad is already ready.
            if(!rewardedAd.isReady() || AdsGameSpecific.adLoadForced.get(adUnit.getName())) {
                // Both counters are raised here, before the UI-thread post, so a call made before
                // the load starts already sees it as in flight; onAdLoaded and onAdLoadFailed
                // lower them.
                loadInProgressCount++;
                int placementIndex = AdsGameSpecific.getIndexForPlacementName(adUnit);
                if(placementIndex != -1) {
                    loadInProgressArr[placementIndex]++;
                }
                PSAds.sendDebugAdTrackingWithAdUnitId(adUnit, ""+loadInProgressCount);
                // called on main thread
                activity.runOnUiThread(() -> {
                    String placementName = adUnit.getName();
                    // The SDK instance is re-fetched after the optional rebuild, so the load runs
                    // on the current instance.
                    if (updateRewardedVideo.containsKey(placementName) && updateRewardedVideo.get(placementName)) {
                        initAdUnitHelper(adUnit);
                    }
                    MaxRewardedAd m = maxRewardedVideo.get(adUnit.getAdUnitId());
                    adUnit.setAdRequestTime();
                    m.loadAd();
                    Log.d("wordsearch", "max log: video: "+adUnit.getName()+": request video");
                    PSMaxAds.sendAdTrackingWithAdUnitId(adUnit, "request", ""+PSUtil.isOnline(), ""+adUnit.getRetryAttempt());
                });
                return true;
            }
            Log.d("wordsearch", "max log: video: "+adUnit.getName()+": rewarded video not loading - playing or present:"+adUnit.getAdUnitId()+" - "+getIsPlacementPlaying());
        } catch (Exception e) {
            Log.d("wordsearch", "max log: video: "+adUnit.getName()+": exception when loading video "+adUnit.getAdUnitId());
            PSMaxAds.sendAdTrackingWithAdUnitId(adUnit, "exception", ""+e.getMessage(), "");
            e.printStackTrace();
            Analytics.logException(e);
        }
        return false;
    }

    /**
     * The guard is global: one pending load on any placement blocks this call for all placements.
     */
    public static void load(int psAdType){
        if(loadInProgressCount > 0) {
            Log.d("wordsearch", "max log: video: in load fn - load already in progress:" + loadInProgressCount);
            return;
        }

        Log.d("wordsearch", "max log: call checkRewardedPlacementsToLoadAd from load");
        AdsGameSpecific.checkRewardedPlacementsToLoadAd(psAdType);
    }

    /**
     * Counts registered units whose ad is not ready; for example, three units with one ready ad
     * return 2.
     */
    public static int checkVideosToLoadCount() {
        int count = 0;
        Iterator<Map.Entry<String, AdUnit>> hmIterator = adUnitsMap.entrySet().iterator();
        while (hmIterator.hasNext()) {
            Map.Entry<String, AdUnit> mapElement = hmIterator.next();
            AdUnit adUnit = mapElement.getValue();
            MaxRewardedAd rewardedAd = maxRewardedVideo.get(adUnit.getAdUnitId());
            if (!rewardedAd.isReady()) {
                count++;
            }
        }
        Log.d("wordsearch", "max log: video: checkVideosToLoadCount: "+count);
        return count;
    }

    /**
     * The placementType argument is the placement name used as the key of adUnitsMap; an unknown
     * name leaves adUnit null, and the resulting exception is caught and reported as false.
     */
    public static boolean isPlacementAvailable(String placementType) {
        if(!isInitDone) {
            return false;
        }
        AdUnit adUnit = adUnitsMap.get(placementType);
        try {
            MaxRewardedAd rewardedAd = maxRewardedVideo.get(adUnit.getAdUnitId());
            if(rewardedAd == null){
                return false;
            }
            return rewardedAd.isReady();
        } catch (Exception e) {
            PSMaxAds.sendAdTrackingWithAdUnitId(adUnit, "exception", "", "");
            Log.d("wordsearch", "max log: video: is video available exception "+ e.getMessage());
            e.printStackTrace();
            Analytics.logException(e);
            return false;
        }
    }

    /**
     * Stores screen and puzzle info in PSAds before showing, so that state is set before any
     * display callback fires.
     */
    public static boolean showPlacement(String placementType, String screen, String puzzleInfo) {
        PSAds.screen = screen;
        PSAds.puzzleInfo = puzzleInfo;
        AdUnit adUnit = adUnitsMap.get(placementType);
        try{
            if (isPlacementAvailable(placementType)) {
                Log.d("wordsearch", "max log: video: showing rewarded video for "+placementType);
                activity.runOnUiThread(() -> {
                    try {
                        MaxRewardedAd rewardedAd = maxRewardedVideo.get(adUnit.getAdUnitId());
                        // The unit name is passed as the SDK placement, which the callbacks read
                        // back through maxAd.getPlacement().
                        rewardedAd.showAd(adUnit.getName());
                    } catch (Exception e1) {
                        Log.d("wordsearch", "max log: exception when showing video, " + e1.getMessage());
                        e1.printStackTrace();
                    }
                });
                // True means the show was queued on the UI thread; an exception thrown there is
                // only logged and cannot change this result.
                return true;
            } else {
                PSMaxAds.sendAdTrackingWithAdUnitId(adUnit, "view_error", "", "");
            }
        } catch (Exception e) {
            PSMaxAds.sendAdTrackingWithAdUnitId(adUnit, "exception", "", "");
            Log.d("wordsearch", "max log: video: exception when showing rewarded video -> "+ e.getMessage());
            e.printStackTrace();
            Analytics.logException(e);
        }
        return false;
    }

    /**
     * Ignored before init; afterwards it rebuilds the SDK instance for the new id and replaces the
     * unit under its name, while the old id keeps its mapping so late callbacks for it can still
     * be routed.
     */
    public static void updateAdUnit(AdUnit adUnit) {
        if(!isInitDone) {
            return;
        }
        initAdUnitHelper(adUnit);
        adUnitToPlacement.put(adUnit.getAdUnitId(), adUnit.getName());
        adUnitsMap.put(adUnit.getName(), adUnit);

    }

    public static HashMap<String, AdUnit> getAdUnitsMap() { return adUnitsMap; }
    /**
     * Returns false only when a load is already in progress, and true after handing off to load.
     */
    public static boolean getBids(int psAdType) {

        if(loadInProgressCount > 0) {
            Log.i("wordsearch", "max log: video: load already in progress:" + loadInProgressCount);
            return false;
        }

        load(psAdType);
        return true;
    }
    public static void loadAdForPlacement(AdUnit adUnit) {
        int placementIndex = AdsGameSpecific.getIndexForPlacementName(adUnit);
        Log.i("wordsearch", "max log: video load call java side:"+placementIndex+" - "+adUnit.getName()+" - "+adUnit.getAdUnitId());
        // Untracked placements, calls made before init and placements that already have a load in
        // flight are all skipped, so this starts at most one load per placement at a time.
        if(placementIndex == -1) {
            return;
        }

        if(!isInitDone) {
            return;
        }

        if(loadInProgressArr[placementIndex] > 0) {
            return;
        }

        checkAndLoad(adUnit);
    }
    public static boolean getIsPlacementPlaying() { return isPlacementPlaying;}
    public static void setKeywords(String k) { keywords = k; }

    //
    // MaxAdListener callbacks
    //
    public static void onAdLoaded(final MaxAd maxAd) {
        // The global counter is lowered first, for both current and replaced ad units, to match
        // the increment made in checkAndLoad.
        loadInProgressCount--;
        String adUnitId = maxAd.getAdUnitId();
        AdUnit adUnit = getAdUnitForAdUnitId(adUnitId);

        // A load for a replaced id only releases its placement counter and is not reported as
        // available.
        if(!isAdUnitInUse(adUnitId)) {
            Log.d("wordsearch", "max log: video: "+adUnit.getName()+": "+adUnit.getName()+": load success - of invalid adUnit - "+adUnitId);
            int placementIndex = AdsGameSpecific.getIndexForPlacementName(adUnit);
            if(placementIndex != -1) {
                loadInProgressArr[placementIndex]--;
            }
            return;
        }

        if(adUnit == null) {
            Track.trackCounter("debug", "ad_tracking", "w2e", "loaded", "ad_unit_null", "", "", "", "");
            return;
        }

        adUnit.setAdLoadTime();

        // mark load complete
        int placementIndex = AdsGameSpecific.getIndexForPlacementName(adUnit);
        if(placementIndex != -1) {
            loadInProgressArr[placementIndex]--;
        }
        // Resetting the retry count means the next failure backs off from 2 seconds again.
        adUnit.resetRetryAttempt();

        String videoLoaded = "load";
        MaxRewardedAd maxRewardedAd = maxRewardedVideo.get(adUnitId);
        boolean isVideoLoaded = maxRewardedAd.isReady();
        // The SDK reported success but the ad is not ready, so it is tracked as "load_s_fail" and
        // the placement is marked unavailable.
        if(!isVideoLoaded) {
            videoLoaded = "load_s_fail";
            Log.d("wordsearch", "max log: video: "+adUnit.getName()+": load success - resetting to default - "+adUnitId);
        }

        Log.d("wordsearch", "max log: video: "+adUnit.getName()+": load success - "+adUnitId+" is available "+isVideoLoaded);
        PSAds.updatePlacementLoadStatus(isVideoLoaded, adUnit);
        PSMaxAds.sendAdTrackingWithAdUnitId(adUnit, videoLoaded, maxAd.getNetworkName(), ""+adUnit.getAdTimeToLoad());
    }

    public static void onAdLoadFailed(final String adUnitId, final MaxError maxError) {
        // Mirrors onAdLoaded: the counters are lowered before the replaced-id check so the failed
        // request stops blocking new loads.
        loadInProgressCount--;
        AdUnit adUnit = getAdUnitForAdUnitId(adUnitId);

        if(!isAdUnitInUse(adUnitId)){
            Log.d("wordsearch", "max log: video: "+adUnit.getName()+": load failure - of invalid adUnit - "+adUnitId);
            int placementIndex = AdsGameSpecific.getIndexForPlacementName(adUnit);
            if(placementIndex != -1) {
                loadInProgressArr[placementIndex]--;
            }
            return;
        }

        Log.d("wordsearch", "max log: video: "+adUnit.getName()+": load failure - "+adUnitId+" - " + maxError.toString());

        // mark load complete
        int placementIndex = AdsGameSpecific.getIndexForPlacementName(adUnit);
        if(placementIndex != -1) {
            loadInProgressArr[placementIndex]--;
        }

        String errorText = maxError.toString();
        // Only the first 50 characters of the error are sent; Math.min keeps shorter texts whole,
        // so a 30-character error is sent as is.
        PSMaxAds.sendAdTrackingWithAdUnitId(adUnit, "load_fail", errorText.substring(0, Math.min(50, errorText.length())), ""+adUnit.getAdTimeToLoad());
        PSAds.updatePlacementLoadStatus(false, adUnit);

        // retry with exponential backoff, capped at 2^6 seconds
        adUnit.incRetryAttempt();
        // The attempt count is raised first, so the first failure waits 2^1 = 2 seconds (2000 ms),
        // the third waits 8000 ms, and from the sixth on the exponent stays at 6, which gives
        // 64000 ms.
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, adUnit.getRetryAttempt())));
        Log.d("wordsearch", "max log: video: "+adUnit.getName()+": load failure, retry after: "+delayMillis+" "+adUnit.getRetryAttempt());
        // The retry runs through checkAndLoad, so it is skipped if an ad became ready in the
        // meantime, unless a forced load is set for the placement.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                checkAndLoad(adUnit);
            }
        }, delayMillis);

    }

    public static void onAdDisplayFailed(final MaxAd maxAd, final MaxError maxError) {
        Log.d("wordsearch", "max log: video: "+maxAd.getPlacement()+": playback error,"+maxAd.getAdUnitId()+maxError.toString());
        AdUnit adUnit = getAdUnitForAdUnitId(maxAd.getAdUnitId());
        // A failed display starts a reload at once; checkAndLoad loads only if the ad is not ready
        // or a forced load is set for the placement.
        checkAndLoad(adUnit);
        String errorText = maxError.toString();
        PSMaxAds.sendAdTrackingWithAdUnitId(getAdUnitForAdUnitId(maxAd.getAdUnitId()), "view_fail", ""+errorText.substring(0, Math.min(50, errorText.length())), ""+adUnit.getAdTimeToShow());
    }

    public static void onAdDisplayed(final MaxAd maxAd) {
        Log.d("wordsearch", "max log: video: "+ maxAd.getPlacement()+": onAdDisplayed, network "+maxAd.getNetworkName());
        AdUnit adUnit = getAdUnitForAdUnitId(maxAd.getAdUnitId());
        PSMaxAds.sendAdTrackingWithAdUnitId(getAdUnitForAdUnitId(maxAd.getAdUnitId()), "view", ""+PSUtil.isOnline(), ""+adUnit.getAdTimeToShow());

        try {
            // A failure while sending creative details is caught here so it cannot affect the view
            // event already sent.
            PSMaxAds.sendAdTrackingCreative(getAdUnitForAdUnitId(maxAd.getAdUnitId()), maxAd.getCreativeId(), maxAd.getNetworkName(), maxAd.getNetworkPlacement(), "", ""+maxAd.getRevenue());
        } catch (Exception e) {
            e.printStackTrace();
            Analytics.logException(e);
        }
    }

    public static void onAdClicked(final MaxAd maxAd) {
        Log.d("wordsearch", "max log: video: "+ maxAd.getPlacement()+": clicked");
        AdUnit adUnit = getAdUnitForAdUnitId(maxAd.getAdUnitId());
        PSAds.updateForAdClick(adUnit);
        PSMaxAds.sendAdTrackingWithAdUnitId(adUnit, "click", maxAd.getCreativeId(), maxAd.getNetworkName());
    }

    public static void onAdExpanded(final MaxAd maxAd) {

    }

    public static void onAdCollapsed(final MaxAd maxAd) {

    }

    public static void onAdHidden(final MaxAd maxAd) {
        // Elapsed time uses PSUtil.getCurrentTimestamp units, measured from
        // onRewardedVideoStarted.
        long durationSinceStart = PSUtil.getCurrentTimestamp() - videoStartedTime;
        Log.d("wordsearch", "max log: video: "+ maxAd.getPlacement()+": video closed, "+durationSinceStart);
        // The reward is granted if the SDK marked the video as rewarded and at least 5 units have
        // passed, or if more than 15 units have passed in any case: rewarded after 6 units grants,
        // not rewarded after 16 grants, and not rewarded after 10 only reports the close.
        if((videoSeenCompletely && durationSinceStart >= 5) || durationSinceStart > 15){
            Log.d("wordsearch", "max log: video: "+ maxAd.getPlacement()+": video seen completely, so granting reward");
            // Both values are reset after a grant, so a second close with no new start cannot
            // grant again.
            videoSeenCompletely = false;
            videoStartedTime = PSUtil.getCurrentTimestamp();
            AdsGameSpecific.grantVideoReward();
        } else {
            AdsGameSpecific.rewardedVideoClosed();
        }

        AdUnit adUnit = getAdUnitForAdUnitId(maxAd.getAdUnitId());
        checkVideosToLoadCount();
        PSMaxAds.sendAdTrackingWithAdUnitId(adUnit, "close", maxAd.getCreativeId(), maxAd.getNetworkName());
        // The playing flag is cleared before new loads are requested; getBids delegates only if no
        // load is pending, and checkAndLoad then loads this unit if its ad is not ready or a
        // forced load is set.
        isPlacementPlaying = false;
        getBids(adUnit.getPsAdType());
        checkAndLoad(adUnit);
    }

    public static void onRewardedVideoStarted(final MaxAd maxAd) {
        // Resets the completion flag for this play so that a reward from an earlier video does not
        // carry over to onAdHidden.
        videoSeenCompletely = false;
        videoStartedTime = PSUtil.getCurrentTimestamp();
        isPlacementPlaying = true;
        Log.d("wordsearch", "max log: video: "+ maxAd.getPlacement()+": started, video seen completely: "+videoSeenCompletely);
        AdUnit adUnit = getAdUnitForAdUnitId(maxAd.getAdUnitId());
        PSMaxAds.sendAdTrackingWithAdUnitId(adUnit, "view", ""+PSUtil.isOnline(), ""+adUnit.getAdTimeToShow());
        PSAds.updateForAdView(adUnit);
    }

    public static void onRewardedVideoCompleted(final MaxAd maxAd) {
        PSMaxAds.sendAdTrackingWithAdUnitId(getAdUnitForAdUnitId(maxAd.getAdUnitId()), "grant_approved", maxAd.getCreativeId(), maxAd.getNetworkName());
    }

    public static void onUserRewarded(final MaxAd maxAd, final MaxReward maxReward) {
        // Only sets the flag; the reward itself is granted in onAdHidden once the video is closed.
        videoSeenCompletely = true;
        Log.d("wordsearch", "max log: onUserRewarded: "+ maxAd.getPlacement()+": video completed, video seen completely: "+videoSeenCompletely);
        PSMaxAds.sendAdTrackingWithAdUnitId(getAdUnitForAdUnitId(maxAd.getAdUnitId()), "video_completed", maxAd.getCreativeId(), maxAd.getNetworkName());
    }

}
