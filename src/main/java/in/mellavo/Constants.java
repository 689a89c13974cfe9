/*
 * Holds the game's compile-time settings as static fields: identity and log tag, ad network ids,
 * data file names, tracking and notification event keys, preference keys, alarm codes and time
 * spans. There are no methods. AdsGameSpecific reads TAG for its logs and the APPLOVIN_MAX ids
 * when it builds its AdUnit objects. Every field is final except NOTIFICATION_CHANNEL.
 */
package in.mellavo;

public class Constants{

	public static final int GAME_ID = 22;
	/**
	 * Used as the log tag for every Log call in AdsGameSpecific.
	 */
	public static final String TAG = "wordsearch";
	/**
	 * Declared true; AdsGameSpecific sends its ad events through FlutterBridge.
	 */
	public static final boolean isFlutterGame = true;
	
	public static final String FB_APP_ID = "YOUR_FACEBOOK_APP_ID";
	public static final String PACKAGE_NAME = "in.mellavo.wordsearch";
	/**
	 * ADJUST_SEC_0 through ADJUST_SEC_4 all hold 0.
	 */
	public static final int ADJUST_SEC_0 = 0;
	public static final int ADJUST_SEC_1 = 0;
	public static final int ADJUST_SEC_2 = 0;
	public static final int ADJUST_SEC_3 = 0;
	public static final int ADJUST_SEC_4 = 0;
	public static final String APS_BANNER_PHONE_SLOT_ID = "YOUR_APS_BANNER_PHONE_SLOT_ID";
	public static final String APS_BANNER_TABLET_SLOT_ID = "YOUR_APS_BANNER_TABLET_SLOT_ID";
	public static final String APS_VIDEO_INTERSTITIAL_SLOT_ID = "YOUR_APS_VIDEO_INTERSTITIAL_SLOT_ID";
	public static final String APS_REWARDED_VIDEO_SLOT_ID = "YOUR_APS_REWARDED_VIDEO_SLOT_ID";
	public static final String APS_APP_ID = "YOUR_APS_APP_ID";

    /**
     * All ads-related constants
     */
	public static final String APPLOVIN_MAX_VIDEO_1 = "YOUR_MAX_VIDEO_1_AD_UNIT_ID";
	/**
	 * AdsGameSpecific registers VIDEO_2 only when Game.shouldUseRV2() returns true without
	 * throwing; VIDEO_1, the banner, interstitial and RV backfill ids are always registered.
	 */
	public static final String APPLOVIN_MAX_VIDEO_2 = "YOUR_MAX_VIDEO_2_AD_UNIT_ID";
	public static final String APPLOVIN_MAX_BANNER = "YOUR_MAX_BANNER_AD_UNIT_ID";
	public static final String APPLOVIN_MAX_INTERSTITIAL = "YOUR_MAX_INTERSTITIAL_AD_UNIT_ID";
	/**
	 * AdsGameSpecific registers this id with the interstitial object, not the rewarded one.
	 */
	public static final String APPLOVIN_MAX_RV_BACKFILL = "YOUR_MAX_RV_BACKFILL_AD_UNIT_ID";

	public static final String ADJUST_APP_TOKEN = "YOUR_ADJUST_APP_TOKEN";
	public static final String ADJUST_CUSTOM_INSTALL_TOKEN = "YOUR_ADJUST_INSTALL_EVENT_TOKEN";
	
	public static final String ADJUST_PURCHASE_TOKEN = "";
	public static final String ADJUST_INCENT_LEVEL_REACHED = "";

	/**
	 * The only non-final field here, so any code can reassign it at runtime.
	 */
	public static String NOTIFICATION_CHANNEL = "Word Search";

	public static final int CLIENT = 0;
	
	public static final boolean DT_FLAG = false;

	public static final String NATIVE_TRACK_FILE = "";
	public static final String JS_TRACK_FILE = "";
	
	public static final String USER_DATA_FILE = "";
	public static final String EXPERIMENTS_FILE = "";
	public static final String FRIENDS_FILE = "";
	public static final String NATIVE_DATA_FILE = "ws_native_data.json";
	public static final String RUNTIME_CONFIG_FILE = "";
	public static final String QUESTS_DATA = "ws_quests.json";
	
	public static final String TAPJOY_KEY = "";
	public static final String TAPJOY_OFFERWALL_PLACEMENT_ID = "";
	
