/*
 * Reports a screen's duration by calling trackDuration on the controller's R_2 with the vendor
 * URL, the screen id and a fixed "0" as the last argument.
 */
package activity.coroutines

import com.hyprmx.android.sdk.activity.HyprMXSeltaNexViewController
import kotlinx.coroutines.CoroutineScope

class DurationTrackingContinuation(
    private val controller: HyprMXSeltaNexViewController,
    private val trackingVendorUrl: String,
    private val screenId: String
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        controller.R_2.trackDuration(trackingVendorUrl, screenId, "0")
    }
}
