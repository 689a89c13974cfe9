package com.applovin.mediation;

/** Stand-in for the AppLovin MAX SDK (an ad service, not rebuilt): ad review callback. */
public interface MaxAdReviewListener {
    void onCreativeIdGenerated(String creativeId, MaxAd ad);
}