	//Smaato Ads
	public static final boolean SMAATO_ADS_ENABLED = false;
	public static final String SMAATO_PUBLISHER_KEY = "";
	
	//Remote config
	public static final boolean REMOTE_CONFIG_USE_XML_DEFAULTS = false;
	/**
	 * Holds 3600, the same number as SECONDS_IN_HOUR below.
	 */
	public static final int REMOTE_CONFIG_FETCH_INTERVAL = 3600;

	public static final boolean MOPUB_ADS_ENABLED = false;
	public static final String MOPUB_INTERSTITIAL_PHONE = "YOUR_MOPUB_INTERSTITIAL_PHONE_ID";
	public static final String MOPUB_INTERSTITIAL_TABLET = "YOUR_MOPUB_INTERSTITIAL_TABLET_ID";
	public static final String MOPUB_BANNER_PHONE = "YOUR_MOPUB_BANNER_PHONE_ID";
	public static final String MOPUB_BANNER_TABLET = "YOUR_MOPUB_BANNER_TABLET_ID";
	public static final String MOPUB_REWARDED_VIDEO_PHONE_1 = "YOUR_MOPUB_REWARDED_VIDEO_PHONE_1_ID";
	public static final String MOPUB_REWARDED_VIDEO_PHONE_2 = "YOUR_MOPUB_REWARDED_VIDEO_PHONE_2_ID";
	public static final String MOPUB_REWARDED_VIDEO_TABLET_1 = "YOUR_MOPUB_REWARDED_VIDEO_TABLET_1_ID";
	public static final String MOPUB_REWARDED_VIDEO_TABLET_2 = "YOUR_MOPUB_REWARDED_VIDEO_TABLET_2_ID";
	public static final String MOPUB_RV_BACKFILL_PHONE = "YOUR_MOPUB_RV_BACKFILL_PHONE_ID";
	public static final String MOPUB_RV_BACKFILL_TABLET = "";
	/**
	 * Holds the same text as MOPUB_BANNER_TABLET.
	 */
	public static final String MOPUB_VALID_AD_UNIT = "YOUR_MOPUB_BANNER_TABLET_ID";

    public static final int SECONDS_IN_MINUTE = 60, MINUTES_IN_HOUR = 60;
    /**
     * 60 * 60 = 3600.
     */
    public static final int SECONDS_IN_HOUR = SECONDS_IN_MINUTE * MINUTES_IN_HOUR;
    /**
     * 86400 = 24 * 3600; SECONDS_IN_DAY below holds the same value.
     */
    public static final int DAY_IN_SECONDS = 86400;
    public static final int SECONDS_IN_DAY = 86400;
    /**
     * 43200 = 12 * 3600, half of DAY_IN_SECONDS.
     */
    public static final int TWELVE_HOURS = 43200;

    //All track id goes here
	public static final String TRACK_AD_TRACKING = "ad_tracking",
			TRACK_APP_OPEN = "app_open",
			TRACK_BANNER = "banner",
			TRACK_INTERSTITIAL = "interstitial",
			TRACK_LOCAL = "local",
			TRACK_EARLY_OR_LATE = "early_or_late",
			TRACK_LIMIT_REACHED = "limit_reached",
			TRACK_DIALOG = "dialog",
			TRACK_W2E = "w2e",
			TRACK_APP_CLOSE_REASON = "app_close_reason",
			TRACK_APP_CLOSE_REASON_ERR = "app_close_reason_err",
			TRACK_DEBUG = "debug",
			TRACK_GAME_BLOCKED = "game_blocked",
			TRACK_NO_MATCH = "no_match",
			TRACK_NOT_BLOCKED = "not_blocked",
			TRACK_TRIGGER_NOTIF = "trigger_notif",
			TRACK_NOT_SENT = "not_sent",
			TRACK_ALARM_RECEIVED = "alarm_received",
			TRACK_SENT = "sent",
			TRACK_SENT_RECENTLY = "sent_recently";

