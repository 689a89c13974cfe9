/*
 * Passes the dismissal and reward flag to the controller's activity result listener.
 */
package activity.coroutines

internal suspend fun HyprMXRequiredInfoViewController.onRequiredInfoAdDismissed(userRewarded: Boolean) {
    activityResultListener.dismissAd(userRewarded)
}
