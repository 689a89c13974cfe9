/*
 * Bridges a Flutter (Dart) ad layer and a native mediation provider. Dart method calls enter
 * through handleDartCall, which reads the action name from argument "a" and sends each action to a
 * helper. Most helpers forward to the provider held in MediationInstanceHandler.mediationProvider.
 * Results go back to Dart as JSON strings through FlutterBridge, and lifecycle callbacks are
 * passed on to the provider. Flags for units computed, session data, caching, cooldown and uid are
 * stored on the static mediation instance. Ad units are initialised only after units are computed,
 * and only when the privacy policy status or the provider's consent check is true.
 */
package in.mellavo.admon.src.controller;

import android.app.Activity;
import android.util.Log;

import in.mellavo.AdsGameSpecific;
import in.mellavo.GameSpecific;
import in.mellavo.admon.src.model.AdUnit;
import in.mellavo.admon.src.model.MediationInstanceHandler;
import in.mellavo.common.Analytics;
import in.mellavo.common.PSUtil;
import in.mellavo.common.Track;
import in.mellavo.common.User;
import in.mellavo.common.flutter.FlutterBridge;

import io.flutter.plugin.common.MethodCall;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * One-to-one mediation class for a mediation platform. Every mediation
 * contains MediationProvider implementation for the SDK it is
 * supposed to handle.
 */
public class Mediation extends Mediator {

    /**
     * Single shared instance. Instance and static methods alike read and write state through this
     * field rather than through this, so state is shared whichever instance is called.
     */
    public static Mediation mediation = new Mediation();

     /*
        Functions for handling calls from DART --- Start
     */
    public void setActivity(Activity ac) {
        // Stores the activity on the shared instance. getUid later reads it to give User a
        // context.
        mediation.setMActivity(ac);
    }


    public void setFlutterActivity(Activity flutterActivity) {
        mediation.setMFlutterActivity(flutterActivity);
    }

    /**
     * Only starts the provider. Ad units are initialised later, by mediationDartUnitsComputed or
     * initMediationSdkDefault.
     */
    public void initMediation() {
        Log.i("wordsearch", "mediation log: mediation init");
        MediationInstanceHandler.mediationProvider.init();
    }

    public static void grantConsents() {
        Log.i("wordsearch", "mediation log: grant consent call mediation");
        // Passes false to the provider. The Dart consent path passes true instead, so the provider
        // can tell the two sources apart.
        MediationInstanceHandler.mediationProvider.grantConsent(false);
    }

    private static void revokeConsents() {
        MediationInstanceHandler.mediationProvider.revokeConsent(false);
    }

