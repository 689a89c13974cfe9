/*
 * Marks the ad as completed: it shows the close button and allows closing, dismisses and clears
 * any open dialog, then reports the completed progress state.
 */
package activity.coroutines

import app.analytics.AdProgressState
import com.hyprmx.android.sdk.activity.HyprMXBaseViewController
import com.hyprmx.android.sdk.utility.HyprMXLog

internal suspend fun HyprMXBaseViewController.adDidComplete() {
    HyprMXLog.d("adCompleted")
    updateCloseButton(true)
    adCompleted = true
    closeAllowed = true
    dialog?.dismiss()
    dialog = null

    analytics.sendProgressState(AdProgressState.COMPLETED)
}
