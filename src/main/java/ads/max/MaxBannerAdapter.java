/*
 * Runs one AppLovin MAX adaptive banner for the activity. init builds a MaxAdView for the first
 * unit in the map whose placement starts with BANNER, adds it to the content view and sends its
 * listeners to MaxMediation.instance2. showBanner and hideBanner record the screen, set the shared
 * bannerShowing flag and post view changes to the UI thread. Loads go through requestBannerLoad to
 * performBannerLoad, and onBannerLoaded or onAdLoadFailed clear loadInProgress and report timing,
 * prices and revenue. A price ceiling that arrives before its view exists is held pending and
 * applied on init or on the next load, so units must be registered before init.
 */
package ads.max;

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

import app.mediation.GameBridge;

import app.mediation2.MediationBridge;

import app.support.ErrorReporter;
import app.support.NativeBridge;

import in.mellavo.common.TrackingManager;

import mediation.max.MaxMediation;

import adunit.AdUnit;

import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;

public class MaxBannerAdapter extends MaxMediation {
    /**
     * adView is the live banner; secondAdView, when not null, gets the same price ceiling as
     * adView.
     */
    private MaxAdView adView, secondAdView;
    /**
     * These flags are static, so every instance shares them. loadInProgress is set when a load
     * starts and cleared by either load callback. bannerShowing records the visibility the caller
     * asked for, even while no ad is loaded.
     */
    private static boolean bannerLoaded = false, initialized = false, loadInProgress = false, bannerShowing = false;
    private static String adUnitId = "";
    /**
     * Keyed by ad unit id with the placement name as the value. lookupAdUnit chains it with
     * adUnits (placement to AdUnit) to resolve a unit from its id.
     */
    private static final HashMap<String, String> adUnitIdsByName = new HashMap<>();
    private static final HashMap<String, AdUnit> adUnits = new HashMap<>();
    private static long loadStartTime = 0;
    /**
     * An empty string means unset. pendingAdUnitId and pendingCpm together hold a ceiling that is
     * waiting for a view with that unit id.
     */
    private static String priceCeilingCpm = "", pendingAdUnitId = "", pendingCpm = "";
    /**
     * Set by setNetworkCpm, and overwritten with the ceiling whenever a ceiling is applied.
     */
    private static String networkCpm = "";
    public static MaxBannerAdapter INSTANCE = new MaxBannerAdapter();


    /**
     * attachBannerView changes the view hierarchy, so it is posted to the UI thread.
     */
    public void attachBannerOnUiThread() {
        MediationBridge.instance.getActivity().runOnUiThread(this::attachBannerView);
    }

    public HashMap<String, AdUnit> getAdUnits() {
        return adUnits;
    }

    /**
     * Returns false only when there is no view. Otherwise it returns true whether or not
     * requestBannerLoad posted a load.
     */
    public boolean tryRequestBanner() {
        if (adView == null) {
            Log.d("wordsearch", "mediation log: max: banner: banner view is null");
            return false;
        }

        requestBannerLoad();
        return true;
    }

    /**
     * bannerShowing is cleared before the view is hidden, so an ad that finishes loading later is
     * not shown by onBannerLoaded.
     */
    public boolean hideBanner(String screen, String puzzleInfo) {
        Log.d("wordsearch", "mediation log: max: banner: coming here to hide banner ad");
        MediationBridge.instance.setScreen(screen);
        MediationBridge.instance.setPuzzleInfo(puzzleInfo);
        setBannerVisible(false);

        if (adView != null) {
            MediationBridge.instance.getActivity().runOnUiThread(this::hideBannerView);
        }
        return true;
    }

    public void registerAdUnit(AdUnit adUnit) {
        adUnits.put(adUnit.getPlacement(), adUnit);
    }

    @Override
    public void init() {
        // Must run before the view is built, because the constructor takes adUnitId. With no
        // BANNER placement the view gets an empty id.
        selectActiveAdUnit();

        adView = new MaxAdView(adUnitId, MediationBridge.instance.getActivity());
        GameBridge.setAdBackground(adView);
        adView.setExtraParameter("adaptive_banner", "true");

        // The adaptive height is in dp and is converted to pixels for the layout; for example, 50
        // dp at density 2 gives 100 px.
        int height = MaxAdFormat.BANNER.getAdaptiveSize(MediationBridge.instance.getActivity()).getHeight();
        int heightPx = AppLovinSdkUtils.dpToPx(MediationBridge.instance.getActivity(), height);

        FrameLayout.LayoutParams lparam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, heightPx);
        if (app.mediation.MediationSettings.isTestMode()) {
            lparam.gravity = Gravity.TOP;
        } else {
            lparam.gravity = Gravity.BOTTOM;
        }

