package com.applovin.mediation;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.applovin.sdk.AppLovinSdkUtils;

/** Stand-in for the AppLovin MAX SDK (an ad service, not rebuilt): ad formats. */
public class MaxAdFormat {
    public static final MaxAdFormat BANNER = new MaxAdFormat("BANNER");
    public static final MaxAdFormat INTERSTITIAL = new MaxAdFormat("INTER");
    public static final MaxAdFormat REWARDED = new MaxAdFormat("REWARDED");

    private final String label;

    private MaxAdFormat(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    /** Full screen width in dp; 50 dp high on phones, 90 dp on tablets (smallest width 600 dp or more). */
    public AppLovinSdkUtils.Size getAdaptiveSize(Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        int widthDp = Math.round(dm.widthPixels / dm.density);
        boolean tablet = activity.getResources().getConfiguration().smallestScreenWidthDp >= 600;
        // In this stub the height is fixed; MAX derives an adaptive height from the width.
        return new AppLovinSdkUtils.Size(widthDp, tablet ? 90 : 50);
    }

    @Override
    public String toString() {
        return label;
    }
}