	// notification types
	public static final String TRACK_NOTIF_D0 = "d0",
			TRACK_NOTIF_BRAIN = "brain",
			TRACK_NOTIF_HINT = "hint",
			TRACK_NOTIF_COUNTRY = "country",
			TRACK_NOTIF_DAILY_CHALLENGE_1 = "daily_challenge_1",
			TRACK_NOTIF_DAILY_CHALLENGE_2 = "daily_challenge_2",
			TRACK_NOTIF_DAILY_QUEST = "daily_quest",
			TRACK_NOTIF_WELCOME_BACK = "welcome_back",
			TRACK_NOTIF_PUZZLE_PREIVEW = "puzzle",
			TRACK_NOTIF_DAILY_REWARDS_1 = "daily_reward_1",
			TRACK_NOTIF_DAILY_REWARDS_2 = "daily_reward_2",
			TRACK_NOTIF_DAILY_REWARDS_MILESTONE = "daily_reward_milestone",

	// day 1
	TRACK_NOTIF_D1_1 = "d1_1",
			TRACK_NOTIF_D1_2 = "d1_2",

	// river race
	TRACK_NOTIF_RIVER_RACE_MOTIVATION = "rr_motivation",

	// event
	TRACK_NOTIF_EVENT_START = "event_start",
			TRACK_NOTIF_EVENT_MOTIVATION = "event_motivation",
			TRACK_NOTIF_EVENT_ABOUT_TO_END = "event_about_to_end",
			TRACK_NOTIF_EVENT_END = "event_end",

	// streak
	TRACK_NOTIF_DC_POST_SHIELD_DAYTIME = "dc_post_shield_daytime",
			TRACK_NOTIF_DC_POST_SHIELD_EOD = "dc_post_shield_eod",
			TRACK_NOTIF_DC_STREAK_MOTIVATION = "dc_streak_motivation",
			TRACK_NOTIF_DC_STREAK_URGENT = "dc_streak_urgent",

	// streak dormant
	TRACK_NOTIF_DC_STREAK_ZERO = "dc_streak_zero",
			TRACK_NOTIF_DC_STREAK_LAPSER = "dc_streak_lapser",
			TRACK_LONG_PRESS = "long_press",
			TRACK_CLICK = "click";

	/**
	 * Key strings kept next to the PREFS_NOTIFS name; date_sent and times_sent sit beside the
	 * daily cap NOTIF_LIMIT_PER_DAY.
	 */
	public static final String PREFS_NOTIFS_DATE_SENT_KEY = "date_sent";
	public static final String PREFS_NOTIFS_TIMES_SENT_KEY = "times_sent";
	public static final String PREFS_NOTIFS_LAST_SENT_DC_NOTIF_TYPE = "last_sent_dc_notif_type";

	public static final String PREFS_NOTIFS_LAST_DAILY_NOTIF = "last_daily_notif";

	public static final String PREFS_NOTIFS = "notifPrefs";
	/**
	 * Set to 4.
	 */
	public static final int NOTIF_LIMIT_PER_DAY = 4;
	
	//Alarm Manager
	public static final int 	ALARM_DAY_END = 4,
			ALARM_LATE_EVENING = 3,
			ALARM_EARLY_EVENING = 2,
			ALARM_AFTERNOON = 1,
			ALARM_TEST = 5,
			ALARM_WISDOM_TOURNAMENT_ABOUT_TO_END = 6,
			ALARM_WISDOM_TOURNAMENT_END = 7,
			ALARM_RIVER_RACE_MOTIVATION = 8,
			ALARM_D0 = 9,
			ALARM_GAME_NOTIF_RANGE_END = 10;

	public static final int DURATION_FOR_RESTART = 5;
	/**
	 * 10022 is outside the 1 to 10 range used by the ALARM codes.
	 */
	public static final int DAILY_NOTIF_ID = 10022;

	// Default slots for startup notif. 24 hour format.
	public static final int NOTIF_SLOT_AFTERNOON_HOUR = 13, NOTIF_SLOT_EARLY_EVENING_HOUR = 17, NOTIF_SLOT_LATE_EVENING_HOUR = 18, NOTIF_SLOT_DAY_END_HOUR = 19;
	// Default slots for opts. 24 hour format.
	public static final int NOTIF_OPTS_SLOT_AFTERNOON_HOUR = 9, NOTIF_OPTS_SLOT_EARLY_EVENING_HOUR = 17, NOTIF_OPTS_SLOT_LATE_EVENING_HOUR = 13, NOTIF_OPTS_SLOT_DAY_END_HOUR = 19;

}
