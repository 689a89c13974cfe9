/*
 * Ends the ad on an abort request: logs the action, sends a closed event chosen from the action
 * name, then finishes the activity.
 */
package activity.coroutines

import app.analytics.AdClosedEvent
import com.hyprmx.android.sdk.activity.HyprMXBaseViewController
import com.hyprmx.android.sdk.utility.HyprMXLog

internal suspend fun HyprMXBaseViewController.abort(
    action: String
) {
    HyprMXLog.d("abort($action)")

    // Only the exact action presentDialog reports PRESENT_DIALOG_OK; every other action reports
    // ABORT.
    if (action == "presentDialog") {
        analytics.sendClosedEvent(AdClosedEvent.PRESENT_DIALOG_OK)
    } else {
        analytics.sendClosedEvent(AdClosedEvent.ABORT)
    }
    finishActivity()
}
