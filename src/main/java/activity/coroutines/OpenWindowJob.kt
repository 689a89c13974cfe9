/*
 * Reports an attempt to open a window by publishing the given URL on the controller's event bus.
 */
package activity.coroutines

import com.hyprmx.android.sdk.activity.HyprMXBaseViewController

internal suspend fun openWindowJob(
    viewController: HyprMXBaseViewController,
    paramString: String
) {
    viewController.eventBus.publish("windowOpenAttemptWithData", mapOf("url" to paramString))
}
