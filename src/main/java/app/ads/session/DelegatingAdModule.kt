/*
 * Wraps an existing session object and adds the values that belong to one ad. The constructor
 * takes that ad's slot, request, tokens, event flow, tracking and dialog objects, and each one is
 * exposed through an overriding property. Every member of AdSession that is not overridden here
 * falls through to the wrapped session by Kotlin interface delegation. The factory methods and
 * setAdRenderer pass their arguments unchanged to the wrapped session and return its results. This
 * class keeps no mutable state of its own.
 */
package app.ads.session

import ad.measurement.AdRenderer
import ad.model.Ad
import ad.model.AdUnitSpec
import ad.model.RequiredInfo
import app.analytics.AdFormat
import app.utils.ConnectivityDialog
import app.utils.ImageCache
import com.hyprmx.android.sdk.utility.SessionUtils
import controller.AdLoadResult
import controller.AdSessionStarter
import controller.SessionHandle
import kotlinx.coroutines.flow.Flow
import network.AdCache
import presentation.AdRequest
import presentation.AdRequestConfig
import tracking.AdCallbacks
import tracking.AdViewState
import trampoline.TrampolineEvent
import brinotra.AdConfigProvider
import brinotra.PreloadedVastData

/**
 * placementName is overridden directly by a constructor property. The other per-ad values are
 * exposed through getters further down.
 */
class DelegatingAdModule(
    private val applicationModule: AdSession,
    private val ad: Ad,
    private val activityResultListener: AdRequest,
    private val catalogId: String?,
    override val placementName: String,
    private val catalogFrameParams: String,
    private val pageTimeRecorder: AdCallbacks,
    private val trampolineFlow: Flow<TrampolineEvent>,
    private val adProgressTracking: AdFormat,
    private val internetConnectionDialog: ConnectivityDialog,
    private val networkConnectionMonitor: AdCache,
    private val videoTrackingDelegate: AdViewState,
    private val adStateTracker: AdRequestConfig,
) : ExtendedAdSession, AdSession by applicationModule {

    override val adSlot: Ad
        get() = ad

    override val adRequestConfig: AdRequestConfig
        get() = adStateTracker

    /**
     * This is forwarded explicitly rather than left to delegation, so every read returns whatever
     * the wrapped session currently returns.
     */
    override val sessionUtils: SessionUtils
        get() = applicationModule.sessionUtils

    override val adFormat: AdFormat
        get() = adProgressTracking

    override val adCacheEntry: AdCache
        get() = networkConnectionMonitor

    override val adViewState: AdViewState
        get() = videoTrackingDelegate

    override val adRequest: AdRequest
        get() = activityResultListener

    override val adEvents: Flow<TrampolineEvent>
        get() = trampolineFlow

    override val sessionProvider: ConnectivityDialog
        get() = internetConnectionDialog

    override val adCallbacks: AdCallbacks
        get() = pageTimeRecorder

    /**
     * This can be null because catalogId is nullable, while adUnitToken below can never be null.
     */
    override val adNetworkToken: String?
        get() = catalogId

    override val adUnitToken: String
        get() = catalogFrameParams

    /**
     * The ad values stored in this wrapper are not used here. Only the given arguments reach the
     * wrapped session, and its handle is returned as is.
     */
    override fun createSessionHandle(
        activityResultListener: AdRequest,
        imageCacheManager: ImageCache,
        platformData: AdConfigProvider,
        preloadedVastData: PreloadedVastData,
        uiComponents: AdUnitSpec,
        requiredInformation: List<RequiredInfo>,
    ): SessionHandle = applicationModule.createSessionHandle(
        activityResultListener,
        imageCacheManager,
        platformData,
        preloadedVastData,
        uiComponents,
        requiredInformation,
    )

    override fun createAdLoadResult(
        activityResultListener: AdRequest,
        uiComponents: AdUnitSpec,
    ): AdLoadResult = applicationModule.createAdLoadResult(activityResultListener, uiComponents)

    override fun setAdRenderer(adRenderer: AdRenderer) {
        applicationModule.setAdRenderer(adRenderer)
    }

    /**
     * The parameters shadow the constructor properties with the same names, so
     * this.applicationModule is needed to reach the wrapped session. The applicationModule
     * argument is only passed along as the first argument. None of this wrapper's stored values
     * are used.
     */
    override fun startAdSession(
        applicationModule: AdSession,
        ad: Ad,
        activityResultListener: AdRequest,
        catalogId: String?,
        placementName: String,
        catalogFrameParams: String,
        trampolineFlow: Flow<TrampolineEvent>,
        adProgressTracking: AdFormat,
        adStateTracker: AdRequestConfig,
    ): AdSessionStarter = this.applicationModule.startAdSession(
        applicationModule,
        ad,
        activityResultListener,
        catalogId,
        placementName,
        catalogFrameParams,
        trampolineFlow,
        adProgressTracking,
        adStateTracker
    )
}
