/*
 * Marks the controller's payout as complete, logs it and records PAYOUT_COMPLETE with the ad
 * progress tracker.
 */
package activity.coroutines

import com.hyprmx.android.sdk.activity.HyprMXBaseViewController
import com.hyprmx.android.sdk.utility.HyprMXLog
import app.analytics.AdProgressState

internal suspend fun HyprMXBaseViewController.payoutComplete() {
    HyprMXLog.d("payoutComplete")
    isPayoutComplete = true
    adProgressTracking.trackProgress(AdProgressState.PAYOUT_COMPLETE)
}
