/*
 * Listens to the controller's stream of trampoline load results and acts on each result in order.
 * A Success whose trampoline has non-empty params, token, viewingId and url sets the recovery URL
 * in C. It then launches impression tracking and passes the SDK config to P. A Success with any of
 * those fields empty is handled like a Failure: the error is logged, reported through T, and c0 is
 * called. The trampoline is written to N before it is checked, so N holds it even when it is
 * rejected.
 */
package activity.coroutines

import app.vast.AdLoadResult
import com.hyprmx.android.sdk.activity.HyprMXSeltaNexViewController
import com.hyprmx.android.sdk.utility.b_2
import com.hyprmx.android.sdk.utility.HyprMXLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

/**
 * Subscription of the [HyprMXSeltaNexViewController] to its trampoline results. A valid trampoline starts the
 * web traffic, anything else reports an error.
 */
class TrampolineSubscriptionContinuation(private val controller: HyprMXSeltaNexViewController) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // collect suspends this coroutine for as long as U keeps emitting, so this continuation
        // stays active for the life of the stream.
        controller.U.collect { trampolineEvent ->
            when (trampolineEvent) {
                is AdLoadResult.Success -> {
                    val trampolineResponse = trampolineEvent.trampoline
                    controller.N = trampolineResponse
                    val recoveryUrl = trampolineEvent.completionUrl
                    val sdkConfigUrls = trampolineEvent.sdkConfig
                    val impressions = trampolineEvent.impressions

                    // A single empty field is enough to reject the response; for example, a
                    // trampoline with a token but an empty url goes to the error branch.
                    if (!(trampolineResponse.params.isEmpty() || trampolineResponse.token.isEmpty() || trampolineResponse.viewingId.isEmpty() || trampolineResponse.url.isEmpty())) {
                        controller.N = trampolineResponse
                        // The completion URL needs extra parameters to become the recovery URL
                        controller.C = recoveryUrl + "&do_completion=1&phase=thank_you&recovery=1"

                        // Impression tracking is launched as its own coroutine, so collection of
                        // later results does not wait on it. For a completion URL of "done?v=7", C
                        // ends up as "done?v=7&do_completion=1&phase=thank_you&recovery=1".
                        controller.launch(block = ImpressionTrackingContinuation(controller, impressions))
                        controller.P(sdkConfigUrls)
                    } else {
                        // The ad id in the message is read from Q.adInfo on every error, so the
                        // same text is logged here and reported through T below.
                        HyprMXLog.e("Error with call to catalog frame for SeltaNex Ad with ad id: ${controller.Q.adInfo.getAdId()}")
                        controller.T.sendClientError(
                            b_2.HYPRErrorTypeSeltaNexEmptyResponse,
                            "Error with call to catalog frame for SeltaNex Ad with ad id: ${controller.Q.adInfo.getAdId()}",
                            3
                        )
                        controller.c0()
                    }
                }
                is AdLoadResult.Failure -> {
                    HyprMXLog.e("Error with call to catalog frame for SeltaNex Ad with ad id: ${controller.Q.adInfo.getAdId()}")
                    controller.T.sendClientError(
                        b_2.HYPRErrorTypeSeltaNexEmptyResponse,
                        "Error with call to catalog frame for SeltaNex Ad with ad id: ${controller.Q.adInfo.getAdId()}",
                        3
                    )
                    controller.c0()
                }
            }
        }
    }
}
