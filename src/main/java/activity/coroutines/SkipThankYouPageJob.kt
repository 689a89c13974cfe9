/*
 * Sends the offer completion event for a controller's trampoline within a time limit, then passes
 * the outcome to handleOfferCompletion on the main dispatcher.
 */
package activity.coroutines

import com.hyprmx.android.sdk.activity.HyprMXSeltaNexViewController
import app.analytics.EventResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun skipThankYouPageJob(
    seltaNexController: HyprMXSeltaNexViewController
){
    // Without a trampoline there are no tokens to send, so no event is sent and nothing is
    // handled.
    val trampoline = seltaNexController.trampoline ?: return
    // A call taking over 20000 ms is cancelled, and it or a null result becomes Failure(444), so
    // handleOfferCompletion always gets a result.
    val result = withTimeoutOrNull(20000) {
        seltaNexController.eventController.sendCompletionEvent(
            seltaNexController.placementId,
            trampoline.rewardToken,
            trampoline.token,
            trampoline.viewingId
        )
    } ?: EventResult.Failure(444, "Timeout retrieving completion")
    // Completion handling runs on Dispatchers.Main whatever dispatcher the caller used.
    withContext(Dispatchers.Main) {
        handleOfferCompletion(result, seltaNexController)
    }
}
