package com.applovin.mediation.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxAdServer;
import com.applovin.mediation.MaxAdViewAdListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the AppLovin MAX SDK (an ad service, not rebuilt): a banner view. loadAd posts
 * onAdLoaded or onAdLoadFailed after LOAD_DELAY_MS; a loaded ad pays its revenue once the view is
 * visible; while auto-refresh runs and the view is in a layout and visible it loads again every
 * REFRESH_MS. A click on the view (performClick) reports onAdClicked.
 */
public class MaxAdView extends FrameLayout {
    /**
     * Fixed timings in this stub; in the real SDK the load time depends on the networks, and the
     * refresh interval comes from the ad unit's server settings.
     */
    public static final long LOAD_DELAY_MS = 500;
    public static final long REFRESH_MS = 30000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private final Map<String, String> extras = new HashMap<>();
    private final Map<String, Object> localExtras = new HashMap<>();
    private final Runnable refresh = () -> {
        if (getParent() != null && getVisibility() == VISIBLE) loadAd();
    };
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAdReviewListener reviewListener;
    private String placement;
    private MaxAd ad;
    private boolean paid = false;
    private boolean autoRefresh = true;
    private boolean destroyed = false;

    public MaxAdView(String adUnitId, Context context) {
        super(context);
        this.adUnitId = adUnitId;
        // A click on any part of the view reports onAdClicked here, while the real SDK reports
        // clicks made on the creative itself.
        setOnClickListener(v -> {
            if (ad != null && listener != null) listener.onAdClicked(ad);
        });
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void setAdReviewListener(MaxAdReviewListener reviewListener) {
        this.reviewListener = reviewListener;
    }

    public void setExtraParameter(String key, String value) {
        extras.put(key, value);
    }

    public void setLocalExtraParameter(String key, Object value) {
        localExtras.put(key, value);
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void loadAd() {
        if (destroyed) return;
        handler.removeCallbacks(refresh);
        MaxAd next = MaxAdServer.serve(adUnitId, MaxAdFormat.BANNER, extras, localExtras, placement);
        handler.postDelayed(() -> {
            if (next == null) {
                if (listener != null) listener.onAdLoadFailed(adUnitId, MaxAdServer.noFill());
            } else {
                ad = next;
                paid = false;
                if (listener != null) listener.onAdLoaded(next);
                payIfVisible();
            }
            if (autoRefresh) scheduleRefresh();
        }, LOAD_DELAY_MS);
    }

    public void startAutoRefresh() {
        autoRefresh = true;
        if (ad != null && !destroyed) scheduleRefresh();
    }

    public void stopAutoRefresh() {
        autoRefresh = false;
        handler.removeCallbacks(refresh);
    }

    public void destroy() {
        destroyed = true;
        ad = null;
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // handler is null while the View constructor runs.
        if (visibility == VISIBLE && handler != null) handler.post(this::payIfVisible);
    }

    private void scheduleRefresh() {
        handler.removeCallbacks(refresh);
        handler.postDelayed(refresh, REFRESH_MS);
    }

    // The impression (creative id, revenue) of the current ad, once it has been visible.
    private void payIfVisible() {
        if (ad == null || paid || destroyed || getVisibility() != VISIBLE) return;
        paid = true;
        if (reviewListener != null) reviewListener.onCreativeIdGenerated(ad.getCreativeId(), ad);
        if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
    }
}
