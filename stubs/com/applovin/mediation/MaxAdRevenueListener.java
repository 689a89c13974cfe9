package com.applovin.mediation;

/** Stand-in for the AppLovin MAX SDK (an ad service, not rebuilt): impression revenue callback. */
public interface MaxAdRevenueListener {
    void onAdRevenuePaid(MaxAd ad);
}
