/*
 * Handles a crashed WebView by setting the controller's J flag and then closing the ad with
 * WEBVIEW_CRASHED as the reason.
 */
package activity.coroutines

import app.analytics.AdClosedEvent
import com.hyprmx.android.sdk.activity.HyprMXBaseViewController
import kotlinx.coroutines.CoroutineScope

class WebViewCrashContinuation(private val controller: HyprMXBaseViewController) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        controller.J = true
        controller.C(AdClosedEvent.WEBVIEW_CRASHED)
    }
}
