/*
 * Sets closeAllowed before the close call, then closes the ad with UNKNOWN as the closed event.
 */
package activity.coroutines

import app.analytics.AdClosedEvent
import com.hyprmx.android.sdk.activity.HyprMXVastViewController

internal suspend fun HyprMXVastViewController.tryLoadingThankYouFallback() {
    closeAllowed = true
    closeAd(AdClosedEvent.UNKNOWN)
}
