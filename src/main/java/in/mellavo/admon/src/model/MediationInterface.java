/*
 * Defines what a mediation provider must supply: activity lifecycle hooks, consent grant and
 * revoke, loading, showing and hiding ads by placement name, lookup and update of AdUnit records,
 * price ceiling settings, and tracking calls. Several methods take a Flutter MethodCall directly,
 * so implementations read their arguments from that call. Placement name lists arrive as a single
 * String in some methods and as a String[] in showAnyPlacementAvailable.
 */
package in.mellavo.admon.src.model;

import android.app.Activity;

import io.flutter.plugin.common.MethodCall;

import org.json.JSONObject;

public interface MediationInterface {
    void init();

    void onResume();

    void onPause();

    void onRestart();

    void onStart();

    void onStop();

    void onCreate();

    void onDestroy();

    void onBackPressed();

    boolean checkIfConsentChecked();

    void setShouldAdjustTrackRevenue(boolean val);

    boolean getShouldAdjustTrackRevenue();

    void setShouldShowFlutterBanner(boolean val);

    boolean getShouldShowFlutterBanner();

    void setMediationUid(String u);

    void addBannerToFlutterView(Activity activity);

    boolean isPlacementAvailable(String placementName);

    boolean isAnyPlacementAvailable(String placementNames);

    boolean showPlacement(String placementName, String screen, String puzzleInfo, boolean withLoading, boolean trackEvent);

    void updateSessionDataReceivedFromDart(MethodCall call);

    void updateCPMBucketReceivedFromDart(MethodCall call);

    boolean hidePlacement(String placementName, String screen, String puzzleInfo);

    void setInterstitialPriceCeilingCPM(MethodCall call);

    boolean showAnyPlacementAvailable(String[] placementNames, String screen, String puzzleInfo, boolean withLoading, boolean trackEvent);

    void loadAdForPlacement(String placementName);

    void loadAdForPlacements(String placementNames);

    JSONObject getSessionData(JSONObject sdkConfigData);

    void checkAndInitAdUnits();

    void updateAdUnits(String adUnits);

    /**
     * Two lookups of the same AdUnit type, one keyed by placement name and one by ad unit id.
     */
    AdUnit getAdUnitForPlacementName(String placementName);

    AdUnit getAdUnitForAdUnitId(String adUnitId);

    void setBannerPriceCeilingCPM(String adUnitId, String val);

    void resetRetryCount(int psAdType);

    void sendAdTrackingWithAdUnitId(AdUnit adUnit, String event);

    /**
     * This overload takes trackP and trackC explicitly instead of reading them only from the
     * AdUnit.
     */
    void sendAdTrackingWithAdUnitId(AdUnit adUnit, String event, String trackP, String trackC);

    void sendDebugAdTrackingWithAdUnitId(AdUnit adUnit, String event);

    /**
     * Takes one code from each of the two numbering schemes, a psAdType and a mediationAdType,
     * which are separate values.
     */
    boolean loadMediationAdType(int psAdType, int mediationAdType);

    boolean isPlacementPlaying(int psAdType);

    void setTimeForNextInterstitial(String value);

    void grantConsent(boolean withLoading);

    void revokeConsent(boolean withLoading);

    void showMediationDebugger();

    void updateBannerAdUnitWithCPMCeil(String placementName, String cpmCeil);

    void sendITAvailableTracking(String websiteStatus, String appStatus, boolean apiAvailable);

    void newCPMCeilAfterBannerImpressionReceived(String adUnitId);
}
