/*
 * Ends the ad once the offer's result is known. On success it sets the controller's B flag and
 * moves the ad state to COMPLETED and then PAYOUT_COMPLETE. On failure it builds an error text
 * from the result's code and message, reports it through T and logs it. Either way it then calls
 * O(true) and closes the ad as COMPLETE_NO_THANK_YOU.
 */
package activity.coroutines

import app.analytics.AdClosedEvent
import app.analytics.AdProgressState
import app.analytics.EventResult
import com.hyprmx.android.sdk.activity.HyprMXSeltaNexViewController
import com.hyprmx.android.sdk.utility.b_2
import com.hyprmx.android.sdk.utility.HyprMXLog
import kotlinx.coroutines.CoroutineScope

class HandleOfferCompletionContinuation(
    private val offerResult: EventResult,
    private val controller: HyprMXSeltaNexViewController
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        when (offerResult) {
            is EventResult.Success<*> -> {
                controller.B = true
                controller.h.setAdState(AdProgressState.COMPLETED)
                controller.h.setAdState(AdProgressState.PAYOUT_COMPLETE)
            }
            is EventResult.Failure -> {
                // trimMargin drops each line's indentation up to the "|" but keeps the line break,
                // so code 404 and message "gone" give "…RESULT CODE: 404 " and then "and ERROR
                // MSG: gone" on a second line.
                val err = """Error handling ad completion with RESULT CODE: ${offerResult.code} 
              |and ERROR MSG: ${offerResult.message}""".trimMargin()
                controller.T.sendClientError(
                    b_2.HYPRErrorExitingAd,
                    err,
                    2
                )
                HyprMXLog.e(err)
            }
        }
        // Runs after both branches, so the ad is closed whether the offer succeeded or failed.
        controller.O(true)
        controller.C(AdClosedEvent.COMPLETE_NO_THANK_YOU)
    }
}
