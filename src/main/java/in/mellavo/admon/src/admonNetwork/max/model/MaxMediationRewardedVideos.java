/*
 * Drives AppLovin MAX rewarded videos: ad units are registered by placement name, init builds one
 * MaxRewardedAd per ad unit id and starts the first load, checkAndLoad requests ads on the UI
 * thread, and the MAX callbacks below track loads, failures, views, clicks, rewards and closes.
 * All state is static and reached through the shared maxRVObj, so every caller sees the same maps
 * and counters. initAdUnit must run before init, and until init has run, loading does nothing and
 * availability is reported as false. A global pending-load count and a per-placement array rise in
 * checkAndLoad and fall in the load callbacks; getBids and load refuse while any load is pending.
 * On close, the reward is decided from the onUserRewarded flag and the elapsed watch time, then
 * new loads are requested.
 */
package in.mellavo.admon.src.admonNetwork.max.model;

import android.os.Handler;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.ads.MaxRewardedAd;

import in.mellavo.AdsGameSpecific;
import in.mellavo.admon.src.admonNetwork.max.MaxMediationProvider;
import in.mellavo.admon.src.model.AdUnit;
import in.mellavo.common.Analytics;
import in.mellavo.common.PSUtil;
import in.mellavo.common.Track;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class MaxMediationRewardedVideos extends MaxMediationProvider {

    /**
     * Shared instance. Every field is static, so all instances would share the same state anyway.
     */
    public static MaxMediationRewardedVideos maxRVObj = new MaxMediationRewardedVideos();

    /**
     * Set only by init. Before that, checkAndLoad, loadAdForPlacement and updateAdUnit return at
     * once and isPlacementAvailable returns false.
     */
    private static boolean isInitDone = false;
    /**
     * Loads requested but not yet answered, across all units. It is incremented in checkAndLoad
     * before the request is posted and decremented at the start of onAdLoaded and onAdLoadFailed;
     * load and getBids do nothing while it is above zero.
     */
    private static int loadInProgressCount=0;
    /**
     * Set by onUserRewarded and cleared when a video starts or a reward is granted; onAdHidden
     * reads it to decide the reward.
     */
    private static boolean videoSeenCompletely = false;
    /**
     * PSUtil timestamp taken when playback starts; onAdHidden subtracts it from the current
     * timestamp and compares the difference with 5 and 15.
     */
    private static long videoStartedTime = 0;
    private static boolean isPlacementPlaying = false;

    /**
     * Pending loads per placement, indexed by AdsGameSpecific.getIndexForPlacementName. Only
     * indices 0 to 3 fit, and callers that check it skip -1.
     */
    private static final int[] loadInProgressArr = new int[4];
    /**
     * Marks the current rewarded video as shown in an interstitial role. showPlacement clears it,
     * so setIsRVShownAsIT must be called after showPlacement to take effect; onAdHidden reads it
     * and then clears it.
     */
    private static boolean isRvShownAsIT = false;

    /**
     * MAX rewarded ad instances keyed by ad unit id. Entries are replaced by initAdUnitHelper but
     * never removed here.
     */
    private static final HashMap<String,MaxRewardedAd> maxRewardedVideo = new HashMap<String,MaxRewardedAd>();
    /**
     * Rebuild flags keyed by placement name. When a flag is true, checkAndLoad recreates the
     * instance before loading; initAdUnitHelper resets it to false.
     */
    private static final HashMap<String,Boolean> updateRewardedVideo = new HashMap<String,Boolean>();
    /**
     * Reverse lookup from ad unit id to placement name, filled by init and updateAdUnit. Old ids
     * stay mapped after a unit's id changes.
     */
    private static final HashMap<String, String> adUnitToPlacement = new HashMap<String,String>();
    /**
     * Registered ad units keyed by placement name; registering the same name again replaces the
     * earlier unit.
     */
    private static final HashMap<String, AdUnit> adUnitsMap = new HashMap<String,AdUnit>();


    /**
     * Only records the unit. No MAX object exists for it until init or updateAdUnit runs.
     */
    public void initAdUnit(AdUnit adUnit)
    {
        adUnitsMap.put(adUnit.getName(), adUnit);
    }

    @Override
    public void init()
    {
        for (Map.Entry<String, AdUnit> mapElement : adUnitsMap.entrySet()) {
            AdUnit adUnit = mapElement.getValue();
            // Each registered unit gets its instance and its id-to-name entry here, so callbacks
            // can be mapped back to an AdUnit.
            initAdUnitHelper(adUnit);
            adUnitToPlacement.put(adUnit.getAdUnitId(), adUnit.getName());
        }
        isInitDone = true;
        Track.trackCounter("ad_tracking_max", "rewarded_video_init", AD_MEDIATION_MAX, "", "", "", "", "", "");
        // With no loads pending yet, this passes through load to
        // AdsGameSpecific.checkRewardedPlacementsToLoadAd, which picks the placements to load.
        getBids(0);
    }

    private void initAdUnitHelper(AdUnit adUnit)
    {
        // One MAX instance per ad unit id, bound to the mediation activity. maxMediationProvider
        // receives the revenue, ad and ad review callbacks, and storing the instance clears the
        // placement's rebuild flag.
        MaxRewardedAd rewardedAd = MaxRewardedAd.getInstance(adUnit.getAdUnitId(), mediation.getMActivity());
        rewardedAd.setRevenueListener(maxMediationProvider);
        rewardedAd.setListener( maxMediationProvider );
        rewardedAd.setAdReviewListener(maxMediationProvider);
        maxRewardedVideo.put(adUnit.getAdUnitId(), rewardedAd);
        updateRewardedVideo.put(adUnit.getName(), false);
    }

    /**
     * Checks the current registered units by a linear scan, unlike isRewardedVideoAdUnit, which
     * also matches old ids kept in adUnitToPlacement. The load callbacks use this difference to
     * detect answers for a replaced id.
     */
    public boolean isAdUnitInUse(String adUnitId)
    {
        for (Map.Entry<String, AdUnit> mapElement : adUnitsMap.entrySet()) {
            AdUnit adUnit = mapElement.getValue();
            if (adUnitId.equals(adUnit.getAdUnitId()))
                return true;
        }
        return false;
    }

    public boolean isRewardedVideoAdUnit(String adUnitId)
    {
        return adUnitToPlacement.containsKey(adUnitId);
    }

    @Override
    public AdUnit getAdUnitForAdUnitId(String adUnitId)
    {
        // Two-step lookup from id to placement name to AdUnit. An unknown id yields null. For an
        // old id, this gives the AdUnit that now holds that name.
        try
        {
            String placement = adUnitToPlacement.get(adUnitId);
            return adUnitsMap.get(placement);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public void checkAndLoad(final AdUnit adUnit) {
        try {
            // A NoSuchMethodError from this hook is swallowed, so the load still goes ahead when
            // the hook can't be called.
            AdsGameSpecific.cleanGarbageBeforeAdLoad();
        }
        catch (java.lang.NoSuchMethodError e)
        {

        }
        if(!isInitDone)
            return;
        try {
            Log.d("wordsearch", "mediation log: max: video: "+ adUnit.getName() + ": is loading " + adUnit.getAdUnitId());
            MaxRewardedAd rewardedAd = maxRewardedVideo.get(adUnit.getAdUnitId());
            // A ready ad is not reloaded unless the game has forced a load for this placement
            // name.
            if (rewardedAd != null && rewardedAd.isReady()) {
                if (!AdsGameSpecific.adLoadForced.get(adUnit.getName())) {
                    Log.d("wordsearch", "mediation log: max: video: "+ adUnit.getName() + ": rewarded video not loading - playing or present:" + adUnit.getAdUnitId() + " - " + getIsPlacementPlaying());
                    return;
                }
            }
            // Both counters are raised before the request is posted, so a load or getBids call
            // made in the meantime already sees the load as pending.
            loadInProgressCount++;
            int idx = AdsGameSpecific.getIndexForPlacementName(adUnit);
            if(idx != -1)
                loadInProgressArr[idx]++;
            sendDebugAdTrackingWithAdUnitId(adUnit, loadInProgressCount+"");
            // The MAX request is made on the UI thread, and the instance is rebuilt first if the
            // placement's rebuild flag is set.
            mediation.getMActivity().runOnUiThread(() -> {
                String placementName = adUnit.getName();
                if (updateRewardedVideo.containsKey(placementName) && updateRewardedVideo.get(placementName))
                    initAdUnitHelper(adUnit);
                MaxRewardedAd rewardedAdInner = maxRewardedVideo.get(adUnit.getAdUnitId());
                if(rewardedAdInner == null)
                    return;
                adUnit.setAdRequestTime();
                // Amazon bidding is used only when Amazon rewarded ads are enabled, the unit's
                // psAdType is 3 and APS init has finished; otherwise the plain MAX load runs.
                if (maxMediationAPS.isAmazonRVAdsEnabled() && adUnit.getPsAdType() == 3 && maxMediationAPS.getInitDone())
                    maxMediationAPSRewardedVideos.getAmazonRewardedVideoBids(rewardedAdInner);
                else
                    rewardedAdInner.loadAd();
                Log.d("wordsearch", "mediation log: max: video: "+ adUnit.getName() + ": request video");
                adUnit.incRequestCount();
                sendAdTrackingWithAdUnitId(adUnit, "request", adUnit.getRequestCount()+"", "");
            });
        } catch (Exception e) {
            Log.d("wordsearch", "mediation log: max: video: "+ adUnit.getName() + ": exception when loading video " + adUnit.getAdUnitId());
            sendAdTrackingWithAdUnitId(adUnit, "exception", e.getMessage()+"", "");
            e.printStackTrace();
            Analytics.logException(e);
        }
    }

    /**
     * Replaces the VIDEO_1 instance after another placement closes, but only when the runtime
     * caching switch is nonzero. For example, closing VIDEO_2 with the switch at 1 and no pending
     * VIDEO_1 load destroys VIDEO_1's instance, rebuilds it and requests it again. A pending
     * VIDEO_1 load leaves everything as it is.
     */
    public void reLoadRewardedAd(AdUnit adUnit)
    {
        Log.d("wordsearch","max log: video: reLoadRewardedAd: " + AdsGameSpecific.getRuntimeAdmonRvCachingSwitch());
        if(AdsGameSpecific.getRuntimeAdmonRvCachingSwitch() == 0)
            return;
        if(adUnit.getName().equals("VIDEO_1"))
            return;
        adUnit = adUnitsMap.get("VIDEO_1");
        if(adUnit != null) {
            MaxRewardedAd rewardedAd = maxRewardedVideo.get(adUnit.getAdUnitId());
            int placement_idx = AdsGameSpecific.getIndexForPlacementName(adUnit);
            if (rewardedAd != null) {
                if(loadInProgressArr[placement_idx] > 0)
                    return;
                rewardedAd.destroy();
                initAdUnitHelper(adUnit);
                checkAndLoad(adUnit);
            }
        }
    }

    public void load(final int psAdType)
    {
        // Same gate as getBids. The game-side selection runs only when no load is pending
        // anywhere.
        if(loadInProgressCount > 0)
        {
            Log.d("wordsearch", "mediation log: max: video: in load fn - load already in progress:"+loadInProgressCount);
            return;
        }
        Log.d("wordsearch", "mediation log: max: call checkRewardedPlacementsToLoadAd from load");
        AdsGameSpecific.checkRewardedPlacementsToLoadAd(psAdType);
    }

    /**
     * Counts registered units whose instance isn't ready. It needs init to have run, because each
     * instance is dereferenced without a null check.
     */
    public int checkVideosToLoadCount() {
        int videosToLoadCount = 0;
        for (Map.Entry<String, AdUnit> mapElement : adUnitsMap.entrySet()) {
            AdUnit adUnit = mapElement.getValue();
            MaxRewardedAd rewardedAd = maxRewardedVideo.get(adUnit.getAdUnitId());
            if (!rewardedAd.isReady())
                videosToLoadCount++;
        }
        Log.d("wordsearch", "mediation log: max: video: checkVideosToLoadCount: " + videosToLoadCount);
        return videosToLoadCount;
    }

    @Override
    public boolean isPlacementAvailable(String placementName) {
        // Returns false before init, for an unknown placement, or when no instance exists;
        // otherwise it returns MAX's ready state.
        if(!isInitDone)
            return false;
        AdUnit adUnit = adUnitsMap.get(placementName);
        if(adUnit == null)
            return false;
        try {
            MaxRewardedAd rewardedAd = maxRewardedVideo.get(adUnit.getAdUnitId());
            if(rewardedAd == null)
                return false;
            return (rewardedAd.isReady());
        } catch (Exception e) {
            sendAdTrackingWithAdUnitId(adUnit, "exception", "", "");
            Log.d("wordsearch", "mediation log: max: video: is video available exception "+ e.getMessage());
            e.printStackTrace();
            Analytics.logException(e);
        }
        return false;
    }


    /**
     * Returns true once the show is posted to the UI thread, not when the ad actually appears. A
     * failure inside the posted task is only logged. The unit's CPM is reset to 0 right after
     * showAd, and an unavailable placement is tracked as view_error.
     */
    public boolean showPlacement(String placementName, String inPosition, String puzzleInfo) {
        mediation.setScreen(inPosition);
        mediation.setPuzzleInfo(puzzleInfo);
        isRvShownAsIT = false;
        AdUnit adUnit = adUnitsMap.get(placementName);
        try
        {
            if(isPlacementAvailable(placementName)) {
                Log.d("wordsearch", "mediation log: max: video: showing rewarded video for "+ placementName);
                mediation.getMActivity().runOnUiThread(() -> {
                    try {
                        if (adUnit != null) {
                            MaxRewardedAd rewardedAd = maxRewardedVideo.get(adUnit.getAdUnitId());
                            if(rewardedAd != null)
                                rewardedAd.showAd(adUnit.getName());
                            adUnit.setCpm(0.0);
                            sendAdTrackingWithAdUnitId(adUnit, "view_request", "", PSUtil.isOnline()+"", adUnit.getAdUnitId());
                        }
                    }
                    catch (Exception e)
                    {
                        Log.d("wordsearch", "mediation log: max: exception when showing video, " + e.getMessage());
                        e.printStackTrace();
                    }
                });
                return true;
            }
            sendAdTrackingWithAdUnitId(adUnit, "view_error", "", PSUtil.isOnline()+"", adUnit.getAdUnitId());
        } catch (Exception e) {
            sendAdTrackingWithAdUnitId(adUnit, "exception", "", "");
            Log.d("wordsearch", "mediation log: max: video: exception when showing rewarded video -> "+e.getMessage());
            e.printStackTrace();
            Analytics.logException(e);
        }
        return false;
    }

    /**
     * Works only after init. It builds an instance for the unit's current id and remaps it. The
     * previous id keeps its instance and reverse entry, so later callbacks for it are treated as
     * stale.
     */
    public void updateAdUnit(AdUnit adUnit)
    {
        if(!isInitDone)
            return;
        initAdUnitHelper(adUnit);
        adUnitToPlacement.put(adUnit.getAdUnitId(), adUnit.getName());
        adUnitsMap.put(adUnit.getName(), adUnit);
    }

    public HashMap<String, AdUnit> getAdUnitsMap() {
        return adUnitsMap;
    }

    /**
     * Returns false without doing anything while loads are pending; otherwise it starts load and
     * returns true.
     */
    public boolean getBids(int psAdType)
    {
        if(loadInProgressCount > 0)
        {
            Log.i("wordsearch", "mediation log: max: video: load already in progress:"+loadInProgressCount);
            return false;
        }
        load(psAdType);
        return true;
    }

    /**
     * Loads only a placement that has a known index, after init, and with no load already pending
     * at that index.
     */
    public void loadAdForPlacement(AdUnit adUnit)
    {
        int idx = AdsGameSpecific.getIndexForPlacementName(adUnit);
        Log.i("wordsearch", "mediation log: max: video load call java side:"+idx+" - "+adUnit.getName()+" - "+adUnit.getAdUnitId());
        if(idx == -1)
            return;
        if(!isInitDone)
            return;
        if(loadInProgressArr[idx] > 0)
            return;
        checkAndLoad(adUnit);
    }

    public boolean getIsPlacementPlaying()
    {
        return isPlacementPlaying;
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        Log.i("wordsearch", "mediation log: checking onAdLoaded rewarded");
        // The global count drops on every answer, stale or not, so the load gate always reopens.
        loadInProgressCount--;
        String adUnitId = ad.getAdUnitId();
        AdUnit adUnit = getAdUnitForAdUnitId(adUnitId);
        // The id is no longer registered: the AdUnit found through its old name only frees that
        // placement's slot, and nothing else is recorded.
        if(!isAdUnitInUse(adUnitId))
        {
            Log.d("wordsearch", "mediation log: max: video: "+adUnit.getName()+": "+ adUnit.getName() + ": load success - of invalid adUnit - " + adUnitId);
            int staleIdx = AdsGameSpecific.getIndexForPlacementName(adUnit);
            if(staleIdx != -1)
                loadInProgressArr[staleIdx]--;
            return;
        }
        if (adUnit == null) {
            String trackO1 = "loaded";
            Track.trackCounter("debug", "ad_tracking", "w2e", trackO1, "ad_unit_null", "", "", "","");
            return;
        }

        // The ad's revenue becomes the unit's CPM, and a successful load resets the retry count
        // used by the failure backoff.
        adUnit.setAdLoadTime();
        adUnit.setCpm(ad.getRevenue());
        int idx = AdsGameSpecific.getIndexForPlacementName(adUnit);
        if(idx != -1)
            loadInProgressArr[idx]--;
        adUnit.resetRetryAttempt();

        MaxRewardedAd maxRewardedAd = maxRewardedVideo.get(adUnitId);
        if(maxRewardedAd == null)
            return;
        // The ready state is checked again; a load callback without a ready ad is tracked as
        // load_s_fail and passed to updatePlacementLoadStatus as false.
        boolean isVideoloaded = maxRewardedAd.isReady();

        String loadEvent = "load";
        if(!isVideoloaded)
        {
            loadEvent = "load_s_fail";
            Log.d("wordsearch", "mediation log: max: video: "+adUnit.getName() + ": load success - resetting to default - "+ adUnitId);
        }

        Log.d("wordsearch", "mediation log: max: video: "+adUnit.getName() + ": load success - "+ adUnitId+" is available " + isVideoloaded);
        updatePlacementLoadStatus(isVideoloaded, adUnit);

        // The load timing is packed as time-to-load@time-since-last-load@request-count.
        // setLastLoadTime runs last, so this record uses the previous load time.
        String trackP = adUnit.getAdTimeToLoad()+"@"+adUnit.getTimeFromLastLoad()+"@"+adUnit.getRequestCount();
        String track2 = adUnit.getAdUnitId() + "@" +ad.getNetworkPlacement()+"@"+ad.getWaterfall().getName();
        sendAdTrackingWithAdUnitId(adUnit, loadEvent, trackP, ad.getNetworkName(),track2);
        sendAdTrackingWithAdUnitId(adUnit, "load_status", "", adUnit.getName(), track2);
        adUnit.setLastLoadTime();

    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {

        // The bookkeeping mirrors onAdLoaded: the global count drops first, and stale ids only
        // free their placement slot.
        loadInProgressCount--;
        AdUnit adUnit = getAdUnitForAdUnitId(adUnitId);
        if(!isAdUnitInUse(adUnitId))
        {
            Log.d("wordsearch", "mediation log: max: video: "+adUnit.getName() + ": load failure - of invalid adUnit - " + adUnitId);
            int staleIdx = AdsGameSpecific.getIndexForPlacementName(adUnit);
            if(staleIdx != -1)
                loadInProgressArr[staleIdx]--;
            return;
        }
        Log.d("wordsearch", "mediation log: max: video: "+adUnit.getName() + ": load failure - "+ adUnitId+" - "+error.toString());
        int idx = AdsGameSpecific.getIndexForPlacementName(adUnit);
        if(idx != -1)
            loadInProgressArr[idx]--;

        String trackO1 = adUnit.getAdUnitId() +"@"+error.getWaterfall().getName();
        String errorText = error.toString();
        // Math.min keeps substring in range, so error texts shorter than 50 characters are sent
        // whole.
        sendAdTrackingWithAdUnitId(adUnit, "load_fail", adUnit.getAdTimeToLoad()+"", errorText.substring(0, Math.min(50, errorText.length())),trackO1);
        String trackO = "ad_tracking_max-" + adUnit.getTrackP()+"-load_fail";
        Track.trackCounter("exception", "", error.toString(), trackO, "", "", "", "","");
        updatePlacementLoadStatus(false, adUnit);

        adUnit.incRetryAttempt();
        // Exponential backoff, capped at 2^6 seconds
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, adUnit.getRetryAttempt())));
        Log.d("wordsearch", "mediation log: max: video: "+ adUnit.getName()+": load failure, retry after: "+ delayMillis+" "+adUnit.getRetryAttempt());
        // The Handler is bound to the calling thread's Looper. The retry goes through
        // checkAndLoad, so it is skipped if the ad became ready in the meantime, unless a load is
        // forced.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                String track2 = adUnit.getAdUnitId()+"@"+error.getWaterfall().getName();
                sendAdTrackingWithAdUnitId(adUnit, "retry", adUnit.getRetryAttempt()+"", "",track2);
                checkAndLoad(adUnit);
            }
        }, delayMillis);
    }



    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        // Rewarded ad failed to display; load the next ad
        Log.d("wordsearch", "mediation log: max: video: "+ad.getPlacement()+": playback error," + ad.getAdUnitId() +error.toString());
        // The game is told that playback ended with PlaybackErr before tracking, and a new load is
        // requested for the same unit.
        AdsGameSpecific.rewardedVideoClosed("PlaybackErr");
        AdUnit adUnit = getAdUnitForAdUnitId(ad.getAdUnitId());
        String track2 = adUnit.getAdUnitId() + "@" + ad.getWaterfall().getName();
        String errorText = error.toString();
        sendAdTrackingWithAdUnitId(adUnit, "view_fail", adUnit.getAdTimeToShow()+"", errorText.substring(0, Math.min(50, errorText.length()))+"", track2);
        checkAndLoad(adUnit);
    }

    @Override
    public void onAdDisplayed(MaxAd ad)
    {
        Log.d("wordsearch", "mediation log: max: video: "+ad.getPlacement()+": onAdDisplayed, network "+ad.getNetworkName());
        AdUnit adUnit = getAdUnitForAdUnitId(ad.getAdUnitId());
        // The view record uses the previous view time, which is why setLastViewTime runs only
        // after it is sent.
        String trackP = adUnit.getAdTimeToShow()+"@"+adUnit.getLastViewTime()+"@"+adUnit.getRequestCount();
        String trackO = adUnit.getAdUnitId()+"@"+ad.getNetworkPlacement()+"@"+ad.getWaterfall().getName();
        sendAdTrackingWithAdUnitId(adUnit, "view", trackP, ad.getNetworkName(),trackO);
        adUnit.setLastViewTime();

        try {
            // Creative tracking is wrapped separately, so a failure there can't undo the view
            // tracking already sent.
            sendAdTrackingCreative(getAdUnitForAdUnitId(ad.getAdUnitId()), ad.getAdReviewCreativeId(), ad.getNetworkName(), ad.getNetworkPlacement(), "", ad.getRevenue() + "");
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Analytics.logException(e);
        }
    }

    @Override
    public void onAdExpanded(MaxAd ad)
    {

    }

    @Override
    public void onAdCollapsed(MaxAd ad)
    {

    }

    @Override
    public void onAdClicked(MaxAd ad) {
        Log.d("wordsearch", "mediation log: max: video: "+ad.getPlacement()+": clicked");
        AdUnit adUnit = getAdUnitForAdUnitId(ad.getAdUnitId());
        String trackO = adUnit.getAdUnitId()+"@"+ad.getNetworkPlacement()+"@"+ad.getWaterfall().getName();
        sendAdTrackingWithAdUnitId(adUnit, "click", ad.getAdReviewCreativeId(), ad.getNetworkName(),trackO);
        // The click is tracked with the creative id, then handed to the mediation layer for the
        // unit.
        mediation.updateForAdClick(adUnit);
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        // rewarded ad is hidden. Pre-load the next rewarded ad
        long timeSinceStart = PSUtil.getCurrentTimestamp() - videoStartedTime;
        Log.d("wordsearch", "mediation log: max: video: "+ad.getPlacement()+": video closed, "+timeSinceStart);
        // The reward is granted when the reward callback fired and at least 5 units have passed
        // since the start, or when more than 15 have passed regardless. For example, a reward
        // callback with 7 elapsed grants it, no callback with 20 elapsed grants it, and a callback
        // with 3 elapsed ends in rewardedVideoClosed("").
        if( (videoSeenCompletely && (timeSinceStart >= 5)) || timeSinceStart > 15) {
            Log.d("wordsearch", "mediation log: max: video: "+ad.getPlacement()+": video seen completely, so granting reward");
            videoSeenCompletely = false;
            videoStartedTime = PSUtil.getCurrentTimestamp();
            // Even with the reward conditions met, a video shown as an interstitial under
            // interstitial caching is reported as an interstitial close and no reward is granted.
            if(mediation.isITCachingEnabledForUser() && isRvShownAsIT) {
                AdsGameSpecific.rewardedVideoClosed("INTERSTITIAL");
            }
            else {
                AdUnit adUnit = getAdUnitForAdUnitId(ad.getAdUnitId());
                String trackO1 = adUnit.getAdUnitId()+"@"+ad.getNetworkPlacement();
                sendAdTrackingWithAdUnitId(adUnit, "grant", ad.getAdReviewCreativeId(), ad.getNetworkName(), trackO1);
                AdsGameSpecific.grantVideoReward();
            }

        }
        else if(mediation.isITCachingEnabledForUser() && isRvShownAsIT) {
            AdsGameSpecific.rewardedVideoClosed("INTERSTITIAL");
        }
        else {
            AdsGameSpecific.rewardedVideoClosed("");
        }
        // The interstitial mark applies to one showing only, so it is cleared on every close.
        isRvShownAsIT = false;
        AdUnit adUnit = getAdUnitForAdUnitId(ad.getAdUnitId());
        String trackO = adUnit.getAdUnitId()+"@"+ad.getNetworkPlacement();
        sendAdTrackingWithAdUnitId(adUnit, "close", ad.getAdReviewCreativeId(), ad.getNetworkName(), trackO);
        isPlacementPlaying = false;
        // getBids runs before checkAndLoad because checkAndLoad raises the pending count, which
        // would make getBids refuse.
        getBids(adUnit.getPsAdType());
        checkAndLoad(adUnit);
        if(mediation.isRvCachingEnabledForUser())
            reLoadRewardedAd(adUnit);
    }

    @Override
    public void onRewardedVideoStarted(MaxAd ad) {
        // Resets the reward flag and start time that onAdHidden later uses, and marks a placement
        // as playing until the close.
        videoSeenCompletely = false;
        videoStartedTime = PSUtil.getCurrentTimestamp();
        isPlacementPlaying = true;
        Log.d("wordsearch", "mediation log: max: video: "+ad.getPlacement()+": started, video seen completely: "+videoSeenCompletely);
        AdUnit adUnit = getAdUnitForAdUnitId(ad.getAdUnitId());
        updateForAdView(adUnit);
    }

    @Override
    public void onRewardedVideoCompleted(MaxAd ad) {
        // rewarded video ad has stopped playback.
        AdUnit adUnit = getAdUnitForAdUnitId(ad.getAdUnitId());
        String trackO1 = adUnit.getAdUnitId()+"@"+ad.getNetworkPlacement()+"@"+ad.getWaterfall().getName();
        // Tracked only. The reward decision rests on onUserRewarded and onAdHidden, not on this
        // callback.
        sendAdTrackingWithAdUnitId(adUnit, "video_completed", ad.getAdReviewCreativeId(), ad.getNetworkName(), trackO1);
    }

    @Override
    public void onUserRewarded(MaxAd ad, MaxReward reward) {
        // This flag is what onAdHidden combines with the elapsed time to grant the reward.
        videoSeenCompletely = true;
        Log.d("wordsearch", "mediation log: max: onUserRewarded: "+ad.getPlacement()+": video completed, video seen completely: "+videoSeenCompletely);
        AdUnit adUnit = getAdUnitForAdUnitId(ad.getAdUnitId());
        String trackO1 = adUnit.getAdUnitId()+"@"+ad.getNetworkPlacement()+"@"+ad.getWaterfall().getName();
        sendAdTrackingWithAdUnitId(adUnit, "grant_approved", ad.getAdReviewCreativeId(), ad.getNetworkName(),trackO1);
    }
    public boolean getIsRvShownAsIT()
    {
        return isRvShownAsIT;
    }

    public void setIsRVShownAsIT(boolean val)
    {
        isRvShownAsIT = val;
    }

    public boolean ilrdItCaching(MaxAd ad)
    {
        // True only for the VIDEO_1 and VIDEO_2 placements while the current video is marked as
        // shown as an interstitial.
        if(ad.getPlacement().equals("VIDEO_1") || ad.getPlacement().equals("VIDEO_2"))
        {
            if(getIsRvShownAsIT())
                return true;
            else
                return false;
        }

        return false;
    }
}
