package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for Amazon Publisher Services (APS, an ad bidding service, not rebuilt): a bid request.
 * loadAd posts, after BID_DELAY_MS, onSuccess with the best bid over the requested sizes, or
 * onFailure when APS is not registered, no size is set or no slot gets a bid. A bid is 0.50 USD
 * CPM per 320x50 of area, doubled for video, unless a test sets another price.
 */
public class DTBAdRequest {
    public static final long BID_DELAY_MS = 300;
    public static final String ALL_SLOTS = "*";

    private static final Set<String> failingSlots = new HashSet<>();
    private static Double bidCpm = null;
    private static int requestCount = 0;

    private final List<DTBAdSize> sizes = new ArrayList<>();

    public void setSizes(DTBAdSize... adSizes) {
        sizes.clear();
        sizes.addAll(Arrays.asList(adSizes));
    }

    /**
     * In this stub no request goes out; APS fetches the bid over the network.
     */
    public void loadAd(DTBAdCallback callback) {
        requestCount++;
        AdError error = null;
        DTBAdResponse best = null;
        if (!AdRegistration.isInitialized()) {
            error = new AdError(AdError.ErrorCode.INTERNAL_ERROR, "APS not registered (AdRegistration.getInstance)");
        } else if (sizes.isEmpty()) {
            error = new AdError(AdError.ErrorCode.REQUEST_ERROR, "No ad size set");
        } else {
            for (DTBAdSize size : sizes) {
                if (failingSlots.contains(size.getSlotUUID()) || failingSlots.contains(ALL_SLOTS)) continue;
                double cpm = bidFor(size);
                if (best == null || cpm > best.getBidCpm()) best = new DTBAdResponse(size, cpm);
            }
            if (best == null) error = new AdError(AdError.ErrorCode.NO_FILL, "No bid for " + sizes);
        }
        AdError failure = error;
        DTBAdResponse response = best;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (response != null) callback.onSuccess(response); else callback.onFailure(failure);
        }, BID_DELAY_MS);
    }

    private static double bidFor(DTBAdSize size) {
        if (bidCpm != null) return bidCpm;
        double cpm = 0.5 * size.getWidth() * size.getHeight() / (320 * 50);
        return Math.round((size.isVideo() ? 2 * cpm : cpm) * 100) / 100.0;
    }

    // Test hooks.
    /** Makes requests for that slot UUID (or ALL_SLOTS) get no bid. */
    public static void setNoBid(String slotUUID, boolean noBid) {
        if (noBid) failingSlots.add(slotUUID); else failingSlots.remove(slotUUID);
    }

    /** The CPM every bid has; null goes back to the price from the size. */
    public static void setBidCpm(Double cpm) {
        bidCpm = cpm;
    }

    public static int getRequestCount() {
        return requestCount;
    }

    public static void reset() {
        failingSlots.clear();
        bidCpm = null;
        requestCount = 0;
    }
}
