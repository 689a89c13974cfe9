/*
 * Connects the app's mediation controller to the AppLovin MAX SDK for interstitial, banner and
 * rewarded ads. Start-up waits on three conditions: the SDK callback in initMax sets
 * maxInitComplete, grantConsent or revokeConsent sets consentChecked, and the shared controller
 * reports Dart ad units computed. Whichever call finds all three ready runs checkAndInitAdUnits,
 * which sets up the three format handlers once. Placement requests look up an AdUnit by name in
 * those handlers' maps and dispatch on its mediation ad type (1 interstitial, 2 banner, 3
 * rewarded). SDK callbacks reach the single static instance and are routed by ad unit id, while
 * revenue callbacks feed tracking, client revenue storage, Flutter and Firebase.
 */
package in.mellavo.admon.src.admonNetwork.max;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkUtils;
import com.google.firebase.analytics.FirebaseAnalytics;

import in.mellavo.AdsGameSpecific;
import in.mellavo.GameSpecific;
import in.mellavo.admon.src.admonNetwork.max.aps.MaxMediationAPS;
import in.mellavo.admon.src.admonNetwork.max.aps.MaxMediationAPSBanners;
import in.mellavo.admon.src.admonNetwork.max.aps.MaxMediationAPSRewardedVideos;
import in.mellavo.admon.src.admonNetwork.max.aps.MaxMediationAPSVideoInterstitials;
import in.mellavo.admon.src.admonNetwork.max.model.MaxMediationBanners;
import in.mellavo.admon.src.admonNetwork.max.model.MaxMediationInterstitials;
import in.mellavo.admon.src.admonNetwork.max.model.MaxMediationRewardedVideos;
import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.model.AdUnit;
import in.mellavo.admon.src.model.MediationInterface;
import in.mellavo.common.Analytics;
import in.mellavo.common.PSUtil;
import in.mellavo.common.PSXpromoAds;
import in.mellavo.common.Track;
import in.mellavo.common.flutter.FlutterBridge;

import io.flutter.plugin.common.MethodCall;

import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The class implements the SDK listener interfaces itself, so the one static instance can be
 * handed to ad views as both listener and revenue listener and then fan each callback out to the
 * matching format handler.
 */
