package com.applovin.mediation;

import com.amazon.device.ads.DTBAdResponse;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the AppLovin MAX SDK (an ad service, not rebuilt): the ad server side that fills a
 * load. Not an SDK class; it holds the outcomes a test or the console can choose. By default every
 * load fills from "AppLovin" at a CPM per format; an extra parameter "mCv4b" caps the CPM and an
 * APS bid (local extra "amazon_ad_response") wins when it is higher and under that cap.
 */
public final class MaxAdServer {
    public static final String ALL_UNITS = "*";
    private static final MaxAdWaterfallInfo WATERFALL = new MaxAdWaterfallInfo("Default Waterfall");

    private static final Set<String> failingUnits = new HashSet<>();
    private static final Map<String, Double> networkCpms = new HashMap<>();
    private static final Map<String, String> adValues = new HashMap<>();
    private static final Map<String, Map<String, String>> lastExtras = new HashMap<>();
    private static final Map<String, Map<String, Object>> lastLocalExtras = new HashMap<>();
    private static final Map<String, Integer> loadCounts = new HashMap<>();
    private static boolean userClicks = false;
    private static boolean userSkipsRewarded = false;
    private static int creativeCount = 0;

    private MaxAdServer() {
    }

    // Test hooks.
    /** Makes loads of that ad unit (or of ALL_UNITS) fail with no fill. */
    public static void setLoadFails(String adUnitId, boolean fails) {
        if (fails) failingUnits.add(adUnitId); else failingUnits.remove(adUnitId);
    }

    /** CPM in USD bid by the mediated network for that ad unit (or ALL_UNITS). */
    public static void setNetworkCpm(String adUnitId, double cpm) {
        networkCpms.put(adUnitId, cpm);
    }

    /** A value every later ad answers in getAdValue (e.g. "encrypted_cpm"); null removes it. */
    public static void setAdValue(String key, String value) {
        if (value == null) adValues.remove(key); else adValues.put(key, value);
    }

    /** The user clicks each full-screen ad while it is shown. */
    public static void setUserClicks(boolean clicks) {
        userClicks = clicks;
    }

    /** The user closes rewarded ads early, before the reward. */
    public static void setUserSkipsRewarded(boolean skips) {
        userSkipsRewarded = skips;
    }

    public static Map<String, String> getLastExtraParameters(String adUnitId) {
        return lastExtras.get(adUnitId);
    }

    public static Map<String, Object> getLastLocalExtraParameters(String adUnitId) {
        return lastLocalExtras.get(adUnitId);
    }

    public static int getLoadCount(String adUnitId) {
        Integer n = loadCounts.get(adUnitId);
        return n == null ? 0 : n;
    }

    public static void reset() {
        failingUnits.clear();
        networkCpms.clear();
        adValues.clear();
        lastExtras.clear();
        lastLocalExtras.clear();
        loadCounts.clear();
        userClicks = false;
        userSkipsRewarded = false;
        creativeCount = 0;
    }

    // Used by the ad classes.
    public static boolean userClicks() {
        return userClicks;
    }

    public static boolean userSkipsRewarded() {
        return userSkipsRewarded;
    }

    /**
     * Serves one load and returns the ad, or null when it does not fill. The APS bid in localExtras
     * is used up by this load.
     */
    public static MaxAd serve(String adUnitId, MaxAdFormat format, Map<String, String> extras,
                              Map<String, Object> localExtras, String placement) {
        lastExtras.put(adUnitId, new HashMap<>(extras));
        lastLocalExtras.put(adUnitId, new HashMap<>(localExtras));
        loadCounts.put(adUnitId, getLoadCount(adUnitId) + 1);
        Object aps = localExtras.remove("amazon_ad_response");
        localExtras.remove("amazon_ad_error");
        if (failingUnits.contains(adUnitId) || failingUnits.contains(ALL_UNITS)) {
            return null;
        }
        double ceiling = Double.POSITIVE_INFINITY;
        try {
            if (extras.containsKey("mCv4b")) ceiling = Double.parseDouble(extras.get("mCv4b"));
        } catch (NumberFormatException e) {
            // An unreadable ceiling is ignored.
        }
        // The waterfall has lines down to any price, so the network fills at or below the cap.
        double cpm = Math.min(networkCpm(adUnitId, format), ceiling);
        String network = "AppLovin";
        String networkPlacement = adUnitId;
        if (aps instanceof DTBAdResponse) {
            DTBAdResponse bid = (DTBAdResponse) aps;
            if (bid.getBidCpm() > cpm && bid.getBidCpm() <= ceiling) {
                cpm = bid.getBidCpm();
                network = "APS";
                networkPlacement = bid.getSlotUUID();
            }
        }
        creativeCount++;
        return new MaxAd(adUnitId, format, network, networkPlacement, cpm / 1000.0,
                network + "-" + creativeCount, WATERFALL, new HashMap<>(adValues), placement);
    }

    public static MaxError noFill() {
        return new MaxError(MaxError.NO_FILL, "No Fill", WATERFALL);
    }

    public static MaxError notReady() {
        return new MaxError(MaxError.AD_NOT_READY, "Ad not ready to show", WATERFALL);
    }

    /** The ad given to onAdDisplayFailed when nothing was loaded. */
    public static MaxAd noAd(String adUnitId, MaxAdFormat format, String placement) {
        return new MaxAd(adUnitId, format, "", "", 0, "", WATERFALL, new HashMap<>(), placement);
    }

    public static MaxAd place(MaxAd ad, String placement) {
        ad.setPlacement(placement);
        return ad;
    }

    public static MaxReward reward() {
        return new MaxReward("", 0);
    }

    private static double networkCpm(String adUnitId, MaxAdFormat format) {
        Double cpm = networkCpms.containsKey(adUnitId) ? networkCpms.get(adUnitId) : networkCpms.get(ALL_UNITS);
        if (cpm != null) return cpm;
        if (format == MaxAdFormat.BANNER) return 1.0;
        return format == MaxAdFormat.REWARDED ? 12.0 : 8.0;
    }
}
