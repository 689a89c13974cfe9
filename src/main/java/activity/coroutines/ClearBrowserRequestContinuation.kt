package activity.coroutines

import com.hyprmx.android.sdk.activity.HyprMXBaseViewController
import kotlinx.coroutines.CoroutineScope

/**
 * Sends the clear browser request event for the [HyprMXBaseViewController].
 */
class ClearBrowserRequestContinuation(private val controller: HyprMXBaseViewController) : suspend (CoroutineScope) -> Unit {
    /**
     * The given scope plays no part; the event name is sent with no payload.
     */
    override suspend operator fun invoke(scope: CoroutineScope) {
        controller.sendEvent("clearBrowserRequest")
    }
}
