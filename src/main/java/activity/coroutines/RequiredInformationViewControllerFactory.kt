/*
 * Holds the ad request, image cache, config provider, preloaded VAST data, unit spec,
 * required-information list and session scope. It passes them unchanged to a new
 * RequiredInformationController each time a controller is requested.
 */
package activity.coroutines

import com.hyprmx.android.sdk.activity.HyprMXRequiredInformationActivity
import ad.model.RequiredInfo
import ad.model.AdUnitSpec
import app.utils.ImageCache
import presentation.AdRequest
import coroutines.SessionScope
import brinotra.AdConfigProvider
import brinotra.PreloadedVastData

internal class RequiredInformationViewControllerFactory(
    private val activityResultListener: AdRequest,
    private val imageCacheManager: ImageCache,
    private val platformData: AdConfigProvider,
    private val preloadedVastData: PreloadedVastData,
    private val uiComponents: AdUnitSpec,
    private val requiredInformation: List<RequiredInfo>,
    private val scope: SessionScope
) : RequiredInformationFactory {
    /**
     * The activity argument is not used, so controllers from one factory differ only as instances
     * and share the same captured inputs.
     */
    override fun createViewController(
        activity: HyprMXRequiredInformationActivity
    ): RequiredInformationController {
        return RequiredInformationController(
            activityResultListener,
            imageCacheManager,
            platformData,
            preloadedVastData,
            uiComponents,
            requiredInformation,
            scope
        )
    }
}
