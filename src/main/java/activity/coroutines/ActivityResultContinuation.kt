/*
 * Forwards an activity result to the controller's activity result handler, together with the
 * application context and this controller.
 */
package activity.coroutines

import android.content.Intent
import com.hyprmx.android.sdk.activity.HyprMXBaseViewController

internal suspend fun HyprMXBaseViewController.onActivityResult(
    requestCode: Int,
    resultCode: Int,
    intent: Intent?
) {
    activityResultHandler.handleActivityResult(activity.applicationContext, requestCode, resultCode, intent, this@onActivityResult)
}