    // All calls coming from Dart for mediation are dispatched here.
    // Returns false for unknown actions; some actions return their own result.
    public boolean handleDartCall(MethodCall call) {
        // Set to false only by the default branch or by helpers whose boolean result is returned.
        // Every other known action reports true even when its helper did nothing.
        boolean methodHandled = true;

        // Action name sent from Dart. Without it the call is reported as unhandled before anything
        // is logged.
        String dartCallType = call.argument("a");
        if (dartCallType == null) {
            return false;
        }
        Log.i("wordsearch","mediation log: handleDartCall " + dartCallType);
        switch (dartCallType) {
            case "configLoaded":
                mediationDartConfigLoaded();
                break;

            case "sessionData":
                updateSessionDataReceivedFromDart(call);
                break;

            case "setCPMBucket":
                updateCPMBucketReceivedFromDart(call);
                break;

            case "unitsComputed":
                mediationDartUnitsComputed(call.argument("adUnits"));
                break;

            case "updatedBannerUnitWithCPMCeil":
                updatedBannerUnitComputedWithCPMCeil(
                        call.argument("adUnits"), call.argument("cpmCeil"));
                break;

            case "setBannerCPMCeil":
                setBannerPriceCeilingCPM(call.argument("adUnit"), call.argument("cpmCeil"));
                break;

            case "newCPMCeilAfterBannerImpression":
                newCPMCeilAfterBannerImpressionReceived(call.argument("cpmCeil"));
                break;

            case "setInterstitialCPMCeil":
                setInterstitialPriceCeilingCPM(call);
                break;

            case "updateMediationConsentStatus":
                // Helper throws NullPointerException if "optedOut" is absent, because it calls
                // equals on the value.
                methodHandled = updateCurrentConsentStatusFromDart(
                        call.argument("optedOut"), call.argument("optReason") );
                break;

            case "grantAllConsents":
                grantConsents();
                break;

            case "revokeAllConsents":
                revokeConsents();
                break;

            case "isPlacementAvailable":
                // For query and show actions the provider's answer is returned as the handler
                // result. A false here also means "handled, but not available".
                methodHandled = isPlacementAvailableNative(call.argument("placementName"));
                break;

            case "isAnyPlacementAvailable":
                methodHandled =
                        isAnyPlacementAvailableNative(call.argument("colonSeparatedPlacementNames"));
                break;

            case "showPlacement":
                methodHandled = showPlacementNative(call.argument("placementName"),
                        call.argument("screen"), call.argument("puzzleInfo"));
                break;

            case "hidePlacement":
                methodHandled = hidePlacementNative(call.argument("placementName"),
                        call.argument("screen"), call.argument("puzzleInfo"));
                break;

            case "showAnyRVPlacementAvailable":
                // Placement names arrive as one colon-separated string, for example "A:B:C", and
                // are split later.
                methodHandled = showAnyRVPlacementAvailableNative(call.argument("placementNames"),
                        call.argument("screen"),
                        call.argument("puzzleInfo"),
                        call.argument("rvCachingEnabled"));
                break;

            case "showAnyITPlacementAvailable":
                methodHandled = showAnyITPlacementAvailableNative(
                        call.argument("placementNames"),
                        call.argument("screen"),
                        call.argument("puzzleInfo"),
                        call.argument("itCachingEnabled"),
                        call.argument("rvMultiplierValue"),
                        call.argument("rvbMultiplierValue")
                );
                break;

            case "retryAdLoadForPlacementType":
                // Both ad type arguments are unboxed to int, so a missing argument throws
                // NullPointerException here.
                methodHandled = loadMediationAdTypeNative(
                        call.argument("mediationPlacementType"),
                        call.argument("psPlacementType") );
                break;

            case "loadAdForPlacement":
                loadAdForPlacementNative(call.argument("placementName"));
                methodHandled = true;
                break;

            case "loadAdForPlacements":
                loadAdForPlacementsNative(call.argument("colonSeparatedPlacementNames"));
                methodHandled = true;
                break;

            case "sendITAvailableTracking":
                // The Dart argument named "userInCooldown" is taken as the number of seconds since
                // the last interstitial impression, not as a flag.
                sendITAvailableTrackingNative(call.argument("placementName"),
                        call.argument("puzzleType"),
                        call.argument("userInCooldown"));
                break;

            case "setUid":
                // Calls the inherited setUid on the receiving instance only. setUidNative also
                // stores the uid on the shared instance and forwards it to the provider.
                setUid(call.argument("uid"));
                break;

            case "showMediationDebugger":
                MediationInstanceHandler.mediationProvider.showMediationDebugger();
                break;

            case "setTimeForNextInterstitial":
                setTimeForNextInterstitialNative(call.argument("timeInSeconds"));
                break;
            case "onPuzzleClearSendData" :
                onPuzzleClearSendData(call.argument("puzzleType"),
                                    call.argument("puzzleClearTime"));
                break;
            case "itImpsDauImprovement":
                // Parses "minTime" with Integer.parseInt outside any try block. A non-numeric
                // value throws NumberFormatException out of handleDartCall.
                setItImprovementParameters(call);
                break;
            default:
                methodHandled = false;
                break;

        }
        return methodHandled;
    }

    private void mediationDartConfigLoaded() {
        Log.i("wordsearch","mediation log: mediationDartConfigLoaded");
        AdsGameSpecific.mediationDartConfigLoaded();
    }

