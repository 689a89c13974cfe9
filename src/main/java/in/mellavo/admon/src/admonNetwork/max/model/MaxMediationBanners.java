/*
 * Shows one adaptive AppLovin MAX banner for the app and records tracking events for it. Ad units
 * are registered by name, and the first unit whose name starts with BANNER supplies the ad unit id
 * for the view. That view is built in init and attached to the activity's content root. load,
 * showPlacement and hidePlacement change the view on the UI thread, and the provider callbacks
 * onLoaded and onAdLoadFailed update the shared static flags that later show calls read. A price
 * ceiling can be requested at any time and is kept pending until a view with the matching ad unit
 * id exists.
 */
package in.mellavo.admon.src.admonNetwork.max.model;

import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;

import in.mellavo.AdsGameSpecific;
import in.mellavo.GameSpecific;
import in.mellavo.admon.src.admonNetwork.max.MaxMediationProvider;
import in.mellavo.admon.src.model.AdUnit;
import in.mellavo.common.Analytics;
import in.mellavo.common.PSUtil;
import in.mellavo.common.Track;

import java.util.Formatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MaxMediationBanners extends MaxMediationProvider {

    /**
     * Shared instance; the flags, maps and ceiling values below are static, so all instances share
     * them.
     */
    public static MaxMediationBanners maxBNObj =  new MaxMediationBanners();

    /**
     * Set by onLoaded and cleared by onAdLoadFailed; showPlacement reads it to choose between
     * showing the view and requesting a new load.
     */
    private static boolean isBannerLoaded = false;
    private static boolean isInitDone = false;
    /**
     * True from the moment load queues a request until a load callback arrives; while it is set,
     * showPlacement returns false without acting.
     */
    private static boolean loadInProgress = false;
    /**
     * Records whether the banner is currently wanted on screen, so a load that finishes later can
     * show itself or stay hidden.
     */
    private static boolean shouldShow = false;

    private static boolean shouldShowFlutterBanner = false;

    /**
     * Holds an ad unit id, not a placement name; it stays empty when no registered unit name
     * starts with BANNER.
     */
    private static String MAX_BANNER_PLACEMENT = "";
    private MaxAdView maxAdView;

    /* ad unit id to placement name map */
    private final static HashMap<String, String> adUnitToPlacement = new HashMap<>();

    /* all the ad units with name */
    private final static HashMap<String, AdUnit> adUnitsMap = new HashMap<>();

    /**
     * Timestamp of the latest load request; the view, load and load_fail events subtract it to
     * report how long the request took.
     */
    private static long adRequestTime = 0;

    /**
     * Ceiling last applied to the view; it is added to load tracking only when
     * cpmCeilPostImpression is also non-empty.
     */
    private static String currentCPMCeilSet = "";
    private static String cpmCeilAdUnitId = "";
    /**
     * A pending ceiling and its ad unit id, both kept until a view with that id exists; empty
     * means nothing is pending.
     */
    private static String cpmCeilValueToSet = "";
    private static String cpmCeilPostImpression = "";


    public void initAdUnit(AdUnit unit) {
        // Keyed by unit name, so registering a second unit with the same name replaces the first.
        adUnitsMap.put(unit.getName(),unit);
    }

    /* super init function */
    @Override
    public void init() {
        updateBannerPlacement();
        // The view is created with the id chosen just above; when no banner unit is found, that id
        // is the empty string.
        maxAdView = new MaxAdView(MAX_BANNER_PLACEMENT, mediation.getMActivity());
        GameSpecific.setFlutterBannerBackgroundColor(maxAdView);
        maxAdView.setExtraParameter("adaptive_banner", "true");
        int width = FrameLayout.LayoutParams.MATCH_PARENT;
        // The adaptive banner height comes in dp and is converted to pixels, because layout params
        // take pixels.
        int heightDp = MaxAdFormat.BANNER.getAdaptiveSize(mediation.getMActivity()).getHeight();
        int heightPx = AppLovinSdkUtils.dpToPx(mediation.getMActivity(), heightDp);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams( width, heightPx );
        if(AdsGameSpecific.getIsBannerAtTop()){
            layoutParams.gravity = Gravity.TOP;
        }else{
            layoutParams.gravity = Gravity.BOTTOM;
        }
        maxAdView.setLayoutParams( layoutParams );
        ViewGroup rootView = (ViewGroup) mediation.getMActivity().findViewById( android.R.id.content );
        // Attaching the view to the content root lays it over the whole screen at the top or
        // bottom gravity chosen above.
        rootView.addView( maxAdView );
        Log.i("wordsearch", "mediation log: max: banner: calling to load banner " + MAX_BANNER_PLACEMENT);
        /* add revenue listener */
        maxAdView.setRevenueListener(maxMediationProvider);
        maxAdView.setListener(maxMediationProvider);
        maxAdView.setAdReviewListener(maxMediationProvider);
        isInitDone = true;

        /* apply a pending price ceiling */
        if(!cpmCeilValueToSet.equals("")){
            setPriceCeilingCPM(cpmCeilAdUnitId, cpmCeilValueToSet);
        }

        Track.trackCounter("ad_tracking_max","banner_init",
                AD_MEDIATION_MAX, "","","","", "","");
    }

    /* select the first banner unit placement from the adUnitsMap and store for future */
    private void updateBannerPlacement(){
        // HashMap iteration order is unspecified, so when several units start with BANNER, which
        // one is chosen is not fixed.
        Iterator hmIterator = adUnitsMap.entrySet().iterator();
        String firstAdUnit = "";
        // Iterate
        while (hmIterator.hasNext()) {
            Map.Entry mapElement = (Map.Entry)hmIterator.next();
            AdUnit adUnit = (AdUnit)mapElement.getValue();
            /* adding the placement versus adUnitId a map for future */
            adUnitToPlacement.put(adUnit.getAdUnitId(), adUnit.getName());
            if((adUnit.getName()).startsWith("BANNER")){
                firstAdUnit = adUnit.getAdUnitId();
                break;
            }
        }
        MAX_BANNER_PLACEMENT = firstAdUnit;
    }

    /* returns the ad unit for a given ad source unit id */
    @Override
    public AdUnit getAdUnitForAdUnitId(String adUnitId){
        try {
            // Two lookups: ad unit id to name, then name to AdUnit. An id that was never mapped
            // gives a null name and so a null result.
            String placement = adUnitToPlacement.get(adUnitId);
            return adUnitsMap.get(placement);
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /* the function to load bidding take this as an entry point */
    public boolean load() {
        Log.d("wordsearch",
                "mediation log: max: banner: calling to load banner" );
        // MAX_BANNER_PLACEMENT holds an ad unit id, which is why it is passed to the id-based
        // lookup.
        AdUnit adUnit = getAdUnitForAdUnitId(MAX_BANNER_PLACEMENT);
        if(adUnit ==null ){
            Log.d("wordsearch","max log: banner: adUnit is null");
            return false;
        }

        if(maxAdView == null) {
            sendAdTrackingWithAdUnitId(adUnit, "request_fail", "", "");
            Log.d("wordsearch","mediation log: max: banner: maxAD view is null, so not loading");
            return false;
        }

        // The true result below is returned once this block has been handed to the UI thread, not
        // after the ad loads.
        mediation.getMActivity().runOnUiThread(() -> {
                adUnit.incRequestCount();
                sendAdTrackingWithAdUnitId(adUnit, "request", adUnit.getRequestCount()+"", "");
                loadInProgress = true;
                Log.d("wordsearch", "mediation log: max: banner: load call " + maxAdView.getAdUnitId()+ " " + MAX_BANNER_PLACEMENT);

                // updateAdUnit may have chosen a different banner id since the view was built; the
                // view's id can't be changed, so it is destroyed and init builds a new view with
                // the new id.
                if(!maxAdView.getAdUnitId().equals(MAX_BANNER_PLACEMENT)){
                    Track.trackCounter("ad_tracking_max",adUnit.getTrackP(),"banner_unit_changed",
                            mediation.getScreen(), maxAdView.getAdUnitId(), MAX_BANNER_PLACEMENT, "","","");
                    maxAdView.destroy();
                    /* ad unit id changed, thus destroy and recreate the view */

                    init();
                }
                maxAdView.setPlacement(adUnit.getName());

                // Runs on each load so that a ceiling still pending from an earlier call is
                // applied to the current view.
                if(!cpmCeilValueToSet.equals("")){
                    setPriceCeilingCPM(cpmCeilAdUnitId, cpmCeilValueToSet);
                }

                adRequestTime = PSUtil.getCurrentTimestamp();
                // With Amazon bidding enabled and initialised, the view is passed to the Amazon
                // bid request instead of being loaded directly.
                if(maxMediationAPS.isAmazonBannerAdsEnabled() && maxMediationAPS.getInitDone()){
                    maxMediationAPSBanners.getAmazonBannerBids(maxAdView);
                }else{
                    maxAdView.loadAd();
                }

            Log.d("wordsearch","mediation log: max: request banner");
                // Requests made while no show is wanted still load, but the view stays hidden and
                // does not refresh itself.
                if (!shouldShow) {
                    maxAdView.setVisibility(View.GONE);
                    maxAdView.stopAutoRefresh();
                }
            });
        return true;
    }

    public void updateAdUnit(AdUnit unit) {
        // Updates that arrive before init are dropped; units meant to exist before then must be
        // registered through initAdUnit.
        if(!isInitDone) return;
        /* add when init is done !! */
        String adUnitId = unit.getAdUnitId();
        adUnitToPlacement.put(adUnitId,unit.getName());
        adUnitsMap.put(unit.getName(),unit);
        updateBannerPlacement();
        Log.d("wordsearch", "mediation log: max: banner: update ad unit");
        load();
    }

    public void setShouldShowPlacement(boolean val){
        shouldShow = val;
    }

    public boolean showPlacement(String screen, String puzzleInfo) {
        Log.d("wordsearch", "mediation log: max: banner: coming here to show banner ad");
        // The old screen is kept so that a view event is sent only when the screen actually
        // changes, not on repeated show calls for the same screen.
        String oldScreen = mediation.getScreen();
        mediation.setScreen(screen);
        mediation.setPuzzleInfo(puzzleInfo);
        setShouldShowPlacement(true);
        if(AdsGameSpecific.shouldChangeBannerPosition()) {
            changeBannerPosition();
        }
        // shouldShow is set before this early return, so onLoaded will still show the banner when
        // the current load finishes.
        if(loadInProgress){
            Log.i("wordsearch","mediation log: max: banner: load already in progress");
            return false;
        }

        if(maxAdView == null){
            Log.i("wordsearch","mediation log: max: banner: banner view is null");
            return false;
        }

        if (isBannerLoaded) {
            mediation.getMActivity().runOnUiThread(() -> {
                maxAdView.setVisibility(View.VISIBLE);
                maxAdView.startAutoRefresh();
                if(!oldScreen.equals(screen))
                    sendAdTrackingWithAdUnitId(getAdUnitForAdUnitId(MAX_BANNER_PLACEMENT), "view",""+ PSUtil.isOnline(),""+(PSUtil.getCurrentTimestamp()-adRequestTime));
            });
        }else{
            // No loaded banner yet, so a load is started; onLoaded then calls this method again
            // and takes the branch above.
            return getBids();
        }
        return true;
    }

    public boolean hidePlacement(String screen, String puzzleInfo) {
        Log.d("wordsearch", "mediation log: max: banner: coming here to hide banner ad");
        mediation.setScreen(screen);
        mediation.setPuzzleInfo(puzzleInfo);
        setShouldShowPlacement(false);
        if(maxAdView != null){
            mediation.getMActivity().runOnUiThread(() -> {
                maxAdView.setVisibility(View.GONE);
                maxAdView.stopAutoRefresh();
                sendAdTrackingWithAdUnitId(getAdUnitForAdUnitId(MAX_BANNER_PLACEMENT), "hidden","","", MAX_BANNER_PLACEMENT);
            });
        }
        return true;
    }

    public HashMap<String, AdUnit> getAdUnitsMap() {
        return adUnitsMap;
    }

    public boolean getBids() {
        if(maxAdView == null){
            Log.i("wordsearch","mediation log: max: banner: banner view is null");
            return false;
        }
        // Returns true even when load returns false because no ad unit was found.
        load();
        return true;
    }

    public void onLoaded(MaxAd banner) {
        Log.d("wordsearch", "mediation log: max: banner: banner loaded: id " + MAX_BANNER_PLACEMENT+ ", network " + banner.getNetworkName());
        loadInProgress = false;
        isBannerLoaded = true;
        AdUnit adUnit = getAdUnitForAdUnitId(MAX_BANNER_PLACEMENT);
        updatePlacementLoadStatus(isBannerLoaded, adUnit);
        // Completes a show that was requested while the load was still running; by now
        // loadInProgress is false and isBannerLoaded is true, so showPlacement takes its visible
        // branch.
        if(shouldShow) {
            Log.d("wordsearch", "mediation log: max: banner loaded - and being shown: " + MAX_BANNER_PLACEMENT);
            showPlacement(mediation.getScreen(), mediation.getPuzzleInfo());
        }

        /* do tracking here with price ceiling */
        /* genus: network @ cpm_ceil , cpm_ceil_post_impression , revenue */
        String trackGenus = banner.getNetworkName() + "@";

        try {
            Formatter fm = new Formatter();
            if(!currentCPMCeilSet.equals("") && !cpmCeilPostImpression.equals("")){
                fm.format("%.6f",Double.parseDouble(currentCPMCeilSet));
                trackGenus += fm + ",";
                fm.close();

                fm = new Formatter();
                fm.format("%.6f",Double.parseDouble(cpmCeilPostImpression));
                trackGenus += fm + ",";
                fm.close();
            }
            Formatter fm1 = new Formatter();
            fm1.format("%.6f",banner.getRevenue());
            trackGenus +=  fm1.toString();
            fm1.close();
        }catch (Exception es){
            // A ceiling that fails to parse is logged here, and genus keeps whatever was appended
            // before the failure.
            Analytics.logException(es);
        }

        Log.d("wordsearch", "mediation log: max: banner load tracking genus field " + trackGenus + " " + currentCPMCeilSet + " " + cpmCeilPostImpression);

        String trackSpecies = adUnit.getAdUnitId()+"@" + banner.getNetworkPlacement()+"@"+banner.getWaterfall().getName();
        // Family is time since the request, time since this unit's last load, and its request
        // count, joined with @.
        String trackFamily = (PSUtil.getCurrentTimestamp() - adRequestTime) +"@"+ adUnit.getTimeFromLastLoad()+"@"+adUnit.getRequestCount();
        sendAdTrackingWithAdUnitId(adUnit, "load", trackFamily, trackGenus,trackSpecies);
        sendAdTrackingWithAdUnitId(adUnit, "load_status","" , adUnit.getName(),trackSpecies);
        // Stamped after the events are sent, so getTimeFromLastLoad in this event measures the gap
        // from the previous load.
        adUnit.setLastLoadTime();
    }

    @Override
    public void onAdLoadFailed(String s, MaxError maxError) {
        Log.d("wordsearch", "mediation log: max: banner: banner failed, "+ maxError.toString() + " - " + MAX_BANNER_PLACEMENT);
        loadInProgress = false;
        isBannerLoaded = false;
        AdUnit adUnit = getAdUnitForAdUnitId(MAX_BANNER_PLACEMENT);
        updatePlacementLoadStatus(isBannerLoaded, adUnit);
        String trackSpecies = adUnit.getAdUnitId()+"@"+ maxError.getWaterfall().getName();
        // The error text is cut to at most 50 characters; Math.min keeps substring in range when
        // the text is shorter.
        sendAdTrackingWithAdUnitId(adUnit, "load_fail",""+(PSUtil.getCurrentTimestamp() - adRequestTime), maxError.toString().substring(0,Math.min(50, maxError.toString().length())),trackSpecies);
        if(adUnit != null){
            String trackO = "ad_tracking_max-" + adUnit.getTrackP() + "-load_fail";
            Track.trackCounter("exception","",maxError.toString(),trackO,"","","","","");
        }
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad,MaxError maxError) {
        // The ad unit is looked up from the current banner id, not from the failed ad.
        sendAdTrackingWithAdUnitId(getAdUnitForAdUnitId(MAX_BANNER_PLACEMENT),"view_fail", maxError.toString().substring(0,Math.min(50, maxError.toString().length())),"");
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        Log.d("wordsearch", "mediation log: max: banner: banner clicked");
        AdUnit adUnit = getAdUnitForAdUnitId(MAX_BANNER_PLACEMENT);
        String trackSpecies = adUnit.getAdUnitId()+"@"+ad.getNetworkPlacement()+"@"+ad.getWaterfall().getName();
        sendAdTrackingWithAdUnitId(adUnit, "click", ad.getAdReviewCreativeId(), ad.getNetworkName(),trackSpecies);
        // Passes the click on to the mediation layer so it can update its own state for this ad
        // unit.
        mediation.updateForAdClick(adUnit);
    }



    @Override
    public void onAdExpanded(MaxAd ad) {
        Log.d("wordsearch", "mediation log: max: banner: banner expanded");
    }

    @Override
    public void onAdCollapsed(MaxAd ad) {
        Log.d("wordsearch", "mediation log: max: banner: banner collapsed");
    }

    public void changeBannerPosition() {
        mediation.getMActivity().runOnUiThread(() -> {
            // Each call creates a new RelativeLayout inside the game's frame layout and moves the
            // banner into it, 50 dp tall and centred horizontally.
            RelativeLayout relLayout = new RelativeLayout(mediation.getMActivity());
            FrameLayout frameLayout = AdsGameSpecific.getFrameLayout();
            frameLayout.addView(relLayout);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, mediation.getMActivity().getResources().getDisplayMetrics()));
            // The top position needs both the top setting and no forced-bottom setting; every
            // other case goes to the bottom.
            if(AdsGameSpecific.getIsBannerAtTop() && !AdsGameSpecific.shouldDisplayBannerAtBottom()) {
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            }
            else {
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }

            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            // The view is moved only if it is already attached somewhere; otherwise the new layout
            // stays empty.
            if (maxAdView != null && maxAdView.getParent() != null) {
                ((ViewGroup) maxAdView.getParent()).removeView(maxAdView);
                relLayout.addView(maxAdView, params);
            }
        });
    }


    /* this function tells if the flutter should display the banner or not */
    @Override
    public void setShouldShowFlutterBanner(boolean val) {
        shouldShowFlutterBanner = val;
    }

    @Override
    public boolean getShouldShowFlutterBanner() {
        return shouldShowFlutterBanner;
    }

    public void setPriceCeilingCPM(String adUnitId, String cpmCeil) {
        Log.d("wordsearch", "mediation log: max: PCB: setPriceCeilingCPM "+adUnitId+" "+cpmCeil);
        // Empty or null arguments are ignored and leave any pending ceiling unchanged.
        if(adUnitId==null || adUnitId.equals("") || cpmCeil==null || cpmCeil.equals("")){
            return;
        }
        if(maxAdView != null) {
            // The ceiling applies only to the view with the same ad unit id; for another id it is
            // stored as pending until init or load finds a matching view.
            if (maxAdView.getAdUnitId().equals(adUnitId)) {
                Log.d("wordsearch", "mediation log: max: PCB: actual setPriceCeilingCPM " + adUnitId + " " + cpmCeil);
                maxAdView.setExtraParameter("mCv4b", cpmCeil);
                currentCPMCeilSet = cpmCeil;
                // Both values start out equal; newCPMCeilAfterBannerImpressionReceived can later
                // replace the post-impression one before the next load is tracked.
                cpmCeilPostImpression = cpmCeil;
                /* reset the variable set */
                cpmCeilValueToSet = "";
                cpmCeilAdUnitId = "";
            }else{
                cpmCeilValueToSet = cpmCeil;
                cpmCeilAdUnitId = adUnitId;
            }
        }else{
            cpmCeilValueToSet = cpmCeil;
            cpmCeilAdUnitId = adUnitId;
        }
    }

    @Override
    public void newCPMCeilAfterBannerImpressionReceived(String cpmCeil){
        // This value is read only by the tracking in onLoaded, and only while currentCPMCeilSet is
        // also set.
        cpmCeilPostImpression = cpmCeil;
    }

}
