package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;

/** Stand-in for the AppLovin MAX SDK (an ad service, not rebuilt): an interstitial, on screen for DISPLAY_MS. */
public class MaxInterstitialAd extends MaxFullscreenAd {
    /**
     * In this stub the ad hides by itself after this time; a MAX interstitial stays until the user
     * closes it.
     */
    public static final long DISPLAY_MS = 2000;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        super(adUnitId, MaxAdFormat.INTERSTITIAL);
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    @Override
    long play(MaxAd ad) {
        return DISPLAY_MS;
    }
}
