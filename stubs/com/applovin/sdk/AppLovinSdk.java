package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Stand-in for the AppLovin MAX SDK (an ad service, not rebuilt): the SDK singleton and its start. */
public class AppLovinSdk {
    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    /** Time the SDK takes to start before onSdkInitialized is posted. */
    public static final long INIT_DELAY_MS = 500;

    private static AppLovinSdk instance;
    private static boolean initialized = false;
    private static int mediationDebuggerShownCount = 0;

    private final Context context;
    private String mediationProvider;
    private String userIdentifier;

    private AppLovinSdk(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk(context);
        }
        return instance;
    }

    /** Starts the SDK once; a later call gets its callback without the start-up delay. */
    public static void initializeSdk(Context context, SdkInitializationListener listener) {
        AppLovinSdk sdk = getInstance(context);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            initialized = true;
            if (listener != null) {
                listener.onSdkInitialized(new AppLovinSdkConfiguration(sdk.mediationProvider, sdk.userIdentifier,
                        AppLovinPrivacySettings.hasUserConsent(sdk.context)));
            }
        }, initialized ? 0 : INIT_DELAY_MS);
    }

    public void setMediationProvider(String mediationProvider) {
        this.mediationProvider = mediationProvider;
    }

    public String getMediationProvider() {
        return mediationProvider;
    }

    public void setUserIdentifier(String userIdentifier) {
        this.userIdentifier = userIdentifier;
    }

    public String getUserIdentifier() {
        return userIdentifier;
    }

    /**
     * Only counts the call for getMediationDebuggerShownCount and opens no screen, while the
     * AppLovin SDK opens its mediation debugger.
     */
    public void showMediationDebugger() {
        mediationDebuggerShownCount++;
    }

    // Test hooks.
    public static boolean isInitialized() {
        return initialized;
    }

    public static int getMediationDebuggerShownCount() {
        return mediationDebuggerShownCount;
    }

    /** Forgets the instance, the start and the debugger count. */
    public static synchronized void reset() {
        instance = null;
        initialized = false;
        mediationDebuggerShownCount = 0;
    }
}