    private void updateSessionDataReceivedFromDart(MethodCall call) {
        // Marks session data as received before the provider reads the call, so the flag is set
        // even if the provider throws.
        mediation.setIsSessionDataReceived(true);
        MediationInstanceHandler.mediationProvider.updateSessionDataReceivedFromDart(call);
    }

    public static void setTimeForNextInterstitialNative(String timeInSec)
    {
        MediationInstanceHandler.mediationProvider.setTimeForNextInterstitial(timeInSec);
    }

    private static void updateCPMBucketReceivedFromDart(MethodCall call) {
        MediationInstanceHandler.mediationProvider.updateCPMBucketReceivedFromDart(call);
    }

    private void mediationDartUnitsComputed(String adUnitsJsonVal) {
        // Function can be called more than once, but should be ignored if already performed once.
        if (mediation.isDartUnitsComputed()) {
            return;
        }

        // Units are stored before the flag is set. If updateAdUnits throws, the flag stays false
        // and a later "unitsComputed" call retries.
        updateAdUnits(adUnitsJsonVal);
        mediation.setDartUnitsComputed(true);

        // Records the privacy policy status and the consent check as "true"/"false" strings before
        // deciding whether to initialise.
        Track.trackCounter("ad_tracking", "adUnits_computed", "from_dart",
                "" + AdsGameSpecific.getGamePrivacyPolicyStatus(),
                "" + MediationInstanceHandler.mediationProvider.checkIfConsentChecked(),
                "", "", "", "");
        // Ad units are initialised only when either the game's privacy policy status or the
        // provider's consent check is true. Otherwise the units stay stored but uninitialised.
        if (AdsGameSpecific.getGamePrivacyPolicyStatus() || MediationInstanceHandler.mediationProvider.checkIfConsentChecked()) {
            MediationInstanceHandler.mediationProvider.checkAndInitAdUnits();
        }
    }

    private void updatedBannerUnitComputedWithCPMCeil(String bannerAdUnitsJsonVal, String priceCeilingCPM) {
        // Banner ceiling updates arriving before the ad units are computed are dropped, not
        // queued.
        if (!mediation.isDartUnitsComputed()) return;
        MediationInstanceHandler.mediationProvider.updateBannerAdUnitWithCPMCeil(bannerAdUnitsJsonVal, priceCeilingCPM);
    }

    private void setBannerPriceCeilingCPM(String bannerPlacementName, String bannerPriceCeilingCPM) {
        MediationInstanceHandler.mediationProvider.setBannerPriceCeilingCPM(bannerPlacementName, bannerPriceCeilingCPM);
    }

    private void setInterstitialPriceCeilingCPM(MethodCall call) {
        MediationInstanceHandler.mediationProvider.setInterstitialPriceCeilingCPM(call);
    }

    private void newCPMCeilAfterBannerImpressionReceived(String priceCeilingCPM) {
        MediationInstanceHandler.mediationProvider.newCPMCeilAfterBannerImpressionReceived(priceCeilingCPM);
    }

    private boolean updateCurrentConsentStatusFromDart(String optedOut, String optReason) {
        Log.d("wordsearch",
                "mediation log: consent: got call from dart to native: " + optedOut + ":" + optReason);
        // Case-sensitive comparison. Only the exact string "true" counts as opted out, so "TRUE"
        // or "yes" grants consent. A null value throws NullPointerException.
        boolean optedOutBool = optedOut.equals("true");
        if (optedOutBool) {
            // Passes true to mark the change as coming from Dart, unlike the false used by
            // grantConsents and revokeConsents.
            MediationInstanceHandler.mediationProvider.revokeConsent(true);
        } else {
            MediationInstanceHandler.mediationProvider.grantConsent(true);
        }

        // The game is told after the provider, so the game sees the choice after consent has
        // already been applied.
        GameSpecific.updateUserChosenConsentStatusToGame(optedOutBool, optReason);

        return true;
    }
    /*
        Functions for handling calls from DART --- End
     */


