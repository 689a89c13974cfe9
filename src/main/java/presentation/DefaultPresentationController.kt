/*
 * Bridges a script engine and the Android ad screens. It registers itself on jsEngine, turns
 * native events such as dismissal, rewards and required-info results into script calls, and
 * handles script callbacks by notifying placement listeners or starting one of three activities.
 * Starting an offer parses the ad, creates a fresh event flow and stores the new session in
 * AdSessionHolder before the viewer activity is launched; trampoline callbacks later emit into
 * that latest flow. AdSessionHolder's session, sessionHandle and loadResult slots are shared
 * state: the show paths fill them, and dismissal or cancel clears all three together.
 */
package presentation

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import ad.model.Ad
import ad.model.AdUnitSpec
import ad.model.RequiredInfo
import ad.model.Trampoline
import app.ads.session.AdSession
import app.analytics.AdEventListener
import analytics.SessionTypeResolver
import app.placement.PlacementImpl
import utils.Result
import app.vast.AdLoadResult
import coroutines.CoroutineLabel
import coroutines.SessionScope
import coroutines.childScope
import com.hyprmx.android.sdk.activity.HyprMXNoOffersActivity
import com.hyprmx.android.sdk.activity.HyprMXOfferViewerActivity
import com.hyprmx.android.sdk.activity.HyprMXRequiredInformationActivity
import com.hyprmx.android.sdk.annotation.RetainMethodSignature
import com.hyprmx.android.sdk.assert_.ThreadAssert
import com.hyprmx.android.sdk.core.HyprMXErrors
import com.hyprmx.android.sdk.placement.RewardedPlacementListener
import com.hyprmx.android.sdk.utility.HyprMXLog
import com.hyprmx.android.sdk.utility.b_2
import com.safedk.android.utils.Logger
import data.store.DataStore
import power.AdRequestHandler
import holder.AdSessionHolder
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import brinotra.AdConfigProvider

