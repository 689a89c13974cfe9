/*
 * Bridges cross-promotion ads between the game and a Flutter module. Outgoing messages (init,
 * showPlacement, onAppResume) are JSON objects with "route" and "action", sent through
 * FlutterBridge. handleDartCall receives Flutter's replies and turns them into state changes or
 * game callbacks. Showing ads needs two flags that are set on separate paths: eligibility from
 * setEligibleForPSXpromoAdsVariables, and creative availability from the initComplete reply.
 * canShowPSXpromoAds is true only when both are set, and the phylum string stored with eligibility
 * is attached to each showPlacement request.
 */
package in.mellavo.common;

import android.net.Uri;

import in.mellavo.GameSpecific;
import in.mellavo.Util;
import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.model.AdUnit;
import in.mellavo.common.flutter.FlutterBridge;

import io.flutter.plugin.common.MethodCall;

import org.json.JSONObject;

public class PSXpromoAds {

    /**
     * Route and action names the Flutter module matches on; all three outgoing messages share this
     * route.
     */
    public static String PS_XPROMO_ADS_FLUTTER_CONTROLLER       = "PSXpromoAds";
    public static String PS_XPROMO_ADS_FLUTTER_ACTION_INIT      = "init";
    public static String PS_XPROMO_ADS_FLUTTER_ACTION_SHOW_PLACEMENT = "showPlacement";
    public static String PS_XPROMO_ADS_FLUTTER_ACTION_ON_APP_RESUME  = "onAppResume";

    /**
     * With these defaults, canShowPSXpromoAds stays false until both the eligibility payload and
     * the initComplete reply have arrived.
     */
    public static String phylumForTracking                                  = "";
    public static boolean eligibleForPSXpromoAds                            = false;
    public static boolean arePSXpromoAdsCreativesAvailable                  = false;

    /**
     * If the string is not JSON or any of the three keys is missing, the exception is thrown
     * before any put, so an empty JSON object is still sent to Flutter.
     */
    public static void initialisePSXpromoAds(String initialiseDataString) {
        JSONObject initialiseAdsJson = new JSONObject();

        try {
            JSONObject paramsFromJs = new JSONObject(initialiseDataString);

            boolean isStaging = paramsFromJs.getBoolean("isStaging");
            boolean isLAT     = paramsFromJs.getBoolean("isLAT");
            String adId       = paramsFromJs.getString("adId");
            initialiseAdsJson.put("route",          PS_XPROMO_ADS_FLUTTER_CONTROLLER);
            initialiseAdsJson.put("action",         PS_XPROMO_ADS_FLUTTER_ACTION_INIT);
            initialiseAdsJson.put("platform",       0); // 0 - for android
            initialiseAdsJson.put("isTablet",       PSUtil.isTablet());
            initialiseAdsJson.put("hostGameId",     String.valueOf(22));
            initialiseAdsJson.put("isStaging",      isStaging);
            initialiseAdsJson.put("isLAT",          isLAT);
            initialiseAdsJson.put("adId",           adId);
        }
        catch (Exception ignored) { }

        // text is JSONObject().toString()
        FlutterBridge.sendDataToFlutterModule(initialiseAdsJson.toString(), false);
    }

    /**
     * The eligibility flag is assigned before phylumForTracking is read, so a payload that has the
     * flag but no phylum updates only the flag.
     */
    public static void setEligibleForPSXpromoAdsVariables(String dataString) {
        try {
            JSONObject paramsFromJs = new JSONObject(dataString);
            eligibleForPSXpromoAds  = paramsFromJs.getBoolean("eligibleForPSXpromoAds");
            phylumForTracking       = paramsFromJs.getString("phylumForTracking");
        }
        catch (Exception ignored) { }
    }

    public static boolean canShowPSXpromoAds() {
        return eligibleForPSXpromoAds && arePSXpromoAdsCreativesAvailable   ;
    }