    /*
        Functions for communicating with DART --- Start
     */
    public static void updateSessionInfo(String mAdVariants, int ironsourceAdVariant, boolean isFirstSession, int calendarDay) {
        Log.i("wordsearch", "mediation log: updateSessionInfo - max " + mAdVariants
                + " ironsource - " + ironsourceAdVariant
                + " isFirstSession - " + isFirstSession
                + " calendarDay - " + calendarDay);
        // Starts from route "mediation", action "updateSessionInfo" and isTablet. No ad unit is
        // attached.
        JSONObject infoObj = mediation.getBaseParamsForDartCall("updateSessionInfo", null);
        try {
            infoObj.put("mediationType", AdsGameSpecific.getAdMediationType());
            // mAdVariants must be JSON object text. If it fails to parse, the exception is caught,
            // every field after mediationType is skipped, and the partial object is still sent.
            JSONObject maxVariantObj = new JSONObject(mAdVariants);
            infoObj.put("maxVariants", maxVariantObj);
            infoObj.put("ironsourceVariant", ironsourceAdVariant);
            infoObj.put("isFirstSession", isFirstSession);
            infoObj.put("calendarDay", calendarDay);
            infoObj.put("buildNum", GameSpecific.getBuildNum());
            infoObj.put("isPayer", AdsGameSpecific.getIsPayer());
            // The provider may add to or replace the object. If it throws, the object built so far
            // is sent unchanged.
            infoObj = MediationInstanceHandler.mediationProvider.getSessionData(infoObj);
        } catch (Exception e) {
            Analytics.logException(e);
        }

        // Always sent, even after an exception, so Dart receives a message on every call.
        FlutterBridge.sendDataToFlutterModule(infoObj.toString(),false);
    }


    public static void initMediationSdkDefault() {
        // Fallback init when the ad units were not computed from Dart yet.
        if (mediation.isDartUnitsComputed()) return;

        // Uses the same "from_dart" counter labels as the Dart path, so the tracked counter does
        // not tell the two paths apart.
        Track.trackCounter("ad_tracking", "adUnits_computed", "from_dart",
                "" + AdsGameSpecific.getGamePrivacyPolicyStatus(),
                "" + MediationInstanceHandler.mediationProvider.checkIfConsentChecked(),
                "", "", "", "");
        // Sets both flags so later "unitsComputed" calls are ignored, and session data counts as
        // received without any Dart data.
        mediation.setDartUnitsComputed(true);
        mediation.setIsSessionDataReceived(true);

        // Same consent gate as mediationDartUnitsComputed. Without consent, the flags are set but
        // no units are initialised.
        if (AdsGameSpecific.getGamePrivacyPolicyStatus() || MediationInstanceHandler.mediationProvider.checkIfConsentChecked()) {
            MediationInstanceHandler.mediationProvider.checkAndInitAdUnits();
        }
    }

    private void updateAdUnits(String adUnits) {
        MediationInstanceHandler.mediationProvider.updateAdUnits(adUnits);
    }

    /**
     * Builds the common envelope for messages to Dart: route, action, isTablet, and adUnit when
     * one is given. A put failure is logged, and the partly filled object is returned.
     */
    public JSONObject getBaseParamsForDartCall(String action, AdUnit adUnit) {
        JSONObject infoObj = new JSONObject();
        try {
            infoObj.put("route", "mediation");
            infoObj.put("action", action);
            infoObj.put("isTablet", PSUtil.isTablet());
            if (adUnit != null) infoObj.put("adUnit", adUnit.getJSONObject());
        } catch (Exception e) {
            Analytics.logException(e);
        }

        return infoObj;
    }



