package presentation

import kotlinx.coroutines.CoroutineScope

/**
 * Launched by startAdActivity; tells the controller that the ad was dismissed.
 */
internal suspend fun CoroutineScope.startAdActivityContinuation(controller: DefaultPresentationController) {
    // Always passes false to notifyAdDismissed.
    controller.notifyAdDismissed(false)
}
