package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxAdServer;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the AppLovin MAX SDK (an ad service, not rebuilt): what interstitial and rewarded
 * ads share. Each loadAd posts onAdLoaded or onAdLoadFailed after LOAD_DELAY_MS; showAd posts
 * onAdDisplayed, the creative id and the revenue at once and onAdHidden when the ad ends.
 */
abstract class MaxFullscreenAd {
    /**
     * Fixed delay here; the real SDK's load time depends on the networks it asks.
     */
    public static final long LOAD_DELAY_MS = 500;
    public static final long CLICK_AFTER_MS = 1000;

    final Handler handler = new Handler(Looper.getMainLooper());
    MaxAdListener listener;
    private final String adUnitId;
    private final MaxAdFormat format;
    private MaxAdRevenueListener revenueListener;
    private MaxAdReviewListener reviewListener;
    private final Map<String, String> extras = new HashMap<>();
    private final Map<String, Object> localExtras = new HashMap<>();
    private MaxAd loadedAd;
    private boolean showing = false;
    private boolean destroyed = false;

    MaxFullscreenAd(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    /** Posts the format's own callbacks of a show and returns how long the ad stays on screen. */
    abstract long play(MaxAd ad);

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

    public String getAdUnitId() {
        return adUnitId;
    }

    public boolean isReady() {
        return loadedAd != null && !showing && !destroyed;
    }

    public void loadAd() {
        if (destroyed) return;
        MaxAd ad = MaxAdServer.serve(adUnitId, format, extras, localExtras, null);
        handler.postDelayed(() -> {
            if (ad != null) loadedAd = ad;
            if (listener == null) return;
            if (ad != null) listener.onAdLoaded(ad); else listener.onAdLoadFailed(adUnitId, MaxAdServer.noFill());
        }, LOAD_DELAY_MS);
    }

    public void showAd(String placement) {
        if (destroyed) return;
        MaxAd ad = loadedAd;
        if (ad == null || showing) {
            MaxAd failed = ad != null ? ad : MaxAdServer.noAd(adUnitId, format, placement);
            handler.post(() -> {
                if (listener != null) listener.onAdDisplayFailed(failed, MaxAdServer.notReady());
            });
            return;
        }
        loadedAd = null;
        showing = true;
        MaxAdServer.place(ad, placement);
        handler.post(() -> {
            if (listener != null) listener.onAdDisplayed(ad);
            if (reviewListener != null) reviewListener.onCreativeIdGenerated(ad.getCreativeId(), ad);
            if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
        });
        // The ad closes after the fixed time play returns, whereas a real full-screen ad stays
        // until the user or the creative closes it.
        long shownFor = play(ad);
        // Clicks are simulated on a timer when MaxAdServer.userClicks is set, whereas the real SDK
        // reports only clicks the user makes on the creative.
        if (MaxAdServer.userClicks()) {
            handler.postDelayed(() -> {
                if (listener != null) listener.onAdClicked(ad);
            }, Math.min(CLICK_AFTER_MS, shownFor));
        }
        handler.postDelayed(() -> {
            showing = false;
            if (listener != null) listener.onAdHidden(ad);
        }, shownFor);
    }

    /** Drops the loaded ad and every callback not yet delivered. */
    public void destroy() {
        destroyed = true;
        loadedAd = null;
        handler.removeCallbacksAndMessages(null);
    }
}
