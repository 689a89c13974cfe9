/*
 * Answers web view navigation questions by publishing events and parsing each String reply into a
 * NavigationResult, while window-open attempts are dispatched asynchronously with no reply
 * awaited. Event publishing and coroutine launching are delegated to the constructor's publisher
 * and scope.
 */
package app.utils

import com.hyprmx.android.sdk.utility.HyprMXLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import presentation.EventPublisher

internal class UrlFilter(private val eventPublisher: EventPublisher, private val scope: CoroutineScope) :
    UrlNavigationHandler,
    EventPublisher by eventPublisher,
    CoroutineScope by scope {
    override fun shouldRedirect(url: String, mimeType: String): NavigationResult {
        // The reply is cast to String, so a reply of any other type throws ClassCastException.
        val navigationDecision = publishEvent(
            "shouldRedirectURL",
            mapOf(
                "url" to url,
                "mimeType" to mimeType
            )
        ) as String

        val result = NavigationDecisionParser.parse(navigationDecision)
        HyprMXLog.d("shouldRedirectURL returned with ${result.name}")
        return result
    }

    override fun handleUrlNavigation(url: String, isMainFrame: Boolean): NavigationResult {
        val navigationDecision = publishEvent(
            "urlNavigationAttempt",
            mapOf(
                "url" to url,
                "isMainFrame" to isMainFrame,
            )
        ) as String

        val result = NavigationDecisionParser.parse(navigationDecision)
        HyprMXLog.d("urlNavigationAttempt returned with ${result.name}")
        return result
    }

    override fun onWindowOpenAttempt(url: String) {
        // Runs in the delegated scope, so the caller returns without waiting for the suspending
        // dispatch.
        launch {
            dispatchEventSuspend(
                "windowOpenAttempt",
                mapOf("url" to url)
            )
        }
    }
}
