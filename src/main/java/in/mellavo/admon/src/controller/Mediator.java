/*
 * Keeps the ad layer's shared session state in one package-private object: the current screen and
 * puzzle info, the user id, several per-user flags, a cooldown value, and two Activity references,
 * the second returned when the Flutter flag is set. Every member is a plain field with a setter
 * and getter and no validation, so each value stays exactly as the last caller wrote it. It also
 * declares the numeric ad type codes, mediation name strings and placement name strings.
 */
package in.mellavo.admon.src.controller;

import android.app.Activity;

class Mediator {

    /**
     * Codes 1 to 3 match the MEDIATION_AD_TYPE values one for one; code 4 exists only on this
     * side.
     */
    public static final int PS_AD_TYPE_INTERSTITIAL = 1;
    public static final int PS_AD_TYPE_BANNER = 2;
    public static final int PS_AD_TYPE_REWARDED = 3;
    public static final int PS_AD_TYPE_BANNER_FLUTTER = 4;

    public static final int MEDIATION_AD_TYPE_INTERSTITIAL = 1;
    public static final int MEDIATION_AD_TYPE_BANNER = 2;
    public static final int MEDIATION_AD_TYPE_REWARDED = 3;

    /**
     * Unlike the other constants these two strings are not final, so any code can reassign them at
     * runtime.
     */
    public static String AD_MEDIATION_MAX = "max";
    public static String AD_MEDIATION_IRON_SOURCE = "ironSource";


    public static final String BANNER = "BANNER";
    public static final String BANNER_FLUTTER = "BANNER_FLUTTER";
    public static final String INTERSTITIAL = "INTERSTITIAL";
    public static final String SEGMENT = "SEGMENT";
    public static final String VIDEO_1 = "VIDEO_1";
    public static final String VIDEO_2 = "VIDEO_2";
    public static final String VIDEO_3 = "VIDEO_3";
    public static final String RV_BACKFILL = "RV_BACKFILL";

    public static final String FLUTTER_ROUTE_NAME = "mediation";

    private String screen = "";
    private String puzzleInfo = "";
    /**
     * Has no default, so _getUid returns null until setUid is called.
     */
    private String uid;
    /**
     * These wrapper fields are unboxed by the boolean getters, so passing null to a setter makes
     * the matching getter throw NullPointerException.
     */
    private Boolean dartUnitsComputed = false;
    private Boolean isSessionDataReceived = false;
    private Boolean rvCachingEnabledForUser = false;
    private Boolean itCachingEnabledForUser = false;
    private boolean itImprovementImpression = false;
    /**
     * Stored as given with no range or unit check; stays 0 until set.
     */
    private int itImprovementsCoolDownTime = 0;
    private Activity mActivity = null;
    private Activity mFlutterActivity = null;

    Mediator() {
    }

    public void setScreen(String screen) {
        this.screen = screen;
    }

    public String getScreen() {
        return this.screen;
    }

    public void setPuzzleInfo(String pi) {
        this.puzzleInfo = pi;
    }

    public String getPuzzleInfo() {
        return this.puzzleInfo;
    }

    public void setDartUnitsComputed(Boolean val) {
        this.dartUnitsComputed = val;
    }

    public boolean isDartUnitsComputed() {
        return this.dartUnitsComputed;
    }

    public void setRvCachingEnabledForUser(Boolean val) {
        this.rvCachingEnabledForUser = val;
    }

    public boolean isRvCachingEnabledForUser() {
        return this.rvCachingEnabledForUser;
    }

    public void setITCachingEnabledForUser(Boolean val) {
        this.itCachingEnabledForUser = val;
    }

    public boolean isITCachingEnabledForUser() {
        return this.itCachingEnabledForUser;
    }

    public void setIsSessionDataReceived(Boolean val) {
        this.isSessionDataReceived = val;
    }

    public boolean getIsSessionDataReceived() {
        return this.isSessionDataReceived;
    }

    public void setUid(String u) {
        this.uid = u;
    }

    public String _getUid() {
        return this.uid;
    }

    public void setMActivity(Activity activity) {
        this.mActivity = activity;
    }

    public Activity getMActivity() {
        return mActivity;
    }

    /**
     * Returns the Flutter activity when the flag is true, otherwise the same value as the
     * no-argument overload; either may be null if its setter was never called.
     */
    public Activity getMActivity(boolean isFlutter) {
        if (isFlutter) {
            return this.mFlutterActivity;
        } else return this.mActivity;
    }

    public void setMFlutterActivity(Activity activity) {
        this.mFlutterActivity = activity;
    }

    public Activity getMFlutterActivity() {
        return this.mFlutterActivity;
    }

    public void setItImprovementImpression(boolean toShowImpression) {
        this.itImprovementImpression = toShowImpression;
    }

    public boolean getItImprovementImpression() {
        return this.itImprovementImpression;
    }

    public void setItImprovementsCoolDownTime(int minTime) {
        this.itImprovementsCoolDownTime = minTime;
    }

    public int getItImprovementsCoolDownTime() {
        return this.itImprovementsCoolDownTime;
    }
}
