/*
 * Holds the mediation switches, counters and last request context that MediationBridge reads and
 * writes through its singleton. Every field starts off, zero or empty, so each feature stays
 * disabled until Dart sends the matching configuration call. The Boolean fields are boxed, and
 * their is-getters unbox them, so a null passed to those setters would make the getter throw
 * NullPointerException.
 */
package app.mediation2;

import android.app.Activity;

import io.flutter.plugin.common.MethodCall;

import java.util.Objects;

class MediationState {

    /**
     * Public, mutable and static, so it is shared by every instance.
     */
    public static String networkName = "max";
    private String uid;
    private Activity activity;

    /**
     * Set once ad units are stored; it stops MediationBridge from storing units a second time.
     */
    private Boolean adUnitsComputed = false;
    private Boolean consentGranted = false;
    private Boolean interstitialEnabled = false;
    private Boolean mediationEnabled = false;
    /**
     * The last placement lists as callers passed them, before any rewarded or interstitial
     * placement is appended; view-fail retries reuse them.
     */
    private String placementNames = "";
    private String rvPlacementNames = "";
    /**
     * Session threshold for interstitial eligibility tracking; it stays 0 until configured.
     */
    private int minTime = 0;
    /**
     * Stays 0 or 1 under the interstitial retry logic: it is set to 1 when a retry is made and
     * back to 0 when the next failure is reported instead.
     */
    private int viewFailRetryCount = 0;
    private int undersamplingRate = 0;
    private boolean viewSwitch = false;

    private String screen = "";
    private String puzzleInfo = "";

    private boolean rvReloadEnabled = false;
    private boolean itReloadEnabled = false;
    private boolean rvEnabled = false;
    private boolean rvBackfillEnabled = false;
    /**
     * Scale rewarded priorities during interstitial sorting. They start at 0.0, but they are set
     * in the same call that enables mediation, and that flag is what turns sorting on.
     */
    private double rvMultiplier = 0.0;
    private double rvBackfillMultiplier = 0.0;
    private boolean itRetryEnabled = false;
    private boolean rvRetryEnabled = false;
    /**
     * Rewarded counterpart of viewFailRetryCount, kept separate so each ad type retries
     * independently.
     */
    private int rvViewFailRetryCount = 0;

    public Activity getActivity() {
        return activity;
    }

    public int getUndersamplingRate() {
        return undersamplingRate;
    }

    public boolean isViewSwitch() {
        return viewSwitch;
    }

    public String getPuzzleInfo() {
        return puzzleInfo;
    }

    public boolean isRvReloadEnabled() {
        return rvReloadEnabled;
    }

    public boolean isRvEnabled() {
        return rvEnabled;
    }

    public String getRvPlacementNames() {
        return rvPlacementNames;
    }

    public double getRvMultiplier() {
        return rvMultiplier;
    }

    public int getRvViewFailRetryCount() {
        return rvViewFailRetryCount;
    }

    public boolean isRvBackfillEnabled() {
        return rvBackfillEnabled;
    }

    public double getRvBackfillMultiplier() {
        return rvBackfillMultiplier;
    }

    public String getScreen() {
        return screen;
    }

    public boolean isItRetryEnabled() {
        return itRetryEnabled;
    }

    public boolean isRvRetryEnabled() {
        return rvRetryEnabled;
    }

    public boolean isAdUnitsComputed() {
        return adUnitsComputed;
    }

    public boolean isMediationEnabled() {
        return mediationEnabled;
    }

    public boolean isInterstitialEnabled() {
        return interstitialEnabled;
    }

    public void setAdUnitsComputed(Boolean value) {
        adUnitsComputed = value;
    }

    public void setItReloadEnabled(boolean itReloadEnabled) {
        this.itReloadEnabled = itReloadEnabled;
    }

    public void setConsentGranted(Boolean value) {
        consentGranted = value;
    }

    public void setMediationEnabled(Boolean value) {
        mediationEnabled = value;
    }

    public void setPlacementNames(String placementNames) {
        this.placementNames = placementNames;
    }

    // The value is not stored.
    public void setShowImpression(boolean showImpression) {}

    public void setMinTime(int minTime) {
        this.minTime = minTime;
    }

    public void setViewFailRetryCount(int viewFailRetryCount) {
        this.viewFailRetryCount = viewFailRetryCount;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setUndersamplingRate(int undersamplingRate) {
        this.undersamplingRate = undersamplingRate;
    }

    public void setViewSwitch(boolean viewSwitch) {
        this.viewSwitch = viewSwitch;
    }

    public void setPuzzleInfo(String puzzleInfo) {
        this.puzzleInfo = puzzleInfo;
    }

    public void updateRvReloadSwitch(MethodCall call) {
        // Only the exact string "1" enables reloading; a missing argument leaves it false.
        rvReloadEnabled = Objects.equals(call.argument("rvReloadSwitch"), "1");
    }

    public void setRvEnabled(Boolean value) {
        rvEnabled = value;
    }

    public void setInterstitialEnabled(Boolean value) {
        interstitialEnabled = value;
    }

    public void setRvPlacementNames(String rvPlacementNames) {
        this.rvPlacementNames = rvPlacementNames;
    }

    public void setRvMultiplier(double rvMultiplier) {
        this.rvMultiplier = rvMultiplier;
    }

    public void setRvViewFailRetryCount(int rvViewFailRetryCount) {
        this.rvViewFailRetryCount = rvViewFailRetryCount;
    }

    public void setRvBackfillEnabled(Boolean value) {
        rvBackfillEnabled = value;
    }

    public void setRvBackfillMultiplier(double rvBackfillMultiplier) {
        this.rvBackfillMultiplier = rvBackfillMultiplier;
    }

    public void setScreen(String screen) {
        this.screen = screen;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setItRetryEnabled(boolean itRetryEnabled) {
        this.itRetryEnabled = itRetryEnabled;
    }

    public void setRvRetryEnabled(boolean rvRetryEnabled) {
        this.rvRetryEnabled = rvRetryEnabled;
    }

    public String getUid() {
        return uid;
    }

    public boolean isItReloadEnabled() {
        return itReloadEnabled;
    }

    public boolean isConsentGranted() {
        return consentGranted;
    }

    public String getPlacementNames() {
        return placementNames;
    }

    public int getMinTime() {
        return minTime;
    }

    public int getViewFailRetryCount() {
        return viewFailRetryCount;
    }
}
