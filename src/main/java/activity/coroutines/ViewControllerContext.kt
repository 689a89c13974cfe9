/*
 * Bundles the dependencies the view-controller jobs share: result listener, image cache, platform
 * and preloaded VAST data, UI spec and required-info list.
 */
package activity.coroutines

import ad.model.AdUnitSpec
import ad.model.RequiredInfo
import app.utils.ImageCache
import kotlinx.coroutines.CoroutineScope
import presentation.AdRequest
import brinotra.AdConfigProvider
import brinotra.PreloadedVastData

/**
 * Delegating CoroutineScope means coroutines launched on this object run in the supplied scope's
 * context and are cancelled along with it.
 */
class ViewControllerContext(
    val activityResultListener: AdRequest,
    val imageCacheManager: ImageCache,
    val platformData: AdConfigProvider,
    val preloadedVastData: PreloadedVastData,
    val uiComponents: AdUnitSpec,
    val requiredInformation: List<RequiredInfo>,
    private val scope: CoroutineScope
) : CoroutineScope by scope
