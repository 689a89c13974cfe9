/*
 * Implements the HyprMXIf entry point by building a session controller and routing queries to it.
 * initialize checks the OS level, webview availability and the two ids. It then asks the factory
 * for a controller on a main-dispatcher coroutine and fetches its config, and the outcome sets
 * core, the cool-off flag and the listener callback. Every other method reads core and returns a
 * neutral value while it is null: NOT_INITIALIZED, an INVALID placement, empty collections, null
 * or nothing. State lives in plain fields written by launched coroutines and by direct calls.
 */
package app.ads.session

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import app.placement.NoOpPlacementDelegate
import app.placement.PlacementImpl
import app.webview.WebViewAvailability
import app.webview.WebViewAvailabilityFactory
import com.hyprmx.android.sdk.consent.ConsentStatus
import com.hyprmx.android.sdk.core.HyprMXIf
import com.hyprmx.android.sdk.core.HyprMXState
import com.hyprmx.android.sdk.placement.Placement
import com.hyprmx.android.sdk.placement.PlacementType
import com.hyprmx.android.sdk.utility.HyprMXLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Each constructor parameter defaults to a real component, so any collaborator can be replaced
 * when constructing, including the job that owns every launched coroutine.
 */
@SuppressLint("StaticFieldLeak")
class HyprMXDelegate(
    private val factory: AdSessionFactory = SdkComponentFactory(),
    private val job: Job = SupervisorJob(),
    private val sytemWebViewAvailability: WebViewAvailability = WebViewAvailabilityFactory.create(),
    private val hyprMXMediation: SessionIds = SessionIds()
) : HyprMXIf {

    /**
     * Every coroutine here is a child of job, so cancelChildren in initialize reaches them all.
     * With the default SupervisorJob, one failed child does not cancel its siblings.
     */
    private val scope = CoroutineScope(Dispatchers.Main + job)

    // Indicates whether the SDK should function in test ad mode.
    private var testMode = false

    // The active SDK controller, set once initialization has started.
    private var core: HyprMXController? = null

    // A convenience reference to the initialization listener.
    private var initializationListener: HyprMXIf.HyprMXInitializationListener? = null

    // True if the SDK should wait before trying to initialize again after a failure. Clears after some duration.
    private var cooloffActive = false

    override fun getInitializationState(): HyprMXState {
        // After a failed fetch, core is set back to null, so this reads NOT_INITIALIZED again
        // rather than a failure state.
        return core?.state ?: HyprMXState.NOT_INITIALIZED
    }

    override fun setMediationProvider(sessionId: String?, placementId: String?, tokenValue: String?) {
        // Each call overwrites all three values, nulls included. They are held in hyprMXMediation,
        // not in the controller.
        hyprMXMediation.sessionId = sessionId
        hyprMXMediation.placementId = placementId
        hyprMXMediation.tokenValue = tokenValue
    }

    override fun setUnityVersion(unityVersion: String?) {
        hyprMXMediation.unityVersion = unityVersion
    }

    override fun getPlacement(placementName: String): Placement {
        // Without a core, a new INVALID placeholder is built on each call, so callers always get a
        // non-null Placement carrying the requested name.
        return core?.getPlacement(placementName) ?: PlacementImpl(
            NoOpPlacementDelegate(),
            0,
            PlacementType.INVALID,
            placementName
        )
    }

    override fun getPlacements(): Set<Placement> {
        // Empty until a controller with a placement manager exists.
        return core?.components?.placementManager()?.getPlacements() ?: setOf()
    }

    override fun initialize(
        context: Context,
        distributorId: String?,
        userId: String?,
        listener: HyprMXIf.HyprMXInitializationListener?
    ) {
        // The shorter overloads fill in unknown consent and testMode false before delegating to
        // the full form.
        initialize(context, distributorId, userId, ConsentStatus.CONSENT_STATUS_UNKNOWN, false, listener)
    }

    override fun initialize(
        context: Context,
        distributorId: String?,
        userId: String?,
        consentStatus: ConsentStatus,
        listener: HyprMXIf.HyprMXInitializationListener?
    ) {
        initialize(context, distributorId, userId, consentStatus, false, listener)
    }

    override fun initialize(
        context: Context,
        distributorId: String?,
        userId: String?,
        consentStatus: ConsentStatus,
        testMode: Boolean,
        listener: HyprMXIf.HyprMXInitializationListener?
    ) {
        // testMode is stored before any check, so isTestMode reflects the last call even when
        // initialization is rejected.
        this.testMode = testMode
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            HyprMXLog.e("HyprMX requires Android OS version 5.0 or newer. SDK disabled.")
            listener?.initializationFailed()
            return
        }
        if (!sytemWebViewAvailability.isAvailable(context)) {
            HyprMXLog.e("HyprMX requires a system webview be enabled.  Please enable your system webview.")
            listener?.initializationFailed()
            return
        }

        // Unlike the OS and webview checks, which report through the listener and return, a null
        // id throws IllegalStateException to the caller.
        check(userId != null) { "userId must be non-null." }
        check(distributorId != null) { "distributorId must be non-null." }

        // While a recent failure's cool-off is active, no session is built. The failure is
        // reported after 1000 ms to the listener passed to this call.
        if (cooloffActive) {
            scope.launch {
                delay(1000)
                HyprMXLog.i("HyprMX Initialization Failed recently, please wait before trying again.")
                listener?.initializationFailed()
            }
        } else {
            // Cancels any initialization or delayed failure report still pending in scope, so a
            // superseded, unfinished call delivers no callback.
            job.cancelChildren()
            scope.launch {
                HyprMXLog.setup(context)
                initializationListener = listener
                // Runs on the previous controller, if any, before it is replaced below.
                core?.loadSessionData()
                withContext(Dispatchers.Main) {
                    core = factory.createSession(
                        context.applicationContext,
                        distributorId,
                        userId,
                        consentStatus
                    )
                    // fetchConfig decides the outcome. Success swaps in the session it returns and
                    // Reuse keeps the one just created; both clear the cool-off and report
                    // completion.
                    core?.let { session ->
                        when (val result = session.fetchConfig(null)) {
                            is HyprMXController.InitResult.Success -> {
                                core = result.session
                                cooloffActive = false
                                initializationListener?.initializationComplete()
                            }

                            is HyprMXController.InitResult.Reuse -> {
                                core = session
                                cooloffActive = false
                                initializationListener?.initializationComplete()
                            }

                            is HyprMXController.InitResult.Failure -> {
                                // Example: a failure at time t sets the flag. Calls before t+15000
                                // ms take the cool-off branch and fail after 1000 ms, while later
                                // calls build a fresh session.
                                core = null
                                cooloffActive = true
                                scope.launch {
                                    delay(15000)
                                    cooloffActive = false
                                }
                                initializationListener?.initializationFailed()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the current session token, or null if the SDK is not ready or the token
     * could not be generated.
     */
    override fun sessionToken(): String? {
        // Example: with core null, shouldBail stays false and the ?. chain below yields null
        // without logging. With a core whose state is not INITIALIZATION_COMPLETE, both messages
        // are logged and null is returned.
        var shouldBail = false

        if (core != null) {
            if (core?.state != HyprMXState.INITIALIZATION_COMPLETE) {
                HyprMXLog.w(
                    "HyprMX is not initialized.  Please call HyprMX.initialize and " +
                        "wait for HyprMXInitializationListener.setInitializationComplete to proceed"
                )
                shouldBail = true
            }
        }

        return if (shouldBail) {
            HyprMXLog.e("HyprMX needs to be initialized before retrieving session token")
            null
        } else {
            try {
                core?.sessionIds?.generateToken()
            } catch (e: Exception) {
                HyprMXLog.e("There was an error generating the session token")
                null
            }
        }
    }

    override fun setConsentStatus(consentStatus: ConsentStatus) {
        // Without a core the call does nothing and the status is not kept, so a new session takes
        // consent only from initialize.
        core?.components?.consent()?.setConsentStatus(consentStatus)
    }

    val isTestMode: Boolean
        get() = testMode

    suspend fun getAdCacheState(): Map<String, Boolean> {
        // Suspends while the cache provider collects its state, and returns an empty map when no
        // controller or provider exists.
        return core?.components?.adCacheProvider()?.getAdCacheState() ?: mapOf()
    }
}
