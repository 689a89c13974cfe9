/*
 * Suspends on the context's activityResultListener awaitResult call, then returns.
 */
package activity.coroutines

internal suspend fun requiredInfoCancelledJob(
    viewControllerContext: ViewControllerContext
){
    viewControllerContext.activityResultListener.awaitResult()
}
