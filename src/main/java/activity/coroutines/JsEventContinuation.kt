/*
 * Routes one named event from the page's JS interface to the controller. A few names act on the
 * controller right away: custom close, close, setting the trampoline, and starting SeltaNex or an
 * OM session. The rest are launched as separate coroutines on the controller, so this dispatch
 * returns without waiting for them. Names not listed are logged as errors and otherwise ignored.
 */
package activity.coroutines

import ad.model.Trampoline
import app.analytics.AdClosedEvent
import app.jsinterface.JsInterfaceEvent
import com.hyprmx.android.sdk.activity.HyprMXBaseViewController
import com.hyprmx.android.sdk.utility.HyprMXLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class JsEventContinuation(
    private val controller: HyprMXBaseViewController,
    private val event: JsInterfaceEvent
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // The cast throws ClassCastException if the event is not a Payload; once it succeeds, the
        // branches below can read name and data directly.
        when ((event as JsInterfaceEvent.Payload).name) {
            "useCustomClose" -> controller.Q(event.data.toBoolean())
            "open" -> controller.launch(block = OpenWindowJob(controller, event.data))
            "abort" -> controller.launch(block = AbortContinuation(event.data, controller))
            "close" -> controller.C(AdClosedEvent.MRAID_CLOSE)
            "adDidComplete" -> controller.launch(block = AdDidCompleteJob(controller))
            "setTrampoline" -> {
                // The event data is the trampoline JSON itself, parsed on the next lines.
                val impressionId = event.data
                HyprMXLog.d("setTrampoline called from AppJS")
                val trampolineResponse = Trampoline.PARSER.parseJson(impressionId)
                // L receives the parsed viewingId before the full response is stored in N.
                controller.L(trampolineResponse.viewingId)
                controller.N = trampolineResponse
            }
            "closeAd" -> controller.launch(block = CloseAdContinuation(controller))
            "payoutComplete" -> controller.launch(block = PayoutCompleteCoroutine(controller))
            "setOrientationProperties" -> {
                // Malformed JSON makes the JSONObject constructor throw, and no orientation job is
                // launched.
                val orientationPropertiesPayload = JSONObject(event.data)
                // Missing keys fall back to false and an empty string, so a payload of "{}" still
                // launches the job with those defaults.
                val allowOrientationChange = orientationPropertiesPayload.optBoolean("allowOrientationChange", false)
                val forceOrientationChange = orientationPropertiesPayload.optString("forceOrientationChange", "")
                controller.launch(
                    block = OrientationPropertiesJob(forceOrientationChange, controller, allowOrientationChange)
                )
            }
            "pageReady" -> controller.launch(block = PageReadyJob(controller))
            "startSeltanex" -> controller.P(event.data)
            "startOMSession" -> controller.N(event.data)
            "endOMSession" -> controller.launch(block = EndOmSessionContinuation(controller))
            "presentDialog" -> controller.launch(block = PresentDialogCoroutine(event.data, controller))
            else -> HyprMXLog.e("Unknown JS Interface event received: ${event.name}")
        }
    }
}