    public void updatePlacementLoadStatus(boolean isSuccessfullyLoaded, AdUnit adUnit) {
        // A null ad unit is only recorded as a debug counter. It is still passed to
        // AdsGameSpecific below.
        if(adUnit == null) {
            Track.trackCounter("debug", "ad_tracking", "placement_load_status", "" + isSuccessfullyLoaded, "ad_unit_null", "", "", "", "");
        }
        // Resets the forced-load marker only for names already in the map, so a load result never
        // adds a new key. For example, a loaded "VIDEO_1" that was forced goes from true to false.
        if (adUnit != null && adUnit.getName() != null
        && AdsGameSpecific.adLoadForced.containsKey(adUnit.getName())) {
            AdsGameSpecific.adLoadForced.put(adUnit.getName(), false);
        }
        AdsGameSpecific.updatePlacementLoadStatus(isSuccessfullyLoaded, adUnit);
    }

    private void updateAdUnitAfterImpression(int cpmValue, AdUnit adUnit) {
        AdsGameSpecific.afterImpression(adUnit);
    }

    /**
     * View and click events go to AdsGameSpecific directly, without involving the provider.
     */
    public void updateForAdView(AdUnit adUnit) {
        AdsGameSpecific.afterView(adUnit);
    }

    public void updateForAdClick(AdUnit adUnit) {
        AdsGameSpecific.afterClick(adUnit);
    }

    private AdUnit getAdUnitForAdUnitId(String adUnitId) {
        return MediationInstanceHandler.mediationProvider.getAdUnitForAdUnitId(adUnitId);
    }

    /**
     * Used by the caching sorts below. A null result there makes getCpm throw, and that exception
     * is caught inside the sort methods.
     */
    public AdUnit getAdUnitForPlacementName(String placementName) {
        return MediationInstanceHandler.mediationProvider.getAdUnitForPlacementName(placementName);
    }

    public static boolean isPlacementAvailableNative(String placementName) {
        return MediationInstanceHandler.mediationProvider.isPlacementAvailable(placementName);
    }

    public static boolean isAnyPlacementAvailableNative(String colonSeparatedPlacementNames) {
        return MediationInstanceHandler.mediationProvider.isAnyPlacementAvailable(colonSeparatedPlacementNames);
    }

    /**
     * Orders the rewarded placements by CPM when caching is enabled, then lets the provider show
     * the first available one. The caching flag is reset to false on every call and set to true
     * only inside the caching branch.
     */
    public static boolean showAnyRVPlacementAvailableNative(
            String colonSeparatedPlacementNames,
            String screen, String puzzleInfo, boolean rvCachingEnabled)
    {
        // For example, "A:B:C" gives three names. An empty string gives one empty name, and a null
        // string throws NullPointerException before any flag is touched.
        String[] placementNames = colonSeparatedPlacementNames.split(":");
        mediation.setRvCachingEnabledForUser(false);
        if (rvCachingEnabled)
        {
            try
            {
                // Set before any CPM lookup, so the flag stays true even if the lookups or the
                // sort throw.
                mediation.setRvCachingEnabledForUser(true);
                for (String pl : placementNames)
                {
                    Log.d("wordsearch", "mediation log: showAnyPlacementAvailable: " + pl + " -> " + mediation.getAdUnitForPlacementName(pl).getCpm());
                }

                // Highest CPM first.
                Arrays.sort(placementNames, (ad1, ad2) -> Double.compare(
                        mediation.getAdUnitForPlacementName(ad2).getCpm(),
                        mediation.getAdUnitForPlacementName(ad1).getCpm()));
            }
            catch (Exception e)
            {
                // A failed lookup or sort is logged, and the names are still passed to the
                // provider.
                Analytics.logException(e);
            }
        }

        Log.d("wordsearch", "mediation log: showRVAnyPlacementAvailable: " + Arrays.toString(placementNames));
        // Only the rewarded-caching argument is set here. The interstitial-caching argument is
        // always false.
        return MediationInstanceHandler.mediationProvider.showAnyPlacementAvailable(placementNames, screen, puzzleInfo, rvCachingEnabled, false);
    }

