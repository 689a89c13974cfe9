/*
 * Builds a NoOffersViewController from the ad request, unit spec and session scope captured at
 * construction. The activity passed in is ignored, so each call yields a new controller with the
 * same inputs.
 */
package activity.coroutines

import com.hyprmx.android.sdk.activity.HyprMXNoOffersActivity
import presentation.AdRequest
import ad.model.AdUnitSpec
import coroutines.SessionScope

internal class NoOffersViewControllerFactory(
    private val activityResultListener: AdRequest,
    private val uiComponents: AdUnitSpec,
    private val scope: SessionScope
) : NoOffersViewControllerFactoryInterface {
    override fun createViewController(activity: HyprMXNoOffersActivity): NoOffersViewController {
        return NoOffersViewController(activityResultListener, uiComponents, scope)
    }
}
