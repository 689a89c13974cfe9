/*
 * Manages one AppLovin MAX banner view for the activity through static state. Units are registered
 * with initAdUnit; init then picks the banner unit, creates the view, attaches it to the content
 * root and calls load. setActivity must run before init because the view and all UI-thread work
 * use that activity. onLoaded and onAdLoadFailed clear the in-progress flag, record load status
 * and send tracking, while showPlacement and hidePlacement switch visibility and auto refresh
 * according to the shouldShow flag.
 */
package in.mellavo.common.max;

import android.app.Activity;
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
import in.mellavo.common.AdUnit;
import in.mellavo.common.PSAds;
import in.mellavo.common.PSUtil;
import in.mellavo.common.Track;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PSMaxBanners {
    private static boolean isBannerLoaded = false;
    private static boolean isInitDone = false;
    /**
     * Set when a request is posted and cleared in onLoaded or onAdLoadFailed; while it is true,
     * showPlacement returns false without touching the view.
     */
    private static boolean loadInProgress = false;
    /**
     * load hides a freshly requested view unless this is true, and onLoaded shows the banner only
     * when it is true.
     */
    private static boolean shouldShow = false;
    private static boolean shouldShowFlutterBanner = false;
    /**
     * Holds an ad unit id, not a unit name; it is empty until updateBannerPlacement finds a unit
     * whose name starts with BANNER.
     */
    private static String MAX_BANNER_PLACEMENT = "";

    /**
     * Maps ad unit id to unit name; together with adUnitsMap, which is keyed by name, it lets an
     * AdUnit be found by id.
     */
    private static HashMap<String, String> adUnitToPlacement = new HashMap<>();
    private static HashMap<String, AdUnit> adUnitsMap = new HashMap<>();

    private static MaxAdView maxAdView;
    private static Activity activity;

    private static String keywords = null;
    private static Map<String, Object> localExtras = null;

    private static long adRequesTime = 0;

    /**
     * currentCPMCeilSet is the ceiling last applied to the view and cpmCeilPostImpression the
     * latest ceiling recorded. cpmCeilValueToSet and cpmCeilAdUnitId are a pending ceiling waiting
     * for a matching view, and both are empty when nothing is pending.
     */
    private static String currentCPMCeilSet = "";
    private static String cpmCeilAdUnitId = "";
    private static String cpmCeilValueToSet = "";
    private static String cpmCeilPostImpression = "";

    public static void setActivity(Activity act) {
        PSMaxBanners.activity = act;
    }

    public static void initAdUnit(AdUnit adUnit) {
        adUnitsMap.put(adUnit.getName(), adUnit);
    }

    public static void init() {
        updateBannerPlacement();
        // MAX_BANNER_PLACEMENT can be empty here if no registered unit name starts with BANNER.
        PSMaxBanners.maxAdView = new MaxAdView(MAX_BANNER_PLACEMENT, activity);
        GameSpecific.setFlutterBannerBackgroundColor(PSMaxBanners.maxAdView);
        maxAdView.setExtraParameter("adaptive_banner", "true");
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        // The height is the adaptive banner height in dp for this activity, converted to pixels;
        // the width fills the parent.
        int heightDp = MaxAdFormat.BANNER.getAdaptiveSize(activity).getHeight();
        int heightPx = AppLovinSdkUtils.dpToPx(activity, heightDp);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, heightPx);
        if (AdsGameSpecific.getIsBannerAtTop()) {
            layoutParams.gravity = Gravity.TOP;
        }
        else {
            layoutParams.gravity = Gravity.BOTTOM;
        }
        maxAdView.setLayoutParams(layoutParams);
        ViewGroup rootView = activity.findViewById(android.R.id.content);
        rootView.addView(maxAdView);

        Log.i("wordsearch", "max log: banner: calling to load banner "+MAX_BANNER_PLACEMENT);
        maxAdView.setRevenueListener(GameSpecific.getActivity());
        maxAdView.setListener(GameSpecific.getActivity());
        isInitDone = true;
        // Applies a ceiling that setPriceCeilingCPM stored because no view existed yet; it takes
        // effect only if the stored unit id matches the new view's id.
        if (!cpmCeilValueToSet.equals("")) {
            setPriceCeilingCPM(cpmCeilAdUnitId, cpmCeilValueToSet);
        }
        load();
    }

    private static void updateBannerPlacement() {
        // Walks units in HashMap iteration order, which is unspecified, and stops at the first
        // name starting with BANNER. Only units visited before the break are indexed, and if none
        // matches the placement becomes empty.
        Iterator hmIterator = adUnitsMap.entrySet().iterator();
        String firstAdUnit = "";
        while (hmIterator.hasNext()) {
            Map.Entry mapElement = (Map.Entry) hmIterator.next();
            AdUnit adUnit = (AdUnit) mapElement.getValue();
            // Indexing comes before the name check so that the chosen unit itself is in
            // adUnitToPlacement.
            adUnitToPlacement.put(adUnit.getAdUnitId(), adUnit.getName());
            if (adUnit.getName().startsWith("BANNER")) {
                firstAdUnit = adUnit.getAdUnitId();
                break;
            }
        }
        PSMaxBanners.MAX_BANNER_PLACEMENT = firstAdUnit;
    }

    /**
     * Looks up the name for the id, then the AdUnit for that name; it returns null when either
     * step finds nothing.
     */
    public static AdUnit getAdUnitForAdUnitId(String adUnitId) {
        AdUnit adUnit = null;
        try {
            String placement = adUnitToPlacement.get(adUnitId);
            adUnit = adUnitsMap.get(placement);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return adUnit;
    }

    /**
     * Returns true once the request is posted to the UI thread, not when an ad arrives; the
     * outcome comes later through onLoaded or onAdLoadFailed.
     */
    public static boolean load() {
        Log.d("wordsearch", "max log: banner: calling to load banner");
        AdUnit adUnit = getAdUnitForAdUnitId(MAX_BANNER_PLACEMENT);
        if (adUnit == null) {
            Log.d("wordsearch", "max log: banner: adUnit is null");
            return false;
        }
        if (PSMaxBanners.maxAdView == null) {
            PSMaxAds.sendAdTrackingWithAdUnitId(adUnit, "request_fail", "", "");
            Log.d("wordsearch", "max log: banner: mopub view is null, so not loading");
            return false;
        }

        activity.runOnUiThread(() -> {
            PSMaxAds.sendAdTrackingWithAdUnitId(adUnit, "request", "", "");
            loadInProgress = true;
            Log.d("wordsearch", "mediation log: max: banner: load call "+maxAdView.getAdUnitId()+" "+PSMaxBanners.MAX_BANNER_PLACEMENT);
            // If updateAdUnit switched the banner to a different unit id, the old view is
            // destroyed and init builds and attaches a new view for the current id; init also
            // calls load itself.
            if (!maxAdView.getAdUnitId().equals(PSMaxBanners.MAX_BANNER_PLACEMENT)) {
                Track.trackCounter("ad_tracking_max", adUnit.getTrackP(), "banner_unit_changed", PSAds.screen, maxAdView.getAdUnitId(), PSMaxBanners.MAX_BANNER_PLACEMENT, "", "", "");
                maxAdView.destroy();
                init();
            }
            maxAdView.setPlacement(adUnit.getName());
            if (!cpmCeilValueToSet.equals("")) {
                setPriceCeilingCPM(cpmCeilAdUnitId, cpmCeilValueToSet);
            }
            // onAdLoadFailed reports the time elapsed since this stamp.
            adRequesTime = PSUtil.getCurrentTimestamp();
            PSMaxBanners.maxAdView.loadAd();
            Log.d("wordsearch", "max log: request banner");

            // A banner requested while hidden stays GONE with refresh stopped until showPlacement
            // makes it visible.
            if (!shouldShow) {
                PSMaxBanners.maxAdView.setVisibility(View.GONE);
                PSMaxBanners.maxAdView.stopAutoRefresh();
            }
        });

        return true;
    }

    /**
     * Ignored before init, so units known before then must be registered through initAdUnit
     * instead.
     */
    public static void updateAdUnit(AdUnit adUnit) {
        if (!isInitDone)
            return;
        adUnitToPlacement.put(adUnit.getAdUnitId(), adUnit.getName());
        adUnitsMap.put(adUnit.getName(), adUnit);
        // Re-picks the banner unit; the live view changes only on the next load, which compares
        // the view's unit id with MAX_BANNER_PLACEMENT.
        updateBannerPlacement();

        Log.d("wordsearch", "max log: banner: update ad unit");
    }

    public static void setShouldShowPlacement(boolean val) {
        PSMaxBanners.shouldShow = val;
    }

    public static boolean showPlacement(String screen, String puzzleInfo) {
        Log.d("wordsearch", "max log: banner: coming here to show banner ad");
        // The view event is tracked only when the screen differs from the previous one, so
        // repeated shows on the same screen send no further view events.
        String oldScreen = PSAds.screen;
        PSAds.screen = screen;
        PSAds.puzzleInfo = puzzleInfo;
        // shouldShow is set before any early return, so a banner that finishes loading later is
        // shown by onLoaded.
        PSMaxBanners.setShouldShowPlacement(true);

        if (AdsGameSpecific.shouldChangeBannerPosition()) {
            changeBannerPosition();
        }
        if (loadInProgress) {
            Log.i("wordsearch", "max log: banner: load already in progress");
            return false;
        }
        if (PSMaxBanners.maxAdView == null) {
            Log.i("wordsearch", "max log: banner: banner view is null");
            return false;
        }
        // With no banner loaded yet, this starts a load instead of showing; getBids ignores its
        // argument and calls load.
        if (!PSMaxBanners.isBannerLoaded) {
            return getBids(0);
        }
        if (PSMaxBanners.maxAdView != null) {
            activity.runOnUiThread(() -> {
                PSMaxBanners.maxAdView.setVisibility(View.VISIBLE);
                PSMaxBanners.maxAdView.startAutoRefresh();
                if (!oldScreen.equals(screen))
                    PSMaxAds.sendAdTrackingWithAdUnitId(PSMaxBanners.getAdUnitForAdUnitId(MAX_BANNER_PLACEMENT), "view", ""+PSUtil.isOnline(), "");
            });
            return true;
        }
        return false;
    }

    /**
     * Returns true whether or not a view exists; the hidden event is tracked on the UI thread
     * along with the visibility change.
     */
    public static boolean hidePlacement(String screen, String puzzleInfo) {
        Log.d("wordsearch", "max log: banner: coming here to hide banner ad");
        PSAds.screen = screen;
        PSAds.puzzleInfo = puzzleInfo;
        PSMaxBanners.setShouldShowPlacement(false);
        if (PSMaxBanners.maxAdView != null) {
            activity.runOnUiThread(() -> {
                PSMaxBanners.maxAdView.setVisibility(View.GONE);
                PSMaxBanners.maxAdView.stopAutoRefresh();
                PSMaxAds.sendAdTrackingWithAdUnitId(PSMaxBanners.getAdUnitForAdUnitId(MAX_BANNER_PLACEMENT), "hidden", "", "");
            });
            return true;
        }

        return true;
    }

    public static HashMap<String, AdUnit> getAdUnitsMap() {
        return adUnitsMap;
    }

    public static boolean getBids(int psAdType) {
        if (PSMaxBanners.maxAdView == null) {
            Log.i("wordsearch", "max log: banner: banner view is null");
            return false;
        }
        load();
        return true;
    }

    public static void onLoaded(MaxAd banner) {
        Log.d("wordsearch", "max log: banner: banner loaded: id "+MAX_BANNER_PLACEMENT+", network "+banner.getNetworkName());
        // loadInProgress is cleared before showPlacement is called below, because showPlacement
        // returns early while a load is in progress.
        loadInProgress = false;
        PSMaxBanners.isBannerLoaded = true;
        AdUnit adUnit = PSMaxBanners.getAdUnitForAdUnitId(MAX_BANNER_PLACEMENT);
        PSAds.updatePlacementLoadStatus(PSMaxBanners.isBannerLoaded, adUnit);
        if (shouldShow) {
            Log.d("wordsearch", "max log: banner loaded - and being shown: "+MAX_BANNER_PLACEMENT);
            showPlacement(PSAds.screen, PSAds.puzzleInfo);
        }
        // Joins the applied ceiling, the post-impression ceiling and the revenue with commas, e.g.
        // "0.5,0.4,0.012".
        String trackGenus = currentCPMCeilSet+","+cpmCeilPostImpression+","+banner.getRevenue();
        PSMaxAds.sendAdTrackingWithAdUnitId(adUnit, "load", banner.getNetworkName(), trackGenus);
    }

    public static void onAdLoadFailed(String adUnitId, MaxError maxError) {
        Log.d("wordsearch", "max log: banner: banner failed, "+maxError.toString()+" - "+MAX_BANNER_PLACEMENT);
        loadInProgress = false;
        // Marks the banner as not loaded, so the next showPlacement starts a new load instead of
        // showing the view.
        PSMaxBanners.isBannerLoaded = false;
        AdUnit adUnit = PSMaxBanners.getAdUnitForAdUnitId(MAX_BANNER_PLACEMENT);
        PSAds.updatePlacementLoadStatus(PSMaxBanners.isBannerLoaded, adUnit);
        // The error text is cut to at most 50 characters.
        PSMaxAds.sendAdTrackingWithAdUnitId(adUnit, "load_fail", maxError.toString().substring(0,Math.min(50, maxError.toString().length())), ""+(PSUtil.getCurrentTimestamp() - adRequesTime));
    }

    public static void onAdClicked(MaxAd maxAd) {
        Log.d("wordsearch", "max log: banner: banner clicked");
        AdUnit adUnit = PSMaxBanners.getAdUnitForAdUnitId(MAX_BANNER_PLACEMENT);
        PSAds.updateForAdClick(adUnit);
        PSMaxAds.sendAdTrackingWithAdUnitId(adUnit, "click", maxAd.getCreativeId(), maxAd.getNetworkName());
    }

    public static void onAdExpanded(MaxAd maxAd) {
        Log.d("wordsearch", "max log: banner: banner expanded");
    }

    public static void onAdCollapsed(MaxAd maxAd) {
        Log.d("wordsearch", "max log: banner: banner collapsed");
    }

    public static void setKeywords(String k) {
        Log.e("wordsearch", "max log: banner: setting keywords - "+PSMaxBanners.keywords+ " - "+k);
    }

    public static void setLocalExtras(Map<String, Object> e) {
        Log.d("wordsearch", "max log: banner: setting local extras - "+PSMaxBanners.localExtras+" - "+e);
    }

    /**
     * Moves the banner into a new RelativeLayout added to the game's frame layout. The slot is 50
     * dp tall and centered horizontally, and it sits at the top only when the game puts banners at
     * the top and does not force them to the bottom.
     */
    public static void changeBannerPosition() {
        activity.runOnUiThread(
                new Runnable() {
                    public void run() {
                        RelativeLayout relLayout = new RelativeLayout(activity);
                        FrameLayout frameLayout = AdsGameSpecific.getFrameLayout();
                        frameLayout.addView(relLayout);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,50,activity.getResources().getDisplayMetrics())
                        );

                        if (AdsGameSpecific.getIsBannerAtTop() && !AdsGameSpecific.shouldDisplayBannerAtBottom()) {
                            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        }
                        else {
                            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        }
                        params.addRule(RelativeLayout.CENTER_HORIZONTAL);

                        // The view is moved only when it already has a parent; otherwise the new
                        // RelativeLayout stays empty.
                        if (PSMaxBanners.maxAdView != null && PSMaxBanners.maxAdView.getParent() != null) {
                            ((ViewGroup) PSMaxBanners.maxAdView.getParent()).removeView(PSMaxBanners.maxAdView);
                            relLayout.addView(maxAdView, params);
                        }
                    }
                });
    }

    public static void setShouldShowFlutterBanner(boolean val) {
        PSMaxBanners.shouldShowFlutterBanner = val;
    }

    public static boolean getShouldShowFlutterBanner() {
        return PSMaxBanners.shouldShowFlutterBanner;
    }

    /**
     * Applies the ceiling at once when the view exists and its unit id matches; otherwise the
     * ceiling is stored as pending, replacing any earlier pending pair, for init or load to retry.
     * A null or empty argument is ignored.
     */
    public static void setPriceCeilingCPM(String adUnitId, String cpmCeil) {
        Log.d("wordsearch", "mediation log: max: PCB: setPriceCeilingCPM "+adUnitId+" "+cpmCeil);
        if (adUnitId == null || adUnitId.equals("") || cpmCeil == null || cpmCeil.equals("")) {
            return;
        }
        if (maxAdView != null) {
            if (maxAdView.getAdUnitId().equals(adUnitId)) {
                Log.d("wordsearch", "mediation log: max: PCB: actual setPriceCeilingCPM "+adUnitId+" "+cpmCeil);
                // Once applied, the pending pair is cleared and both the applied and
                // post-impression ceilings take this value.
                maxAdView.setExtraParameter("mCv4b", cpmCeil);
                currentCPMCeilSet = cpmCeil;
                cpmCeilPostImpression = cpmCeil;
                cpmCeilValueToSet = "";
                cpmCeilAdUnitId = "";
            } else {
                // Ad view is for another unit; keep the ceiling until it is recreated
                cpmCeilValueToSet = cpmCeil;
                cpmCeilAdUnitId = adUnitId;
            }
        } else {
            cpmCeilValueToSet = cpmCeil;
            cpmCeilAdUnitId = adUnitId;
        }
    }

    /**
     * Only recorded for the load tracking in onLoaded; it is not applied to the view.
     */
    public static void newCPMCeilAfterBannerImpressionReceived(String cpmCeil) {
        cpmCeilPostImpression = cpmCeil;
    }
}