        adView.setLayoutParams(lparam);
        ViewGroup rootView = MediationBridge.instance.getActivity().findViewById(android.R.id.content);
        rootView.addView(adView);

        adView.setRevenueListener(MaxMediation.instance2);
        adView.setListener(MaxMediation.instance2);
        adView.setAdReviewListener(MaxMediation.instance2);

        // updateAdUnit does nothing until this flag is set, and it is set only after the view is
        // attached and has its listeners.
        initialized = true;

        // A ceiling set before the view existed is applied now. If its unit id differs from this
        // view's id, it stays pending.
        if (!pendingCpm .equals(""))
            setPriceCeilingCpm(pendingAdUnitId, pendingCpm);

        if (app.mediation.MediationSettings.isConfigFlagOneSet())
            requestBannerLoad();
        TrackingManager.sendTracking("ad_tracking_max", "banner_init", trackingSessionId, "", "", "", "", "", "");
    }

    /**
     * Clears adUnitId, then records an id-to-placement entry for each unit visited until the first
     * placement starting with BANNER. For example, "BANNER_MAIN" is chosen and "INTER_1" is
     * skipped.
     */
    private void selectActiveAdUnit() {
        adUnitId = "";
        for (Map.Entry<String, AdUnit> entry : adUnits.entrySet()) {
            AdUnit adUnit = entry.getValue();
            adUnitIdsByName.put(adUnit.getAdUnitId(), adUnit.getPlacement());
            // the banner unit is picked by its placement name prefix
            if (adUnit.getPlacement().startsWith("BANNER")) {
                adUnitId = adUnit.getAdUnitId();
                break;
            }
        }
    }

    /**
     * Returns false when the active id does not resolve to a unit or there is no view. True means
     * a load was posted, not that it succeeded. loadInProgress is not checked here.
     */
    public boolean requestBannerLoad () {
        Log.d("wordsearch", "mediation log: max: banner: calling to load banner");
        AdUnit adUnit = lookupAdUnit(adUnitId);
        if (adUnit == null) {
            Log.d("wordsearch", "max log: banner: adUnit is null");
            return false;
        }

        if (adView == null) {
            trackAdEvent(adUnit, "request_fail", "", "");
            Log.d("wordsearch", "mediation log: max: banner: maxAD view is null, so not loading");
            return false;
        }

        // performBannerLoad may destroy and rebuild the view, so it has to run on the UI thread.
        MediationBridge.instance.getActivity().runOnUiThread(() -> performBannerLoad(adUnit));
        return true;
    }

    public void setNetworkCpm (String cpm) {
        networkCpm = cpm ;
    }

    public void onBannerLoaded(MaxAd ad) {
        Log.d("wordsearch", "mediation log: max: banner: banner loaded: id "+adUnitId+", network "+ad.getNetworkName());

        loadInProgress = false;
        bannerLoaded = true;
        AdUnit adUnit = lookupAdUnit(adUnitId);
        onPlacementLoadStatus(bannerLoaded, adUnit);

        // showBanner runs again with the current screen as its argument, so prevScreen equals
        // screen and showBannerView logs no extra view event. bannerLoaded is now true and
        // loadInProgress false, so the call reaches showBannerView.
        if (bannerShowing) {
            Log.d("wordsearch", "mediation log: max: banner loaded - and being shown: " + adUnitId);
            showBanner (MediationBridge.instance.getScreen(), MediationBridge.instance.getPuzzleInfo());
        }

        String genus= ad.getNetworkName()+"@";

        // A CPM string that does not parse stops the formatting at that point. The error is
        // reported and genus keeps only what was built so far.
        try {
            Formatter formatter = new Formatter();
            //revenue
            if (!priceCeilingCpm.equals("") && ! networkCpm .equals("") ) {
                formatter.format("%.6f", Double.parseDouble(priceCeilingCpm));
                genus+= formatter + ",";
                formatter.close();

                formatter = new Formatter();
                formatter.format("%.6f", Double.parseDouble(networkCpm ));
                genus+= formatter + ",";
                formatter.close();
            }

            formatter = new Formatter();
            formatter.format("%.6f", ad.getRevenue());
            genus+= formatter.toString();
            formatter.close();
        } catch (Exception e) {
            ErrorReporter.logException(e);
        }

        Log.d("wordsearch", "mediation log: max: banner load tracking genus field " + genus + " " + priceCeilingCpm +" " + networkCpm  );
        String species = adUnit.getAdUnitId()+"@"+ad.getNetworkPlacement()+"@"+ad.getWaterfall().getName();
        // The detail field is seconds since the load started, then placement index, then request
        // count. For example, a start at 100, now 103, index 2 and count 1 gives "3@2@1".
        trackAdEventDetail(adUnit, "load", ((NativeBridge.getSeconds() - loadStartTime)+"@"+adUnit.getPlacementIndex()+"@"+adUnit.getRequestCount()), genus, species);
        trackAdEventDetail(adUnit, "load_status", "", adUnit.getPlacement(), species);
        adUnit.markLoaded();
    }

    /**
     * The ceiling is applied only when the id and value are non-empty, a view exists and the
     * view's unit id matches. If the view is missing or belongs to another unit, the ceiling
     * replaces any earlier pending one. Null or empty input is ignored and leaves the pending
     * values unchanged.
     */
    public void setPriceCeilingCpm (String adUnitId, String priceCeilingCpmValue) {
        Log.d("wordsearch", "mediation log: max: PCB: setPriceCeilingCPM "+adUnitId + " "+ priceCeilingCpmValue );
        // the ceiling stays pending until the banner view for that unit exists
        if (adUnitId != null && !adUnitId.equals(""))
            if (priceCeilingCpmValue != null && !priceCeilingCpmValue.equals(""))
                if (adView != null)
                    if (adView.getAdUnitId().equals(adUnitId)) {
                        Log.d("wordsearch", "mediation log: max: PCB: actual setPriceCeilingCPM "+adUnitId + " "+ priceCeilingCpmValue );
                        adView.setExtraParameter("mCv4b", priceCeilingCpmValue);
                        if (secondAdView != null)
                            secondAdView.setExtraParameter("mCv4b", priceCeilingCpmValue);

                        // Once applied, the ceiling is copied into networkCpm as well, so the load
                        // genus shows two equal numbers until setNetworkCpm changes networkCpm.
                        priceCeilingCpm = priceCeilingCpmValue;
                        networkCpm = priceCeilingCpmValue;
                        pendingCpm = "";
                        pendingAdUnitId = "";
                    }
                    else {
                        pendingCpm = priceCeilingCpmValue;
                        pendingAdUnitId = adUnitId;
                    }
                else {
                    pendingCpm = priceCeilingCpmValue;
                    pendingAdUnitId = adUnitId;
                }
    }

    /**
     * Only records what the caller wants; the view itself is changed by showBannerView or
     * hideBannerView.
     */
    public void setBannerVisible(boolean visible) {
        bannerShowing = visible;
    }

    /**
     * prevScreen is read before the screen is overwritten, so showBannerView logs a view only when
     * the screen changes. Returns false while a load runs or when there is no view. If no ad is
     * loaded yet, it returns the result of tryRequestBanner.
     */
    public boolean showBanner(String screen, String puzzleInfo) {
        Log.d("wordsearch", "mediation log: max: banner: coming here to show banner ad");
        String prevScreen = MediationBridge.instance.getScreen();
        MediationBridge.instance.setScreen(screen);
        MediationBridge.instance.setPuzzleInfo(puzzleInfo);
        setBannerVisible(true);

        // The banner is moved into its own layout even when the method later returns false.
        if (app.mediation.MediationSettings.getDefaultConsent())
            attachBannerOnUiThread();

        if (loadInProgress) {
            Log.d("wordsearch", "mediation log: max: banner: load already in progress");
            return false;
        }

        if (adView == null) {
            Log.d("wordsearch", "mediation log: max: banner: banner view is null");
            return false;
        }

        // bannerShowing is already true, so onBannerLoaded calls showBanner again once this load
        // succeeds.
        if (!bannerLoaded)
            return tryRequestBanner();

        MediationBridge.instance.getActivity().runOnUiThread(() -> showBannerView(prevScreen, screen));
        return true;
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        Log.d("wordsearch", "mediation log: max: banner: banner clicked");
        AdUnit adUnit = lookupAdUnit(adUnitId);
        String species = adUnit.getAdUnitId()+"@"+ad.getNetworkPlacement()+"@"+ad.getWaterfall().getName();
        trackAdEventDetail(adUnit, "click", ad.getAdReviewCreativeId(), ad.getNetworkName(), species);
        MediationBridge.instance.registerPlacement(adUnit);
    }

    @Override
    public void onAdCollapsed(MaxAd ad) {
        Log.d("wordsearch", "mediation log: max: banner: banner collapsed");

    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        // The error text is cut to 50 characters. Shorter text is kept whole.
        trackAdEvent(lookupAdUnit(adUnitId), "view_fail", ""+error.toString().substring(0,Math.min(50, error.toString().length())),"");
    }

    @Override
    public void onAdExpanded(MaxAd ad) {
        Log.d("wordsearch", "mediation log: max: banner: banner expanded");

    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        Log.d("wordsearch", "mediation log: max: banner: banner failed, "+error.toString()+" - "+this.adUnitId);

        loadInProgress = false;
        bannerLoaded = false;

        AdUnit adUnit=lookupAdUnit(this.adUnitId);
        onPlacementLoadStatus(bannerLoaded, adUnit);

        String species = adUnit.getAdUnitId()+"@";
        if (error.getWaterfall() != null)
            species += error.getWaterfall().getName();
        trackAdEventDetail(adUnit, "load_fail", ""+(NativeBridge.getSeconds() - loadStartTime), error.toString().substring(0, Math.min(50, error.toString().length())), species);
        TrackingManager.sendTracking("exception", "", error.toString(), "ad_tracking_max-"+adUnit.getTrackingName()+"-load_fail","","","","","");
    }

    /**
     * Ignored before init. It registers the unit again and picks the active unit again. If the
     * active id changed, performBannerLoad sees the mismatch and rebuilds the view.
     */
    public void updateAdUnit (AdUnit adUnit) {
        if (!initialized)
            return;

        String adUnitId = adUnit.getAdUnitId();

        adUnitIdsByName.put(adUnitId, adUnit.getPlacement());
        adUnits.put(adUnit.getPlacement(), adUnit);
        selectActiveAdUnit();

        Log.d("wordsearch", "mediation log: max: banner: update ad unit");
        requestBannerLoad();
    }

    @Override
    public AdUnit lookupAdUnit(String adUnitId) {
        try {
            String adName = adUnitIdsByName.get(adUnitId);
            return adUnits.get(adName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    //UI methods
    private void attachBannerView() {
        // Wraps the banner in a new 50 dp RelativeLayout inside the content frame, for example 150
        // px at density 3. The banner goes at the top only in test mode without bottom position;
        // otherwise it goes at the bottom.
        RelativeLayout l = new RelativeLayout(MediationBridge.instance.getActivity());
        app.mediation.MediationSettings.getContentFrame().addView(l);
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                MediationBridge.instance.getActivity().getResources().getDisplayMetrics()));
        if (app.mediation.MediationSettings.isTestMode() && !app.mediation.MediationSettings.isBottomPosition())
            param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        else
            param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        param.addRule(RelativeLayout.CENTER_HORIZONTAL);

        // The banner is moved only if it already has a parent, because it must be removed from
        // that parent before it can be added to the new layout.
        if (adView != null && adView.getParent() != null) {
            ((ViewGroup)adView.getParent()).removeView(adView);
            l.addView(adView, param);
        }
    }

    /**
     * Auto-refresh restarts each time the banner is shown. The view event carries whether the
     * device is online and the seconds since the last load started.
     */
    private void showBannerView(String prevScreen, String screen) {
        adView.setVisibility(View.VISIBLE);
        adView.startAutoRefresh();
        if (!prevScreen.equals(screen))
            trackAdEvent(lookupAdUnit(adUnitId), "view", ""+NativeBridge.isOnline(), "" + (NativeBridge.getSeconds() - loadStartTime));
    }

    private void hideBannerView() {
        adView.setVisibility(View.GONE);
        adView.stopAutoRefresh();
        trackAdEventDetail(lookupAdUnit(adUnitId), "hidden", "","", adUnitId);
    }

    /**
     * Runs on the UI thread. The request count is prepared before it is logged, so the request
     * event reports the count for this request.
     */
    private void performBannerLoad(AdUnit adUnit) {
        adUnit.prepareRequest();
        trackAdEvent(adUnit, "request", ""+adUnit.getRequestCount(),"");
        loadInProgress = true;
        Log.d("wordsearch", "mediation log: max: banner: load call "+adView.getAdUnitId()+" "+adUnitId);

        // The active id has changed since the view was built. The old view is destroyed, and init
        // builds a new one with the new id; init may itself post another load.
        if (!adView.getAdUnitId().equals(adUnitId)) {
            TrackingManager.sendTracking("ad_tracking_max", adUnit.getTrackingName(), "banner_unit_changed", MediationBridge.instance.getScreen(), adView.getAdUnitId(), adUnitId,"", "","");
            adView.destroy();
            init();
        }
        adView.setPlacement(adUnit.getPlacement());
        // The pending ceiling is applied after any rebuild, so it is checked against the current
        // view's id.
        if (!pendingCpm.equals(""))
            setPriceCeilingCpm(pendingAdUnitId, pendingCpm);

        // Both load callbacks measure from this time.
        loadStartTime = NativeBridge.getSeconds();

        // When the cache is enabled and available, the view is filled from the cache instead of a
        // network load.
        if (bannerCache.isEnabled() && bannerCache.isAvailable()) {
            interstitialManagerCache.loadFromCache(adView);
        }

        else
            adView.loadAd();

        Log.d("wordsearch", "mediation log: max: request banner");

        // The load still runs when the banner is not wanted on screen, but the view stays gone
        // without refresh until showBannerView runs.
        if (!bannerShowing) {
            adView.setVisibility(View.GONE);
            adView.stopAutoRefresh();
        }
    }
}
