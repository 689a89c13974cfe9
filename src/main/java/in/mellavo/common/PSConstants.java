/*
 * Holds the compile-time constants shared by the common package: experiment variant ids, request
 * codes, backend endpoints, update-flow flags, tracking event and attribute names, preference file
 * and key names, and sentinel codes. Every member is public static final with a primitive or
 * String value, so the compiler inlines each value into the code that uses it, and the class keeps
 * no state.
 */
package in.mellavo.common;

public class PSConstants {
    /**
     * Experiment variant ids run from 0 to 3, with the control group at 0 and three variants after
     * it.
     */
    public static final int EXP_VAR_CONTROL = 0x0;
    public static final int EXP_VAR_1 = 0x1;
    public static final int EXP_VAR_2 = 0x2;
    public static final int EXP_VAR_3 = 0x3;
    /**
     * The three request codes are distinct consecutive values, 100 to 102; a new code added here
     * must not reuse any of them, or results for two different requests could not be told apart.
     */
    public static final int REQ_CODE_SPEECH_INPUT = 100;
    public static final int REQ_CODE_FORCE_UPDATE_SOFT = 101;
    public static final int REQ_CODE_FORCE_UPDATE_HARD = 102;
    public static final int TRACK_MOD_VAL = 10000;
    public static final int NOTIF_PERM_GRANT_CODE = 3225;
    public static final String PACKAGE_NAME = "in.mellavo.common";
    public static final int TRACK_ORIGIN_MAX = 100000;
    public static final String TAG = "GameStudio";
    public static final String EXP_BID_MACHINE = "psciBidMachine";
    public static final String EXP_RENDER_RATE_INTERSTITIALS = "psciRenderRateInterstitials";
    /**
     * The production and staging login endpoints differ only in their host, so switching
     * environment means choosing the other constant.
     */
    public static final String LOGIN_SERVER = "https://prod.studio-backend.example/login/rest";
    public static final String LOGIN_SERVER_STAGING = "https://staging.studio-backend.example/login/rest";
    public static final String TRACKING_SERVER = "https://track.studio-backend.example/tracking/rest";
    /**
     * Unlike the other endpoints, this base carries an explicit port and ends with a slash, so a
     * path appended to it must not begin with another slash.
     */
    public static final String AD_INTEL_SERVER = "https://ad-intel.example:2096/";
    public static final String GRAPH_API_BASE = "https://graph.facebook.com";
    public static final String RUNTIME_RENDER_RATE_THRESHOLD = "psciMinRRT";
    /**
     * The update-flow flags are the strings 2, 1 and 0 rather than ints, so any check against them
     * has to compare strings with equals.
     */
    public static final String HARD_UPDATE_FLOW = "2";
    public static final String SOFT_UPDATE_FLOW = "1";
    public static final String NO_UPDATE_FLOW = "0";
    public static final String SMALL_IMAGE = "image_small";
    public static final String BIG_IMAGE = "image_big";

    public static final String AD_INTELLIGENCE_FILE = "ad_intelligence.json";
    /**
     * Tracking names use lowercase snake_case values; the value, not the constant name, is what
     * lands in any payload built from it, so editing a value changes the recorded name while
     * renaming a constant does not.
     */
    public static final String TRACK_INSTALL = "install";
    public static final String TRACK_INSTALL_GROWTH = "install_growth";
    public static final String TRACK_FIREBASE = "firebase";
    public static final String TRACK_FB_AMM_DATA = "fb_amm";
    public static final String TRACK_INSTALL_SUCCESS = "install_success";
    public static final String TRACK_ALARM = "alarm";
    public static final String TRACK_EXCEPTION = "exception";
    public static final String TRACK_UPDATE_CLICK = "update_click";
    public static final String TRACK_ERROR = "error";
    public static final String TRACK_REQUEST_FAIL = "request_fail";
    public static final String TRACK_HIDDEN = "hidden";
    public static final String TRACK_REQUEST = "request";
    public static final String TRACK_RESPONSE = "response";
    public static final String TRACK_VIEW = "view";
    public static final String TRACK_CANCEL = "cancel";
    public static final String TRACK_CLOSE = "close";
    public static final String TRACK_SUCCESS = "success";
    public static final String TRACK_CLICK = "click";
    public static final String TRACK_ANY = "any";
    public static final String TRACK_FIRST_LAUNCH = "first_launch";
    public static final String TRACK_LOAD = "load";
    public static final String TRACK_VIEW_FAIL = "view_fail";
    public static final String TRACK_LOAD_FAIL = "load_fail";
    public static final String TRACK_ONLINE = "online";
    public static final String TRACK_EXPIRED = "expired";
    public static final String TRACK_BANNER_UNIT_CHANGED = "banner_unit_changed";
    /**
     * The constant name and its value differ here (video_completed), so search by the value when
     * tracing this event.
     */
    public static final String TRACK_VIDEO_COMPLETE = "video_completed";
    public static final String TRACK_MAX_ILRD = "max_ilrd";
    public static final String TRACK_MOPUB_ILRD = "mopub_ilrd";
    public static final String TRACK_ADMOB_ILRD = "admob_ilrd";

