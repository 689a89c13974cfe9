/*
 * A controller used when there is no ad to show. Its only job is to report dismissal to the ad
 * request.
 */
package activity.coroutines

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ad.model.AdUnitSpec
import presentation.AdRequest

internal class HyprMXNoAdViewController(
    private val activityResultListener: AdRequest,

    private val uiComponents: AdUnitSpec,
    private val scope: CoroutineScope
) : CoroutineScope by scope {


    /**
     * Returns at once, because dismissAd runs in a coroutine launched on the injected scope.
     */
    fun onAdDismissed(userRewarded: Boolean) {
        launch {
            activityResultListener.dismissAd(userRewarded)
        }
    }
}
