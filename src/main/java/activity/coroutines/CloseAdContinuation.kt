/*
 * Closes the ad and reports CLOSE_AD as the closed event.
 */
package activity.coroutines

import app.analytics.AdClosedEvent
import com.hyprmx.android.sdk.activity.HyprMXBaseViewController

internal suspend fun HyprMXBaseViewController.closeAd() {
    closeAd(AdClosedEvent.CLOSE_AD)
}