    public static final String TRACK_BIDMACHINE = "bidmachine";
    public static final String TRACK_START = "start";


    public static final String TRACK_BANNER = "banner";


    public static final String TRACK_FAIL = "fail";


    public static final String TRACK_INTERSTITIAL = "interstitial";
    public static final String TRACK_COUNTRY = "country";
    public static final String TRACK_CPU_ARCH = "cpu_arch";
    public static final String TRACK_DEVICE_HEIGHT = "device_height";
    public static final String TRACK_DEVICE_WIDTH = "device_width";
    public static final String TRACK_DEVICE_MODEL = "device_model";
    public static final String TRACK_DEVICE_ID = "device_id";
    public static final String TRACK_RID = "rid";
    public static final String TRACK_DIALOG = "dialog";
    public static final String TRACK_DEBUG = "debug";
    public static final String TRACK_ADJUST_DEBUG = "pii_debug_adjust";
    public static final String TRACK_HARD = "hard";
    public static final String TRACK_VIEW_ERROR = "view_error";
    /**
     * The value is shortened to load_s_fail, unlike the constant name.
     */
    public static final String TRACK_LOAD_SUCCESS_FAIL = "load_s_fail";
    public static final String TRACK_IS_MEDIATION = "is_mediation";
    public static final String TRACK_AD_TRACKING = "ad_tracking";
    public static final String TRACK_UNKNOWN_DL = "unknown_dl";
    public static final String TRACK_PLAY_STORE_DL = "playstore_dl";
    public static final String TRACK_GOOGLE_INSTALL = "google_install";
    public static final String TRACK_SOFT = "soft";
    public static final String TRACK_FORCE_UPDATE = "force_update";
    public static final String TRACK_MINIMIZE = "minimize";
    public static final String TRACK_SCREEN = "screen";
    public static final String TRACK_SESSION_SUCCESS = "session_success";
    public static final String TRACK_SCREEN_LOADED = "screen_loaded";
    public static final String TRACK_ROUNDED = "rounded";
    public static final String TRACK_CONSENT = "consent";
    public static final String TRACK_AD_TRACKING_MAX = "ad_tracking_max";
    public static final String TRACK_AD_TRACKING_CREATIVE = "ad_tracking_creative";
    public static final String TRACK_LEVEL_START = "level_start";
    public static final String TRACK_W2E = "w2e";
    public static final String TRACK_LEVEL_END = "level_end";
    public static final String TRACK_LEVEL_HIGH = "level_high";
    public static final String TRACK_CRASH = "crash";
    public static final String TRACK_MAX_MEDIATION = "max_mediation";
    public static final String TRACK_CONSENT_SDK = "consent_sdk";
    public static final String TRACK_GRANT_APPROVED = "grant_approved";
    public static final String TRACK_REACT = "react";
    /**
     * Preference file names and keys: changing one of these values points later reads at a new
     * file or key, so data saved under the old name would no longer be found.
     */
    public static final String PREFS_NAME = "GamePrefs";
    public static final String PREFS_MISC = "prefs_misc";
    public static final String PREFS_MISC_INSTALL_REFERRER_KEY = "install_referrer";
    /**
     * These three keys use the IABConsent_ prefix instead of the lowercase style of the keys
     * above; their exact spelling, including case, is the key itself, so it must be kept character
     * for character.
     */
    public static final String PREFS_SMAATO_CONSENT = "IABConsent_CMP";
    public static final String PREFS_SMAATO_CONSENT_PRESENT_KEY = "IABConsent_CMPresent";
    public static final String PREFS_SMAATO_GDPR_APPLICABLE_KEY = "IABConsent_SubjectToGDPR";
    /**
     * Each string sentinel pairs with an int sentinel below, in the same order: not_defined with
     * -1, no_fbconnect with -2, no_invitable with -3 and no_image with -4.
     */
    public static final String NOT_FOUND_STR = "not_defined";
    public static final String NO_FB_CONNECT_STR = "no_fbconnect";
    public static final String NO_INVITABLE_FRIENDS_STR = "no_invitable";
    public static final String NO_INVITE_IMAGE_STR = "no_image";
    /**
     * The int sentinels are negative and distinct, which keeps them apart from each other and from
     * any zero or positive count or index.
     */
    public static final int NOT_FOUND = -1;
    public static final int NO_FB_CONNECT = -2;
    public static final int NO_INVITABLE_FRIENDS = -3;
    public static final int NO_INVITE_IMAGE = -4;
    public static final int FRIENDS_FETCH_INTERVAL = 86400;   // 24Hrs = 24 * 60 * 60 sec = 86400 seconds
    public static final int NETWORK_CHECK_INTERVAL = 5;
    /**
     * These two keys are named as a pair for a single sync point, so they should be written
     * together; writing one alone could leave a later read mixing values from two syncs.
     */
    public static final String PREFS_LAST_SYNCED_SERVER_TIME = "last_synced_server_time";
    public static final String PREFS_LAST_SYNCED_ELAPSED_TIME = "last_synced_elapsed_time";
    /**
     * The suffix begins with a dot, so appending it to a base name such as game gives
     * game.serverTimePrefs.
     */
    public static final String SERVER_TIME_PREF_SUFFIX = ".serverTimePrefs";
}
