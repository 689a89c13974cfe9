package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdServer;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the AppLovin MAX SDK (an ad service, not rebuilt): a rewarded ad, one instance per
 * ad unit. The video runs VIDEO_MS, then the reward is given and the ad closes END_CARD_MS later;
 * a user who skips (MaxAdServer.setUserSkipsRewarded) closes it after SKIP_MS with no reward.
 */
public class MaxRewardedAd extends MaxFullscreenAd {
    /**
     * Fixed in this stub; with MAX these times depend on the creative shown.
     */
    public static final long VIDEO_MS = 6000;
    public static final long END_CARD_MS = 1000;
    public static final long SKIP_MS = 2000;

    private static final Map<String, MaxRewardedAd> instances = new HashMap<>();

    private MaxRewardedAd(String adUnitId) {
        super(adUnitId, MaxAdFormat.REWARDED);
    }

    public static MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        MaxRewardedAd ad = instances.get(adUnitId);
        if (ad == null) {
            ad = new MaxRewardedAd(adUnitId);
            instances.put(adUnitId, ad);
        }
        return ad;
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }

    @Override
    long play(MaxAd ad) {
        handler.post(() -> {
            if (listener != null) ((MaxRewardedAdListener) listener).onRewardedVideoStarted(ad);
        });
        if (MaxAdServer.userSkipsRewarded()) return SKIP_MS;
        handler.postDelayed(() -> {
            if (listener == null) return;
            ((MaxRewardedAdListener) listener).onRewardedVideoCompleted(ad);
            ((MaxRewardedAdListener) listener).onUserRewarded(ad, MaxAdServer.reward());
        }, VIDEO_MS);
        return VIDEO_MS + END_CARD_MS;
    }

    /** Test hook: forgets every instance. */
    public static void reset() {
        instances.clear();
    }

    @Override
    public void destroy() {
        super.destroy();
        instances.remove(getAdUnitId(), this);
    }
}
