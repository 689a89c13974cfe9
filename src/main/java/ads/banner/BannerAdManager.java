/*
 * Keeps several MAX banner views, one per ad unit, and brings them up one after another.
 * setCachingData turns the feature on and sets the limits. initialiseAdUnit registers a unit in
 * the name and id maps and, when asked to load, attaches a hidden view, starts a load through
 * analytics and after 30 seconds calls initialiseNextAdUnit. That method picks the next unit still
 * mapped to a null view, waits a growing delay and hands it to checkMemoryAndInitialise, which
 * loads it if memory allows or goes back to initialiseNextAdUnit. The three maps and the retry and
 * slot counters are shared by this chain.
 */
package ads.banner;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;

import io.flutter.plugin.common.MethodCall;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import mediation.max.MaxMediation;

import app.mediation.MediationBridge;
import app.support.ErrorReporter;

import ads.common.AdUnit;
import ads.common.DeviceInfo;

public class BannerAdManager {

    /**
     * Keyed by ad unit id with the unit's name as value; findAdUnitForAdUnitId goes from id to
     * name here, then from name to AdUnit in nameToAdUnit.
     */
    private final HashMap<String, String> adUnitIdToName;
    private final HashMap<String, AdUnit> nameToAdUnit;
    /**
     * A key with a null view marks a unit that is registered but not loaded; nextAvailableAdUnit
     * picks from those, and countActiveViews counts only the non-null ones.
     */
    private final HashMap<String, MaxAdView> adUnitIdToView;
    private final MaxBannerAds analytics;
    /**
     * Compared with the available memory before each load; -1 skips the check, and the default 0
     * lets any positive reading pass.
     */
    private int minMemory;
    /**
     * Starts at maxBannerAdUnits minus one and drops by one on each successful load; at zero
     * initialiseNextAdUnit reports completion instead of scheduling.
     */
    private int remainingBannerSlots;
    private int refreshInterval;
    private int reloadInterval;
    private int bannerThreshold;
    private boolean cachingEnabled;
    private int maxBannerAdUnits;
    /**
     * Number of attempts scheduled since the last successful load; it sets the delay before the
     * next attempt.
     */
    private int retryCount;
    /**
     * Only 1 enables pcf_set tracking in setPriceCeiling; the default -1 keeps it off until
     * setCachingData supplies a value.
     */
    private int fireTracking;

    public BannerAdManager(MaxBannerAds analytics) {
        this.adUnitIdToName = new HashMap<>();
        this.nameToAdUnit = new HashMap<>();
        this.adUnitIdToView = new HashMap<>();

        this.minMemory = 0;
        this.remainingBannerSlots = 0;
        this.refreshInterval = 0;
        this.reloadInterval = 0;
        this.bannerThreshold = 0;
        this.fireTracking = -1;
        this.cachingEnabled = false;
        this.maxBannerAdUnits = 0;
        this.retryCount = 0;

        this.analytics = analytics;
    }

    /**
     * Builds a full-width banner whose adaptive height is converted from dp to pixels, and adds it
     * to the activity's content view: at the top in test mode, at the bottom otherwise. Hiding it
     * and stopping auto-refresh are posted to the UI thread, so the view starts out gone and does
     * not refresh on its own. Every view shares the one listener in MaxMediation for revenue, ad
     * and review callbacks.
     */
    private MaxAdView createBannerView(final Activity activity, String adUnitId) {

        MaxAdView adView = new MaxAdView(adUnitId, activity);
        adView.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
        adView.setExtraParameter("adaptive_banner", "true");

        // Get the adaptive banner height.
        int heightDp = MaxAdFormat.BANNER.getAdaptiveSize(activity).getHeight();
        int heightPx = AppLovinSdkUtils.dpToPx(activity, heightDp);

        // Set banner width to full screen width.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, heightPx);

        if (MediationBridge.isTestMode()) {
            params.gravity = Gravity.TOP;
        } else {
            params.gravity = Gravity.BOTTOM;
        }

        adView.setLayoutParams(params);
        ViewGroup rootView = activity.findViewById(android.R.id.content);
        rootView.addView(adView);

        activity.runOnUiThread(() -> prepareHiddenBanner(adView));

        Log.i("wordsearch", "mediation log: max: multiple banners: init logic: view is created: " + adUnitId);

        adView.setRevenueListener(MaxMediation.bannerListener);
        adView.setListener(MaxMediation.bannerListener);
        adView.setAdReviewListener(MaxMediation.bannerListener);

        return adView;
    }

