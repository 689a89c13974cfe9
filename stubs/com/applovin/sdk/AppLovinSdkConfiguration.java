package com.applovin.sdk;

/** Stand-in for the AppLovin MAX SDK (an ad service, not rebuilt): the state the SDK started with. */
public class AppLovinSdkConfiguration {
    private final String mediationProvider;
    private final String userIdentifier;
    private final boolean hasUserConsent;

    AppLovinSdkConfiguration(String mediationProvider, String userIdentifier, boolean hasUserConsent) {
        this.mediationProvider = mediationProvider;
        this.userIdentifier = userIdentifier;
        this.hasUserConsent = hasUserConsent;
    }

    @Override
    public String toString() {
        return "AppLovinSdkConfiguration{provider=" + mediationProvider + ", user=" + userIdentifier
                + ", consent=" + hasUserConsent + "}";
    }
}