    public static void handleDartCall(MethodCall call) {
        // An empty method matches no case and does nothing. argument stays null when "args" is
        // absent or is not valid JSON after decoding.
        String method       = "";
        JSONObject argument = null;

        if(call.hasArgument("method"))
            method = (String) call.argument("method");

        if(call.hasArgument("args")) {
            // Arguments arrive URL-encoded and must be decoded before they can be parsed as JSON.
            String argsString = Uri.decode((String) call.argument("args"));

            try {
                argument = new JSONObject(argsString);
            } catch (Exception ignored) { }
        }

        switch (method) {
            case "initComplete" :
                // Availability changes only when the key is present; a value that is not a boolean
                // sets it to false.
                if(argument.has("creativesAvailable")) {
                    try {
                        arePSXpromoAdsCreativesAvailable = argument.getBoolean("creativesAvailable");
                    } catch (Exception e) {
                        arePSXpromoAdsCreativesAvailable = false;
                    }
                }

                break;

            case "grantVideoReward" :
                grantVideoReward();
                break;

            case "closeRewardedVideo" :
                rewardedVideoClosed();
                break;

            case "redirectToStore" :
                // The callback is sent even when the id is missing or unreadable, and then carries
                // an empty string.
                String gameIdToRedirectTo = "";

                if(argument.has("gameIdToRedirectTo")) {
                    try { gameIdToRedirectTo = argument.getString("gameIdToRedirectTo");} catch (Exception ignored) { }
                }

                GameSpecific.sendCallBack("psXpromoAdsObj.redirectToStoreUsingGameId", gameIdToRedirectTo);

                break;
        }
    }

    /**
     * Returns true only if every placement maps to an ad unit of type 3. An unknown placement or
     * any other type gives false, and an empty array gives true. A new Mediation is created for
     * each placement.
     */
    public static boolean checkIfOnlyRewardedVideosReq(String[] placements) {
        for(int i = 0; i < placements.length; i++) {
            String placement        = placements[i];
            Mediation mediation     = new Mediation();
            AdUnit adUnit           = mediation.getAdUnitForPlacementName(placement);

            if(adUnit == null)
                return false;

            else {
                int psAdTye = adUnit.getPsAdType();

                if(psAdTye != 3)
                    return false;
            }
        }

        return true;
    }

    /**
     * Sends two callbacks in order: the mediation object's success hook first, then the
     * cross-promo object's reward grant.
     */
    public static void grantVideoReward() {
        Util.sendJSCallBack("mediationObj.afterSuccessfulViewOfPSXpromoAds",     "");
        Util.sendJSCallBack("psXpromoAdsObj.grantVideoReward",                  "");
    }

    public static void rewardedVideoClosed() {
        Util.sendJSCallBack("psXpromoAdsObj.rewardedVideoClosed",         "");
    }

    public static void showPlacement() {
        JSONObject showAdsJSON = new JSONObject();

        try {
            showAdsJSON.put("route",        PS_XPROMO_ADS_FLUTTER_CONTROLLER);
            showAdsJSON.put("action",       PS_XPROMO_ADS_FLUTTER_ACTION_SHOW_PLACEMENT);
            showAdsJSON.put("phylumString", phylumForTracking);
        }
        catch (Exception ignored) { }

        // text is JSONObject().toString()
        FlutterBridge.sendDataToFlutterModule(showAdsJSON.toString(), false, false);
    }

    public static void onAppResume() {
        JSONObject onAppResumeJSON = new JSONObject();

        try {
            onAppResumeJSON.put("route",        PS_XPROMO_ADS_FLUTTER_CONTROLLER);
            onAppResumeJSON.put("action",       PS_XPROMO_ADS_FLUTTER_ACTION_ON_APP_RESUME);
        }
        catch (Exception ignored) { }

        // text is JSONObject().toString()
        FlutterBridge.sendDataToFlutterModule(onAppResumeJSON.toString(), false, false);
    }
}
