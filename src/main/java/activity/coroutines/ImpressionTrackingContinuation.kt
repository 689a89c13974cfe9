/*
 * Fires an impression by passing the given URL to trackImpression on the controller's R_2.
 * TrampolineSubscriptionContinuation launches it once a valid trampoline arrives.
 */
package activity.coroutines

import com.hyprmx.android.sdk.activity.HyprMXSeltaNexViewController
import kotlinx.coroutines.CoroutineScope

class ImpressionTrackingContinuation(
    private val controller: HyprMXSeltaNexViewController,
    private val impressionUrl: String
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        controller.R_2.trackImpression(impressionUrl)
    }
}
