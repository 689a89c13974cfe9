/*
 * Keeps one AppLovin MAX interstitial object per registered AdUnit, keyed by ad unit id, and
 * drives loading, showing and tracking for them through static state. Callers register units with
 * initAdUnit, set the activity, then call init, which builds the ad objects and starts loading
 * every type. Per-type counters in loadInProgressCount stop new loads while a request of that type
 * is still open: checkAndLoad raises a counter, and onAdLoaded or onAdLoadFailed lowers it. Failed
 * loads retry with exponential backoff. Hiding an ad can trigger a reload of its type.
 */
package in.mellavo.common.max;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;

import in.mellavo.AdsGameSpecific;
import in.mellavo.GameSpecific;
import in.mellavo.common.AdUnit;
import in.mellavo.common.Analytics;
import in.mellavo.common.Experiment;
import in.mellavo.common.PSAds;
import in.mellavo.common.PSUtil;
import in.mellavo.common.Track;
import in.mellavo.common.flutter.FlutterBridge;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class PSMaxInterstitials {

    /**
     * Used to build each MaxInterstitialAd and to run work on the UI thread, so setActivity must
     * come before init, checkAndLoad or showPlacement.
     */
    static private Activity activity = null;
    static private boolean isInitDone = false;

    /**
     * Indexed by an AdUnit's psAdType. In load and getBids, index 0 means all types;
     * loadAdForPlacement accepts only 1 to 3.
     */
    static private int[] loadInProgressCount = new int[4]; // 1,2,3
    /**
     * Set true in onAdDisplayed and false in onAdHidden. It is only logged and returned by
     * getIsPlacementPlaying.
     */
    static private boolean isPlacementPlaying = false;
    static private HashMap<String, MaxInterstitialAd> maxInterstitials = new HashMap<String, MaxInterstitialAd>();
    /**
     * Keyed by placement name. A true value makes checkAndLoad rebuild the ad object before
     * loading, and initAdUnitHelper stores false.
     */
    static private HashMap<String, Boolean> updateInterstitials = new HashMap<String, Boolean>();
    /**
     * Reverse lookup from ad unit id to placement name, so callbacks that carry only an ad unit id
     * can find their AdUnit.
     */
    static private HashMap<String, String> adUnitToPlacement = new HashMap<String, String>();
    static private HashMap<String, AdUnit> adUnitsMap = new HashMap<String, AdUnit>();
    static private String keywords = null;
    static private Map<String, Object> localExtras = null;

    static public void setActivity(Activity act){
        activity = act;
    }

    /**
     * Only records the unit under its name, and a repeated name replaces the earlier entry. No ad
     * object exists until init or updateAdUnit.
     */
    static public void initAdUnit(AdUnit adUnit){
        adUnitsMap.put(adUnit.getName(), adUnit);
    }

    /**
     * Builds ad objects for every registered unit, marks init done, then asks getBids(0) to load
     * all types at once.
     */
    static public void init() {
        Iterator mapElement = adUnitsMap.entrySet().iterator();
        while (mapElement.hasNext()) {
            Map.Entry<String, AdUnit> me = (Map.Entry) mapElement.next();
            AdUnit adUnit = me.getValue();

            initAdUnitHelper(adUnit);
            adUnitToPlacement.put(adUnit.getAdUnitId(), adUnit.getName());
        }
        isInitDone = true;
        getBids(0);
    }

    /**
     * Replaces any existing ad object for the same ad unit id, so a load still open on the old
     * object no longer matches the map entry.
     */
    static private void initAdUnitHelper(AdUnit adUnit){

        MaxInterstitialAd interstitial = new MaxInterstitialAd(adUnit.getAdUnitId(), activity);

        interstitial.setRevenueListener(GameSpecific.getActivity());
        interstitial.setListener(GameSpecific.getActivity());

        maxInterstitials.put(adUnit.getAdUnitId(), interstitial);
        updateInterstitials.put(adUnit.getName(), false);
    }

    /**
     * True only for ids added through init or updateAdUnit.
     */
    static public boolean isInterstitialAdUnit(String adUnitId){
        return adUnitToPlacement.containsKey(adUnitId);
    }

    /**
     * Starts a load when the ad is not ready or a load is forced for this placement, and returns
     * true once one is scheduled.
     */
    static public boolean checkAndLoad(AdUnit adUnit){
        Log.d("wordsearch", "max log: interstitial: " + adUnit.getName() + ": is loading " + adUnit.getAdUnitId());

        MaxInterstitialAd interstitial = maxInterstitials.get(adUnit.getAdUnitId());

        if((!interstitial.isReady()) || AdsGameSpecific.adLoadForced.get(adUnit.getName())){
            // Raised here, on the calling thread, before the UI-thread post, so a load or getBids
            // call made right after already sees the open request.
            loadInProgressCount[adUnit.getPsAdType()]++;

            PSAds.sendDebugAdTrackingWithAdUnitId(adUnit, "" + loadInProgressCount[adUnit.getPsAdType()]);
            activity.runOnUiThread(() -> {
                String placementName = adUnit.getName();
                if(updateInterstitials.containsKey(placementName) && updateInterstitials.get(placementName)) {
                    initAdUnitHelper(adUnit);
                }

                // re-fetch, since initAdUnitHelper may have replaced the object
                MaxInterstitialAd interstitial2 = maxInterstitials.get(adUnit.getAdUnitId());

                // Stored so onAdLoaded can report getAdTimeToLoad for this request.
                adUnit.setAdRequestTime();
                interstitial2.loadAd();
                Log.d("wordsearch", "max log: interstitial: " + adUnit.getName() + ": request interstitial");
                PSMaxAds.sendAdTrackingWithAdUnitId(adUnit, "request", PSUtil.isOnline() + "", adUnit.getRetryAttempt() + "");
            });
            return true;
        }
        else {
            Log.d("wordsearch", "max log: interstitial: " + adUnit.getName() + ": not loading - playing or present: - " + isPlacementPlaying);
            return false;
        }
    }

    /**
     * With psAdType 0, only slot 0 is checked and every unit is tried. Otherwise only units of
     * that type are tried, and nothing happens while that type has an open load.
     */
    static public void load(int psAdType){
        if(loadInProgressCount[psAdType] > 0){
            Log.i("wordsearch", "max log: interstitial: in load fn - load already in progress:" + loadInProgressCount[psAdType]);
            return;
        }

        Iterator mapElement = adUnitsMap.entrySet().iterator();
        while (mapElement.hasNext()) {
            Map.Entry<String, AdUnit> me = (Map.Entry) mapElement.next();
            AdUnit adUnit = me.getValue();

            if(psAdType != 0 && adUnit.getPsAdType() != psAdType){
                continue;
            }
            checkAndLoad(adUnit);
        }
    }

    /**
     * Returns null for an unknown id, since both map lookups yield null.
     */
    static public AdUnit getAdUnitForAdUnitId(String adUnitId){
        try {
            String placementName = adUnitToPlacement.get(adUnitId);
            AdUnit adUnit = adUnitsMap.get(placementName);
            return adUnit;
        }
        catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Finds the ad unit id by walking the map and comparing each object with equals. Returns null
     * when no entry matches.
     */
    static private AdUnit getAdUnitForInterstitial(MaxInterstitialAd interstitial){
        try {

            Iterator mapElement = maxInterstitials.entrySet().iterator();
            while (mapElement.hasNext()) {
                Map.Entry<String, MaxInterstitialAd> me = (Map.Entry) mapElement.next();

                MaxInterstitialAd interstitialObj = me.getValue();
                if (interstitialObj.equals(interstitial)) {
                    return getAdUnitForAdUnitId(me.getKey());
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * An unknown placement makes adUnit null, and the resulting exception is caught, so the result
     * is null.
     */
    static private MaxInterstitialAd getObjectForPlacementName(String placementName){
        try {
            AdUnit adUnit = adUnitsMap.get(placementName);
            MaxInterstitialAd interstitial = maxInterstitials.get(adUnit.getAdUnitId());
            return interstitial;
        }
        catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    static public boolean isPlacementAvailable(String placementName){
        MaxInterstitialAd interstitial = getObjectForPlacementName(placementName);
        if(interstitial != null){
            return interstitial.isReady();
        }
        return false;
    }

    /**
     * screen and puzzleInfo are stored before the readiness check, so they change even when
     * nothing is shown. The ad object is looked up again on the UI thread, and the placement name
     * is passed to showAd as its placement label.
     */
    static public boolean showPlacement(String placementName, String screen, String puzzleInfo) {
        PSAds.screen = screen;
        PSAds.puzzleInfo = puzzleInfo;
        if(isPlacementAvailable(placementName)) {
            Log.d("wordsearch", "max log: interstitial: " + placementName + ": is ready and is shown");
            activity.runOnUiThread(() -> getObjectForPlacementName(placementName).showAd(placementName));
            return true;
        } else {
            Log.d("wordsearch", "max log: interstitial: " + placementName + ": is not ready and not shown");
            return false;
        }
    }

    /**
     * Ignored before init. The old ad unit id is not removed from the maps, so if a unit's id
     * changes, the old id still resolves to the placement name.
     */
    static public void updateAdUnit(AdUnit adUnit){
        if(!isInitDone){
            return;
        }

        initAdUnitHelper(adUnit);

        adUnitToPlacement.put(adUnit.getAdUnitId(), adUnit.getName());
        adUnitsMap.put(adUnit.getName(), adUnit);
    }

    /**
     * Returns the live map, so changes made by a caller affect this class directly.
     */
    static public HashMap<String, AdUnit> getAdUnitsMap(){
        return adUnitsMap;
    }

    /**
     * Sums every slot, index 0 included.
     */
    static private int getTotalLoadInProgress(){
        int totalLoading = 0;

        for(int i=0; i < loadInProgressCount.length; i++){
            totalLoading += loadInProgressCount[i];
        }

        return totalLoading;
    }

    /**
     * Type 0 is refused while any load is open, and a specific type is refused while that type is
     * loading. For example, with counts [0,1,0,0], getBids(0) returns false while getBids(3) goes
     * on. A true result only means load was called.
     */
    static public boolean getBids(final int psAdType){
        int loadingCount = getTotalLoadInProgress();
        if(psAdType == 0 && loadingCount > 0){
            Log.i("wordsearch", "max log: interstitial: load already in progress:" + loadingCount);
            return false;
        }
        if(loadInProgressCount[psAdType] > 0){
            Log.i("wordsearch", "max log: interstitial: load already in progress - for psAdType:" + psAdType + " - " + loadInProgressCount[psAdType]);
            return false;
        }

        load(psAdType);

        return true;
    }

    /**
     * An unknown id is recorded as a debug counter and returns early, leaving every counter
     * unchanged.
     */
    static public void onAdLoaded(final MaxAd maxAd){
        AdUnit adUnit = getAdUnitForAdUnitId(maxAd.getAdUnitId());
        if(adUnit == null) {
            Track.trackCounter("debug", "ad_tracking", "interstitial", "loaded", "ad_unit_null", "", "", "", "");
            return;
        }
        adUnit.setAdLoadTime();

        loadInProgressCount[adUnit.getPsAdType()]--;
        Log.i("wordsearch", "max log: interstitial: " + adUnit.getName() + ": is loaded:" + loadInProgressCount[adUnit.getPsAdType()] + " - " + adUnit.getAdUnitId());

        String loaded = "load_s_fail";
        // Readiness is checked again, so a load callback on an ad that is not ready is tracked as
        // "load_s_fail" instead of "load".
        Boolean isInterstitialReady  = maxInterstitials.get(adUnit.getAdUnitId()).isReady();
        if(isInterstitialReady){
            loaded = "load";
        }
        else{
            Log.d("wordsearch", "max log: interstitial: " + adUnit.getName() + ": is loaded: fail" + maxAd.getNetworkName() + " - " + adUnit.getAdUnitId());
        }
        PSAds.updatePlacementLoadStatus(isInterstitialReady, adUnit);
        PSMaxAds.sendAdTrackingWithAdUnitId(adUnit, loaded, maxAd.getNetworkName(), adUnit.getAdTimeToLoad() + "");
        // A finished load, whatever its readiness, clears the backoff so the next failure starts
        // again at the shortest delay.
        adUnit.resetRetryAttempt();
    }

    static public void onAdLoadFailed(String adUnitId, MaxError errorCode){
        final AdUnit adUnit = getAdUnitForAdUnitId(adUnitId);
        if(adUnit == null) {
            Track.trackCounter("debug", "ad_tracking", "interstitial", "fail", "ad_unit_null", "", "", "", "");
            return;
        }

        // The open-load count is lowered before the retry is scheduled, so other calls may start a
        // new load of this type in the meantime.
        loadInProgressCount[adUnit.getPsAdType()]--;
        Log.i("wordsearch", "max log: interstitial: " + adUnit.getName() + ": interstitial failed to load:" + loadInProgressCount[adUnit.getPsAdType()] + " - " + errorCode);

        PSAds.updatePlacementLoadStatus(false, adUnit);
        // The error text is cut to at most its first 50 characters for tracking.
        PSMaxAds.sendAdTrackingWithAdUnitId(adUnit, "load_fail", errorCode.toString().substring(0, Math.min(50, errorCode.toString().length())), adUnit.getAdTimeToLoad() + "");

        adUnit.incRetryAttempt();
        // The delay is 2^min(6, attempts) seconds. Attempt 1 gives 2000 ms, attempt 3 gives 8000
        // ms, and attempt 6 or more gives 64000 ms.
        long delayMillis = TimeUnit.SECONDS.toMillis(((long) Math.pow(2, Math.min(6, adUnit.getRetryAttempt()))));

        Log.d("wordsearch", "max log: interstitial: " + adUnit.getName() + ": load failure, retry after: " + delayMillis + " " + adUnit.getRetryAttempt());

        // A Handler made with no arguments posts to the calling thread's Looper, so this callback
        // must run on a thread that has one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Goes straight to checkAndLoad without the per-type gate, so it raises the
                // counter again even if another load of this type is open.
                checkAndLoad(adUnit);
            }
        }, delayMillis);
    }

    static public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError){
        Log.d("wordsearch", "max log: interstitial: " + maxAd.getPlacement() + ": onAdDisplayFailed");
        AdUnit adUnit = getAdUnitForAdUnitId(maxAd.getAdUnitId());

        // The error text is cut to at most 50 characters before tracking, then a reload is
        // attempted.
        PSMaxAds.sendAdTrackingWithAdUnitId(getAdUnitForAdUnitId(maxAd.getAdUnitId()), "view_fail", maxError.toString().substring(0, Math.min(50, maxError.toString().length())), adUnit.getAdTimeToShow() + "");

        checkAndLoad(adUnit);
    }

    static public void onAdDisplayed(MaxAd maxAd){
        Log.d("wordsearch", "max log: interstitial: " + maxAd.getPlacement() + ": onAdDisplayed, network " + maxAd.getNetworkName());
        isPlacementPlaying = true;
        AdUnit adUnit = getAdUnitForAdUnitId(maxAd.getAdUnitId());
        PSAds.updateForAdView(adUnit);
        PSMaxAds.sendAdTrackingWithAdUnitId(adUnit, "view", PSUtil.isOnline() + "", adUnit.getAdTimeToShow() + "");
        // Creative tracking is wrapped so that an exception there is logged and reported instead
        // of breaking the display callback.
        try {
            PSMaxAds.sendAdTrackingCreative(getAdUnitForAdUnitId(maxAd.getAdUnitId()), maxAd.getCreativeId(), maxAd.getNetworkName(), maxAd.getNetworkPlacement(), "", maxAd.getRevenue() + "");
        }
        catch (Exception e){
            e.printStackTrace();
            Analytics.logException(e);
        }
    }

    static public void onAdClicked(MaxAd maxAd) {
        Log.d("wordsearch", "max log: interstitial: " + maxAd.getPlacement() + ": onAdClicked");
        AdUnit adUnit = getAdUnitForAdUnitId(maxAd.getAdUnitId());
        PSAds.updateForAdClick(adUnit);
        PSMaxAds.sendAdTrackingWithAdUnitId(adUnit, "click", maxAd.getCreativeId(), maxAd.getNetworkName());
    }

    static public void onAdHidden(MaxAd maxAd){
        Log.d("wordsearch", "max log: interstitial: " + maxAd.getPlacement() + ": onAdHidden");
        AdUnit adUnit = getAdUnitForAdUnitId(maxAd.getAdUnitId());
        isPlacementPlaying = false;
        // An unknown ad unit still grants the video reward. Known units grant it only for type 3,
        // and type 1 signals an interstitial dismissal.
        if(adUnit == null) {
            AdsGameSpecific.grantVideoReward();
        }
        else {
            if(adUnit.getPsAdType() == 3){
                AdsGameSpecific.grantVideoReward();
            }
            else if(adUnit.getPsAdType() == 1){
                AdsGameSpecific.interstitialAdDismiss();
            }
            PSMaxAds.sendAdTrackingWithAdUnitId(adUnit, "close", maxAd.getCreativeId(), maxAd.getNetworkName());

            // The hidden type is reloaded only when the experiment variant parses to 0. A
            // non-numeric variant makes parseInt throw.
            if(Integer.parseInt(Experiment.getChosenVariant("psciRenderRateInterstitials")) == 0) {
                getBids(adUnit.getPsAdType());
            }
        }
    }

    /**
     * Does nothing for a type outside 1 to 3, before init, or while that type already has a load
     * open.
     */
    static public void loadAdForPlacement(final AdUnit adUnit){
        int placementIndex = adUnit.getPsAdType();
        if(placementIndex <= 0 || placementIndex >= loadInProgressCount.length){
            return;
        }
        if(!isInitDone){
            return;
        }
        if(loadInProgressCount[placementIndex] > 0){
            return;
        }

        checkAndLoad(adUnit);
    }

    static public boolean getIsPlacementPlaying(){
        return isPlacementPlaying;
    }

    static public void setKeywords(String k){
        keywords = k;
    }

    static public void setLocalExtras(Map<String, Object> e){
        localExtras = e;
    }

    /**
     * Sends a message built by PSAds.getBaseParamsForDartCall, with mType set to 1, to the Flutter
     * module. The retry attempts stored on AdUnit objects are not changed here.
     */
    static public void resetRetryCount(){
        JSONObject msgInfo = PSAds.getBaseParamsForDartCall("resetRetryCount", null);

        // An exception from put is ignored, and the message is still sent.
        try{
            msgInfo.put("mType", 1);
        }
        catch (Exception e){

        }

        FlutterBridge.sendDataToFlutterModule(msgInfo.toString(), false);
    }

}
