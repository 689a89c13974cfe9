/*
 * Chooses and builds the full-screen view controller for an offer-viewer activity from the ad
 * slot's type string, wiring it with dependencies read from the wrapped ExtendedAdSession. The
 * class implements ExtendedAdSession by delegation, so members of that interface it does not
 * override are forwarded to the session. Both factory-creation methods also forward straight to
 * the session, which leaves view-controller construction as the only logic here. Each call
 * observes the placement's JS events first and passes that flow into whichever controller is
 * built.
 */
package activity.coroutines

import android.os.Bundle
import app.ads.session.ExtendedAdSession
import app.utils.ImageCache
import app.webview.WebViewContainer
import com.hyprmx.android.sdk.activity.HyprMXBaseFullScreenWebViewController
import com.hyprmx.android.sdk.activity.HyprMXBaseViewController
import com.hyprmx.android.sdk.activity.HyprMXOfferViewerActivity
import com.hyprmx.android.sdk.activity.HyprMXVastViewController
import com.hyprmx.android.sdk.activity.HyprMXSeltaNexViewController
import ad.model.AdUnitSpec
import ad.model.RequiredInfo
import ad.model.SeltaNexAdSlot
import presentation.AdRequest
import brinotra.AdConfigProvider
import brinotra.PreloadedVastData

/**
 * viewControllerModule is both the delegation target and the source of every dependency given to
 * new controllers; the methods below read it explicitly rather than through the delegated members.
 */