public class MaxMediationProvider extends Mediation implements MediationInterface,
        MaxAdViewAdListener, MaxAdListener, MaxRewardedAdListener, MaxAdRevenueListener, MaxAdReviewListener {
    /**
     * The three variants stay 0 until updateSessionDataReceivedFromDart stores the values sent
     * from Dart. They are static, so the static getters below can read them without holding the
     * instance.
     */
    private static int interstitialVariant = 0;
    private static int bannerVariant = 0;
    private static int videoVariant = 0;
    /**
     * Shared instance that addBannerToFlutterView registers as the banner's listener, so that
     * view's callbacks come back through this class.
     */
    public static MaxMediationProvider  maxMediationProvider = new MaxMediationProvider();
    /**
     * Both flags gate checkAndInitAdUnits. They are boxed Booleans that auto-unbox in the
     * conditions, and they start false until the SDK callback or a consent decision sets them.
     */
    private Boolean consentChecked = false, maxInitComplete = false;
    /**
     * Defaults to true, but init overwrites it straight away with the game-specific value.
     */
    private Boolean shouldAdjustTrackRevenue = true;
    /**
     * One-shot guard for checkAndInitAdUnits. Once it is set, later consent changes or SDK
     * callbacks do not initialize the format handlers again.
     */
    private boolean adUnitsInitDone = false;
    /**
     * APS helpers; of these four, only maxMediationAPS is called in this class.
     */
    public MaxMediationAPS maxMediationAPS = new MaxMediationAPS();
    public MaxMediationAPSBanners maxMediationAPSBanners = new MaxMediationAPSBanners();
    public MaxMediationAPSVideoInterstitials maxMediationAPSVideoInterstitials = new MaxMediationAPSVideoInterstitials();
    public MaxMediationAPSRewardedVideos maxMediationAPSRewardedVideos = new MaxMediationAPSRewardedVideos();
    /**
     * initMax only starts the asynchronous SDK initialization, so the APS variant loading and the
     * revenue flag setting below run before the SDK callback fires.
     */
    @Override
    public void init() {
        initMax();
        maxMediationAPS.loadAdmonAPSEligibleVariants();
        setShouldAdjustTrackRevenue(AdsGameSpecific.getShouldAdjustTrackRevenue());
    }
    // Max Init
    private void initMax() {
        // Ad unit maps are filled and the user identifier is set before initializeSdk is called.
        // This ordering means a callback that goes straight on to checkAndInitAdUnits finds units
        // already present.
        AdsGameSpecific.initAdUnitMaps();
        checkAndSetUid();
        AppLovinSdk.getInstance(mediation.getMActivity()).setMediationProvider("max");
        AppLovinSdk.initializeSdk(mediation.getMActivity(), new AppLovinSdk.SdkInitializationListener() {
            // The callback can arrive before or after the user's consent decision. If privacy
            // status or consent is already known, units start here; otherwise grantConsent or
            // revokeConsent triggers the start later.
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
                Log.i("wordsearch", "mediation log: max: Ad SDK initialization finished");
                Track.trackCounter("ad_tracking_max", "", "init_callback", "", "success", "", "", "", "");
                maxInitComplete = true;
                // Exceptions are logged rather than thrown out of the SDK callback.
                try {
                    if (AdsGameSpecific.getGamePrivacyPolicyStatus() || consentChecked) {
                        checkAndInitAdUnits();
                    }
                }
                catch (Exception e) {
                    Analytics.logException(e);
                }
            }
        });
    }

    /**
     * Records consent with the SDK and the game, then tries to start ad units. When isUpdate is
     * true, the consent is changing after the first decision, so no start is attempted; the
     * adUnitsInitDone guard would block a second start anyway.
     */
    @Override
    public void grantConsent(boolean isUpdate) {
        Log.d("wordsearch", "mediation log: max: consent: grant consent getting called on native");
        Log.i("wordsearch", "mediation log:  max: privacy: grant consent");
        Track.trackCounter("consent", "max_mediation", "true", "", "", "", "", "", "");
        AppLovinPrivacySettings.setHasUserConsent(true, mediation.getMActivity());
        AppLovinPrivacySettings.setDoNotSell(false, mediation.getMActivity());
        updateCurrentConsentStatus(true);
        consentChecked = true;
        AdsGameSpecific.checkAndGrantOdeeoConsent(true);
        try {
            // Reads the consent value back from the SDK and tracks it, so the counter shows what
            // the SDK holds rather than what was requested.
            Track.trackCounter("consent_sdk", "max_mediation", AppLovinPrivacySettings.hasUserConsent(mediation.getMActivity()) + "", "", "", "", "", "", "");
        } catch (Exception e) {
            e.printStackTrace();
            Analytics.logException(e);
        }
        if(!isUpdate){
            checkAndInitAdUnits();
        }
    }

    /**
     * A revoke also sets consentChecked to true. The start gate depends on a decision having been
     * made, not on its value, so ad units still initialize after a revoke, with the SDK told there
     * is no consent and do-not-sell.
     */
    @Override
    public void revokeConsent(boolean isUpdate) {
        Log.i("wordsearch", "mediation log: max: privacy: revoke consent");
        Track.trackCounter("consent", "max_mediation", "false", "", "", "", "", "", "");
        AppLovinPrivacySettings.setHasUserConsent(false, mediation.getMActivity());
        AppLovinPrivacySettings.setDoNotSell(true, mediation.getMActivity());
        updateCurrentConsentStatus(false);
        consentChecked = true;
        AdsGameSpecific.checkAndGrantOdeeoConsent(false);
        try {
            Track.trackCounter("consent_sdk", "max_mediation", AppLovinPrivacySettings.hasUserConsent(mediation.getMActivity()) + "", "", "", "", "", "", "");
        } catch (Exception e) {
            e.printStackTrace();
            Analytics.logException(e);
        }
        if(!isUpdate){
            checkAndInitAdUnits();
        }
    }

    @Override
    public JSONObject getSessionData(JSONObject msgInfo) {
        try {
            JSONObject maxPCBObj = new JSONObject();
            maxPCBObj.put("initPCB", AdsGameSpecific.getIsPriceCeilingBannerFeatureEnabled());
            maxPCBObj.put("pcbRuntimes", AdsGameSpecific.loadAdmonMaxPCBRuntime());
            msgInfo.put("pcbInfo", maxPCBObj.toString());

            JSONObject maxDTObj = new JSONObject();
            maxDTObj.put("initDT", AdsGameSpecific.getIsDTBuildFeatureEnabled());
            maxDTObj.put("dtRuntimes", AdsGameSpecific.loadAdmonMaxDTBuildRuntime());
            msgInfo.put("dtInfo", maxDTObj.toString());

            JSONObject maxECObj = new JSONObject();
            maxECObj.put("initEC", AdsGameSpecific.getIsEarlyCohortFeatureEnabled());
            maxECObj.put("ecRuntimes", AdsGameSpecific.loadAdmonMaxECRuntime());
            msgInfo.put("ecInfo", maxECObj.toString());

            JSONObject maxPCFITObj = new JSONObject();
            maxPCFITObj.put("initPCFIT", AdsGameSpecific.getIsPriceCeilingInterstitialFeatureEnabled());
            maxPCFITObj.put("pcfitRuntimes", AdsGameSpecific.loadAdmonMaxPCFITRuntime());
            msgInfo.put("pcfitInfo", maxPCFITObj.toString());

            JSONObject historicInfo = new JSONObject();
            historicInfo.put("initHistoric", AdsGameSpecific.getIsHistoricalClientDataFeatureEnabled());
            msgInfo.put("historicClientInfo", historicInfo.toString());

            JSONObject itidiInfo = new JSONObject();
            itidiInfo.put("initITIDI", AdsGameSpecific.getIsItImpsDauImprovementFeatureEnabled());
            itidiInfo.put("itidiRuntimes", AdsGameSpecific.loadAdmonItImpsDauImprovementRuntime());
            msgInfo.put("itidiInfo", itidiInfo.toString());
        }
        catch (Exception e) {
            Analytics.logException(e);
        }
        return msgInfo;
    }
    @Override
    public boolean checkIfConsentChecked() {
        return consentChecked;
    }

    /**
     * Expects a JSON object from placement name to ad unit id, for example {"INTERSTITIAL":"id1"}.
     * Only names already in the handlers' maps are visited, so extra keys in the JSON are ignored.
     * Names that are missing, empty or "null" keep their current id.
     */
    @Override
    public void updateAdUnits(final String adUnits) {
        Log.d("wordsearch", "mediation log: max: updateAdUnits: " + adUnits);
        // Only the exact text "{}" is short-circuited; other empty forms still parse and then
        // change nothing.
        if(adUnits == null || adUnits.equals("{}")) return;
        try {
            JSONObject adUnitsObj = new JSONObject(adUnits);
            HashMap<String, AdUnit> adUnitsByName = getAdUnitsByName();
            for (String name : adUnitsByName.keySet()) {
                AdUnit adUnit = adUnitsByName.get(name);
                String adUnitId = "";
                if (adUnitsObj.has(name)) {
                    adUnitId = adUnitsObj.getString(name);
                }
                // The literal text "null" is treated like a missing entry, so a JSON null value
                // never overwrites an existing id.
                if (adUnit != null && !adUnitId.equals("null") && !adUnitId.equals("")) {
                    adUnit.setAdUnitId(adUnitId);
                    Log.i("wordsearch", "mediation max log: updated ad unit: " + adUnit.getName() + " " + adUnit.getAdUnitId());
                    int mediationAdType = adUnit.getMediationAdType();
                    // The new id is set on the AdUnit first, then the owning handler is told.
                    // Units with any other ad type keep the new id but notify no handler.
                    switch (mediationAdType) {
                        case 1:
                            MaxMediationInterstitials.maxITObj.updateAdUnit(adUnit);
                            break;
                        case 2:
                            MaxMediationBanners.maxBNObj.updateAdUnit(adUnit);
                            break;
                        case 3:
                            MaxMediationRewardedVideos.maxRVObj.updateAdUnit(adUnit);
                            break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("wordsearch", "mediation log: max: updateAdUnits - Unable to parse as json - " + adUnits);
        }
    }

    /**
     * Banner-only variant of updateAdUnits. It visits just the banner map and applies cpmCeil
     * under the new ad unit id, so the ceiling follows the id supplied in the same JSON.
     */
    @Override
    public void updateBannerAdUnitWithCPMCeil(String bannerAdUnit, String cpmCeil) {
        Log.d("wordsearch", "mediation log: max: updateBannerAdUnitWithCPMCeil: " + bannerAdUnit);
        if(bannerAdUnit == null || bannerAdUnit.equals("{}")) return;
        try {
            JSONObject adUnitObj = new JSONObject(bannerAdUnit);
            HashMap<String, AdUnit> adUnitsByName = MaxMediationBanners.maxBNObj.getAdUnitsMap();
            for (String name: adUnitsByName.keySet())
            {
                AdUnit adUnit = adUnitsByName.get(name);
                String adUnitId = "";
                if(adUnitObj.has(name)){
                    adUnitId = adUnitObj.getString(name);
                }
                if(adUnit != null && !adUnitId.equals("null") && !adUnitId.equals("")) {
                    adUnit.setAdUnitId(adUnitId);
                    Log.d("wordsearch", "mediation max log: updateBannerAdUnit: " + adUnit.getName() + " " + adUnit.getAdUnitId());
                    if (adUnit.getMediationAdType() == 2) {
                        MaxMediationBanners.maxBNObj.updateAdUnit(adUnit);
                        MaxMediationBanners.maxBNObj.setPriceCeilingCPM(adUnitId, cpmCeil);
                    }
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            Log.i("wordsearch", "mediation max log: updateBannerAdUnit - Unable to parse as json - " + bannerAdUnit);
        }
    }

    /**
     * Runs from the SDK callback, from both consent methods and from outside. The flag is set
     * before the UI-thread post, so a second call arriving while the post is pending cannot
     * schedule another initialization.
     */
    @Override
    public void checkAndInitAdUnits() {
        Log.d("wordsearch", "mediation log: max: checkAndInitAdUnits " + mediation.isDartUnitsComputed() + " " + maxInitComplete + " " + consentChecked);
        if(mediation.isDartUnitsComputed() && maxInitComplete && (consentChecked || AdsGameSpecific.getGamePrivacyPolicyStatus()) && !adUnitsInitDone) {
            adUnitsInitDone = true;
            apsNetworkInit();
            // The handler setup is posted to the UI thread, where banners are initialized before
            // interstitials and rewarded videos.
            mediation.getMActivity().runOnUiThread(() -> {
                MaxMediationBanners.maxBNObj.init();
                MaxMediationInterstitials.maxITObj.init();
                MaxMediationRewardedVideos.maxRVObj.init();
            });
        }
    }

    /**
     * Also requires session data from Dart, so it is called both here and from
     * updateSessionDataReceivedFromDart, and whichever path finds everything ready reaches
     * maxMediationAPS.init. There is no run-once flag here.
     */
    public void apsNetworkInit() {
        if(mediation.getIsSessionDataReceived() && mediation.isDartUnitsComputed() && maxInitComplete) {
            maxMediationAPS.init(mediation.getMActivity());
        }
    }

    @Override
    public AdUnit getAdUnitForAdUnitId(String adUnitId) {
        AdUnit adUnit = MaxMediationRewardedVideos.maxRVObj.getAdUnitForAdUnitId(adUnitId);
        if (adUnit == null) {
             adUnit = MaxMediationInterstitials.maxITObj.getAdUnitForAdUnitId(adUnitId);
            if (adUnit == null) {
                adUnit = MaxMediationBanners.maxBNObj.getAdUnitForAdUnitId(adUnitId);
            }
        }
        return adUnit;
    }

    @Override
    public AdUnit getAdUnitForPlacementName(String placementName) {
        HashMap<String, AdUnit> adUnits = new HashMap<>();
        adUnits.putAll(MaxMediationRewardedVideos.maxRVObj.getAdUnitsMap());
        adUnits.putAll(MaxMediationInterstitials.maxITObj.getAdUnitsMap());
        adUnits.putAll(MaxMediationBanners.maxBNObj.getAdUnitsMap());
        return adUnits.get(placementName);
    }

    @Override
    public boolean isPlacementAvailable(String placementName) {
        AdUnit adUnit = getAdUnitForPlacementName(placementName);
        if(adUnit == null) return false;
        boolean adUnitAvailable = false;
        switch (adUnit.getMediationAdType()) {
            case 1:
                adUnitAvailable = MaxMediationInterstitials.maxITObj.isPlacementAvailable(placementName);
                break;
            case 2:
                adUnitAvailable = true;
                break;
            case 3:
                adUnitAvailable = (MaxMediationRewardedVideos.maxRVObj.isPlacementAvailable(placementName) || PSXpromoAds.canShowPSXpromoAds());
                break;
        }
        return adUnitAvailable;
    }

    @Override
    public boolean isAnyPlacementAvailable(String colonSeparatedPlacementNames) {
        String[] placementNames = colonSeparatedPlacementNames.split(":");
        for (String placementName : placementNames) {
            if (isPlacementAvailable(placementName)) return true;
        }
        if (PSXpromoAds.canShowPSXpromoAds() && PSXpromoAds.checkIfOnlyRewardedVideosReq(placementNames)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean showAnyPlacementAvailable(String[] placementNames, String screen, String puzzleInfo, boolean rvCachingEnabled, boolean itCachingEnabled) {
        for (String placementName : placementNames) {
            if (isPlacementAvailable(placementName) && showPlacement(placementName, screen, puzzleInfo, rvCachingEnabled, itCachingEnabled)) {
                return true;
            }
        }
        if (PSXpromoAds.canShowPSXpromoAds() && PSXpromoAds.checkIfOnlyRewardedVideosReq(placementNames)) {
            PSXpromoAds.showPlacement();
            return true;
        }
        return false;
    }

    @Override
    public boolean showPlacement(String placementName, String screen, String puzzleInfo, boolean rvCachingEnabled, boolean itCachingEnabled) {
        // Shows one placement through its format handler and returns whether it was shown. After a
        // successful show it can mark cross-format use: an INTERSTITIAL shown under rewarded
        // caching, an RV_BACKFILL shown under interstitial caching, or a rewarded video shown
        // under interstitial caching without rewarded caching.
        AdUnit adUnit = getAdUnitForPlacementName(placementName);
        if(adUnit == null) return false;
        boolean adShown = false;
        switch (adUnit.getMediationAdType()) {
            case 1:
                adShown = MaxMediationInterstitials.maxITObj.showPlacement(placementName, screen, puzzleInfo);
                if (rvCachingEnabled && adShown && placementName.equals("INTERSTITIAL")) {
                    MaxMediationInterstitials.maxITObj.setIsInterstitialShownAdRewardedVideo(true);
                }
                else if (itCachingEnabled && adShown && placementName.equals("RV_BACKFILL")) {
                    MaxMediationInterstitials.maxITObj.setIsRvBackFillShownAsIT(true);
                }
                break;
            case 2:
            {
                // Banner units whose psAdType is 4 are skipped here, and the same check appears in
                // hidePlacement, loadMediationAdType and loadAdForPlacement.
                if(adUnit.getPsAdType() == 4) {
                    break;
                }
                adShown = MaxMediationBanners.maxBNObj.showPlacement(screen, puzzleInfo);
                break;
            }
            case 3:
                adShown = MaxMediationRewardedVideos.maxRVObj.showPlacement(placementName, screen, puzzleInfo);
                if (adShown && itCachingEnabled && !rvCachingEnabled) {
                    MaxMediationRewardedVideos.maxRVObj.setIsRVShownAsIT(true);
                }
                break;
        }
        return adShown;
    }

    @Override
    public boolean hidePlacement(String placementName, String screen, String puzzleInfo) {
        AdUnit adUnit = getAdUnitForPlacementName(placementName);
        if(adUnit == null) {
            MaxMediationBanners.maxBNObj.setShouldShowPlacement(false);
            return false;
        }
        boolean adHidden = false;
        switch (adUnit.getMediationAdType()) {
            case 2:
            {
                if(adUnit.getPsAdType() == 4) {
                    break;
                }
                adHidden = MaxMediationBanners.maxBNObj.hidePlacement(screen, puzzleInfo);
                break;
            }
        }
        return adHidden;
    }

    @Override
    public void sendITAvailableTracking(String placementName, String puzzleType, boolean userInCoolDown){
        AdUnit adUnit = getAdUnitForPlacementName(placementName);
        if (adUnit == null) return;
        double cpm = 1000 * adUnit.getCpm();
        long timeSinceReq = adUnit.getAdTimeToLoad();
        String trackGenus = String.format(Locale.US, "%.2f", cpm) + "@" + timeSinceReq;
        String trackFamily = isPlacementAvailable(placementName) ? "available" : "not_available";
        trackFamily += userInCoolDown ? "@" + "true" : "@" + "false";
        trackFamily += "@" + PSUtil.isOnline();
        Track.trackCounter("ad_tracking_max", adUnit.getTrackP(), "puzzle_clear", puzzleType, trackFamily, trackGenus, adUnit.getAdUnitId(), "", "");
    }

    @Override
    public void sendDebugAdTrackingWithAdUnitId(AdUnit adUnit, String c) {
        if(adUnit == null) {
            Log.i("wordsearch", "mediation log: max BAD LOGIC - adUnit match failed in tracking");
            return;
        }
        Track.trackCounter("debug", adUnit.getTrackP(), c, mediation.getScreen(), PSUtil.isOnline() + "", adUnit.getTrackG(), adUnit.getAdUnitId(), "", "");
    }

    @Override
    public void sendAdTrackingWithAdUnitId(AdUnit adUnit, String c) {
        if(adUnit == null) {
            Log.i("wordsearch", "mediation log: max: BAD LOGIC - adUnit match failed in tracking");
            return;
        }
        Track.trackCounter("ad_tracking_max", adUnit.getTrackP(), c, mediation.getScreen(), PSUtil.isOnline() + "", adUnit.getTrackG(), adUnit.getAdUnitId(), "", "");
    }

    @Override
    public void sendAdTrackingWithAdUnitId(AdUnit adUnit, String trackClass, String trackFamily, String trackGenus) {
        if(adUnit == null) {
            Log.i("wordsearch", "mediation log: max: BAD LOGIC - adUnit match failed in tracking");
            return;
        }
        Track.trackCounter("ad_tracking_max", adUnit.getTrackP(), trackClass, mediation.getScreen(), trackFamily, trackGenus, adUnit.getAdUnitId(), "", "");
    }


    /**
     * Same as the four-argument form, except the caller's species value takes the slot that would
     * otherwise hold the ad unit id.
     */
    public void sendAdTrackingWithAdUnitId(AdUnit adUnit, String trackClass, String trackFamily, String trackGenus, String trackSpecies) {
        if (adUnit == null) {
            Log.i("wordsearch", "mediation log: max: BAD LOGIC - adUnit match failed in tracking");
            return;
        }
        Track.trackCounter("ad_tracking_max", adUnit.getTrackP(), trackClass, mediation.getScreen(), trackFamily, trackGenus, trackSpecies, "", "");

    }
    @Override
    public boolean loadMediationAdType(int mediationAdType, int psAdType) {
        boolean res = false;
        switch (mediationAdType) {
            case 1:
                res = MaxMediationInterstitials.maxITObj.getBids(psAdType);
                break;
            case 2:
            {
                if(psAdType == 4) {
                    break;
                }
                res = MaxMediationBanners.maxBNObj.getBids();
                break;
            }
            case 3:
                res = MaxMediationRewardedVideos.maxRVObj.getBids(psAdType);
                break;
        }
        return res;
    }

    @Override
    public boolean isPlacementPlaying(int mediationAdType) {
        boolean res = false;
        switch (mediationAdType) {
            case 1:
                res = MaxMediationInterstitials.maxITObj.getIsPlacementPlaying();
                break;
            case 3:
                res = MaxMediationRewardedVideos.maxRVObj.getIsPlacementPlaying();
                break;
        }
        return res;
    }

    @Override
    public void loadAdForPlacement(String placementName) {
        AdUnit adUnit = getAdUnitForPlacementName(placementName);
        if (adUnit == null) return;

        switch (adUnit.getMediationAdType()) {
            case 1:
                MaxMediationInterstitials.maxITObj.loadAdForPlacement(adUnit);
                break;
            case 2:
            {
                if(adUnit.getPsAdType() == 4) {
                    break;
                }
                MaxMediationBanners.maxBNObj.load();
                break;
            }
            case 3:
                 MaxMediationRewardedVideos.maxRVObj.loadAdForPlacement(adUnit);
                 break;
        }
    }

    @Override
    public void loadAdForPlacements(String colonSeparatedPlacementNames) {
        String[] placementNames = colonSeparatedPlacementNames.split(":");
        for (String placementName : placementNames) {
            loadAdForPlacement(placementName);
        }
    }
    @Override
    public void resetRetryCount(int mediationAdType) {
        switch (mediationAdType) {
            case 1:
                MaxMediationInterstitials.maxITObj.resetRetryCount();
                break;
        }
    }
    @Override
    public boolean getShouldAdjustTrackRevenue() {
        return shouldAdjustTrackRevenue;
    }
    @Override
    public void setShouldAdjustTrackRevenue(boolean value) {
        shouldAdjustTrackRevenue = value;
    }
    @Override
    public void setShouldShowFlutterBanner(boolean flutterBanner) {
        MaxMediationBanners.maxBNObj.setShouldShowFlutterBanner(flutterBanner);
    }
    @Override
    public boolean getShouldShowFlutterBanner() {
        return MaxMediationBanners.maxBNObj.getShouldShowFlutterBanner();
    }
    @Override
    public void updateSessionDataReceivedFromDart(MethodCall call) {
        bannerVariant = call.argument("bannerVariant");
        interstitialVariant = call.argument("interstitialVariant");
        videoVariant = call.argument("videoVariant");
        Log.d("wordsearch", "mediation log: max: updateSessionDataReceivedFromDart: " + bannerVariant + " " + interstitialVariant + " " + videoVariant);
        String bannerAdUnit = call.argument("bannerAdUnit");
        String bannerCPMCeil = call.argument("bannerCPMCeil");
        // The banner ceiling is applied only when both unit and ceiling are sent. The interstitial
        // ceiling needs unit, ceiling and floor, and then receives the whole call.
        if (bannerAdUnit != null && bannerCPMCeil != null) {
            setBannerPriceCeilingCPM(bannerAdUnit, bannerCPMCeil);
        }
        String interstitialAdUnit = call.argument("interstitialAdUnit");
        String interstitialCPMCeil = call.argument("interstitialCPMCeil");
        String interstitialCPMFloor = call.argument("interstitialCPMFloor");
        if (interstitialAdUnit != null && interstitialCPMCeil != null && interstitialCPMFloor != null) {
            setInterstitialPriceCeilingCPM(call);
        }
        // Session data has now arrived, so APS gets another chance to start if the SDK and Dart
        // units are also ready.
        apsNetworkInit();
    }
    @Override
    public void setInterstitialPriceCeilingCPM(MethodCall call) {
        MaxMediationInterstitials.maxITObj.setInterstitialPriceCeilingCPM(call);
    }
    @Override
    public void setTimeForNextInterstitial(String timeInSeconds) {
        MaxMediationInterstitials.maxITObj.setTimeForNextInterstitial(timeInSeconds);
    }

    @Override
    public void updateCPMBucketReceivedFromDart(MethodCall call) {

    }

    @Override
    public void setBannerPriceCeilingCPM(String adUnit, String cpmCeil) {
        MaxMediationBanners.maxBNObj.setPriceCeilingCPM(adUnit, cpmCeil);
    }
    @Override
    public void newCPMCeilAfterBannerImpressionReceived(String cpmCeil) {
        MaxMediationBanners.maxBNObj.newCPMCeilAfterBannerImpressionReceived(cpmCeil);
    }
    public static int getMaxBannerVariant() {
        return bannerVariant;
    }
    public static int getMaxInterstitialVariant() {
        return interstitialVariant;
    }
    public static int getMaxVideoVariant() {
        return videoVariant;
    }
    /**
     * Same merge order as getAdUnitForPlacementName, so banner entries win over interstitial and
     * rewarded entries with the same name. updateAdUnits iterates this map.
     */
    public HashMap<String, AdUnit> getAdUnitsByName() {
        HashMap<String, AdUnit> adUnitsByName = new HashMap<>();
        adUnitsByName.putAll(MaxMediationRewardedVideos.maxRVObj.getAdUnitsMap());
        adUnitsByName.putAll(MaxMediationInterstitials.maxITObj.getAdUnitsMap());
        adUnitsByName.putAll(MaxMediationBanners.maxBNObj.getAdUnitsMap());
        return adUnitsByName;
    }
    @Override
    public void setMediationUid(String uid) {
        AppLovinSdk.getInstance(mediation.getMActivity()).setUserIdentifier(uid);
    }

    // Flutter Banner creation
    @Override
    public void addBannerToFlutterView(Activity activity) {
        // Creates a new adaptive banner view over the Flutter content on each call, with no check
        // for an existing one. When there is no "BANNER" unit, nothing is added.
        HashMap<String, AdUnit> adUnitsMap = MaxMediationBanners.maxBNObj.getAdUnitsMap();
        String placementName = "BANNER";
        AdUnit adUnit = adUnitsMap.get(placementName);
        if(adUnit == null) return;
        MaxAdView flutterBannerView = new MaxAdView(adUnit.getAdUnitId(), activity);
        GameSpecific.setFlutterBannerBackgroundColor(flutterBannerView);
        flutterBannerView.setExtraParameter("adaptive_banner", "true");
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        // The adaptive height comes from the SDK in dp and is converted to pixels, because
        // FrameLayout parameters take pixels while the width fills the parent.
        int heightDp = MaxAdFormat.BANNER.getAdaptiveSize(activity).getHeight();
        int heightPx = AppLovinSdkUtils.dpToPx(activity, heightDp);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, heightPx);
        if (AdsGameSpecific.getIsBannerAtTop()) {
            layoutParams.gravity = Gravity.TOP;
        }
        else {
            layoutParams.gravity = Gravity.BOTTOM;
        }
        flutterBannerView.setLayoutParams(layoutParams);
        ViewGroup rootView = activity.findViewById(android.R.id.content);
        rootView.addView(flutterBannerView);
        // The shared instance receives this view's callbacks. Since its ad unit id is handled as a
        // banner by getMediationAdTypeForAdUnitId, loads and failures go to the banner handler.
        flutterBannerView.setRevenueListener(maxMediationProvider);
        flutterBannerView.setListener(maxMediationProvider);
        // A "request" tracking event is sent before loadAd starts the load.
        sendAdTrackingWithAdUnitId(adUnit, "", "", "request");
        flutterBannerView.loadAd();
    }
    private void checkAndSetUid() {
        // Sets the user identifier only when the SDK has none yet, so a value set earlier is never
        // replaced at start-up.
        String existingUserIdentifier = AppLovinSdk.getInstance(mediation.getMActivity()).getUserIdentifier();
        if(existingUserIdentifier == null || existingUserIdentifier.equals("")) {
            String uid = getUid();
            setMediationUid(uid);
        }
    }

    /**
     * Sends to the creative counter; the caller chooses every slot except the unit's trackP.
     */
    public void sendAdTrackingCreative(AdUnit adUnit, String trackClass, String trackO, String trackFamily, String trackGenus, String trackS) {
        if(adUnit == null) {
            Log.i("wordsearch", "mediation log: max: BAD LOGIC - adUnit match failed in tracking");
            return;
        }
        Track.trackCounter("ad_tracking_creative", adUnit.getTrackP(), trackClass, trackO, trackFamily, trackGenus, trackS, "", "");
    }
    private int getMediationAdTypeForAdUnitId(String adUnitId) {
        // Rewarded and interstitial handlers are asked first, and any id neither one claims is
        // treated as a banner, including ids unknown to all three handlers.
        if(MaxMediationRewardedVideos.maxRVObj.isRewardedVideoAdUnit(adUnitId)) {
            return 3;
        }
        else if(MaxMediationInterstitials.maxITObj.isInterstitialAdUnit(adUnitId)) {
            return 1;
        }
        else {
            return 2;
        }
    }

    private boolean isPlacementPlayedAsPSRewarded(MaxAd maxAd) {
        // Uses the ad's placement name, not its ad unit id, and gives true only when that
        // placement's AdUnit has psAdType 3.
        AdUnit adUnit = getAdUnitForPlacementName(maxAd.getPlacement());
        if(adUnit != null) {
            return adUnit.getPsAdType() == 3;
        }

        return false;
    }
    private void fireViewCPMCachingTracking(MaxAd maxAd) {
        // Reports all four cached CPMs at once. The ad's own placement uses its live revenue and
        // the others use stored cpm, each times 1000. Example: a VIDEO_1 ad with revenue 0.004
        // puts 4.00 in the second position. The other three placement names are looked up without
        // a null check, so a missing unit throws into the caller's catch.
        String trackF = "INTERSTITIAL" + "@" + "VIDEO_1" + "@" + "VIDEO_2" + "@" + "RV_BACKFILL";
        String placementName = maxAd.getPlacement();
        double revenue = maxAd.getRevenue();
        double cpmIT = 1000 * (placementName.equals("INTERSTITIAL") ? revenue : mediation.getAdUnitForPlacementName("INTERSTITIAL").getCpm());
        double cpmRV1 = 1000 * (placementName.equals("VIDEO_1") ? revenue : mediation.getAdUnitForPlacementName("VIDEO_1").getCpm());
        double cpmRV2 = 1000 * (placementName.equals("VIDEO_2") ? revenue : mediation.getAdUnitForPlacementName("VIDEO_2").getCpm());
        double cpmRVB = 1000 * (placementName.equals("RV_BACKFILL") ? revenue : mediation.getAdUnitForPlacementName("RV_BACKFILL").getCpm());
        String trackG = String.format(Locale.US, "%.2f", cpmIT) + "@" + String.format(Locale.US, "%.2f", cpmRV1) + "@" + String.format(Locale.US, "%.2f", cpmRV2) + "@" + String.format(Locale.US, "%.2f", cpmRVB);
        String trackS = maxAd.getAdUnitId() + "@" + maxAd.getNetworkPlacement() + "@" + maxAd.getWaterfall().getName();

        Track.trackCounter("ad_tracking_max", placementName, "view_caching_cpm", mediation.getScreen(), trackF, trackG, trackS, "", "");
    }

    // Impression Data Callback
    @Override
    public void onAdRevenuePaid(final MaxAd maxAd) {
        // The SDK's "encrypted_cpm" value is preferred as the tracked species. Only when it is
        // empty does the plain revenue go there and revenueReceived become true, which later
        // decides whether Flutter gets an impression message.
        String demand_partner_data = "";
        String track_s = "";
        boolean revenueReceived = false;
        try {
           if (maxAd != null) demand_partner_data = maxAd.getAdValue("encrypted_cpm", "");
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        try {
            if (!demand_partner_data.equals("")) {
                track_s += demand_partner_data;
            } else if (maxAd != null) {
                revenueReceived = true;
                track_s += maxAd.getRevenue();
            }
            // A null ad stops here, after the species is built, so nothing is tracked, stored or
            // sent.
            if (maxAd == null) {
                return;
            }
            String trackFamily = maxAd.getNetworkName() + "." + mediation.getScreen();
            // Suffixes mark ads shown under caching: ".w2e" when the interstitial handler reports
            // rewarded caching, ".inter" when either handler reports interstitial caching. Both
            // suffixes can be added.
            if (maxAd.getPlacement() != null && MaxMediationInterstitials.maxITObj.ilrdRvCaching(maxAd)) {
                trackFamily = trackFamily + ".w2e";
            }

            if (maxAd.getPlacement() != null && (MaxMediationInterstitials.maxITObj.ilrdItCaching(maxAd) || MaxMediationRewardedVideos.maxRVObj.ilrdItCaching(maxAd))) {
                trackFamily = trackFamily + ".inter";
            }
            Track.trackCounter("max_ilrd", maxAd.getNetworkPlacement(), maxAd.getPlacement(), maxAd.getAdUnitId(), trackFamily, maxAd.getAdReviewCreativeId(), track_s, "", "");

            // A null placement, as on the Flutter banner view, skips the caching CPM tracking.
            if(maxAd.getPlacement() != null && !maxAd.getPlacement().equals("BANNER") && (mediation.isITCachingEnabledForUser() || mediation.isRvCachingEnabledForUser())) {
                fireViewCPMCachingTracking(maxAd);
            }

            String rev;
            // "%.12f" writes the revenue in plain decimal form. Example: 1.5E-5 becomes
            // "0.000015000000" instead of the exponent form that string concatenation would give.
            // The US locale keeps the decimal point whatever the device locale.
            Formatter fm = new Formatter(Locale.US);
            fm.format("%.12f", maxAd.getRevenue());
            rev = fm.toString();
            fm.close();
            AdsGameSpecific.calculateAndStoreAdRevenueOnClientForMax(maxAd.getNetworkPlacement(), maxAd.getPlacement(), maxAd.getAdUnitId(), maxAd.getNetworkName() + "." + mediation.getScreen(), rev + "", maxAd.getFormat().getLabel());
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // Flutter hears about an impression only when the revenue was read in plain form and the
        // placement is one of the five named cases; other placement names send nothing.
        if (revenueReceived) {
            try {
                String placementType = maxAd.getPlacement();
                if (placementType != null) {
                    JSONObject jObj = new JSONObject();
                    jObj.put("placementType", placementType);
                    Log.d("wordsearch", "mediation log: max: " + maxAd.getRevenue());
                    jObj.put("revenue", maxAd.getRevenue());

                    switch (placementType) {
                        case "BANNER":
                        case "VIDEO_1":
                        case "VIDEO_2":
                        case "INTERSTITIAL":
                        case "RV_BACKFILL":
                        {
                            // Failures while filling msgInfo are logged, but the message is still
                            // sent with whatever keys were added.
                            JSONObject msgInfo = this.getBaseParamsForDartCall("onImpressionReceived", null);
                            try {
                                msgInfo.put("impressionInfo", jObj.toString());
                                msgInfo.put("mediationType", AdsGameSpecific.getAdMediationType());
                            }
                            catch (Exception e1) {
                                Analytics.logException(e1);
                            }
                            FlutterBridge.sendDataToFlutterModule(msgInfo.toString(), false);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                try {
                    Analytics.logException(e);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    return;
                }
            }
        }
        try {
            // The Firebase event is logged for every ad that got past the main block, whether or
            // not revenueReceived is set. Currency and precision are sent blank.
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(mediation.getMActivity());
            Bundle params = new Bundle();
            params.putString("adunit_id", maxAd.getAdUnitId());
            params.putString("adunit_name", maxAd.getPlacement());
            params.putString("publisher_revenue", maxAd.getRevenue() + "");
            params.putString("currency", "");
            params.putString("network_name", maxAd.getNetworkName());
            params.putString("precision", "");
            mFirebaseAnalytics.logEvent("ad_impression_shown", params);
            Log.d("wordsearch", "mediation log: max: impression data received: " + maxAd.getNetworkName() + " - " + maxAd.getAdUnitId() + " - " + maxAd.getAdReviewCreativeId() + " - " + maxAd.getRevenue() + " - " + maxAd.getNetworkPlacement() + " - " + maxAd.getPlacement() + " - " + mediation.getScreen());
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public void onAdExpanded(MaxAd maxAd) {
        Log.d("wordsearch", "mediation log: max: onAdExpanded " + maxAd.getPlacement());
        switch (getMediationAdTypeForAdUnitId(maxAd.getAdUnitId())) {
            case 2:
                MaxMediationBanners.maxBNObj.onAdExpanded(maxAd);
                break;

            case 3:
                MaxMediationRewardedVideos.maxRVObj.onAdExpanded(maxAd);
                break;
        }
    }
    @Override
    public void onAdCollapsed(MaxAd maxAd) {
        Log.d("wordsearch", "mediation log: max: onAdCollapsed " + maxAd.getPlacement());
        switch (getMediationAdTypeForAdUnitId(maxAd.getAdUnitId())) {
            case 2:
                MaxMediationBanners.maxBNObj.onAdCollapsed(maxAd);
                break;

            case 3:
                MaxMediationRewardedVideos.maxRVObj.onAdCollapsed(maxAd);
                break;
        }
    }

    @Override
    public void onAdLoaded(MaxAd maxAd) {
        Log.d("wordsearch", "mediation log: max: onAdLoaded " + maxAd.getPlacement() + " " + maxAd.getNetworkName());
        switch (getMediationAdTypeForAdUnitId(maxAd.getAdUnitId())) {
            case 1:
                MaxMediationInterstitials.maxITObj.onAdLoaded(maxAd);
                break;
            case 2:
                MaxMediationBanners.maxBNObj.onLoaded(maxAd);
                break;
            case 3:
                MaxMediationRewardedVideos.maxRVObj.onAdLoaded(maxAd);
                break;
        }

    }

    @Override
    public void onAdDisplayed(MaxAd maxAd) {
        Log.d("wordsearch", "mediation log: max: onAdDisplayed " + maxAd.getPlacement() + " " + maxAd.getNetworkName());
        switch (getMediationAdTypeForAdUnitId(maxAd.getAdUnitId())) {
            case 1:
                MaxMediationInterstitials.maxITObj.onAdDisplayed(maxAd);
                break;

            case 3:
                MaxMediationRewardedVideos.maxRVObj.onAdDisplayed(maxAd);
                break;
        }
    }

    @Override
    public void onAdHidden(MaxAd maxAd) {
        Log.d("wordsearch", "mediation log: max: onAdHidden " + maxAd.getPlacement());
        switch (getMediationAdTypeForAdUnitId(maxAd.getAdUnitId())) {
            case 1:
                MaxMediationInterstitials.maxITObj.onAdHidden(maxAd);
                break;

            case 3:
                MaxMediationRewardedVideos.maxRVObj.onAdHidden(maxAd);
                break;
        }
    }

    @Override
    public void onAdClicked(MaxAd maxAd) {
        Log.d("wordsearch", "mediation log: max: onAdClicked " + maxAd.getPlacement());
        switch (getMediationAdTypeForAdUnitId(maxAd.getAdUnitId())) {
            case 1:
                MaxMediationInterstitials.maxITObj.onAdClicked(maxAd);
                break;
            case 2:
                MaxMediationBanners.maxBNObj.onAdClicked(maxAd);
                break;
            case 3:
                MaxMediationRewardedVideos.maxRVObj.onAdClicked(maxAd);
                break;
        }
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError maxError) {
        Log.d("wordsearch", "mediation log: max: onAdLoadFailed " + adUnitId + ", " + maxError.getMessage());
        switch (getMediationAdTypeForAdUnitId(adUnitId)) {
            case 1:
                MaxMediationInterstitials.maxITObj.onAdLoadFailed(adUnitId, maxError);
                break;

            case 2:
                MaxMediationBanners.maxBNObj.onAdLoadFailed(adUnitId, maxError);
                break;

            case 3:
                MaxMediationRewardedVideos.maxRVObj.onAdLoadFailed(adUnitId, maxError);
                break;
        }
    }

    @Override
    public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
        Log.d("wordsearch", "mediation log: max: onAdDisplayFailed " + maxAd.getPlacement());
        switch (getMediationAdTypeForAdUnitId(maxAd.getAdUnitId())) {
            case 1:
                MaxMediationInterstitials.maxITObj.onAdDisplayFailed(maxAd, maxError);
                break;

            case 2:
                MaxMediationBanners.maxBNObj.onAdDisplayFailed(maxAd, maxError);
                break;

            case 3:
                MaxMediationRewardedVideos.maxRVObj.onAdDisplayFailed(maxAd, maxError);
                break;
        }
    }

    @Override
    public void onRewardedVideoStarted(MaxAd maxAd) {
        Log.d("wordsearch", "mediation log: max: onRewardedVideoStarted " + maxAd.getPlacement());
        MaxMediationRewardedVideos.maxRVObj.onRewardedVideoStarted(maxAd);
    }
    @Override
    public void onRewardedVideoCompleted(MaxAd maxAd) {
        Log.d("wordsearch", "mediation log: max: onRewardedVideoCompleted " + maxAd.getPlacement());
        MaxMediationRewardedVideos.maxRVObj.onRewardedVideoCompleted(maxAd);
    }

    @Override
    public void onUserRewarded(MaxAd maxAd, MaxReward maxReward) {
        Log.d("wordsearch", "mediation log: max: onUserRewarded " + maxAd.getPlacement());
        MaxMediationRewardedVideos.maxRVObj.onUserRewarded(maxAd, maxReward);
    }

    @Override
    public void onCreativeIdGenerated(String creativeId, MaxAd maxAd) {
        Log.i("wordsearch", "mediation log: max: onCreativeIdGenerated " + creativeId);
        sendAdTrackingCreative(getAdUnitForAdUnitId(maxAd.getAdUnitId()), maxAd.getAdReviewCreativeId(), maxAd.getNetworkName(), maxAd.getNetworkPlacement(), "onCreativeIdGenerated", maxAd.getRevenue() + "");
    }

    // Activity Life Cycle methods
    @Override
    public void onCreate() {
    }

    /**
     * These lifecycle hooks do nothing, so no SDK object is paused, resumed or destroyed from
     * here.
     */
    @Override
    public void onStart() {
    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public void showMediationDebugger() {
        AppLovinSdk.getInstance(mediation.getMActivity()).showMediationDebugger();
    }
}
