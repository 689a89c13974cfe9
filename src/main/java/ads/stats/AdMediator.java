/*
 * Declares the contract an ad mediation backend fulfils: per-placement loading, showing and
 * readiness checks, ad configuration and user data, Flutter method-call routing through canHandle
 * and handleMethodCall, per-unit statistics, and Android activity lifecycle hooks. It declares no
 * state and no call order.
 */
package ads.stats;

import io.flutter.plugin.common.MethodCall;

public interface AdMediator {
    void init();
    void preloadAds();
    void loadAd(String placement);
    void showAd(String placement);
    void dismissAd(String placement);
    boolean requestAd(String adFormat, String placement, String unitId, boolean reloadResources);
    boolean canHandle(MethodCall call);
    void handleMethodCall(MethodCall call);
    void setUserData(String gender, String ageRestricted);
    boolean configureAd(String[] adUnitIds, String unitId, String adTags, boolean testAdsEnabled);
    /**
     * Returns the AdUnit record for a unit id, which carries that unit's timing, retry and price
     * fields.
     */
    AdUnit getAdStats(String unitId);
    boolean isAdLoaded(String placement);
    boolean isAdReady(String placement);
    void trackAd(String metricKey, String adId, boolean isRendered);
    boolean canShowBanner(int minFillDelay,int maxFillDelay);
    boolean isAdCached(String adFormat, String placement, String unitId);
    void setTestMode(boolean enabled);
    void setPersonalized(boolean enabled);
    boolean isEnabled();
    void reset();
    void onCreate();
    void onStart();
    void onResume();
    void onPause();
    void onStop();
    void onDestroy();
    void releaseResources();
}
