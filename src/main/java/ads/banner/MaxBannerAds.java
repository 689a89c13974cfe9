/*
 * Manages a set of MAX banner ad units named banner_0, banner_1 and so on as one rotating banner
 * slot. Ad unit ids come from updateAdUnits, each unit is requested through loadBanner and
 * startBannerLoad on the UI thread, and the SDK callbacks store each unit's CPM (revenue times
 * 1000) and loaded flag in the shared BannerAdManager. checkAndShowPlacement picks the loaded unit
 * with the highest CPM and shows it. It then posts delayed handlers that reload that unit after
 * the reload interval and try another show after the refresh interval. The fields visible,
 * activePlacement, lastShowTime and nextRefresh are shared by these paths and decide whether a
 * scheduled show or a load callback re-enters the show path, while failed loads retry with
 * exponential backoff when caching is enabled.
 */
package ads.banner;

import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import adunit.AdUnit;

import adview.AdViewHelper;

import app.mediation.MediationBridge;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;

import in.mellavo.common.TrackingManager;

import io.flutter.plugin.common.MethodCall;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import mediation.max.MaxMediation;

import org.json.JSONException;
import org.json.JSONObject;

import app.support.ErrorReporter;
import app.support.NativeBridge;

public class MaxBannerAds extends MaxMediation {

    /**
     * Set true by checkAndShowPlacement and false by hidePlacement; scheduled shows and
     * handleAdLoaded only re-enter the show path while it is true, and startBannerLoad keeps a
     * freshly requested view hidden while it is false.
     */
    private boolean visible = false;
    /**
     * Name of the unit currently on screen, set in displayBanner and cleared in
     * hideBannerPlacement; the empty string means no banner is active.
     */
    private String activePlacement = "";
    /**
     * Seconds from NativeBridge.getSeconds at the last show attempt; together with the refresh
     * interval it decides whether a different placement may replace the active one.
     */
    private long lastShowTime = 0;
    /**
     * Earliest second at which a scheduled show may act; each successful show moves it forward, so
     * handlers posted by earlier shows find it in the future and do nothing.
     */
    private long nextRefresh = 0;
    /**
     * Price bounds set through setPriceData and applied in startBannerLoad; an empty string means
     * that bound is not applied.
     */
    private String lowPrice = "";
    private String highPrice = "";
    private final BannerAdManager adManager = new BannerAdManager(this);
    /**
     * Numeric string parsed in handleAdLoaded; it only enters the load tracking when the unit's
     * floor and ceiling values are also non-empty.
     */
    private String genus = "";
    /**
     * Eager singleton; the adManager field above is built with this same instance.
     */
    private static final MaxBannerAds INSTANCE = new MaxBannerAds();

    public static MaxBannerAds getInstance() {
        return INSTANCE;
    }

    /**
     * Used by the load-failure retry; passing shouldOverride as true makes startBannerLoad take
     * the lowPrice branch whatever the loaded count is.
     */
    private void reloadBanner(String id) {
        loadBanner(id, true);
    }