@SuppressLint("AddJavascriptInterface")
internal class DefaultPresentationController(
    private val applicationModule: AdSession,
    private val userId: String,
    private val clientErrorController: AdEventListener,
    private val context: Context,
    private val jsEngine: DataStore,
    private val presentationDelegator: PresentationDelegator,
    private val platformData: AdConfigProvider,
    powerSaveModeListener: AdRequestHandler,
    private val assert: ThreadAssert,
    scope: SessionScope,
    private val adStateTracker: AdRequestConfig
) : PresentationController, SdkComponentsApi, AdRequestConfig,
    SessionScope by scope.childScope(CoroutineLabel("DefaultPresentationController")) {
    /**
     * Holds the flow of the most recently started offer; each startOfferViewer call replaces it.
     * It stays null until the first offer, and trampoline callbacks that arrive then are dropped
     * by the safe call. The flow has no replay, so an emit with no active subscriber is lost.
     */
    private var eventFlow: MutableSharedFlow<AdLoadResult>? = null

    init {
        // Registration happens during construction, so this instance is exposed to jsEngine under
        // the name HYPRPresentationListener from the moment it exists.
        jsEngine.addJavascriptInterface(this, "HYPRPresentationListener")
    }

    override suspend fun notifyAdDismissed(completionStyle: Boolean) {
        // Clears all three shared session slots before marking the state NotPresenting and
        // telling the script side, so a new ad started from the dismissal callback never sees
        // stale session data.
        AdSessionHolder.session = null
        AdSessionHolder.sessionHandle = null
        AdSessionHolder.loadResult = null
        setAdState(AdState.NotPresenting)
        // The Boolean is written straight into the script text, so the script receives a literal
        // true or false.
        jsEngine.observeValue("HYPRPresentationController.adDismissed($completionStyle);")
    }

    override suspend fun showFullscreenAd(placement: PlacementImpl) {
        val placementName = placement.name
        // Unlike the other script calls here, this one puts its argument in single quotes, so the
        // placement name reaches the script as a string literal.
        jsEngine.observeValue("HYPRPresentationController.showFullscreenAd('$placementName');")
    }

    override suspend fun onRequiredInfoCompleted(jsonUserInputs: String) {
        // jsonUserInputs is pasted into the call unquoted, so it must already be valid script
        // argument text, for example a JSON object.
        jsEngine.observeValue(
            "HYPRPresentationController." +
                    "requiredInfoPresentationCompletedWithParams($jsonUserInputs);"
        )
    }

    override suspend fun cancelRequiredInfo() {
        jsEngine.observeValue(
            "HYPRPresentationController.requiredInfoPresentationCancelled();"
        )
    }

    override suspend fun notifyRewarded() {
        jsEngine.observeValue("HYPRPresentationController.adRewarded();")
    }

    override fun setAdState(adState: AdState) {
        // Pure forwarding: this class implements AdRequestConfig itself but keeps no state of its
        // own.
        adStateTracker.setAdState(adState)
    }

    @RetainMethodSignature
    override fun getPresentationStatus(): String = adStateTracker.getPresentationStatus()

    @RetainMethodSignature
    fun adCanceled(placementName: String) {
        launch {
            // The delegator must return a PlacementImpl for this name. If it does not, the cast
            // throws inside the coroutine and none of the steps below run.
            val placement = presentationDelegator.getPlacement(placementName) as PlacementImpl
            // false marks the close as not completed; adFinished reports the same callback with
            // true.
            placement.listener?.onAdClosed(placement, false)

            // Mirrors the clearing in notifyAdDismissed, but sends no adDismissed call to the
            // script.
            AdSessionHolder.session = null
            AdSessionHolder.sessionHandle = null
            AdSessionHolder.loadResult = null
            setAdState(AdState.NotPresenting)
        }
    }

    @RetainMethodSignature
    fun adDisplayError(placementName: String, errorMsg: String) {
        launch {
            val message = "adDisplayError with error: $errorMsg"
            HyprMXLog.d(message)
            val placement = presentationDelegator.getPlacement(placementName) as PlacementImpl
            // The listener always receives the generic DISPLAY_ERROR code, while the script's
            // errorMsg goes only to the log line and the error report.
            placement.listener?.onAdDisplayError(placement, HyprMXErrors.DISPLAY_ERROR)

            clientErrorController.reportError(
                b_2.HYPRErrorAdDisplay,
                message,
                2
            )
        }
    }

    @RetainMethodSignature
    fun adFinished(placementName: String) {
        launch {
            val placement = presentationDelegator.getPlacement(placementName) as PlacementImpl
            // Only the listener is told here. The holder slots and ad state are left as they are
            // until a dismissal or cancel clears them.
            placement.listener?.onAdClosed(placement, true)
        }
    }

    @RetainMethodSignature
    fun adRewarded(
        placementName: String,
        rewardText: String,
        amountOfReward: Int
    ) {
        launch {
            val placement = presentationDelegator.getPlacement(placementName) as PlacementImpl
            val listener = placement.listener
            // Only a rewarded listener can take the reward. For any other listener type, or a null
            // listener, the callback is silently ignored.
            if (listener is RewardedPlacementListener) {
                listener.onAdRewarded(
                    placement,
                    rewardText,
                    amountOfReward
                )
            }
        }
    }

    @RetainMethodSignature
    fun adStarted(placementName: String) {
        launch {
            val placement = presentationDelegator.getPlacement(placementName) as PlacementImpl
            placement.listener?.onAdStarted(placement)
        }
    }

    @RetainMethodSignature
    fun onTrampolineError(error: String) {
        launch {
            // Fails whichever load is waiting on the current flow. If no offer has been started
            // yet, nothing happens.
            eventFlow?.emit(
                AdLoadResult.Failure(error)
            )
        }
    }

    @RetainMethodSignature
    fun onTrampolineReceived(
        trampoline: String,
        completionUrl: String,
        sdkConfig: String,
        impressions: String
    ) {
        launch {
            eventFlow?.emit(
                AdLoadResult.Success(
                    Trampoline.Decoder.decode(trampoline),
                    completionUrl,
                    sdkConfig,
                    impressions
                )
            )
        }
    }

    @RetainMethodSignature
    fun showMraidOffer(
        adJSONString: String,
        uiComponentsString: String,
        placementName: String,
        timeout: Long,
        params: String
    ) {
        launch {
            // The MRAID, web and Seltanex paths are identical, each passing uiComponentsString as
            // the UI components argument.
            startOfferViewer(
                adJSONString,
                placementName,
                timeout,
                params,
                uiComponentsString
            )
        }
    }

    @RetainMethodSignature
    fun showNoAd(
        uiComponentsString: String
    ) {
        launch {
            val intent = Intent(
                context,
                HyprMXNoOffersActivity::class.java
            ).apply {
                // context may not be an Activity, and Android refuses to start an activity from
                // such a context without FLAG_ACTIVITY_NEW_TASK.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }

            // The load result is stored before the intent is sent, so it is already in the holder
            // when the no-offers activity starts.
            AdSessionHolder.loadResult =
                applicationModule.createAdLoadResult(
                    this@DefaultPresentationController,
                    AdUnitSpec.create(uiComponentsString)
                )
            startActivityWithLog(context, intent)
        }
    }

    @RetainMethodSignature
    fun showRequiredInfo(
        requiredInfoString: String,
        uiComponentsString: String
    ) {
        launch {
            val intent = Intent(
                context,
                HyprMXRequiredInformationActivity::class.java
            ).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            // cancel the ad if the required information can't be parsed
            RequiredInfo.RequiredInfoParser.parse(requiredInfoString).let { result ->
                if (result is Result.Success) {
                    // The handle is built from the parsed info plus the session's presentation
                    // context and ad settings, and it is stored before the activity is started.
                    AdSessionHolder.sessionHandle = applicationModule.createSessionHandle(
                        this@DefaultPresentationController,
                        applicationModule.presentationContext,
                        platformData,
                        applicationModule.adSettings,
                        AdUnitSpec.create(uiComponentsString),
                        result.value
                    )

                    startActivityWithLog(context, intent)
                } else if (result is Result.Failure) {
                    HyprMXLog.e("Cancelling ad because Required Information is Invalid. ${result.message}")
                    // Failure goes back to the script through the same cancellation call the
                    // native side uses. A result that is neither Success nor Failure does nothing.
                    cancelRequiredInfo()
                }
            }
        }
    }

    @RetainMethodSignature
    fun showVastOffer(
        adJSONString: String,
        placementName: String,
        timeout: Long,
        params: String,
        omCustomData: String
    ) {
        launch {
            // Unlike the other offer paths, the VAST path passes omCustomData in the position that
            // the others fill with UI components.
            startOfferViewer(
                adJSONString,
                placementName,
                timeout,
                params,
                omCustomData
            )
        }
    }

    @RetainMethodSignature
    fun showWebOffer(
        adJSONString: String,
        uiComponentsString: String,
        placementName: String,
        timeout: Long,
        params: String
    ) {
        launch {
            startOfferViewer(
                adJSONString,
                placementName,
                timeout,
                params,
                uiComponentsString
            )
        }
    }

    @RetainMethodSignature
    fun showSeltanexOffer(
        adJSONString: String,
        uiComponentsString: String,
        placementName: String,
        timeout: Long,
        params: String
    ) {
        launch {
            startOfferViewer(
                adJSONString,
                placementName,
                timeout,
                params,
                uiComponentsString
            )
        }
    }

    private fun startOfferViewer(
        adJsonString: String,
        placementName: String,
        timeout: Long,
        params: String,
        jsonUiComponents: String?
    ) {
        // On a parse failure no intent, flow or session is created, so the holder keeps whatever
        // it held before.
        val result = Ad.AdParser.parse(adJsonString, true, clientErrorController)
        if (result is Result.Success) {
            val intent = Intent(
                context,
                HyprMXOfferViewerActivity::class.java
            ).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }

            // A new flow is created per offer, so trampoline events from this point reach only the
            // new session. Any collector of an older flow receives nothing more.
            val newEventFlow = MutableSharedFlow<AdLoadResult>()
            eventFlow = newEventFlow
            AdSessionHolder.session = applicationModule.startAdSession(
                applicationModule = applicationModule,
                ad = result.value,
                sdkController = this,
                jsonUiComponents = jsonUiComponents,
                placementName = placementName,
                presentationState = params,
                eventFlow = newEventFlow,
                sessionType =
                    SessionTypeResolver.resolve(
                        jsEngine,
                        applicationModule.sessionToken,
                        userId,
                        result.value.type
                    ),
                sessionScope = this@DefaultPresentationController
            )

            startActivityWithLog(context, intent)
        } else if (result is Result.Failure) {
            // startOfferViewer is not suspending, so failure handling runs in its own coroutine.
            launch { handleOfferFailure() }
        }
    }

    companion object {
        // Logs the call before starting the activity; a null intent is ignored.
        @JvmStatic
        fun startActivityWithLog(context: Context, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            context.startActivity(intent)
        }
    }
}