    /**
     * Like the rewarded version, but the sort first weights some placements. VIDEO_1 and VIDEO_2
     * are scaled by rvMultiplierValue, and RV_BACKFILL by rvbMultiplierValue.
     */
    public static boolean showAnyITPlacementAvailableNative(
            String colonSeparatedPlacementNames,
            String screen,
            String puzzleInfo,
            boolean itCaching,
            String rvMultiplierValue,
            String rvbMultiplierValue
    ) {
        String[] placementNames = colonSeparatedPlacementNames.split(":");
        mediation.setITCachingEnabledForUser(false);
        if (itCaching)
        {
            try
            {
                // Like the rewarded case, the flag is set to true before any lookup that could
                // throw.
                mediation.setITCachingEnabledForUser(true);
                for (String pl : placementNames)
                {
                    Log.d("wordsearch", "mediation log: showAnyPlacementAvailable: itCaching: " + pl + " -> " + mediation.getAdUnitForPlacementName(pl).getCpm());
                }

                Arrays.sort(placementNames, (ad1, ad2) -> {
                            double cpm1 = mediation.getAdUnitForPlacementName(ad1).getCpm();
                            double cpm2 = mediation.getAdUnitForPlacementName(ad2).getCpm();
                            // Multipliers are parsed inside the comparator, only when a matching
                            // name is compared. For example, VIDEO_1 at 2.0 with "1.5" becomes 3.0
                            // and sorts ahead of a 2.5 placement. A null or non-numeric multiplier
                            // throws, and the catch below handles it.
                            if (ad1.equals("VIDEO_1") || ad1.equals("VIDEO_2"))
                            {
                                cpm1 *= Double.parseDouble(rvMultiplierValue);
                            }
                            if (ad2.equals("VIDEO_1") || ad2.equals("VIDEO_2"))
                            {
                                cpm2 *= Double.parseDouble(rvMultiplierValue);
                            }
                            if (ad1.equals("RV_BACKFILL"))
                            {
                                cpm1 *= Double.parseDouble(rvbMultiplierValue);
                            }
                            if (ad2.equals("RV_BACKFILL"))
                            {
                                cpm2 *= Double.parseDouble(rvbMultiplierValue);
                            }
                            // Descending order of the weighted CPMs. The weighting affects only
                            // the order; the provider receives the names unchanged.
                            return Double.compare(cpm2 , cpm1);
                        });
            }
            catch (Exception e)
            {
                Analytics.logException(e);
            }
        }

        Log.d("wordsearch", "mediation log: showAnyITPlacementAvailable: itCaching:" + Arrays.toString(placementNames));
        // Arguments are the reverse of the rewarded case: rewarded caching is false and
        // interstitial caching is passed through.
        return MediationInstanceHandler.mediationProvider.showAnyPlacementAvailable(placementNames, screen, puzzleInfo, false, itCaching);
    }

    public static boolean showPlacementNative(String placementName, String screen, String puzzleInfo) {
        return MediationInstanceHandler.mediationProvider.showPlacement(placementName, screen, puzzleInfo, false, false);
    }

    public static boolean hidePlacementNative(String placementName, String screen, String puzzleInfo) {
        return MediationInstanceHandler.mediationProvider.hidePlacement(placementName, screen, puzzleInfo);
    }

    public static void sendITAvailableTrackingNative(String placementName,
                                                     String puzzleType, int secondsToLastImps)
    {
        // The user counts as in cooldown unless the seconds are known and at least the cooldown
        // time. For example, with a cooldown of 30: -1 is in cooldown, 20 is in cooldown, 30 is
        // not, and 45 is not.
        boolean userInCoolDown = true;

        // -1 marks "no previous impression", which is treated as cooldown even when the cooldown
        // time is 0.
        if (secondsToLastImps != -1 &&
                secondsToLastImps >= mediation.getItImprovementsCoolDownTime())
        {
            userInCoolDown = false;
        }
        MediationInstanceHandler.mediationProvider.sendITAvailableTracking(placementName, puzzleType, userInCoolDown);
    }

    public void sendDebugAdTrackingWithAdUnitId(AdUnit adUnit, String adRevenue) {
        MediationInstanceHandler.mediationProvider.sendDebugAdTrackingWithAdUnitId(adUnit, adRevenue);
    }

