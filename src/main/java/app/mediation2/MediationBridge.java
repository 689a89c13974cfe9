/*
 * Connects Dart method-channel calls to the native ad mediation layer and sends mediation events
 * back to Dart as JSON messages. handleDartCall reads the action from the "a" argument and applies
 * configuration flags to the singleton state inherited from MediationState. It forwards show, load
 * and availability requests to MediationCore. Before a show, interstitial requests get rewarded
 * placements appended and rewarded requests get an interstitial appended, and the list is then
 * sorted by priority. A view failure reshows the last stored list at most once before it is
 * reported to GameBridge, and the lifecycle methods forward activity events to MediationCore.
 */
package app.mediation2;

import android.app.Activity;
import android.util.Log;

import app.ads.AdUnit;
import app.ads.MediationCore;
import app.mediation.ConsentBridge;
import app.mediation.GameBridge;
import app.server.FlutterBridge;
import app.server.FlutterHostActivity;
import app.support.ErrorReporter;
import app.support.NativeBridge;

import in.mellavo.common.TrackingManager;
import in.mellavo.common.UserInfo;

import io.flutter.plugin.common.MethodCall;

import java.util.Arrays;
import java.util.Objects;

import org.json.JSONObject;

public class MediationBridge extends MediationState {

    /**
     * Single shared instance. The instance methods below also read and write state through this
     * field rather than through this, so all configuration lands here whichever object receives
     * the call.
     */
    public static MediationBridge instance = new MediationBridge();

    public static boolean isPlacementAvailable(String imPlacementName) {
        return MediationCore.instance.isPlacementAvailable(imPlacementName);
    }

    public static void loadAdForPlacement(String imPlacementName) {
        MediationCore.instance.loadAdForPlacement(imPlacementName);
    }

    public static void loadAdForPlacements(String colonSeparatedPlacementNames) {
        MediationCore.instance.loadAdForPlacements(colonSeparatedPlacementNames);
    }

    public static boolean retryAdLoadForPlacementType(int mediationPlacementType, int psPlacementType) {
        return MediationCore.instance.retryAdLoad(mediationPlacementType, psPlacementType);
    }

    private void onMediationConfigLoaded() {
        Log.i("wordsearch", "mediation log: mediationDartConfigLoaded");
        GameBridge.onSdkStart();
    }

    /**
     * Runs only once: later unitsComputed calls return early because the flag is set after the
     * units are stored. The tracking event records, as strings, the default-enabled flag and
     * whether units exist, and units are refreshed only when either of them holds.
     */
    private void handleUnitsComputed(String adUnitsJson) {
        if (instance.isAdUnitsComputed()) return;
        initAdUnits(adUnitsJson);
        instance.setAdUnitsComputed(true);
        TrackingManager.sendTracking("ad_tracking", "adUnits_computed", "from_dart", GameBridge.isEnabledByDefault() + "", MediationCore.instance.hasAdUnits() + "", "", "", "", "");
        if (GameBridge.isEnabledByDefault() || MediationCore.instance.hasAdUnits()) {
            MediationCore.instance.refreshAdUnits();
        }
    }

    /**
     * Builds an onPuzzleClear event with no ad unit. If a put fails, the error is reported and the
     * partly filled JSON is still sent.
     */
    public static void sendPuzzleClearEvent(String puzzleClearedType, String puzzleClearedTime) {
        JSONObject json = instance.createEventJson("onPuzzleClear", null);
        try {
            json.put("mediationType", GameBridge.getPlacementTag());
            json.put("puzzleClearedType", puzzleClearedType);
            json.put("puzzleClearTime", puzzleClearedTime);
        } catch (Exception e) {
            ErrorReporter.report(e);
        }

        FlutterBridge.sendMessage(json.toString(), false);
    }

    private static void revokeAllConsents() {
        MediationCore.instance.setConsent(false);
    }

