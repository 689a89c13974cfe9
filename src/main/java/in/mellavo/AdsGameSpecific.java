/*
 * Connects the MAX mediation layer with the Flutter side of the game, all through static members.
 * initAdUnitMaps registers each ad unit with the rewarded, interstitial and banner singletons,
 * fills the lookup maps and finally calls nativeInitDone. Lifecycle callbacks become JSON messages
 * with route "mediation", action "flutterNativeCall" and a "method" name, which go out through
 * FlutterBridge. The shared state is VIDEO_MAP, adLoadForced, the banner position strings and
 * mediationType. getIndexForPlacementName and the forced-load flags work only after initAdUnitMaps
 * has run. Most feature getters return fixed values.
 */
package in.mellavo;

import android.util.Log;
import android.widget.FrameLayout;

import ads.AudioAdsBridge;
import audioads.AudioAdsManager;

import in.mellavo.admon.src.admonNetwork.max.model.MaxMediationBanners;
import in.mellavo.admon.src.admonNetwork.max.model.MaxMediationInterstitials;
import in.mellavo.admon.src.admonNetwork.max.model.MaxMediationRewardedVideos;
import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.model.AdUnit;
import in.mellavo.common.Analytics;
import in.mellavo.common.PSRuntime;
import in.mellavo.common.flutter.FlutterBridge;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class AdsGameSpecific {

	private static final boolean BANNER_IS_AT_TOP = false;
	public static final String POSITION_BOTTOM = "BOTTOM";
	public static final String POSITION_TOP = "TOP";

	/**
	 * previousBannerPos is not read in this class. currentBannerPos starts at BOTTOM, so
	 * shouldDisplayBannerAtBottom returns true until something reassigns it.
	 */
	public static String previousBannerPos = POSITION_TOP;
	public static String currentBannerPos = POSITION_BOTTOM;
	
	/**
	 * Keyed by ad unit name. It is public and mutable, and is empty until initAdLoadedForced seeds
	 * five names with false.
	 */
	public static HashMap<String, Boolean> adLoadForced = new HashMap<String, Boolean>();
	public static final String EXP_RENDER_RATE_INTERSTITIAL = "psciRenderRateInterstitials";
	public static final String RUNTIME_MAX_RV2 = "psciMaxRv2";

    /**
     * Public and non-final, so other code can change the value that getAdMediationType reports.
     */
    public static String mediationType = Mediation.AD_MEDIATION_MAX;

	/**
	 * VIDEO_1 goes to the rewarded object. INTERSTITIAL and RV_BACKFILL both go to the
	 * interstitial object, and BANNER goes to the banner object.
	 */
	public static void initAdUnitMaps(){
        MaxMediationRewardedVideos.maxRVObj.initAdUnit(new AdUnit(0, "VIDEO_1", 3, Constants.APPLOVIN_MAX_VIDEO_1, "w2e", "max_1", 3));
        MaxMediationInterstitials.maxITObj.initAdUnit(new AdUnit(1, "INTERSTITIAL", 1, Constants.APPLOVIN_MAX_INTERSTITIAL, "interstitial", "max_vi", 1));
        MaxMediationInterstitials.maxITObj.initAdUnit(new AdUnit(2, "RV_BACKFILL", 1, Constants.APPLOVIN_MAX_RV_BACKFILL, "w2e", "max_rv_backfill", 3));
        MaxMediationBanners.maxBNObj.initAdUnit(new AdUnit(3, "BANNER", 2, Constants.APPLOVIN_MAX_BANNER, "banner", "max_banner", 2));
        // Any exception from Game.get, load or shouldUseRV2 skips only VIDEO_2; it is logged, and
        // the rest of the setup still runs.
        try {
            Game game = Game.get();
            game.load();
            if(game.shouldUseRV2()){
                MaxMediationRewardedVideos.maxRVObj.initAdUnit(new AdUnit(4, "VIDEO_2", 3, Constants.APPLOVIN_MAX_VIDEO_2, "w2e", "max_2", 3));
            }
        }catch (Exception e){
            Log.d(Constants.TAG, "mediation log: max: not using of RV2 due to exception");
        }
        // VIDEO_MAP gets both VIDEO_1 and VIDEO_2 whether or not VIDEO_2 was registered above.
        AdsGameSpecific.initRewardedVideoMap();
        initAdLoadedForced();
        // Runs last, so Flutter hears that native init is done only after every unit and map is in
        // place.
        nativeInitDone();
	}
	
	/**
	 * The message holds only the method name, with no ad unit. A JSON or bridge exception is
	 * printed and not rethrown, so a failed send is silent to the caller.
	 */
	public static void grantVideoReward(){
    	
    	JSONObject dataJson = new JSONObject();
    	try {
			dataJson.put("route", "mediation");
			dataJson.put("action", "flutterNativeCall");
			dataJson.put("method", "grantVideoReward");
			FlutterBridge.sendDataToFlutterModule(dataJson.toString(), false, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

	/**
	 * Only the exact name "INTERSTITIAL" sends interstitialAdDismiss; every other name,
	 * RV_BACKFILL included, sends rewardedVideoClosed. A null name throws inside the try, so it is
	 * printed and nothing is sent.
	 */
	public static void rewardedVideoClosed(String adUnitName){
		JSONObject dataJson = new JSONObject();
		try {
			dataJson.put("route", "mediation");
			dataJson.put("action", "flutterNativeCall");
			if(adUnitName.equals("INTERSTITIAL")){
				dataJson.put("method", "interstitialAdDismiss");
			} else {
				dataJson.put("method", "rewardedVideoClosed");
			}
			FlutterBridge.sendDataToFlutterModule(dataJson.toString(), false, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Embeds the full unit from getJSONObject. A null adUnit throws inside the try, so no message
     * is sent. afterView and afterClick below have the same shape and differ only in the method
     * name.
     */
    public static void afterImpression (AdUnit adUnit) {
        JSONObject dataJson = new JSONObject();
        try {
            dataJson.put("route", "mediation");
            dataJson.put("action", "flutterNativeCall");
            dataJson.put("method", "afterImpression");
            dataJson.put("adUnit", adUnit.getJSONObject());
            FlutterBridge.sendDataToFlutterModule(dataJson.toString(), false, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	public static void afterView (AdUnit adUnit) {
		JSONObject dataJson = new JSONObject();
		try {
			dataJson.put("route", "mediation");
			dataJson.put("action", "flutterNativeCall");
			dataJson.put("method", "afterView");
			dataJson.put("adUnit", adUnit.getJSONObject());
			FlutterBridge.sendDataToFlutterModule(dataJson.toString(), false, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    public static void afterClick (AdUnit adUnit) {
        JSONObject dataJson = new JSONObject();
        try {
            dataJson.put("route", "mediation");
            dataJson.put("action", "flutterNativeCall");
            dataJson.put("method", "afterClick");
            dataJson.put("adUnit", adUnit.getJSONObject());
            FlutterBridge.sendDataToFlutterModule(dataJson.toString(), false, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends only the unit's name, not its full JSON, together with the success flag.
     */
    public static void updatePlacementLoadStatus(boolean success, AdUnit adUnit) {
        JSONObject dataJson = new JSONObject();
        try {
            dataJson.put("route", "mediation");
            dataJson.put("action", "flutterNativeCall");
            dataJson.put("method", "updatePlacementLoadStatus");
            dataJson.put("success", success);
            dataJson.put("adUnitName", adUnit.getName());
            FlutterBridge.sendDataToFlutterModule(dataJson.toString(), false, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	public static void nativeInitDone() {
        JSONObject dataJson = new JSONObject();
        try {
            dataJson.put("route", "mediation");
            dataJson.put("action", "flutterNativeCall");
            dataJson.put("method", "nativeInitDone");
            FlutterBridge.sendDataToFlutterModule(dataJson.toString(), false, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	public static void interstitialAdDismiss(){
        JSONObject dataJson = new JSONObject();
        try {
            dataJson.put("route", "mediation");
            dataJson.put("action", "flutterNativeCall");
            dataJson.put("method", "interstitialAdDismiss");
            FlutterBridge.sendDataToFlutterModule(dataJson.toString(), false, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Fixed at false and not derived from currentBannerPos.
	 */
	public static boolean getIsBannerAtTop() {
		return false;
	}
	
	/**
	 * Returns the root content view of the activity from GameSpecific.getActivity().
	 */
	public static FrameLayout getFrameLayout() {
		return (FrameLayout) (GameSpecific.getActivity()).findViewById(android.R.id.content);
	}

	/**
	 * Returns 0 for VIDEO_1 and 1 for VIDEO_2. A null unit, or any name not in VIDEO_MAP such as
	 * INTERSTITIAL, gives -1, and so does every name before initRewardedVideoMap has run.
	 */
	public static int getIndexForPlacementName(AdUnit adUnit){
	    	Log.d(Constants.TAG, "max log: getIndexForPlacementName: " + adUnit);
    		if(adUnit == null){
    			return -1;
    		}
    		String adName = adUnit.getName();
    		if(AdsGameSpecific.VIDEO_MAP.containsKey(adName)){
    			Log.i(Constants.TAG, "max log: getIndexForPlacementName: - 1 - " + adName + " - " + AdsGameSpecific.VIDEO_MAP.get(adName));
    			return AdsGameSpecific.VIDEO_MAP.get(adName);
    		}
    		return -1;
    }

    /**
     * If psAdType is 0, checkAndLoad runs for every registered rewarded unit; otherwise it runs
     * only for units whose getPsAdType equals it. HashMap iteration gives no fixed order among
     * units.
     */
    public static void checkRewardedPlacementsToLoadAd(int psAdType){
        HashMap<String, AdUnit> adUnitsMap = MaxMediationRewardedVideos.maxRVObj.getAdUnitsMap();
        Iterator<Map.Entry<String, AdUnit> > hmIterator = adUnitsMap.entrySet().iterator();
        while (hmIterator.hasNext()) {
            Map.Entry<String, AdUnit> mapElement = hmIterator.next();
            AdUnit adUnit = mapElement.getValue();
            // 0 means any ad type
            if(psAdType != 0 && adUnit.getPsAdType() != psAdType)
                continue;
            MaxMediationRewardedVideos.maxRVObj.checkAndLoad(adUnit);
        }
    }

	public static String getIsPayer() {
		return "0";
	}

	/**
	 * Private. It is filled only by initRewardedVideoMap, and calling that again rewrites the same
	 * two entries.
	 */
	private static final HashMap<String, Integer> VIDEO_MAP = new HashMap<String, Integer>();

	public static void initRewardedVideoMap() {
		VIDEO_MAP.put("VIDEO_1", 0);
        VIDEO_MAP.put("VIDEO_2", 1);
    }

    /**
     * Calling this again resets all five flags to false, erasing any flags set in between.
     */
    public static void initAdLoadedForced(){
        AdsGameSpecific.adLoadForced.put("VIDEO_1", false);
        AdsGameSpecific.adLoadForced.put("VIDEO_2", false);
        AdsGameSpecific.adLoadForced.put("INTERSTITIAL", false);
        AdsGameSpecific.adLoadForced.put("RV_BACKFILL", false);
        AdsGameSpecific.adLoadForced.put("BANNER", false);
    }

	/**
	 * True only when currentBannerPos equals "BOTTOM". A null currentBannerPos would throw a
	 * NullPointerException here.
	 */
	public static boolean shouldDisplayBannerAtBottom() {
		if(currentBannerPos.equals(POSITION_BOTTOM)){
			return true;
		}
		return false;
	}
	
	public static String getAdMediationType(){
		return mediationType;
	}

	public static boolean getGamePrivacyPolicyStatus(){
		return true;
	}

	/**
	 * Runtime.gc only asks the VM to collect garbage; the VM may run the collection later or not
	 * at all.
	 */
	public static void cleanGarbageBeforeAdLoad(){
		Runtime.getRuntime().gc();
	}

	public static boolean isConsentInfoAvailable() {
		return true;
	}

	public static Boolean shouldChangeBannerPosition() {
		return false;
	}

    public static void mediationDartConfigLoaded() {

    }

    public static boolean getShouldAdjustTrackRevenue() {
        return false;
    }

    public static boolean getIsPriceCeilingBannerFeatureEnabled() {
        return false;
    }

	public static boolean getIsDTBuildFeatureEnabled() {
		return false;
	}

	public static boolean getIsEarlyCohortFeatureEnabled() {return false; }

	public static String loadAdmonMaxPCBRuntime() { return ""; }

	public static String loadAdmonMaxDTBuildRuntime() { return ""; }

	public static String loadAdmonMaxECRuntime() { return ""; }

    /**
     * Passes the flag straight to the AudioAdsManager singleton, with no other check.
     */
    public static void checkAndGrantOdeeoConsent(boolean userConsent) {
        AudioAdsManager.getInstance().setConsent(userConsent);
    }

    public static void handleActivityStateForOdeeo(boolean state) { AudioAdsBridge.notifyActivityStateChange(state); };

    public static boolean getIsItImpsDauImprovementFeatureEnabled() {
        return  false;
    }

    public static String loadAdmonItImpsDauImprovementRuntime() {
        return "";
    }

    public static boolean shouldInitRewardedVideos() {
        return true;
    }

    public static boolean shouldInitIntersitials() {
        return true;
    }

    /**
     * Returns true only when the game environment equals "staging". Any exception, such as a null
     * environment, is logged and gives false.
     */
    public static boolean shouldEnableAPSTestMode() {
        try {
            Game game = Game.get();
            return (game.getGameEnv().equals("staging"));
        }catch (Exception e){
            Analytics.logException(e);
        }
        return false;
    }

	public static boolean getIsPriceCeilingInterstitialFeatureEnabled() {return false; }

	public static String loadAdmonMaxPCFITRuntime() { return ""; }

	public static boolean getIsHistoricalClientDataFeatureEnabled() {return false; }

    /**
     * Passes all six strings through without checking them; revenueDetails stays an unparsed
     * string. With org.json, a null argument removes its key from the message instead of storing a
     * null.
     */
    public static void calculateAndStoreAdRevenueOnClientForMax(String networkPlacement, String placement, String adUnitId, String adGroupName, String revenueDetails, String adFormat) {
        JSONObject dataJson = new JSONObject();
        try {
            dataJson.put("route", "mediation");
            dataJson.put("action", "flutterNativeCall");
            dataJson.put("method", "calculateAndStoreAdRevenueOnClientMax");
            dataJson.put("networkPlacement", networkPlacement);
            dataJson.put("placement", placement);
            dataJson.put("adUnitId", adUnitId);
            dataJson.put("adGroupName", adGroupName);
            dataJson.put("revenueDetails", revenueDetails);
            dataJson.put("adFormat", adFormat);
            FlutterBridge.sendDataToFlutterModule(dataJson.toString(), false, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	/**
	 * Reads the raw runtime value "rv1Switch" and parses it as an integer, so "2" gives 2. A
	 * missing or non-numeric value makes parseInt throw; the exception is logged and the result is
	 * 0.
	 */
	public static int getRuntimeAdmonRvCachingSwitch() {
		try {
			final String cachingSwitch = "rv1Switch";
			return Integer.parseInt(PSRuntime.getRawRuntimeString(cachingSwitch));
		}catch (Exception e) {
			Analytics.logException(e);
		}
		return 0;
	}
}
