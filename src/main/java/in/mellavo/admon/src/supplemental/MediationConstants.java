/*
 * Collects tracking event names and a few related keys as string constants, plus one int. Being
 * static final literals, they are compile-time constants that Java inlines into any class that
 * uses them, so a changed value only reaches callers once they are recompiled.
 */
package in.mellavo.admon.src.supplemental;

/**
 * Every string value here is distinct, so each value maps back to exactly one constant.
 */
public class MediationConstants {

    public static final String TRACK_PUZZLE_CLEAR = "puzzle_clear";

    public static final String TRACK_W2E = "w2e";

    public static final String TRACK_CONSENT_SDK = "consent_sdk";
    public static final String TRACK_CONSENT = "consent";
    public static final String TRACK_INIT_CALLBACK = "init_callback";
    public static final String TRACK_GAME_INIT_CALLBACK = "game_init_callback";
    /**
     * The value is a shortened form that does not spell out the constant name.
     */
    public static final String TRACK_LOAD_SUCCESS_FAIL = "load_s_fail";
    /**
     * TRACK_VIEW_ERROR and TRACK_VIEW_FAIL are different strings and are not interchangeable.
     */
    public static final String TRACK_VIEW_ERROR = "view_error";
    public static final String TRACK_AVAILABLE = "available";
    public static final String TRACK_NOT_AVAILABLE = "not_available";

    public static final String TRACK_VIEW = "view";
    public static final String TRACK_LOAD = "load";
    public static final String TRACK_LOAD_FAIL = "load_fail";
    public static final String TRACK_FAIL = "fail";
    public static final String TRACK_VIEW_FAIL = "view_fail";
    /**
     * The value ends in "completed" while the name ends in COMPLETE.
     */
    public static final String TRACK_VIDEO_COMPLETE = "video_completed";
    public static final String TRACK_CLOSE = "close";
    public static final String TRACK_CLICK = "click";
    public static final String TRACK_GRANT = "grant";
    public static final String TRACK_GRANT_APPROVED = "grant_approved";

    public static final String TRACK_DEBUG = "debug";
    public static final String TRACK_HIDDEN = "hidden";

    public static final String TRACK_EXCEPTION = "exception";
    public static final String TRACK_LOAD_STATUS = "load_status";
    public static final String TRACK_REQUEST = "request";
    public static final String TRACK_REQUEST_FAIL = "request_fail";
    public static final String TRACK_RETRY = "retry";
    public static final String TRACK_VIEW_REQUEST = "view_request";

    public static final String TRACK_MEDIATION_INTERSTITIAL_INIT = "interstitial_init";
    public static final String TRACK_MEDIATION_BANNER_INIT = "banner_init";
    public static final String TRACK_MEDIATION_REWARDED_INIT = "rewarded_video_init";

    public static final String TRACK_AD_TRACKING = "ad_tracking";

    public static final String TRACK_MAX_MEDIATION = "max_mediation";

    public static final String TRACK_PRICE_FLOOR_INTERSTITIAL = "price_floor_interstitial";
    public static final String TRACK_AD_TRACKING_MAX = "ad_tracking_max";
    public static final String TRACK_MAX_ILRD = "max_ilrd";
    public static final String TRACK_AD_TRACKING_IS = "ad_tracking_is";

    public static final String TRACK_AD_VIEW_CACHING_CPM = "view_caching_cpm";

    public static final String TRACK_BANNER_UNIT_CHANGED = "banner_unit_changed";

    /**
     * Has no TRACK_ prefix and a mixed-case value, unlike the constants around it.
     */
    public static final String PLAYBACK_ERR = "PlaybackErr";

    public static final String TRACK_AD_TRACKING_CREATIVE = "ad_tracking_creative";

    /**
     * These two values also begin other values here, such as interstitial_init and
     * banner_unit_changed, so matching by prefix would catch those too.
     */
    public static final String TRACK_INTERSTITIAL = "interstitial";
    public static final String TRACK_BANNER = "banner";

    public static final String RUNTIME_MAX_RV2 = "psciMaxRv2";

    /**
     * The only int constant in the class; its value is 0.
     */
    public static final int EXP_VAR_CONTROL = 0;
}
