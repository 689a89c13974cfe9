/*
 * Collects the parts an ad session uses: session config, placement, request handling, unit
 * control, tracking, creative loading, presentation, consent, storage, logging, timing and thread
 * checks. Most members are getters. Three members build objects from request data:
 * createSessionHandle, createAdLoadResult and startAdSession. setAdRenderer is the only setter, so
 * getAdRenderer can return different renderers over the life of an implementation.
 */
package app.ads.session;

import android.content.Context;

import com.hyprmx.android.sdk.assert_.ThreadAssert;
import com.hyprmx.android.sdk.consent.ConsentStatus;

import cache.NetworkController;

import app.analytics.AdEventListener;
import app.analytics.AdFormat;
import app.analytics.EventController;

import app.placement.AdUnitController;

import app.preload.AdDataSource;
import app.preload.SessionConfig;
import app.preload.SessionLogger;
import app.preload.SessionState;

import app.update.AdUnitRepository;
import app.update.CreativeLoader;

import app.utils.ImageCache;
import app.utils.PresentationState;

import app.vast.AdEvent;

import ad.measurement.AdRenderer;

import ad.model.Ad;
import ad.model.AdUnitSpec;
import ad.model.RequiredInfo;

import coroutines.SessionScope;

import data.store.DataStore;

import request.AdRequestHandler;

import sessions.AdLoadResult;
import sessions.AdSessionStarter;
import sessions.SessionHandle;

import timer.AdTimer;

import tracking.AdEventTracker;

import placements.AdPlacement;

import presentation.AdPresenter;
import presentation.AdRequest;
import presentation.AdRequestConfig;

import brinotra.AdConfigProvider;
import brinotra.PreloadedVastData;

import java.util.List;

public interface SdkComponentsApi {
    SessionConfig getSessionConfig();
    AdPlacement getAdPlacement();
    AdRequestHandler getAdRequestHandler();
    AdUnitController getAdUnitController();
    AdEventTracker getAdEventTracker();
    CreativeLoader getCreativeLoader();
    AdPresenter getAdPresenter();
    SessionState getSessionState();
    ConsentStatus getConsentStatus();
    com.hyprmx.android.sdk.utility.a_2 getSessionUtils();
    AdUnitRepository getAdUnitRepository();
    app.data.AdFormatProvider getAdFormatProvider();
    SessionLogger getSessionLogger();
    SessionScope getSessionScope();
    /**
     * Combines a request, presentation context, config provider, preloaded VAST data, unit spec
     * and its list of required information into one session handle.
     */
    SessionHandle createSessionHandle(
            presentation.AdRequest adRequest,
            ImageCache presentationContext,
            AdConfigProvider configProvider,
            PreloadedVastData preloadedVastData,
            AdUnitSpec adUnit,
            List<? extends RequiredInfo> requiredInformation
    );
    AdDataSource getAdDataSource();
    AdRenderer getAdRenderer();
    /**
     * Builds a load result from just the request and the unit spec.
     */
    AdLoadResult createAdLoadResult(
            AdRequest adRequest,
            AdUnitSpec adUnit
    );
    ImageCache getPresentationContext();
    /**
     * A caller that kept an earlier getAdRenderer result still holds the old renderer after this
     * call.
     */
    void setAdRenderer(AdRenderer adRenderer);
    /**
     * Takes a components object as its first argument, so the session can be started with this set
     * of parts or another one. It also takes the ids, the placement, a flow of ad events, the
     * format and the request config.
     */
    AdSessionStarter startAdSession(
            SdkComponentsApi sdkComponentsApi,
            Ad ad,
            AdRequest adRequest,
            String sessionHandleId,
            String sessionId,
            String placementId,
            kotlinx.coroutines.flow.r_2<? extends AdEvent> adEvents,
            AdFormat adFormat,
            AdRequestConfig adRequestConfig);
    String getSessionId();
    PresentationState getPresentationState();
    Context getContext();
    DataStore getAdLogger();
    NetworkController getAdCache();
    SessionStorage getSessionStorage();
    AdConfigProvider getAdConfigProvider();
    AdEventListener getAdEventListener();
    ThreadAssert getThreadAssert();
    AdTimer getAdTimer();
    PreloadedVastData getAdSettings();
    EventController getAdTracking();
    String getSessionToken();
}