    public void sendAdTrackingWithAdUnitId(AdUnit adUnit, String adRevenue) {
        MediationInstanceHandler.mediationProvider.sendAdTrackingWithAdUnitId(adUnit, adRevenue);
    }

    public void sendAdTrackingWithAdUnitId(AdUnit adUnit, String adRevenue,  String adKind, String adKind2) {
        MediationInstanceHandler.mediationProvider.sendAdTrackingWithAdUnitId(adUnit, adRevenue, adKind, adKind2);
    }

    public static boolean loadMediationAdTypeNative(int mediationAdType, int psAdType) {
        return MediationInstanceHandler.mediationProvider.loadMediationAdType(mediationAdType, psAdType);
    }

    public boolean isPlacementPlaying(int mediationAdType) {
        return MediationInstanceHandler.mediationProvider.isPlacementPlaying(mediationAdType);
    }

    public static void loadAdForPlacementNative(String placementName)
    {
        MediationInstanceHandler.mediationProvider.loadAdForPlacement(placementName);
    }

    public static void loadAdForPlacementsNative(String colonSeparatedPlacementNames)
    {
        MediationInstanceHandler.mediationProvider.loadAdForPlacements(colonSeparatedPlacementNames);
    }

    public static void resetRetryCountNative(int mediationAdType) {
        MediationInstanceHandler.mediationProvider.resetRetryCount(mediationAdType);
    }

    /**
     * Tells the game first, then Dart. This message is built by hand, so unlike
     * getBaseParamsForDartCall it carries no isTablet field.
     */
    public void updateCurrentConsentStatus(boolean consentStatus) {
        GameSpecific.updateCurrentConsentStatusToGame(consentStatus);

        JSONObject infoObj = new JSONObject();
        try {
            infoObj.put("route", "mediation");
            infoObj.put("action", "updateConsentStatus");
            // Sent as the string "true" or "false", not as a JSON boolean.
            infoObj.put("status", consentStatus+"");
        } catch (Exception e) {
            Analytics.logException(e);
        }
        FlutterBridge.sendDataToFlutterModule(infoObj.toString(),false);
    }

    public void updateConsentStatus() {
        // Uses the game's privacy policy status as the source of truth and applies it with the
        // non-Dart flag (false).
        boolean granted = AdsGameSpecific.getGamePrivacyPolicyStatus();
        Log.d("wordsearch",
                "mediation log: consent: going to call grant/revoke consent: " + granted);
        if (granted) {
            grantConsents();
        } else {
            revokeConsents();
        }
    }

    public boolean getShouldAdjustTrackRevenue() {
        return MediationInstanceHandler.mediationProvider.getShouldAdjustTrackRevenue();
    }

    public void setShouldAdjustTrackRevenue(boolean shouldAdjustTrackRevenue) {
        MediationInstanceHandler.mediationProvider.setShouldAdjustTrackRevenue(shouldAdjustTrackRevenue);
    }

    public boolean getShouldShowFlutterBanner() {
        return MediationInstanceHandler.mediationProvider.getShouldShowFlutterBanner();
    }

    public static void shouldShowFlutterBanner(boolean shouldShowFlutterBanner) {
        MediationInstanceHandler.mediationProvider.setShouldShowFlutterBanner(shouldShowFlutterBanner);
    }


    /**
     * Returns the cached uid, or fetches the sync id from User on first use. It sets the User
     * context from the stored activity if no context is set yet, so setActivity should run first.
     */
    public String getUid() {
        String uid = mediation._getUid();
        if (uid == null) {
            try {
                if (!User.isContextSet()) {
                    User.setContext(mediation.getMActivity());
                }
                User user = User.get();
                mediation.setUid(user.getSyncId());
                uid = mediation._getUid();
            } catch (Exception e) {
                Log.e("wordsearch",
                        "mediation log: sync id: exception fetching from native " + e.getMessage());
                // On failure the empty string is returned but not stored, so the next call tries
                // again.
                uid = "";
            }
        }
        return uid;
    }

