/*
 * Tells listeners on the controller's event bus that the container is no longer visible.
 */
package activity.coroutines

import com.hyprmx.android.sdk.activity.HyprMXBaseViewController

internal suspend fun onStopVisibilityJob(
    viewController: HyprMXBaseViewController
){
    viewController.eventBus.publish("containerVisibleChange", mapOf("visible" to false))
}
