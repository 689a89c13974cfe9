/*
 * Holds one instance of each collaborator an ad session needs and hands them out through
 * SdkComponentsApi. Every collaborator is a constructor parameter whose default is built from
 * parameters declared before it. The defaults therefore form a wiring graph centred on jsEngine,
 * scope, errorCaptureController and networkController, and most collaborators share the same
 * scope. A caller can override any node, and the defaults that are left in place then consume the
 * overridden value. The create and start methods build new objects on each call, taking the scope
 * from this container or from the module passed in.
 */
package app.ads.session

import ad.measurement.AdRenderer
import ad.model.Ad
import ad.model.AdUnitSpec
import ad.model.RequiredInfo
import android.content.Context
import android.os.PowerManager
import app.analytics.AdEventListener
import app.analytics.AdEventListenerImpl
import app.analytics.AdFormat
import app.analytics.EventController
import app.analytics.ParameterController
import app.analytics.ParameterControllerImpl
import app.analytics.buildEventController
import app.analytics.createEventController
import app.data.AdDataSource
import app.data.AdDataSourceImpl
import app.install.AdLoadResult
import app.install.AdLoadResultApi
import app.install.AdSessionStarter
import app.install.AdSessionStarterWrapper
import app.install.SessionHandle
import app.install.SessionHandleApi
import app.placement.PlacementController
import app.placement.PlacementControllerImpl
import app.preload.CacheController
import app.preload.CacheControllerImpl
import app.preload.SessionConfig
import app.preload.SessionLogger
import app.preload.SessionState
import app.preload.createSessionState
import app.request.AdRequestFactory
import app.request.AdRequestHandler
import app.update.InitializationController
import app.update.InitializationControllerImpl
import app.update.UpdateController
import app.update.UpdateControllerImpl
import app.utils.ConnectionInfo
import app.utils.ConnectionUtils
import app.utils.ConsoleLog
import app.utils.ConsoleLogImpl
import app.utils.ImageCache
import app.utils.ImageCacheManager
import app.utils.StorePictureManagerImpl
import app.utils.TimerController
import app.utils.TimerControllerImpl
import app.utils.createConnectionInfo
import app.vast.TrampolineEvent
import bidding.AdEventTracker
import bidding.createAdEventTracker
import com.hyprmx.android.sdk.assert_.DefaultThreadAssert
import com.hyprmx.android.sdk.assert_.ThreadAssert
import com.hyprmx.android.sdk.consent.ConsentStatus
import consent.AdPlacement
import consent.AdPlacementImpl
import coroutines.ScopeName
import coroutines.SessionScope
import coroutines.createScope
import coroutines.extendScope
import data.store.DataStore
import data.store.DataStoreImpl
import data.store.createDataStore
import network.JsNetworkController
import network.JsNetworkControllerImpl
import network.NetworkController
import network.NetworkControllerImpl
import network.createAdRequestRepository
import power.PowerSaveModeListener
import power.createPowerSaveModeListener
import preferences.LocalStorageController
import preferences.PreferenceController
import preferences.PreferenceControllerImpl
import presentation.AdPresenter
import presentation.AdPresenterImpl
import presentation.AdRequest
import presentation.AdRequestConfig
import brinotra.AdConfigProvider
import brinotra.CompositeParameters
import brinotra.PreloadedMraidData
import brinotra.PreloadedVastData
import brinotra.PreloadedVastDataImpl

/**
 * Kotlin evaluates default arguments left to right, and each default may read only the parameters
 * declared before it. Moving a parameter below one whose default uses it stops the code compiling,
 * and overriding an early parameter changes every later default that reads it. connectionInfo and
 * preloadedMraidData are not kept as properties; only later defaults read them, for example
 * connectionInfo feeds platformData and parameterController.
 */