internal class ViewControllerModuleDelegate(
    private val viewControllerModule: ExtendedAdSession
) : ViewControllerComponent, ExtendedAdSession by viewControllerModule {

    /**
     * Returns a new controller on each call. "web_traffic" gets the SeltaNex controller and
     * "vast_video" the VAST controller; any other string, including a case variant of either, gets
     * the generic full-screen web-view controller.
     */
    override fun createViewController(
        activity: HyprMXOfferViewerActivity,
        bundle: Bundle?,
        viewControllerListener: HyprMXBaseViewController.ViewControllerListener
    ): HyprMXBaseViewController {
        // Observed once per call before branching, so every kind of controller receives this flow;
        // the unqualified placementName resolves through the delegated session.
        val jsEventFlow = viewControllerModule.placementStore.observeEvents(placementName)
        return when (viewControllerModule.adSlot.type) {
            "web_traffic" -> {
                // Web-traffic and VAST containers are always new and built on the activity,
                // whereas the generic branch builds on the session's context or reuses a cached
                // view.
                val wvContainer = WebViewContainer(
                    activity = activity,
                    backgroundColor = viewControllerModule.adSlot.backgroundColor
                )
                // For web_traffic the slot must be a SeltaNexAdSlot, otherwise the cast throws
                // ClassCastException.
                HyprMXSeltaNexViewController(
                    activity,
                    bundle,
                    viewControllerModule.catalogUrl,
                    viewControllerModule.sessionId,
                    viewControllerModule.adSlot as SeltaNexAdSlot,
                    viewControllerListener,
                    viewControllerModule.thankYouHandler,
                    viewControllerModule.imageCacheManager,
                    wvContainer,
                    viewControllerModule.presentationModel,
                    viewControllerModule.adRequest,
                    viewControllerModule.placementName,
                    viewControllerModule.adUnitToken,
                    viewControllerModule.adResourceLoader,
                    viewControllerModule.adEvents,
                    viewControllerModule.adCallbacks,
                    viewControllerModule.videoProgressTracker,
                    viewControllerModule.adFormat,
                    viewControllerModule.threadAssert,
                    viewControllerModule.coroutineScope,
                    viewControllerModule.adCacheEntry,
                    viewControllerModule.sessionProvider,
                    viewControllerModule.adRequestConfig,
                    viewControllerModule.adController,
                    jsEventFlow
                )
            }
            "vast_video" -> {
                val wvContainer = WebViewContainer(
                    activity = activity,
                    backgroundColor = viewControllerModule.adSlot.backgroundColor
                )
                // Throws NullPointerException at this point if the session holds no ad network
                // token; the other branches never read it.
                HyprMXVastViewController(
                    activity,
                    bundle,
                    viewControllerModule.adSlot,
                    viewControllerModule.thankYouHandler,
                    viewControllerModule.offerViewerState,
                    viewControllerListener,
                    viewControllerModule.presentationModel,
                    viewControllerModule.adRequest,
                    viewControllerModule.placementName,
                    viewControllerModule.adViewState,
                    viewControllerModule.adResourceLoader,
                    viewControllerModule.adNetworkToken!!,
                    viewControllerModule.adEvents,
                    viewControllerModule.adFormat,
                    viewControllerModule.vastDataSource,
                    viewControllerModule.videoProgressTracker,
                    viewControllerModule.coroutineScope,
                    viewControllerModule.threadAssert,
                    viewControllerModule.sessionProvider,
                    viewControllerModule.adCacheEntry,
                    wvContainer,
                    viewControllerModule.adRequestConfig,
                    viewControllerModule.adController,
                    jsEventFlow,
                    viewControllerModule.adUnitToken
                )
            }
            else -> {
                // Records whether the cached view could be reused; it becomes false whenever a
                // fresh container has to be built.
                var isCacheAvailable = true
                // A cached controller for the placement is reused only while active. For example,
                // an inactive cached entry and a missing entry both produce a new container and
                // leave isCacheAvailable false, so logViewControllerUse is called with true.
                val wvContainer = viewControllerModule.activeViewControllerCache
                        .cachedViewControllers[viewControllerModule.placementName]?.let {
                            if (it.isActive) {
                                it.view
                            } else {
                                isCacheAvailable = false
                                WebViewContainer(
                                    activity = viewControllerModule.context,
                                    backgroundColor = viewControllerModule.adSlot.backgroundColor
                                )
                            }
                        } ?: WebViewContainer(
                            activity = viewControllerModule.context,
                            backgroundColor = viewControllerModule.adSlot.backgroundColor
                        ).also {
                            isCacheAvailable = false
                        }

                // the flag reports whether a new container had to be created
                viewControllerModule.activeViewControllerCache.logViewControllerUse(
                    viewControllerModule.placementName, !isCacheAvailable
                )

                // Receives the cached or new container as its view; unlike the web-traffic branch,
                // it is given no catalog URL, thank-you handler or ad events.
                HyprMXBaseFullScreenWebViewController(
                    activity,
                    bundle,
                    viewControllerModule.adSlot,
                    viewControllerListener,
                    wvContainer,
                    viewControllerModule.presentationModel,
                    viewControllerModule.adRequest,
                    viewControllerModule.placementName,
                    viewControllerModule.adUnitToken,
                    viewControllerModule.adResourceLoader,
                    viewControllerModule.videoProgressTracker,
                    viewControllerModule.adFormat,
                    viewControllerModule.threadAssert,
                    viewControllerModule.coroutineScope,
                    viewControllerModule.adCacheEntry,
                    viewControllerModule.sessionProvider,
                    viewControllerModule.adRequestConfig,
                    viewControllerModule.adController,
                    jsEventFlow
                )
            }
        }
    }

    /**
     * Passes straight through to the session and adds nothing, so the session decides which
     * required-information factory is returned.
     */
    override fun createRequiredInformationFactory(
        activityResultListener: AdRequest,
        imageCacheManager: ImageCache,
        platformData: AdConfigProvider,
        preloadedVastData: PreloadedVastData,
        uiComponents: AdUnitSpec,
        requiredInformation: List<RequiredInfo>
    ): RequiredInformationFactory {
        return viewControllerModule.createRequiredInformationFactory(
            activityResultListener,
            imageCacheManager,
            platformData,
            preloadedVastData,
            uiComponents,
            requiredInformation
        )
    }

    /**
     * Forwards to the session in the same way and returns whatever no-offers factory it builds.
     */
    override fun createNoOffersViewControllerFactory(
        activityResultListener: AdRequest,
        uiComponents: AdUnitSpec,
    ): NoOffersViewControllerFactoryInterface {
        return viewControllerModule.createNoOffersViewControllerFactory(
            activityResultListener,
            uiComponents,
        )
    }
}