    /**
     * Walks the registered names in sorted order and stops at the first unit whose id is in
     * adUnitIdToView with a null view, such as one registered by initialiseAdUnit with load false.
     * For example, if names "b1" and "b2" both have null views, "b1" is chosen. The chosen id is
     * turned back into an AdUnit through adUnitIdToName, so a unit missing from that map yields
     * null.
     */
    private AdUnit nextAvailableAdUnit() {

        List<String> adUnitNameList = new ArrayList<>(nameToAdUnit.keySet()); // all ad unit names

        Collections.sort(adUnitNameList);

        String key = "";
        for (String adUnitName : adUnitNameList) { // search for adUnit that has not been initialised yet in the view

            AdUnit ad = nameToAdUnit.get(adUnitName);

            if (ad != null && adUnitIdToView.containsKey(ad.getAdUnitId())) {
                if (adUnitIdToView.get(ad.getAdUnitId()) == null) {
                    key = ad.getAdUnitId();
                    break;
                }
            }
        }

        return findAdUnitForAdUnitId(key);
    }

    private static void prepareHiddenBanner(MaxAdView adView) {
        adView.setVisibility(View.GONE);
        adView.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
        adView.stopAutoRefresh();
    }

    /**
     * Target of the 30-second delayed post in initialiseAdUnit; it continues the chain with the
     * next unit.
     */
    private void scheduleInitialisation(Activity activity) {
        initialiseNextAdUnit(activity);
    }

    /**
     * Runs after the backoff delay and uses the memory reading taken when the attempt was
     * scheduled, not a fresh one. On success the unit is loaded, one slot is used and retryCount
     * resets, so the next attempt has no delay. On failure initialiseNextAdUnit runs again,
     * usually picking the same unit because its view is still null, and waits longer because
     * retryCount was already raised.
     */
    private void checkMemoryAndInitialise(long availableMemory, AdUnit adUnit, Activity activity, String adUnits, String memory) {

        Log.d("wordsearch", "mediation log: multiple banners: init logic: availableMemory: " + availableMemory + " " + minMemory);

        String priceData = adUnit.getAdUnitId() + "@" + adUnit.getName();

        // The comparison is strict: with minMemory 200, a reading of exactly 200 fails.
        if (minMemory == -1 || availableMemory > minMemory) {
            Log.d("wordsearch", "mediation log: multiple banners: init logic");
            initialiseAdUnit(activity, adUnit.getName(), adUnit.getAdUnitId(), true);
            analytics.trackEvent("multiple_banners", "ad_unit_init", adUnits, "success", memory, priceData);

            remainingBannerSlots--;

            retryCount = 0;
        } else {
            analytics.trackEvent("multiple_banners", "ad_unit_init", adUnits, "failed", memory, priceData);
            initialiseNextAdUnit(activity);
        }
    }

    public void putViewForAdUnit(String adUnitId, MaxAdView maxAdView) {
        // updates the ad units [adUnitId -> maxAdView object] mapping
        adUnitIdToView.put(adUnitId, maxAdView);
        Log.d("wordsearch", "mediation log: max: multiple banners: updateAdUnitIdToViewMap: " + adUnitIdToView.toString());
    }

    public void putAdUnit(String name, AdUnit adUnit) {
        nameToAdUnit.put(name, adUnit);
        adUnit = nameToAdUnit.get(name);
        if (adUnit != null) {
            Log.d("wordsearch", "mediation log: max: multiple banners: updateNameToAdUnitMap: " + adUnit.getDetails().toString());
        }
    }

