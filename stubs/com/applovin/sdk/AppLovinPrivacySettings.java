package com.applovin.sdk;

import android.content.Context;

/** Stand-in for the AppLovin MAX SDK (an ad service, not rebuilt): consent and do-not-sell, kept for the process. */
public class AppLovinPrivacySettings {
    private static boolean hasUserConsent = false;
    private static boolean doNotSell = false;

    public static void setHasUserConsent(boolean consent, Context context) {
        hasUserConsent = consent;
    }

    public static boolean hasUserConsent(Context context) {
        return hasUserConsent;
    }

    public static void setDoNotSell(boolean value, Context context) {
        doNotSell = value;
    }

    // Test hook.
    public static boolean isDoNotSell(Context context) {
        return doNotSell;
    }
}
