/*
 * Connects a script-based initialization flow to suspending calls. initialize and
 * javascriptUpgradeFailed each store one pending continuation, register as a key listener and
 * launch a script on jsEngine. The call returns only when a script callback or a key change ends
 * the wait. Script-invoked methods either finish that wait through completeInitialization, which
 * resumes once and unregisters the listener, or forward settings to the delegator on this scope.
 * The delegator must be set by initialize before any forwarding callback runs.
 */
package app.update

import android.annotation.SuppressLint
import android.content.Context
import com.hyprmx.android.sdk.annotation.RetainMethodSignature
import com.hyprmx.android.sdk.assert_.ThreadAssert
import com.hyprmx.android.sdk.utility.ErrorType
import com.hyprmx.android.sdk.utility.HyprMXLog
import com.hyprmx.android.sdk.utility.HyprMXProperties
import data.store.DataStore
import data.store.KeyListener
import app.analytics.AdEventListener
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import org.json.JSONObject
import brinotra.AdConfigProvider
import brinotra.BaseParameters
import java.net.URL
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

@SuppressLint("AddJavascriptInterface")
internal class InitializationController(
    private val jsEngine: DataStore,
    private val platformData: AdConfigProvider,
    private val errorCaptureController: AdEventListener,
    private val context: Context,
    scope: CoroutineScope,
    private val assert: ThreadAssert,
) : Initializer, KeyListener, CoroutineScope by scope.plus(CoroutineName("InitializationController")) {
    /**
     * Set by initialize. The forwarding callbacks read it inside launched coroutines, so one that
     * runs before initialize throws UninitializedPropertyAccessException.
     */
    lateinit var initializationDelegator: InitializationDelegator
    /**
     * The single pending wait. Null means nothing is waiting, so a later completion is reported
     * and ignored instead of resuming twice.
     */
    private var continuation: Continuation<InitializationEvent>? = null

    init {
        // Done at construction, so this registration already exists when either suspending call
        // launches its script.
        jsEngine.putValue(this, "HYPRInitListener")
    }

    override suspend fun initialize(
        initializationDelegator: InitializationDelegator,
        baseParameters: BaseParameters
    ): InitializationEvent = suspendCoroutine {
        this.initializationDelegator = initializationDelegator
        continuation = it

        // Only the host and port are passed to the script. A base URL with port 8443 yields
        // "host:8443", while one without an explicit port reports -1 and yields just the host.
        val baseURL = URL(HyprMXProperties.baseUrl)
        val baseURLWithPort = if (baseURL.port != -1) {
            "${baseURL.host}:${baseURL.port}"
        } else {
            baseURL.host
        }

        // Listening starts before the script is launched, so a key change during the run still
        // fails this wait through onKeyChanged.
        jsEngine.addListener(this)
        // The script runs in a coroutine, so the suspendCoroutine block returns at once and the
        // call stays suspended until completeInitialization runs.
        launch {
            jsEngine.observeValue(
                """
          const HYPRInitializationController = new InitializationController("$baseURLWithPort");
          HYPRInitializationController.initialize(${baseParameters.toJson()});
          """
            )
        }
    }

    /**
     * Called from JS to notify the android layer that the Javascript has been initialized.
     */
    @RetainMethodSignature
    fun initializationSuccessWithPlacements(placementsJsonString: String, omidPartnerVersion: Int) {
        platformData.omidPartnerVersion = omidPartnerVersion
        // The partner version is stored before completion, so it is already set when the awaiting
        // caller resumes.
        completeInitialization(InitializationEvent.PlacementsReceived(placementsJsonString))
    }

    override suspend fun javascriptUpgradeFailed(message: String): InitializationEvent = suspendCoroutine {
        HyprMXLog.e(message)

        // Replaces any earlier pending wait, so the next completion answers this call.
        continuation = it
        errorCaptureController.reportError(ErrorType.HYPRErrorTypeSDKInternalError, message, priority = 4)
        jsEngine.addListener(this)
        // The script calls the HYPRInitializationController constant created by initialize's
        // script, so initialize must have run on this jsEngine first.
        launch {
            // The message is passed as a quoted string literal so it cannot break out of the script
            jsEngine.observeValue("HYPRInitializationController.javascriptUpgradeFailed(${JSONObject.quote(message)});")
        }
    }

    /**
     * Any key change while listening ends the pending wait as a Failure carrying the given string.
     */
    override fun onKeyChanged(error: String) {
        completeInitialization(InitializationEvent.Failure(error))
    }

    /**
     * Completes this initialization controller.
     * @param event is resumed as the result of the pending call
     */
    private fun completeInitialization(event: InitializationEvent) {
        val c = continuation
        if (c == null) {
            errorCaptureController.reportError(
                ErrorType.HYPRErrorTypeSDKInternalError,
                "Initialization received complete already. Ignoring ${event::class.java.simpleName}",
                priority = 4
            )
            return
        }

        // Cleared before resuming because a Continuation may be resumed only once, so any later
        // completion takes the reporting branch above.
        continuation = null
        c.resume(event)
        // After this, key changes no longer reach this controller until a suspending call adds it
        // again.
        jsEngine.removeListener(this)
    }

    /**
     * Called from JS to notify the android layer that the Javascript has not initialized.
     */
    @RetainMethodSignature
    fun initializationFailed(error: String) {
        // Any message containing "406" yields Rejected. For example, "error 406" is Rejected,
        // while "timeout" becomes a Failure with that text.
        if (error.contains("406", false)) {
            completeInitialization(InitializationEvent.Rejected)
        } else {
            completeInitialization(InitializationEvent.Failure(error))
        }
    }

    @RetainMethodSignature
    fun initializeOMSDK(omSdkUrl: String, omPartnerName: String, omApiVersion: String) {
        // Forwarded on this controller's scope, so the calling side does not wait for the
        // delegator.
        launch {
            initializationDelegator.initializeOMSDK(omSdkUrl, omPartnerName, omApiVersion)
        }
    }

    @RetainMethodSignature
    fun setCompletionEndpoint(completionEndpoint: String) {
        launch {
            initializationDelegator.setCompletionEndpoint(completionEndpoint)
        }
    }

    @RetainMethodSignature
    fun setDurationUpdateEndpoint(durationUpdateEndpoint: String) {
        launch {
            initializationDelegator.setDurationUpdateEndpoint(durationUpdateEndpoint)
        }
    }

    @RetainMethodSignature
    fun setEnableAllLogs(enable: Boolean) {
        launch {
            // Launched like the other setters, so the logging change may take effect after this
            // method returns.
            HyprMXLog.setAllLoggingEnabled(context, enable)
        }
    }

    @RetainMethodSignature
    fun setSharingEndpoint(sharingEndpoint: String) {
        launch {
            initializationDelegator.setSharingEndpoint(sharingEndpoint)
        }
    }

    /**
     * Completes this initialization controller with a request to update the core javascript.
     * @param url is the url of the core javascript to update to
     * @param version is the version written to the log
     * @param newVersion is the version passed on with the update
     */
    @RetainMethodSignature
    fun updateJavascript(url: String, version: Int, newVersion: Int) {
        HyprMXLog.d("updateJavascript to version $version")
        // Ends the pending wait with an update request instead of placements, leaving the caller
        // to act on it.
        completeInitialization(InitializationEvent.CoreJsUpdate(url, version, newVersion))
    }
}