    public static void setUidNative(String uid) {
        // Stores the uid on the shared instance before passing it to the provider, so getUid
        // returns it from then on without asking User.
        mediation.setUid(uid);
        MediationInstanceHandler.mediationProvider.setMediationUid(uid);
    }
    /*
        Functions for communicating with DART --- End
     */


    /*
        Redirects for native functions --- Start
     */
    public void addBannerToFlutterView(Activity mainActivity) {
        MediationInstanceHandler.mediationProvider.addBannerToFlutterView(mainActivity);
    }

    public void mediationOnCreate() {
        MediationInstanceHandler.mediationProvider.onCreate();
    }

    public void mediationOnStart() {
        MediationInstanceHandler.mediationProvider.onStart();
    }

    public void mediationOnRestart() {
        MediationInstanceHandler.mediationProvider.onRestart();
    }

    public void mediationOnResume() {
        MediationInstanceHandler.mediationProvider.onResume();
        // Besides the provider, AdsGameSpecific is told the activity state: true on resume and
        // false on pause.
        AdsGameSpecific.handleActivityStateForOdeeo(true);
    }

    public void mediationOnPause() {
        MediationInstanceHandler.mediationProvider.onPause();
        AdsGameSpecific.handleActivityStateForOdeeo(false);
    }

    public void mediationOnStop() {
        MediationInstanceHandler.mediationProvider.onStop();
    }

    public void mediationOnDestroy() {
        MediationInstanceHandler.mediationProvider.onDestroy();
    }

    public void mediationOnBackPressed() {
        MediationInstanceHandler.mediationProvider.onBackPressed();
    }

    public void showMediationDebugger() {
        MediationInstanceHandler.mediationProvider.showMediationDebugger();
    }
    /*
        Redirects for native functions --- End
     */

    public static void onPuzzleClearSendData(String puzzleType, String puzzleClearTime)
    {
        // Sends a "onPuzzleClear" message to Dart. A put failure is logged, and the message is
        // still sent with the fields set so far.
        JSONObject infoObj = mediation.getBaseParamsForDartCall("onPuzzleClear",null);
        try {
            infoObj.put("mediationType", AdsGameSpecific.getAdMediationType());
            infoObj.put("puzzleClearedType",puzzleType);
            infoObj.put("puzzleClearTime",puzzleClearTime);
        } catch (Exception e) {
            Analytics.logException(e);
        }
        FlutterBridge.sendDataToFlutterModule(infoObj.toString(),false);
    }

    /**
     * Requires both the enabled flag and a time difference strictly greater than the cooldown.
     * With a cooldown of 30, a difference of 30 gives false and 31 gives true.
     * sendITAvailableTrackingNative instead treats exactly 30 as out of cooldown.
     */
    public static boolean shouldShowITImpsDauImprovement(int lastITImpsTimeDiff)
    {
        boolean toShowITImpression = mediation.getItImprovementImpression();
        if (!toShowITImpression)
        {
            return false;
        }
        if (lastITImpsTimeDiff > mediation.getItImprovementsCoolDownTime())
        {
            return true;
        }
        return false;
    }

    private void setItImprovementParameters(MethodCall call)
    {
        // A missing "toShowImpression" means false. Any value other than "true", ignoring case, is
        // also false.
        boolean toShowImpression =
                (call.argument("toShowImpression") != null
                && Boolean.parseBoolean(call.argument("toShowImpression")));

        // A missing "minTime" makes the cooldown 0. The null check does not catch a non-numeric
        // value.
        int minTime = (call.argument("minTime") != null ?
                Integer.parseInt(call.argument("minTime")) : 0);

        // Both values go to the shared instance, where shouldShowITImpsDauImprovement and
        // sendITAvailableTrackingNative read them.
        mediation.setItImprovementImpression(toShowImpression);
        mediation.setItImprovementsCoolDownTime(minTime);
    }

}