    /**
     * A session number of -1 always counts as eligible; any other number must be below minTime.
     * With minTime 3, session 2 is eligible and session 3 is not. minTime stays 0 until
     * itImpsDauImprovement sets it, so until then only negative numbers qualify.
     */
    public static void sendItAvailableTracking(String serverTag, String screenName, int sessionNumber) {
        boolean isUserEligible = (sessionNumber == -1) || (sessionNumber < instance.getMinTime());
        MediationCore.instance.trackItAvailable(serverTag, screenName, isUserEligible);
    }

    public void attachActivity(Activity activity) {
        instance.setActivity(activity);
    }

    /**
     * Handles itCaching: it turns mediation on and reads string switches, where only the exact
     * value "1" enables one. Both multipliers must be present and numeric, because parseDouble
     * throws on null or bad text and nothing here catches it.
     */
    private void applyCachingConfig(MethodCall dartCall) {
        instance.setMediationEnabled(true);
        instance.setRvEnabled(Objects.equals(dartCall.argument("rvEnabled"), "1"));
        instance.setRvBackfillEnabled(Objects.equals(dartCall.argument("rvbEnabled"), "1"));
        instance.setRvMultiplier(Double.parseDouble((String) dartCall.argument("rvMultiplier")));
        instance.setRvBackfillMultiplier(Double.parseDouble((String) dartCall.argument("rvbMultiplier")));
        instance.setItReloadEnabled(Objects.equals(dartCall.argument("itReloadSwitch"), "1"));
    }

    /**
     * Both values are optional: a missing toShowImpression means false and a missing minTime means
     * 0. A present minTime must parse as an integer, and parseBoolean accepts "true" in any letter
     * case.
     */
    private void applyItImpressionConfig(MethodCall dartCall) {
        boolean itImpsEnabled = (dartCall.argument("toShowImpression") != null) && Boolean.parseBoolean((String) dartCall.argument("toShowImpression"));
        int itImpsLevel = (dartCall.argument("minTime") != null) ? Integer.parseInt((String) dartCall.argument("minTime")) : 0;
        MediationBridge.instance.setShowImpression(itImpsEnabled);
        MediationBridge.instance.setMinTime(itImpsLevel);
    }

    private void applyViewConfig(MethodCall dartCall) {
        // Integer.parseInt throws NumberFormatException for a null or non-numeric
        // undersamplingRate.
        instance.setUndersamplingRate(Integer.parseInt((String) dartCall.argument("undersamplingRate")));
        instance.setViewSwitch(Objects.equals(dartCall.argument("viewSwitch"), "1"));
    }

    private void handleRvAfterReward() {
        GameBridge.onSdkStop();
    }

    private void handleRvUsersPerDau() {
        GameBridge.onSdkReset();
    }

    private void handleRvCaching(MethodCall call) {
        // Enabling interstitials here makes rewarded requests append INTERSTITIAL and sort by
        // priority.
        instance.setInterstitialEnabled(true);
        instance.updateRvReloadSwitch(call);
    }

    private void applyRetryConfig(MethodCall call) {
        instance.setItRetryEnabled(Objects.equals(call.argument("itRetrySwitch"), "1"));
        instance.setRvRetryEnabled(Objects.equals(call.argument("rvRetrySwitch"), "1"));
    }

