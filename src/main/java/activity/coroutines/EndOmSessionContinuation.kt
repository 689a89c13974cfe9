/*
 * Logs, then ends the ad renderer's session. It does nothing more when no renderer is set.
 */
package activity.coroutines

import com.hyprmx.android.sdk.activity.HyprMXBaseViewController
import com.hyprmx.android.sdk.utility.HyprMXLog

internal suspend fun HyprMXBaseViewController.endOMSession() {
    HyprMXLog.d("endOMSession")
    adRenderer?.endSession()
}