internal class SdkComponents(
    private val applicationContext: Context,
    private val distributorId: String,
    private val userId: String,
    private val scope: SessionScope = extendScope(createScope(), ScopeName("HyprMXController")),
    private val threadAssert: ThreadAssert = DefaultThreadAssert(),
    private val networkController: NetworkController = NetworkControllerImpl(applicationContext),
    connectionInfo: ConnectionInfo = createConnectionInfo(applicationContext),
    private val platformData: AdConfigProvider = AdConfigProvider(
        applicationContext,
        distributorId,
        userId,
        connectionInfo = connectionInfo
    ),
    private val jsEngine: DataStore = createDataStore(),
    // The default controller also receives the script engine's and the thread checks' errors.
    private val errorCaptureController: AdEventListener = AdEventListenerImpl(
        platformData = platformData,
        jsEngine = jsEngine,
        networkController = networkController,
        threadAssert = threadAssert,
        scope = scope
    ).also {
        (jsEngine as DataStoreImpl).setErrorCaptureController(it)
        /**
         * When this default is used, jsEngine must be a DataStoreImpl, or the cast above throws
         * ClassCastException during construction. A caller-supplied errorCaptureController skips
         * both registrations, so it is not attached to the engine or to the thread checks.
         */
        threadAssert.setClientErrorController(it)
    },
    private val powerSaveModeListener: PowerSaveModeListener = createPowerSaveModeListener(
        applicationContext,
        applicationContext.getSystemService("power") as PowerManager,
        scope
    ),
    private val cacheController: CacheController = CacheControllerImpl(
        errorCaptureController,
        applicationContext,
        networkController,
        scope = scope,
        threadAssert = threadAssert
    ),
    private val preloadedVastData: PreloadedVastData = PreloadedVastDataImpl(cacheController),
    private val initializationController: InitializationController = InitializationControllerImpl(
        jsEngine,
        platformData,
        errorCaptureController,
        applicationContext,
        scope,
        threadAssert
    ),
    private val mraidController: SessionLogger = SessionLogger(
        applicationContext,
        errorCaptureController = errorCaptureController,
        scope = scope
    ),
    private val preferenceController: PreferenceController = PreferenceControllerImpl(
        applicationContext,
        jsEngine,
        scope,
        threadAssert
    ),
    private val consentStatus: ConsentStatus = ConsentStatus.CONSENT_STATUS_UNKNOWN,
    private val consentController: AdPlacement = AdPlacementImpl(jsEngine, consentStatus, scope),
    private val storageHelper: StorageHelper = StorageHelperImpl(applicationContext),
    localStorageController: LocalStorageController = LocalStorageController(applicationContext, jsEngine),
    preloadedMraidData: PreloadedMraidData = PreloadedMraidData(mraidController),
    private val eventController: EventController = buildEventController(
        jsEngine,
        distributorId,
        userId,
        platformData,
        errorCaptureController,
        networkController,
        threadAssert
    ),
    private val placementController: PlacementController = PlacementControllerImpl(
        jsEngine,
        CompositeParameters(platformData, preloadedVastData, preloadedMraidData)
    ),
    parameterController: ParameterController = ParameterControllerImpl(
        applicationContext,
        jsEngine,
        platformData,
        preloadedVastData,
        preloadedMraidData,
        preloadedVastData,
        powerSaveModeListener,
        connectionInfo,
        scope
    ),
    private val imageCacheManager: ImageCache = ImageCacheManager(applicationContext, networkController),
    private val preloadController: SessionConfig = SessionConfig(
        jsEngine,
        errorCaptureController,
        cacheController,
        mraidController,
        imageCacheManager,
        applicationContext,
        scope = scope
    ),
    private val updateController: UpdateController = UpdateControllerImpl(
        networkController,
        storageHelper,
        errorCaptureController
    ),
    private var adRenderer: AdRenderer? = null,
    private val storePictureManager: com.hyprmx.android.sdk.utility.a_2 = StorePictureManagerImpl(),
    private val consoleLog: ConsoleLog = ConsoleLogImpl(jsEngine),
    timerController: TimerController = TimerControllerImpl(jsEngine, scope),
    jsNetworkController: JsNetworkController = JsNetworkControllerImpl(networkController, jsEngine, scope),
    private val biddingController: AdEventTracker = createAdEventTracker(jsEngine),
    private val requestParameterManager: SessionState = createSessionState(jsEngine),
    private val eventBus: AdDataSource = AdDataSourceImpl(jsEngine, scope),
    private val presenterFactory: AdPresenter = AdPresenterImpl(eventBus, jsEngine, scope),
) : SdkComponentsApi {

    // Each accessor returns the instance fixed at construction, so every caller shares the same
    // object for the container's lifetime; only adRenderer can change afterwards.
    override fun cacheController() = cacheController
    override fun adRenderer() = adRenderer
    override fun imageCacheManager() = imageCacheManager
    // Overwrites the stored renderer; passing null clears it, after which adRenderer() returns
    // null again, as it does before the first call.
    override fun setAdRenderer(adRenderer: AdRenderer?) { this.adRenderer = adRenderer }
    override fun userId() = userId
    override fun consoleLog() = consoleLog
    override fun applicationContext() = applicationContext
    // The single DataStore passed to nearly every default above, so those components all work
    // against the same engine instance.
    override fun jsEngine() = jsEngine
    override fun networkController() = networkController
    override fun storageHelper() = storageHelper
    override fun platformData() = platformData
    // When left at default, this is the controller that cacheController, initializationController,
    // mraidController, eventController, preloadController and updateController were built with.
    override fun errorCaptureController() = errorCaptureController
    override fun threadAssert() = threadAssert
    override fun preferenceController() = preferenceController
    override fun preloadedVastData() = preloadedVastData
    override fun eventController() = eventController
    override fun distributorId() = distributorId
    override fun preloadController() = preloadController
    override fun consentController() = consentController
    override fun initializationController() = initializationController
    override fun mraidController() = mraidController
    // The same scope object is given to most defaults above and to each object the methods below
    // create.
    override fun scope() = scope
    override fun biddingController() = biddingController
    override fun powerSaveModeListener() = powerSaveModeListener
    override fun placementController() = placementController
    override fun updateController() = updateController
    override fun presenterFactory() = presenterFactory
    override fun requestParameterManager() = requestParameterManager
    // Returns the value given at construction, which also seeded consentController; it is a val,
    // so it stays the same after construction.
    override fun consentStatus() = consentStatus
    override fun storePictureManager() = storePictureManager
    override fun eventBus() = eventBus

    // Builds a new SessionHandle on each call; the image cache, platform data and VAST data come
    // from the caller's arguments, not this container's fields, and only the scope is taken from
    // here.
    override fun createSessionHandle(
        activityResultListener: AdRequest,
        imageCacheManager: ImageCache,
        platformData: AdConfigProvider,
        preloadedVastData: PreloadedVastData,
        uiComponents: AdUnitSpec,
        requiredInformation: List<RequiredInfo>
    ): SessionHandleApi = SessionHandle(activityResultListener, imageCacheManager, platformData, preloadedVastData, uiComponents, requiredInformation, scope)

    // Builds a new AdLoadResult on each call, bound to this container's scope.
    override fun createAdLoadResult(
        activityResultListener: AdRequest,
        uiComponents: AdUnitSpec
    ): AdLoadResultApi = AdLoadResult(activityResultListener, uiComponents, scope)

    // Assembles a new AdSessionStarterImpl for one ad and returns it wrapped; run keeps the
    // function an expression while allowing local values.
    override fun startAdSession(
        applicationModule: SdkComponentsApi,
        ad: Ad,
        activityResultListener: AdRequest,
        identifier: String?,
        placementName: String,
        catalogFrameParams: String,
        trampolineFlow: kotlinx.coroutines.flow.r_2<TrampolineEvent>,
        adProgressTracking: AdFormat,
        adStateTracker: AdRequestConfig
    ): AdSessionStarter = run {
        // Sources are mixed here: jsEngine and userId come from this container, distributorId
        // comes from applicationModule, and ad.type is passed through.
        val adProgress = createEventController(jsEngine, applicationModule.distributorId(), userId, ad.type)
        val moduleEventController = applicationModule.eventController()
        val moduleScope = applicationModule.scope()
        // Built on applicationModule's event controller and scope rather than this container's;
        // the two differ only when applicationModule is another SdkComponentsApi.
        val requestHandler = AdRequestHandler(moduleEventController, moduleScope)
        // The connection helper, the request repository and the request factory are created on
        // each call rather than held by the container.
        val connectionUtils = ConnectionUtils()
        val adRequestRepository = createAdRequestRepository(applicationModule.applicationContext())
        val requestFactory = AdRequestFactory()
        // The starter receives applicationModule itself, so it can reach the shared components
        // through the accessors above as well as the per-call objects built here.
        val sessionStarter = AdSessionStarterImpl(
            applicationModule,
            ad,
            activityResultListener,
            identifier,
            placementName,
            catalogFrameParams,
            requestHandler,
            trampolineFlow,
            adProgress,
            connectionUtils,
            adRequestRepository,
            requestFactory,
            adStateTracker
        )
        // As the last expression of run, the wrapper becomes the method's result, so callers see
        // AdSessionStarterWrapper rather than the implementation.
        AdSessionStarterWrapper(sessionStarter)
    }
}
