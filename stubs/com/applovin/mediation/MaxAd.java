package com.applovin.mediation;

import java.util.Map;

/** Stand-in for the AppLovin MAX SDK (an ad service, not rebuilt): one loaded ad and the values it was built with. */
public class MaxAd {
    private final String adUnitId;
    private final MaxAdFormat format;
    private final String networkName;
    private final String networkPlacement;
    private final double revenue;
    private final String creativeId;
    private final MaxAdWaterfallInfo waterfall;
    private final Map<String, String> adValues;
    private String placement;

    /**
     * A class built by MaxAdServer here; in the real SDK MaxAd is an interface.
     */
    MaxAd(String adUnitId, MaxAdFormat format, String networkName, String networkPlacement, double revenue,
          String creativeId, MaxAdWaterfallInfo waterfall, Map<String, String> adValues, String placement) {
        this.adUnitId = adUnitId;
        this.format = format;
        this.networkName = networkName;
        this.networkPlacement = networkPlacement;
        this.revenue = revenue;
        this.creativeId = creativeId;
        this.waterfall = waterfall;
        this.adValues = adValues;
        this.placement = placement;
    }

    // The placement of a full-screen ad is known only when it is shown.
    void setPlacement(String placement) {
        this.placement = placement;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public MaxAdFormat getFormat() {
        return format;
    }

    public String getNetworkName() {
        return networkName;
    }

    public String getNetworkPlacement() {
        return networkPlacement;
    }

    public String getPlacement() {
        return placement;
    }

    /** Revenue of one impression in USD (CPM / 1000). */
    public double getRevenue() {
        return revenue;
    }

    public String getCreativeId() {
        return creativeId;
    }

    /**
     * Same value as getCreativeId here, unlike the real SDK, where the Ad Review id is its own
     * value.
     */
    public String getAdReviewCreativeId() {
        return creativeId;
    }

    public MaxAdWaterfallInfo getWaterfall() {
        return waterfall;
    }

    public String getAdValue(String key, String defaultValue) {
        String value = adValues.get(key);
        return value != null ? value : defaultValue;
    }

    @Override
    public String toString() {
        return "MaxAd{" + format + " " + adUnitId + ", " + networkName + ", placement=" + placement + ", revenue=" + revenue + "}";
    }
}
