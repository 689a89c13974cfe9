/*
 * Only records the key and settings in static fields and ignores the context, unlike the APS SDK,
 * whose registration sets itself up with that context.
 */
package com.amazon.device.ads;

import android.content.Context;

/** Stand-in for Amazon Publisher Services (APS, an ad bidding service, not rebuilt): the app's registration and settings. */
public class AdRegistration {
    private static AdRegistration instance;
    private static DTBAdNetworkInfo adNetworkInfo;
    private static String[] mraidVersions = new String[0];
    private static MRAIDPolicy mraidPolicy = MRAIDPolicy.AUTO_DETECT;
    private static boolean testMode = false;
    private static boolean logging = false;

    private final String appKey;

    private AdRegistration(String appKey) {
        this.appKey = appKey;
    }

    /** Registers the app; a later call with another key replaces it. */
    public static synchronized AdRegistration getInstance(String appKey, Context context) {
        if (instance == null || !instance.appKey.equals(appKey)) {
            instance = new AdRegistration(appKey);
        }
        return instance;
    }

    public static void setAdNetworkInfo(DTBAdNetworkInfo info) {
        adNetworkInfo = info;
    }

    public static void setMRAIDSupportedVersions(String[] versions) {
        mraidVersions = versions.clone();
    }

    public static void setMRAIDPolicy(MRAIDPolicy policy) {
        mraidPolicy = policy;
    }

    public static void enableTesting(boolean enabled) {
        testMode = enabled;
    }

    public static void enableLogging(boolean enabled) {
        logging = enabled;
    }

    // Read by DTBAdRequest and by tests.
    public static boolean isInitialized() {
        return instance != null;
    }

    public static String getAppKey() {
        return instance == null ? null : instance.appKey;
    }

    public static DTBAdNetworkInfo getAdNetworkInfo() {
        return adNetworkInfo;
    }

    public static String[] getMRAIDSupportedVersions() {
        return mraidVersions.clone();
    }

    public static MRAIDPolicy getMRAIDPolicy() {
        return mraidPolicy;
    }

    public static boolean isTestMode() {
        return testMode;
    }

    public static boolean isLoggingEnabled() {
        return logging;
    }

    /** Forgets the registration and the settings. */
    public static synchronized void reset() {
        instance = null;
        adNetworkInfo = null;
        mraidVersions = new String[0];
        mraidPolicy = MRAIDPolicy.AUTO_DETECT;
        testMode = false;
        logging = false;
    }
}