    /**
     * getAdUnitIdForName reads adUnitIdToName, so passing the id returns its name, which then
     * selects the AdUnit. Any exception is reported and turned into null.
     */
    public AdUnit findAdUnitForAdUnitId(String adUnitId) {
        try {
            String name = getAdUnitIdForName(adUnitId);
            if (name != null) {
                return findAdUnitByName(name);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.report(e);
        }
        return null;
    }

    public AdUnit findAdUnitByName(String adUnitName) {
        if (!(nameToAdUnit.containsKey(adUnitName))) {
            return null;
        } else {
            return nameToAdUnit.get(adUnitName);
        }
    }

    public MaxAdView getViewForAdUnitId(String adUnitId) {
        if (!(adUnitIdToView.containsKey(adUnitId))) {
            return null;
        } else {
            return adUnitIdToView.get(adUnitId);
        }
    }

    public MaxAdView getViewByName(String adUnitName) {
        try {
            AdUnit ad = findAdUnitByName(adUnitName);
            if (ad != null) {
                return getViewForAdUnitId(ad.getAdUnitId());
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.report(e);
        }
        return null;
    }

    public int getRefreshInterval() {
        return refreshInterval;
    }

    public int getReloadInterval() {
        return reloadInterval;
    }

    public int getBannerThreshold() {
        return bannerThreshold;
    }

    public void putAdUnitIdToName(String adUnitId, String name) {
        // updates the ad units [adUnitId -> name] mapping
        adUnitIdToName.put(adUnitId, name);
        Log.d("wordsearch", "mediation log: max: multiple banners: updateAdUnitIdToNameMap: " + adUnitIdToName.toString());
    }

    /**
     * The map is keyed by ad unit id, so the argument is an id and the result is a name.
     */
    public String getAdUnitIdForName(String name) {
        if (!(adUnitIdToName.containsKey(name))) {
            return null;
        } else {
            return adUnitIdToName.get(name);
        }
    }

    /**
     * Returns the live map itself, so changes made through it affect this manager.
     */
    public HashMap<String, AdUnit> getAdUnitsByName() {
        return nameToAdUnit;
    }

    /**
     * Counts only non-null views, so units registered without loading are left out; a failure
     * during iteration is reported and the partial count is returned.
     */
    public int countActiveViews() {
        int count = 0;

        try {
            Iterator<Map.Entry<String, MaxAdView>> iterator = adUnitIdToView.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, MaxAdView> entry = iterator.next();
                MaxAdView view = entry.getValue();
                if (view != null) count++;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.report(e);
        }

        return count;
    }

    /**
     * Registers a new AdUnit in both maps, replacing any earlier entry with the same name or id.
     * With load true it creates and attaches the view, starts the load and posts
     * scheduleInitialisation 30 seconds later on the current thread's looper, which keeps the
     * chain going. With load false it stores only a null view, so nextAvailableAdUnit can pick the
     * unit later.
     */
    public void initialiseAdUnit(Activity activity, String adUnitName, String adUnitId, boolean load) {
        AdUnit ad = new AdUnit(3, adUnitName, 2, adUnitId, "banner", "max_banner", 2);
        putAdUnit(adUnitName, ad);
        putAdUnitIdToName(adUnitId, adUnitName);

        Log.d("wordsearch", "mediation log: multiple banners: init logic: initialiseAdUnit: " + ad.getDetails().toString());

        if (load) {
            putViewForAdUnit(adUnitId, createBannerView(activity, adUnitId));
            analytics.loadBanner(adUnitId, false);
            Log.d("wordsearch", "mediation log: multiple banners: init logic: scheduleBannerAdUnitInitializer");
            long timer = TimeUnit.SECONDS.toMillis(30L);
            new Handler().postDelayed(() -> scheduleInitialisation(activity), timer);
        } else {
            putViewForAdUnit(adUnitId, null);
        }
    }

    public boolean isCachingEnabled() {
        return cachingEnabled;
    }

    public void disableCaching() {
        cachingEnabled = false;
    }

    /**
     * Does nothing while caching is off. The delay is 0 on the first attempt and otherwise 10 s
     * doubled for each earlier retry, capped at 160 s. For example, retryCount 1 gives 10000 ms, 3
     * gives 40000 ms, and 6 gives min(160, 320) s, which is 160000 ms. The memory reading, the
     * chosen unit and the tracking strings are captured now and passed to the delayed check.
     */
    public void initialiseNextAdUnit(Activity activity) {
        if (!cachingEnabled) return;

        long _maxBannerAdUnitsAllowed;

        if (retryCount == 0) {
            _maxBannerAdUnitsAllowed = 0;
        } else {
            _maxBannerAdUnitsAllowed = TimeUnit.SECONDS.toMillis((long) (Math.min(160, 10 * Math.pow(2, (retryCount - 1))))); // convert to milliseconds
        }

        long availableMemory = DeviceInfo.getAvailableMemory(activity);

        AdUnit adUnit = nextAvailableAdUnit();

        // Configured total and current non-null views joined by "@", for example "3@1".
        String adUnits = maxBannerAdUnits + "@" + countActiveViews();

        String memory = retryCount + "@" + _maxBannerAdUnitsAllowed + "@" + availableMemory;

        Log.d("wordsearch", "mediation log: multiple banners: init logic: _maxBannerAdUnitsAllowed: " + _maxBannerAdUnitsAllowed + " " + analytics);

        // A free slot and a candidate unit are both needed; otherwise the run is tracked as
        // completed and nothing more is posted.
        if (remainingBannerSlots > 0 && adUnit != null) {
            // Raised before the post so that, if this attempt fails, the next one waits longer.
            retryCount++;
            new android.os.Handler().postDelayed(() -> checkMemoryAndInitialise(availableMemory, adUnit, activity, adUnits, memory), _maxBannerAdUnitsAllowed);
        } else {
            Log.d("wordsearch", "mediation log: multiple banners: init logic: init completed for all adUnits");
            analytics.trackEvent("multiple_banners", "ad_unit_init", adUnits, "completed", "", "");
        }
    }

    /**
     * Does nothing unless the view, both prices and a registered unit for the view's id are all
     * present. An empty ceiling becomes 1000.0 and an empty floor becomes 0.0 before both are set
     * on the view and stored on the AdUnit, which is put back under its name. Tracking runs only
     * when fireTracking is 1, and its failures are reported without stopping the method.
     */
    public void setPriceCeiling(MaxAdView view, String priceCeiling, String priceFloor) {

        if (view == null) {
            return;
        }

        if (priceCeiling == null) {
            return;
        }

        if (priceFloor == null) {
            return;
        }

        AdUnit ad = this.findAdUnitForAdUnitId(view.getAdUnitId());
        if (ad == null) return;

        Log.d("wordsearch", "mediation log: max: multiple banner: setPriceCeiling data " + view.getAdUnitId() + " " + priceCeiling + " " + priceFloor);

        if (priceCeiling.equals("")) {
            priceCeiling = "1000.0"; // default value of price ceiling
        }
        view.setExtraParameter("mCv4b", priceCeiling);

        if (priceFloor.equals("")) {
            priceFloor = "0.0";
        }
        view.setExtraParameter("jC7Fp", priceFloor);

        view.setExtraParameter("disable_precache", "true");

        ad.setPriceCeiling(priceCeiling);
        ad.setPriceFloor(priceFloor);

        putAdUnit(ad.getName(), ad);

        if (isFireTrackingEnabled()) {
            try {
                String adUnits = analytics.getLoadedBannerCount() + "@" + this.countActiveViews();
                String price = priceCeiling + "@" + priceFloor;
                String data = analytics.getLoadedCpmList();
                String priceData = ad.getAdUnitId() + "@" + ad.getName();
                analytics.trackEvent("multiple_banners", "pcf_set", adUnits, price, data, priceData);
            } catch (Exception e) {
                ErrorReporter.report(e);
            }
        }
    }

    /**
     * Turns caching on before any parsing, so it stays on even if parsing fails. Each value must
     * be a string and is parsed with Integer.parseInt in the order shown. A non-numeric or
     * non-string value jumps to the catch, which keeps the values already parsed and leaves the
     * later ones unchanged. For example, maxBannerAdUnits "3" sets three total units and two
     * remaining slots.
     */
    public void setCachingData(MethodCall call) {
        cachingEnabled = true;

        Log.d("wordsearch", "mediation log: multiple banner: setMultipleBannersCachingData: " + call.arguments().toString());

        try {
            if (call.hasArgument("minMemory")) {
                String data = (String) call.argument("minMemory");
                if (data != null)
                    minMemory = Integer.parseInt(data);
            }

            if (call.hasArgument("maxBannerAdUnits")) {
                String data = (String) call.argument("maxBannerAdUnits"); // total banner ad units
                if (data != null) {
                    maxBannerAdUnits = Integer.parseInt(data);
                    remainingBannerSlots = maxBannerAdUnits - 1;
                }
            }

            if (call.hasArgument("refreshInterval")) {
                String data = (String) call.argument("refreshInterval");
                if (data != null)
                    refreshInterval = Integer.parseInt(data);
            }

            if (call.hasArgument("reloadInterval")) {
                String data = (String) call.argument("reloadInterval");
                if (data != null)
                    reloadInterval = Integer.parseInt(data);
            }

            if (call.hasArgument("bannerThreshold")) {
                String data = (String) call.argument("bannerThreshold");
                if (data != null) {
                    bannerThreshold = Integer.parseInt(data);
                }
            }

            if (call.hasArgument("fireTracking")) {
                String data = (String) call.argument("fireTracking");
                if (data != null) {
                    fireTracking = Integer.parseInt(data);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.report(e);
        }
    }

    public boolean isFireTrackingEnabled() {
        return fireTracking == 1;
    }
}