    public static boolean showAnyITPlacementAvailable(String colonSeparatedPlacementNames, String screenName, String puzzleInfo) {
        // The list is stored before rewarded placements are appended, so a view-fail retry passes
        // the original names and the names are appended once, not twice.
        instance.setPlacementNames(colonSeparatedPlacementNames);
        colonSeparatedPlacementNames = appendRvPlacements(colonSeparatedPlacementNames);
        String[] placementNames = colonSeparatedPlacementNames.split(":");
        try {
            // Sorting happens only after itCaching has enabled mediation; otherwise the names keep
            // the caller's order. If a placement lookup or priority read throws, the error is
            // reported and the array is shown in whatever order it then holds.
            if (instance.isMediationEnabled()) {
                for (String p : placementNames) {
                    Log.d("wordsearch", "mediation log: showAnyPlacementAvailable: itCaching: " + p + " -> " + instance.getPlacement(p).getPriority());
                }
                Arrays.sort(placementNames, (s1, s2) -> compareItPriority(s1, s2));
            }
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
        Log.d("wordsearch", "mediation log: showAnyITPlacementAvailable: " + Arrays.toString(placementNames));
        // false marks an interstitial request; the rewarded path passes true.
        return MediationCore.instance.showAnyPlacement(placementNames, screenName, puzzleInfo, false);
    }

    /**
     * Orders placements by descending priority after scaling rewarded ones. Example: an
     * interstitial at 2.0 and VIDEO_1 at 1.5 with rvMultiplier 2.0 compare as 2.0 against 3.0, so
     * VIDEO_1 sorts first. The arguments are swapped in Double.compare so the highest comes first.
     */
    private static int compareItPriority(String p1, String p2) {
        double priority1 = instance.getPlacement(p1).getPriority();
        double priority2 = instance.getPlacement(p2).getPriority();
        if (p1.equals("VIDEO_1") || p1.equals("VIDEO_2")) {
            priority1 *= instance.getRvMultiplier();
        }
        if (p2.equals("VIDEO_1") || p2.equals("VIDEO_2")) {
            priority2 *= instance.getRvMultiplier();
        }
        if (p1.equals("RV_BACKFILL")) {
            priority1 *= instance.getRvBackfillMultiplier();
        }
        if (p2.equals("RV_BACKFILL")) {
            priority2 *= instance.getRvBackfillMultiplier();
        }
        return (Double.compare(priority2, priority1));
    }

    /**
     * Follows the interstitial path, but sorting depends on the rvCaching flag and priorities are
     * compared without scaling.
     */
    public static boolean showAnyRVPlacementAvailable(String colonSeparatedPlacementNames, String screenName, String puzzleInfo) {
        instance.setRvPlacementNames(colonSeparatedPlacementNames);
        colonSeparatedPlacementNames = appendInterstitialPlacement(colonSeparatedPlacementNames);
        String[] placementNames = colonSeparatedPlacementNames.split(":");
        try {
            if (instance.isInterstitialEnabled()) {
                for (String p : placementNames) {
                    Log.d("wordsearch", "mediation log: showAnyPlacementAvailable: " + p + " -> " + instance.getPlacement(p).getPriority());
                }
                Arrays.sort(placementNames, (s1, s2) -> compareRvPriority(s1, s2));
            }
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
        Log.d("wordsearch", "mediation log: showAnyRVPlacementAvailable: " + Arrays.toString(placementNames));
        return MediationCore.instance.showAnyPlacement(placementNames, screenName, puzzleInfo, true);
    }

    private static int compareRvPriority(String p1, String p2) {
        double priority1 = instance.getPlacement(p1).getPriority();
        double priority2 = instance.getPlacement(p2).getPriority();
        return (Double.compare(priority2, priority1));
    }

    private void handleSessionData(MethodCall call) {
        instance.setConsentGranted(true);
        MediationCore.instance.handleSession(call);
    }

    /**
     * Retries at most once before reporting. With the counter at 0 it becomes 1 and the stored
     * list is shown again. The next failure finds 1, or finds retries disabled, and reports type 1
     * to GameBridge and resets the counter to 0.
     */
    public static void retryViewFailInterstitial() {
        Log.d("wordsearch", "mediation log: vfr: view fail retry for interstitial");
        if (MediationBridge.instance.isItRetryEnabled() && (MediationBridge.instance.getViewFailRetryCount() <= 0)) {
            MediationBridge.instance.setViewFailRetryCount(MediationBridge.instance.getViewFailRetryCount() + 1);
            MediationBridge.showAnyITPlacementAvailable(MediationBridge.instance.getPlacementNames(), MediationBridge.instance.getScreen(), MediationBridge.instance.getPuzzleInfo());
        } else {
            MediationBridge.instance.retryPlacementType(1);
            MediationBridge.instance.setViewFailRetryCount(0);
        }
    }

    /**
     * Only the exact string "true" sets the flag, and a null argument throws NullPointerException.
     * The call reports success whatever the value.
     */
    private boolean setShowBanner(String stringShowFlutterBanner) {
        FlutterHostActivity.setFocusHandled(stringShowFlutterBanner.equals("true"));
        return true;
    }

    public static boolean showPlacement(String imPlacementName, String screenName, String puzzleInfo) {
        return MediationCore.instance.showPlacementInternal(imPlacementName, screenName, puzzleInfo, false);
    }

    /**
     * Uses the same single-retry cycle as the interstitial version, with its own counter and the
     * stored rewarded list, and reports type 3 when it stops retrying.
     */
    public static void retryViewFailRewardedVideo() {
        Log.d("wordsearch", "mediation log: vfr: view fail retry for rewarded video");
        if (MediationBridge.instance.isRvRetryEnabled() && (MediationBridge.instance.getRvViewFailRetryCount() <= 0)) {
            MediationBridge.instance.setRvViewFailRetryCount(MediationBridge.instance.getRvViewFailRetryCount() + 1);
            MediationBridge.showAnyRVPlacementAvailable(MediationBridge.instance.getRvPlacementNames(), MediationBridge.instance.getScreen(), MediationBridge.instance.getPuzzleInfo());
        } else {
            MediationBridge.instance.retryPlacementType(3);
            MediationBridge.instance.setRvViewFailRetryCount(0);
        }

    }

    /**
     * optedOut must be non-null because equals is called on it. Exactly "true" calls
     * setConsent(true) and any other value calls setConsentDenied(true). ConsentBridge then
     * receives the parsed flag and the reason.
     */
    private boolean handleConsentUpdate(String optedOut, String optReason) {
        Log.d("wordsearch", "mediation log: consent: got call from dart to native: " + optedOut + ":" + optReason);
        boolean isOptedOut = optedOut.equals("true");
        if (isOptedOut) {
            MediationCore.instance.setConsent(true);
        } else {
            MediationCore.instance.setConsentDenied(true);
        }
        ConsentBridge.updateConsent(isOptedOut, optReason);
        return true;
    }

    /**
     * Notifies ConsentBridge and Dart; the status reaches Dart as the string "true" or "false",
     * not as a JSON boolean.
     */
    public void updateConsentStatus(boolean status) {
        ConsentBridge.sendConsentStatus(status);
        JSONObject json = new JSONObject();
        try {
            json.put("route", "mediation");
            json.put("action", "updateConsentStatus");
            json.put("status", status + "");
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
        FlutterBridge.sendMessage(json.toString(), false);
    }

    public void registerPlacement(AdUnit adUnit) {
        GameBridge.notifyAfterClick(adUnit);
    }

    public void unregisterPlacement(AdUnit adUnit) {
        GameBridge.notifyAfterView(adUnit);
    }

    public void retryPlacementType(int mediationPlacementType) {
        GameBridge.notifyViewFailed(mediationPlacementType);
    }

    /**
     * Handling all method channel related calls
     * @param dartCall - the call
     * @return - true if we are able to successfully handle the call
     */
    public boolean handleDartCall(MethodCall dartCall) {
        // The action name comes from the "a" argument, not from the channel method name. A call
        // without it is not handled and returns false.
        String method = dartCall.argument("a");
        if (method == null) return false;
        Log.i("wordsearch", "mediation log: handleDartCall " + method);
        // Cases that do not assign result report true even when nothing was shown or loaded.
        boolean result = true;
        switch (method) {
            case "unitsComputed":
                handleUnitsComputed((dartCall.argument("adUnits")));
                break;
            case "grantAllConsents":
                grantAllConsents();
                break;
            case "showAnyRVPlacementAvailable":
                result = showAnyRVPlacementAvailable(dartCall.argument("placementNames"), dartCall.argument("screen"), dartCall.argument("puzzleInfo"));
                break;
            case "viewFailRetry":
                applyRetryConfig(dartCall);
                break;
            case "setUid":
                setUid(dartCall.argument("uid"));
                break;
            case "itImpsDauImprovement":
                applyItImpressionConfig(dartCall);
                break;
            case "showAnyITPlacementAvailable":
                result = showAnyITPlacementAvailable(dartCall.argument("placementNames"), dartCall.argument("screen"), dartCall.argument("puzzleInfo"));
                break;
            case "showOrHideFlutterBanner":
                result = setShowBanner(dartCall.argument("showBanner"));
                break;
            case "loadAdForPlacements":
                loadAdForPlacements(dartCall.argument("colonSeparatedPlacementNames"));
                break;
            case "sendITAvailableTracking":
                // The third argument is unboxed to an int, so it must arrive as an Integer; a
                // missing value throws NullPointerException.
                sendItAvailableTracking(dartCall.argument("placementName"), dartCall.argument("puzzleType"), dartCall.argument("userInCooldown"));
                break;
            case "sessionData":
                handleSessionData(dartCall);
                break;
            case "configLoaded":
                onMediationConfigLoaded();
                break;
            case "rvUsersPerDau":
                handleRvUsersPerDau();
                break;
            case "showMediationDebugger":
                MediationCore.instance.showDebugger();
                break;
            case "rvAfterReward":
                handleRvAfterReward();
                break;
            case "showPlacement":
                result = showPlacement(dartCall.argument("placementName"), (String) dartCall.argument("screen"), (String) dartCall.argument("puzzleInfo"));
                break;
            case "memoryTracking":
                applyViewConfig(dartCall);
                break;
            case "revokeAllConsents":
                revokeAllConsents();
                break;
            case "retryAdLoadForPlacementType":
                // Both type arguments are unboxed to int and must arrive as Integers.
                result = retryAdLoadForPlacementType(dartCall.argument("mediationPlacementType"), dartCall.argument("psPlacementType"));
                break;
            case "loadAdForPlacement":
                loadAdForPlacement(dartCall.argument("placementName"));
                break;
            case "onPuzzleClearSendData":
                sendPuzzleClearEvent(dartCall.argument("puzzleType"), (String) dartCall.argument("puzzleClearTime"));
                break;
            case "isPlacementAvailable":
                result = isPlacementAvailable(dartCall.argument("placementName"));
                break;
            case "updateMediationConsentStatus":
                result = handleConsentUpdate(dartCall.argument("optedOut"), dartCall.argument("optReason"));
                break;
            case "itCaching":
                applyCachingConfig(dartCall);
                break;
            case "isAnyITPlacementAvailable":
                result = isAnyITPlacementAvailable(dartCall.argument("colonSeparatedPlacementNames"));
                break;
            case "isAnyRVPlacementAvailable":
                result = isAnyRVPlacementAvailable(dartCall.argument("colonSeparatedPlacementNames"));
                break;
            case "hidePlacement":
                result = hidePlacement(dartCall.argument("placementName"), dartCall.argument("screen"), dartCall.argument("puzzleInfo"));
                break;
            case "rvCaching":
                handleRvCaching(dartCall);
                break;
            default:
                // Unknown actions go to MediationCore, and its answer becomes the result.
                result = MediationCore.instance.handleCall(dartCall);
                break;
        }
        return result;
    }

    public void onPlacementLoadStatus(boolean loadStatus, AdUnit adUnit) {
        if (adUnit == null) {
            // A null unit is tracked as a debug event but is still passed to GameBridge below.
            TrackingManager.sendTracking("debug", "ad_tracking", "placement_load_status", loadStatus + "", "ad_unit_null", "", "", "", "");
        }
        /**
         * Reset loading flag.
         */
        if ((adUnit != null && adUnit.getName() != null) && GameBridge.placementStates.containsKey(adUnit.getName())) {
            // Only units already present in placementStates are cleared to false; untracked names
            // are not added.
            GameBridge.placementStates.put(adUnit.getName(), false);
        }
        GameBridge.notifyPlacementLoadStatus(loadStatus, adUnit);
    }

    /**
     * Every event carries the route "mediation", the action and the tablet flag, and the ad unit
     * id is added only when a unit is given. Put failures are reported, and the partly filled
     * object is still returned.
     */
    public JSONObject createEventJson(String actionName, AdUnit adUnit) {
        JSONObject map = new JSONObject();
        try {
            map.put("route", "mediation");
            map.put("action", actionName);
            map.put("isTablet", NativeBridge.isTabletDevice());
            if (adUnit != null) {
                map.put("adUnit", adUnit.getAdUnitId());
            }
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
        return map;
    }

    /**
     * Returns the cached uid when one is set. Otherwise it reads the sync id, first initializing
     * UserInfo with the attached activity, so attachActivity must already have run. On an
     * exception it returns an empty string and leaves uid unset so that the next call tries again;
     * a null sync id is likewise returned and retried.
     */
    public String fetchUid() {
        String userId = instance.getUid();
        if (userId == null) {
            try {
                if (!UserInfo.isInitialized()) {
                    UserInfo.setContext(instance.getActivity());
                }
                UserInfo userInfo = UserInfo.getInstance();
                instance.setUid(userInfo.getSyncId());
                return instance.getUid();
            } catch (Exception e) {
                Log.e("wordsearch", "mediation log: sync id: exception fetching from native " + e.getMessage());
                return "";
            }
        }
        return userId;
    }

    public static void grantAllConsents() {
        Log.i("wordsearch", "mediation log: grant consent call mediation");
        MediationCore.instance.setConsentDenied(false);
    }

    public static boolean hidePlacement(String imPlacementName, String screenName, String puzzleInfo) {
        return MediationCore.instance.hidePlacement(imPlacementName, screenName, puzzleInfo);
    }

    public static boolean isAnyITPlacementAvailable(String colonSeparatedPlacementNames) {
        // Checks the same widened list that showAnyITPlacementAvailable would show, without
        // sorting.
        colonSeparatedPlacementNames = appendRvPlacements(colonSeparatedPlacementNames);
        return MediationCore.instance.isAnyAvailable(colonSeparatedPlacementNames);
    }

    public static boolean isAnyRVPlacementAvailable(String colonSeparatedPlacementNames) {
        colonSeparatedPlacementNames = appendInterstitialPlacement(colonSeparatedPlacementNames);
        return MediationCore.instance.isAnyAvailable(colonSeparatedPlacementNames);
    }

    public void initMediation() {
        Log.i("wordsearch", "mediation log: mediation init");
        MediationCore.instance.init();
    }

    public void onCreate2() {
        MediationCore.instance.onCreate();
    }

    public void onDestroy2() {
        MediationCore.instance.onDestroy();
    }

    public void onPause2() {
        // Pause and resume also notify GameBridge of the activity state, false on pause and true
        // on resume.
        MediationCore.instance.onPause();
        GameBridge.notifyActivityStateChange(false);
    }

    public void onTrimMemory() {
        MediationCore.instance.trimMemory();
    }

    public void onResume2() {
        MediationCore.instance.onResume();
        GameBridge.notifyActivityStateChange(true);
    }

    public void onStart2() {
        MediationCore.instance.onStart();
    }

    public void onStop2() {
        MediationCore.instance.onStop();
    }

    public AdUnit getPlacement(String mediationPlacementName) {
        return MediationCore.instance.getPlacement(mediationPlacementName);
    }

    private void initAdUnits(String adUnitsJson) {
        MediationCore.instance.setAdUnits(adUnitsJson);
    }

    /**
     * Appends rewarded placements only when mediation is on. Example: "A:B" with both flags set
     * becomes "A:B:VIDEO_1:VIDEO_2:RV_BACKFILL". An empty input gives a leading colon, so split
     * yields an empty first name.
     */
    private static String appendRvPlacements(String colonSeparatedPlacementNames) {
        if (instance.isMediationEnabled()) {
            if (instance.isRvEnabled()) {
                colonSeparatedPlacementNames += ":VIDEO_1:VIDEO_2";
            }
            if (instance.isRvBackfillEnabled()) {
                colonSeparatedPlacementNames += ":RV_BACKFILL";
            }
        }
        return colonSeparatedPlacementNames;
    }

    /**
     * Example: "R1" becomes "R1:INTERSTITIAL" once rvCaching has run.
     */
    private static String appendInterstitialPlacement(String colonSeparatedPlacementNames) {
        if (instance.isInterstitialEnabled()) {
            colonSeparatedPlacementNames += ":INTERSTITIAL";
        }
        return colonSeparatedPlacementNames;
    }
}