    /**
     * Must run on the UI thread, which addBannerView ensures; a new RelativeLayout is added to the
     * content frame each call, but the banner is moved into it only when it already has a parent.
     */
    private static void addBannerToLayout(MaxAdView maxAdView) {
        RelativeLayout relativeLayout = new RelativeLayout(MediationBridge.instance.getActivity());
        AdViewHelper.getContentFrame().addView(relativeLayout);

        // Banner height is 50dp
        int heightDp = 50;
        // Converts 50dp to pixels with the screen density, truncating the result; for example,
        // density 2.0 gives 100 px and density 2.625 gives 131 px.
        int heightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDp, MediationBridge.instance.getActivity().getResources().getDisplayMetrics());
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPx);

        // The banner goes to the top only when reload is enabled and the bottom position is not
        // set; every other combination places it at the bottom.
        if (AdViewHelper.isItReloadEnabled() && !AdViewHelper.isBottomPosition())
            layout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        else
            layout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layout.addRule(RelativeLayout.CENTER_HORIZONTAL);

        if (maxAdView != null) {
            ViewGroup v = (ViewGroup) maxAdView.getParent();
            // A View can have only one parent, so it is detached first; adding it while still
            // attached would throw IllegalStateException.
            if (null != v) {
                v.removeView(maxAdView);
                relativeLayout.addView(maxAdView, layout);
            }
        }
    }

    public void addBannerView(MaxAdView maxAdView){
        MediationBridge.instance.getActivity().runOnUiThread(() -> addBannerToLayout(maxAdView));
    }

    /**
     * Returns true only when a show was posted and the follow-up timers were scheduled. When no
     * banner is active, the best-CPM unit is shown. Inside the refresh window, only a call for the
     * active placement goes on, and it shows that placement again. After the window, or with a
     * null placement, the active view is hidden and the best-CPM unit is shown. A missing loaded
     * unit makes tryShowBanner start a load instead.
     */
    public boolean checkAndShowPlacement(AdUnit placement, String screen, String puzzleName) {
        if (!NativeBridge.isForeground())
            return false;
        // Set before any checks, so even a failed attempt leaves the banner wanted and a later
        // handleAdLoaded retries the show.
        visible = true;
        Log.d("wordsearch", "mediation log: max: multiple banners: checkAndShowPlacement: " + placement);
        String adUnitIdToShow = getBestCpmAdUnitId();
        Log.d("wordsearch", "mediation log: max: multiple banners: checkAndShowPlacement: " + placement + " " + adUnitIdToShow + " " + activePlacement);
        AdUnit adUnitToShow = adManager.findAdUnitForAdUnitId(adUnitIdToShow);

        if (adUnitToShow == null) {
            // An empty id means no unit is loaded, so banner_0 is used and tryShowBanner will
            // start its load; a non-empty id that the manager cannot map back to a unit is tracked
            // as an error.
            if (!adUnitIdToShow.equals("")) {
                INSTANCE.trackEvent("multiple_banners", "error_in_show", adUnitIdToShow, activePlacement, "", "");
                return false;
            } else {
                adUnitToShow = adManager.findAdUnitByName("BANNER".toLowerCase() + "_0");
            }
        }

        final long curSeconds = NativeBridge.getSeconds();
        boolean ret;
        AdUnit adUnit = adUnitToShow;

        if (activePlacement.equals("")) {
            if (!visible)
                return false;
            lastShowTime = curSeconds;
            ret = tryShowBanner(adUnit.getAdUnitId(), screen, puzzleName);
        } else {
            // Example: lastShowTime 100 and refresh interval 30 give a window up to 130; at 120
            // only the active placement passes, and at 135 the old view is hidden and the best
            // unit is shown.
            if (placement != null && curSeconds < lastShowTime + adManager.getRefreshInterval()) {
                // within the refresh interval only the active placement is shown again
                if (!activePlacement.equals(placement.getName()))
                    return false;
                adUnit = adManager.findAdUnitByName(activePlacement);
                if (adUnit == null)
                    return false;
            } else {
                // Only the view is hidden here; activePlacement keeps the old name until
                // displayBanner runs for the new unit.
                final MaxAdView maxAdView = adManager.getViewByName(activePlacement);
                MediationBridge.instance.getActivity().runOnUiThread(() -> hideBannerView(maxAdView));
            }

            // Tracking failures are reported and swallowed so they cannot stop the show.
            if (adManager.isFireTrackingEnabled()) {
                try {
                    INSTANCE.trackEvent("multiple_banners", "view_cpm", INSTANCE.getLoadedBannerCount() + "@" +
                            getRequestCount(), adUnit.getCpm() + "", INSTANCE.getLoadedCpmList(), adUnit.getAdUnitId() + "@" +
                            adUnit.getName());
                } catch (Exception e) {
                    ErrorReporter.logException(e);
                }
            }
            // Updated before knowing whether the show succeeds, so the refresh window restarts
            // from this attempt even if tryShowBanner returns false.
            lastShowTime = curSeconds;
            ret = tryShowBanner(adUnit.getAdUnitId(), screen, puzzleName);
        }

        // On failure no reload or refresh is scheduled; the next attempt comes from handleAdLoaded
        // once the requested load finishes while visible is true.
        if (!ret)
            return false;

        final AdUnit finalAdUnitToShow = adUnit;
        // The intervals are in seconds and Handler delays are in milliseconds, so 30 becomes
        // 30000.
        long reloadDelay = TimeUnit.SECONDS.toMillis(adManager.getReloadInterval());
        MediationBridge.instance.getActivity().runOnUiThread(() -> scheduleReload(finalAdUnitToShow, reloadDelay));
        // Worked with the check in scheduleShow: a show at 100 with interval 30 sets nextRefresh
        // to 130, and the handler fires at about 130, so the condition holds unless a newer show
        // has already moved nextRefresh later.
        nextRefresh = lastShowTime + adManager.getRefreshInterval();

        long refreshDelay = TimeUnit.SECONDS.toMillis(adManager.getRefreshInterval());
        MediationBridge.instance.getActivity().runOnUiThread(() -> scheduleShow(finalAdUnitToShow, screen, puzzleName, refreshDelay));
        return true;
    }

    /**
     * The no-argument Handler binds to the calling thread's Looper, so this is only called through
     * runOnUiThread.
     */
    private void scheduleShow(final AdUnit adUnit, final String screen, final String puzzleName, long delay) {
        new android.os.Handler().postDelayed(
                () -> {
                    // Both conditions must hold: the refresh time has been reached and no
                    // hidePlacement has cleared visible in the meantime.
                    if (nextRefresh <= NativeBridge.getSeconds())
                        if (visible)
                            checkAndShowPlacement(adUnit, screen, puzzleName);
                },
                delay);
    }

    /**
     * Requests the shown unit again; loadBanner accepts because displayBanner cleared the unit's
     * loaded flag when it was shown.
     */
    private void scheduleReload(final AdUnit adUnit, long delay) {
        new android.os.Handler().postDelayed(
                () -> reloadAdUnit(adUnit),
                delay);
    }

    /**
     * Stopping auto refresh leaves refresh timing to this class's own handlers.
     */
    private static void hideBannerView(MaxAdView dbgBanner) {
        dbgBanner.setVisibility(View.GONE);
        dbgBanner.stopAutoRefresh();
    }

    /**
     * Stores the screen and puzzle info and clears visible at once, which stops pending scheduled
     * shows and load callbacks from showing again even when this returns false. Returns false when
     * the active name does not resolve to a unit or that unit has no view.
     */
    public boolean hidePlacement(String screen, String puzzleName) {
        Log.d("wordsearch", "mediation log: max: multiple banners: coming here to hide banner ad " + activePlacement);
        MediationBridge.instance.setScreen(screen);
        MediationBridge.instance.setPuzzleInfo(puzzleName);
        visible = false;

        final AdUnit adUnit = adManager.findAdUnitByName(activePlacement);
        if (adUnit == null) {
            Log.d("wordsearch", "mediation log: max: multiple banners: hidePlacement adUnit is null for " + activePlacement);
            return false;
        }

        final MaxAdView dbgBanner = adManager.getViewForAdUnitId(adUnit.getAdUnitId());
        if (dbgBanner == null) {
            Log.d("wordsearch", "mediation log: max: multiple banners: banner view is null " + adUnit.getAdUnitId());
            return false;
        }

        MediationBridge.instance.getActivity().runOnUiThread(() -> hideBannerPlacement(dbgBanner, adUnit));
        return true;
    }

    /**
     * Runs on the UI thread; clearing activePlacement sends the next checkAndShowPlacement down
     * the branch where nothing is active.
     */
    private void hideBannerPlacement(MaxAdView dbgBanner, AdUnit adUnit) {
        activePlacement = "";
        dbgBanner.setVisibility(View.GONE);
        dbgBanner.stopAutoRefresh();
        trackAdEventDetail(adUnit, "hidden", "", "", adUnit.getAdUnitId());
    }

    /**
     * An empty id selects banner_0 by name; any other id is matched by ad unit id. Returns true
     * only when a load was posted, and declines for a unit that is already loaded so its stored
     * CPM is kept until it is shown.
     */
    public boolean loadBanner(String id, boolean shouldOverride) {
        Log.d("wordsearch", "mediation log: max: multiple banners: calling to load banner");

        AdUnit adUnit = id.equals("") ? adManager.findAdUnitByName("BANNER".toLowerCase() + "_0") :
                adManager.findAdUnitForAdUnitId(id);

        if (adUnit == null) {
            Log.d("wordsearch", "mediation log: max log: banner: banner adUnit is null for " + id);
            return false;
        }

        // The view is looked up with the id argument as given, not with the found unit's id.
        final MaxAdView maxAdView = adManager.getViewForAdUnitId(id);
        if (maxAdView == null) {
            trackAdEvent(adUnit, "request_fail", "", "");
            Log.d("wordsearch", "mediation log: max: multiple banners: maxAdView is null, so not loading");
            return false;
        }

        // The loaded flag stays set until displayBanner clears it, so a banner waiting to be shown
        // is not requested again.
        if (adUnit.isLoaded()) {
            Log.d("wordsearch", "mediation log: max: multiple banners: banner is already loaded, so not loading");
            return false;
        }

        MediationBridge.instance.getActivity().runOnUiThread(() -> startBannerLoad(adUnit, maxAdView, id, shouldOverride));
        return true;
    }

    /**
     * Runs on the UI thread. The loading flag set here makes tryShowBanner refuse the unit until
     * handleAdLoaded or onAdLoadFailed clears it, and the request timer started here feeds the
     * elapsed times tracked in those callbacks.
     */
    private void startBannerLoad(AdUnit adUnit, MaxAdView maxAdView, String id, boolean shouldOverride) {
        adUnit.startRequestTimer();
        adUnit.incrementRequestCount();
        adUnit.setLoading(true);
        adManager.putAdUnit(adUnit.getName(), adUnit);

        trackAdEvent(adUnit, "request", adUnit.getRequestCount() + "", "");

        if (adManager.isFireTrackingEnabled()) {
            try {
                INSTANCE.trackEvent("multiple_banners", "request", INSTANCE.getLoadedBannerCount() + "@"
                        + adManager.countActiveViews(), adUnit.getRetryAttempt() + "@" + adManager.getReloadInterval() + "@" +
                        adManager.getRefreshInterval(), getLoadedCpmList(), adUnit.getAdUnitId() + "@" + adUnit.getName());
            } catch (Exception e) {
                ErrorReporter.logException(e);
            }
        }

        // Tags the request with the unit name, so SDK callbacks for this view carry the placement
        // name.
        maxAdView.setPlacement(adUnit.getName());

        Log.d("wordsearch", "mediation log: max: multiple banners: load call for " + maxAdView.getAdUnitId() + " " + id);

        // Example with threshold 3: with 3 loaded banners and shouldOverride false, highPrice is
        // applied if set; with 2 loaded, or on a retry with shouldOverride true, lowPrice is
        // applied if set.
        if (adManager.isCachingEnabled()) {
            int count = getLoadedBannerCount();
            Log.d("wordsearch", "mediation log: max: multiple banners: call to set price data: " + count + " " + adManager.getBannerThreshold() + " " + shouldOverride + " " + highPrice + " " + lowPrice);
            if (count >= adManager.getBannerThreshold() && !shouldOverride) {
                if (!highPrice.equals(""))
                    adManager.setPriceCeiling(maxAdView, "", highPrice);
            } else if (!lowPrice.equals(""))
                adManager.setPriceCeiling(maxAdView, lowPrice, "");
        }

        // When the inherited banner cache is enabled and ready, the request goes through that
        // cache's loadAd instead of the view's own loadAd.
        if (bannerCache.isEnabled() && bannerCache.isReady()) {
            interstitialManagerCache.loadAd(maxAdView);
        } else
            maxAdView.loadAd();

        Log.d("wordsearch", "mediation log: max: multiple banners: request banner");
        // A banner requested while the slot is unwanted stays hidden; auto refresh is stopped so
        // only this class's timers trigger new requests.
        if (!visible)
            maxAdView.setVisibility(View.GONE);
        maxAdView.stopAutoRefresh();
    }

    private void reloadAdUnit(AdUnit adUnit) {
        loadBanner(adUnit.getAdUnitId(), false);
    }

    public HashMap<String, AdUnit> getAdUnits() {
        return adManager.getAdUnitsByName();
    }

    public BannerAdManager getAdManager() {
        return adManager;
    }

    public boolean isTrackingEnabled() {
        return adManager.isCachingEnabled();
    }

    /**
     * Runs on the UI thread. Resetting CPM to 0 and loaded to false takes the shown unit out of
     * best-CPM selection, loaded counts and the CPM list until its reload finishes. A view is
     * tracked only when the screen changed since the previous show.
     */
    private void displayBanner(AdUnit adUnit, MaxAdView dbgBanner, String oldScreen, String curScreen) {
        activePlacement = adUnit.getName();
        dbgBanner.setVisibility(View.VISIBLE);

        adUnit.setCpm(0.0);
        adUnit.setLoaded(false);
        adManager.putAdUnit(adUnit.getName(), adUnit);

        dbgBanner.stopAutoRefresh();

        if (!oldScreen.equals(curScreen)) {
            trackAdEvent(adUnit, "view", "" + NativeBridge.isOnline(), "" + adUnit.getElapsedTime());
        }
    }

    // shows the loaded banner on the UI thread, or starts a load if it is not loaded yet
    private boolean tryShowBanner(String adUnitIdToShow, String screen, String puzzleName) {
        Log.d("wordsearch", "mediation log: max: multiple banners: coming here to show banner ad for " + adUnitIdToShow);

        AdUnit adUnit = adManager.findAdUnitForAdUnitId(adUnitIdToShow);
        if (adUnit == null) {
            Log.d("wordsearch", "mediation log: max: multiple banners: adUnit is null for " + adUnitIdToShow);
            return false;
        }

        // The previous screen is read before setScreen overwrites it, so displayBanner can tell
        // whether the screen changed.
        String oldScreen = MediationBridge.instance.getScreen();
        MediationBridge.instance.setScreen(screen);
        MediationBridge.instance.setPuzzleInfo(puzzleName);

        // A load still in flight makes the show fail without starting a second request.
        if (adUnit.isLoading()) {
            Log.d("wordsearch", "mediation log: max: multiple banners: load already in progress " + adUnitIdToShow);
            return false;
        }

        final MaxAdView dbgBanner = adManager.getViewForAdUnitId(adUnitIdToShow);
        if (dbgBanner == null) {
            Log.d("wordsearch", "mediation log: max: multiple banners: banner view is null " + adUnitIdToShow);
            return false;
        }

        // In test mode the view is attached to the layout before it is shown.
        if (AdViewHelper.isTestMode())
            addBannerView(dbgBanner);

        // An unloaded unit starts its load and reports failure; the success callback brings
        // control back to checkAndShowPlacement if the banner is still wanted.
        if (!adUnit.isLoaded()) {
            loadBanner(adUnitIdToShow, false);
            return false;
        }

        MediationBridge.instance.getActivity().runOnUiThread(() -> displayBanner(adUnit, dbgBanner, oldScreen, screen));
        return true;
    }

    /**
     * SDK success path. It stores the rounded CPM and clears loading, sets loaded and updates the
     * load counters on the unit. It then re-enters checkAndShowPlacement when visible and sends
     * load tracking. The retry count is reset at the end, so the next failure starts the backoff
     * at 2 seconds.
     */
    public void handleAdLoaded(MaxAd ad) {
        if (ad == null)
            return;

        // Locale.US keeps '.' as the decimal separator so parseDouble can read the text; for
        // example, revenue 0.0012345678 gives CPM 1.2345678, logged as 1.234568.
        Log.d("wordsearch", "mediation log: max: multiple banners: onLoaded: id " + ad.getAdUnitId() + ", network " + ad.getNetworkName() +
                " revenue " + (Double.parseDouble(new java.util.Formatter(java.util.Locale.US)
                .format("%.6f", ad.getRevenue() * 1000).toString())));

        AdUnit adUnit = adManager.findAdUnitForAdUnitId(ad.getAdUnitId());
        if (adUnit == null) {
            Log.d("wordsearch", "mediation log: max: multiple banners: onLoaded: adUnit is null " + ad.getAdUnitId());
            return;
        }

        // Two-decimal CPM used only for tracking; 1.2345678 becomes "1.23".
        String value = String.format(java.util.Locale.US, "%.2f", ad.getRevenue() * 1000);
        if (adManager.isFireTrackingEnabled()) {
            try {
                INSTANCE.trackEvent("multiple_banners", "load", INSTANCE.getLoadedBannerCount() + "@" +
                        getRequestCount(), value + "@" + adManager.getReloadInterval() + "@" +
                        adUnit.getRetryAttempt(), INSTANCE.getLoadedCpmList(), adUnit.getAdUnitId() + "@" + adUnit.getName());
            } catch (Exception e) {
                ErrorReporter.logException(e);
            }
        }

        // The same six-decimal rounding as the log line, stored as the unit's CPM for
        // getBestCpmAdUnitId.
        adUnit.setCpm(Double.parseDouble(new java.util.Formatter(java.util.Locale.US)
                .format("%.6f", ad.getRevenue() * 1000).toString()));
        adUnit.setLoading(false);
        adUnit.setLoaded(true);
        adUnit.markLoaded();
        adManager.putAdUnit(adUnit.getName(), adUnit);

        updateLoadState(true, adUnit);

        // Passes the just-loaded unit as the placement; if nothing is active, the unit with the
        // best CPM among all loaded units is shown, which need not be this one.
        if (visible) {
            checkAndShowPlacement(adUnit, MediationBridge.instance.getScreen(), MediationBridge.instance.getPuzzleInfo());
        }

        // Produces network@revenue, or network@floor,ceiling,genus,revenue when all three extra
        // values are non-empty, each with six decimals; the revenue here is not multiplied by
        // 1000. A parse failure is reported, and the string keeps whatever was appended before it.
        String genusString = "";
        genusString += ad.getNetworkName() + "@";
        try {
            java.util.Formatter fmt = new java.util.Formatter();
            if (!adUnit.getFloorValue().equals("") && !adUnit.getCeilingValue().equals("") && !genus.equals("")) {
                String tempDiff = fmt.format("%.6f", Double.parseDouble(adUnit.getFloorValue())).toString();
                genusString += tempDiff + ",";
                fmt.close();
                fmt = new java.util.Formatter();
                tempDiff = fmt.format("%.6f", Double.parseDouble(adUnit.getCeilingValue())).toString();
                genusString += tempDiff + ",";
                fmt.close();
                fmt = new java.util.Formatter();
                tempDiff = fmt.format("%.6f", Double.parseDouble(genus)).toString();
                genusString += tempDiff + ",";
                fmt.close();
            }
            fmt = new java.util.Formatter();
            fmt.format("%.6f", ad.getRevenue());
            value = fmt.toString();
            genusString += value;
            fmt.close();
        } catch (Exception e) {
            ErrorReporter.logException(e);
        }
        Log.d("wordsearch", "mediation log: max: multiple banner: load tracking genus field " + genusString + " " + adUnit.getFloorValue() + " " + genus);

        // Identifier for the detailed tracking events: ad unit id, network placement and waterfall
        // name joined by '@'.
        String name = adUnit.getAdUnitId() + "@" + ad.getNetworkPlacement() + "@" + ad.getWaterfall().getName();
        trackAdEventDetail(adUnit, "load", adUnit.getElapsedTime() + "@" + adUnit.getLoadCount() + "@"
                + adUnit.getRequestCount(), genusString, name);
        trackAdEventDetail(adUnit, "load_status", "", adUnit.getName(), name);
        adUnit.resetRetryAttempt();

        adManager.putAdUnit(adUnit.getName(), adUnit);
    }

    public String getLoadedCpmList() {
        StringBuilder cpmList = new StringBuilder();
        HashMap<String, AdUnit> adUnits = getAdUnits();

        for (Map.Entry<String, AdUnit> temp : adUnits.entrySet()) {
            AdUnit adUnit = temp.getValue();
            if (adUnit == null || !adUnit.isLoaded())
                continue;
            cpmList.append(adUnit.getCpm());
            cpmList.append("@");
        }
        if (cpmList.length() > 0)
            return cpmList.substring(0, cpmList.length() - 1);
        else
            return "";
    }

    public int getRequestCount() {
        return adManager.countActiveViews();
    }

    /**
     * Counts units whose loaded flag is set; displayBanner clears that flag, so the shown banner
     * is not counted.
     */
    public int getLoadedBannerCount() {
        int count = 0;
        HashMap<String, AdUnit> adUnits = getAdUnits();

        for (Map.Entry<String, AdUnit> temp : adUnits.entrySet()) {
            AdUnit adUnit = temp.getValue();
            if (adUnit != null && adUnit.isLoaded())
                count++;
        }
        return count;
    }

    /**
     * Uses a strict comparison starting from 0, so a unit with CPM 0 is never chosen and ties keep
     * whichever unit the map yields first. Returns "" when no loaded unit has a positive CPM.
     */
    private String getBestCpmAdUnitId() {
        double maxCpm = 0.0;
        String maxCpmAdUnitId = "";
        HashMap<String, AdUnit> adUnitHashMap = getAdUnits();

        for (Map.Entry<String, AdUnit> temp : adUnitHashMap.entrySet()) {
            AdUnit adUnit = temp.getValue();
            if (adUnit == null || !adUnit.isLoaded())
                continue;
            if (maxCpm < adUnit.getCpm()) {
                maxCpm = adUnit.getCpm();
                maxCpmAdUnitId = adUnit.getAdUnitId();
            }
            Log.d("wordsearch", "mediation log: max: multiple banners: getAdUnitIdWithBestLoadedCpm: " + adUnit.getName() + " " + adUnit.getCpm());
        }
        return maxCpmAdUnitId;
    }

    /**
     * SDK failure path: clears both flags so the unit can be requested again. It tracks the
     * failure with the error text cut to 50 characters and reports it as an exception, and it
     * schedules a retry only when caching is enabled.
     */
    @Override
    public void onAdLoadFailed(final String adUnitId, final MaxError error) {
        Log.d("wordsearch", "mediation log: max: multiple banners: banner failed, " + error.toString() + " - " + adUnitId);
        final AdUnit adUnit = adManager.findAdUnitForAdUnitId(adUnitId);
        if (adUnit == null) {
            Log.d("wordsearch", "mediation log: max: multiple banners: onLoaded: adUnit is null " + adUnitId);
            return;
        }

        adUnit.setLoading(false);
        adUnit.setLoaded(false);
        adManager.putAdUnit(adUnit.getName(), adUnit);

        updateLoadState(false, adUnit);
        String name = adUnit.getAdUnitId() + "@";
        if (error.getWaterfall() != null)
            name += error.getWaterfall().getName();
        trackAdEventDetail(adUnit, "load_fail", adUnit.getElapsedTime() + "",
                error.toString().substring(0, Math.min(50, error.toString().length())), name);

        String str = "ad_tracking_max-" + adUnit.getAdType() + "-" + "load_fail";
        TrackingManager.sendTracking("exception", "", error.toString(), str, "", "", "", "", "");

        if (adManager.isCachingEnabled()) {
            adUnit.incrementRetryAttempt();
            adManager.putAdUnit(adUnit.getName(), adUnit);
            // Reload the ad with exponentially higher delay, up to 64 seconds
            int retryAttempt = adUnit.getRetryAttempt();
            // The delay is 2 to the power of the attempt count, capped at 6: attempt 1 waits 2 s,
            // attempt 3 waits 8 s, and attempt 6 or more waits 64 s.
            long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));
            new android.os.Handler().postDelayed(() -> reloadBanner(adUnitId), delayMillis);
        }
    }

    @Override
    public void onAdClicked(MaxAd applovinAd) {
        Log.d("wordsearch", "mediation log: max: multiple banners: onAdClicked");
        if (applovinAd == null)
            return;
        final AdUnit adUnit = adManager.findAdUnitForAdUnitId(applovinAd.getAdUnitId());
        if (adUnit == null) {
            Log.d("wordsearch", "mediation log: max: multiple banners: onAdClicked: adUnit is null " + applovinAd.getAdUnitId());
            return;
        }
        String name = adUnit.getAdUnitId() + "@" + applovinAd.getNetworkPlacement() + "@"
                + applovinAd.getWaterfall().getName();

        trackAdEventDetail(adUnit, "click", applovinAd.getAdReviewCreativeId(), applovinAd.getNetworkName(), name);
        MediationBridge.instance.registerPlacement(adUnit);
    }

    @Override
    public void onAdDisplayFailed(MaxAd applovinAd, MaxError error) {
        if (applovinAd == null)
            return;
        AdUnit adUnit = adManager.findAdUnitForAdUnitId(applovinAd.getAdUnitId());
        if (adUnit == null) {
            Log.d("wordsearch", "mediation log: max: multiple banners: onAdDisplayFailed: adUnit is null " + applovinAd.getAdUnitId());
            return;
        }

        // This takes at most the first 50 characters of the error text.
        trackAdEvent(adUnit, "view_fail", "" + error.toString().substring(0, Math.min(50, error.toString().length())), "");
    }

    @Override
    public void onAdCollapsed(MaxAd ad) {
        Log.d("wordsearch", "mediation log: max: multiple banners: banner collapsed");
    }

    @Override
    public void onAdExpanded(MaxAd ad) {
        Log.d("wordsearch", "mediation log: max: multiple banners: banner expanded");
    }

    /**
     * Applied on the next startBannerLoad, and only while caching is enabled.
     */
    public void setPriceData(String low, String high) {
        lowPrice = low;
        highPrice = high;
    }

    public void setGenus(String diff) {
        genus = diff;
    }

    /**
     * Only changes the flag: nothing is shown or hidden here, but pending scheduled shows and load
     * callbacks read it.
     */
    public void setVisible(boolean v) {
        visible = v;
    }

    @Override
    public void init() {
        TrackingManager.sendTracking("ad_tracking_max",
                "banner_init", adType, "", "", "", "", "", "");
    }

    /**
     * Passes the Flutter method call to the manager, which reads the caching settings from it.
     */
    public void setMultipleBannersCaching(MethodCall call) {
        adManager.setCachingData(call);
    }

    /**
     * MULTIPLE_BANNER holds a JSON object as a string; "null" or an empty string disables caching
     * instead. Names that are new are created through initialiseAdUnit without a load here, with
     * only banner_0 flagged valid. Existing units receive the new id and are requested at once.
     */
    public void updateAdUnits(JSONObject j) {
        Log.d("wordsearch", "mediation log: max: multiple banners: updateAdUnits " + j);
        if (!j.has("MULTIPLE_BANNER"))
            return;

        String tempData;
        JSONObject configObject;
        try {
            tempData = j.getString("MULTIPLE_BANNER");
            if (tempData.equals("null") || tempData.equals("")) {
                Log.d("wordsearch", "mediation log: max: multiple banners: null config received: " + tempData.equals("null") + " " + tempData.equals(""));
                adManager.disableCaching();
                return;
            }

            configObject = new JSONObject(tempData);
            Log.d("wordsearch", "mediation log: multiple banners: updateAdUnits object: " + configObject);
        } catch (JSONException e) {
            e.printStackTrace();
            ErrorReporter.logException(e);
            return;
        }

        // Example: {"banner_0":"a","banner_1":"b"} processes banner_0 and banner_1 and stops at
        // banner_2; a gap such as a missing banner_1 also stops the loop before banner_2.
        int i = 0;
        while (true) {
            String adUnitName = "BANNER".toLowerCase() + "_" + (i++);
            AdUnit adUnit = adManager.findAdUnitByName(adUnitName);
            if (!configObject.has(adUnitName))
                break;
            try {
                tempData = configObject.getString(adUnitName);
            } catch (JSONException e) {
                e.printStackTrace();
                ErrorReporter.logException(e);
                // A value that cannot be read as a string ends the loop, leaving later units
                // unchanged.
                break;
            }
            if (adUnit == null) {
                boolean valid = adUnitName.equals("BANNER".toLowerCase() + "_0");
                adManager.initialiseAdUnit(MediationBridge.instance.getActivity(), adUnitName, tempData, valid);
                continue;
            }
            adUnit.setAdUnitId(tempData);
            adManager.putAdUnit(adUnitName, adUnit);

            loadBanner(adUnit.getAdUnitId(), false);
        }
    }
}
