/*
 * Builds presenters for ads, banners and web views. Each presenter is wired to a flow from the
 * AdDataSource, an event publisher built on the DataStore, a LifeCycleHandler and the shared
 * coroutine scope. Event handlers and WebContentViews are cached by identifier, so repeated
 * requests with the same id return the same instance until the matching remove call drops it.
 * Banner lifecycle listeners and web view contracts are built fresh on every call.
 */
package presentation

import android.annotation.SuppressLint
import android.content.Context
import app.data.AdDataSource
import app.data.create
import app.utils.UrlFilter
import app.webview.PresenterView
import app.webview.WebContentView
import app.webview.WebViewContract
import app.webview.WebViewPresenter
import banner.presenter.BannerLifecycleListener
import banner.presenter.BannerPresenter
import banner.presenter.BannerView
import data.store.DataStore
import kotlinx.coroutines.CoroutineScope
import lifecycle.LifeCycleHandler
import overlay.presenter.BrowserView
import overlay.presenter.EventHandler
import overlay.presenter.HyprMXBrowserPresenter

internal class PresentationFactory(
    private val eventBus: AdDataSource,
    private val jsEngine: DataStore,
    private val coroutineScope: CoroutineScope
) : AdPresenter {

    /**
     * WebContentViews keyed by view model identifier; filled by createWebView and emptied by
     * removeWebViewModel.
     */
    private val viewModels: MutableMap<String, WebContentView> = mutableMapOf()
    /**
     * Event handlers keyed by base ad id; removeEventHandler removes entries using the same key.
     */
    private val adControllers: MutableMap<String, EventHandler> = mutableMapOf()

    override fun createEventHandler(
        view: BrowserView?,
        placementName: String,
        baseAdId: String
    ): EventHandler {
        // A cached controller is returned as is, keeping its original view and placement even when
        // different arguments are passed.
        var controller: EventHandler? = adControllers[baseAdId]
        if (controller == null) {
            // The same banner flow feeds both the presenter and the object built by create.
            val validationFlow = eventBus.observeBanners(placementName)
            val eventPublisher =
                EventPublisherFactory.createAdEventPublisher(jsEngine, baseAdId)

            controller = HyprMXBrowserPresenter(
                view,
                placementName,
                validationFlow,
                baseAdId,
                jsEngine,
                coroutineScope,
                eventPublisher,
                LifeCycleHandler(eventPublisher, coroutineScope),
                create(validationFlow, coroutineScope)
            )
            // Cached only after full construction, so a throwing constructor leaves no entry.
            adControllers[baseAdId] = controller
        }
        return controller
    }

    override fun createBannerLifecycleListener(
        view: BannerView?,
        placementName: String
    ): BannerLifecycleListener {
        // Not cached, so each call creates a new flow subscription, publisher and presenter.
        val offerFlow = eventBus.observeOffers(placementName)
        val eventPublisher = EventPublisherFactory.createBannerEventPublisher(jsEngine, placementName)

        return BannerPresenter(
            view,
            placementName,
            offerFlow,
            jsEngine,
            coroutineScope,
            eventPublisher,
            LifeCycleHandler(eventPublisher, coroutineScope),
            create(offerFlow, coroutineScope)
        )
    }

    /**
     * Suppresses lint's newer-API warnings for this method.
     */
    @SuppressLint("NewApi")
    override fun createWebViewContract(
        view: PresenterView,
        placementName: String,
        baseViewModelIdentifier: String
    ): WebViewContract {
        // The asset flow and publisher are shared by the presenter, the UrlFilter, the
        // LifeCycleHandler and the object built by create.
        val assetFlow = eventBus.observeAssets(placementName)
        val eventPublisher = EventPublisherFactory.createWebViewEventPublisher(
            jsEngine,
            placementName,
            baseViewModelIdentifier
        )

        return WebViewPresenter(
            view,
            placementName,
            baseViewModelIdentifier,
            assetFlow,
            jsEngine,
            coroutineScope,
            eventPublisher,
            UrlFilter(eventPublisher, coroutineScope),
            LifeCycleHandler(eventPublisher, coroutineScope),
            create(assetFlow, coroutineScope)
        )
    }

    override fun removeEventHandler(viewModelIdentifier: String) {
        adControllers.remove(viewModelIdentifier)
    }

    override fun removeWebViewModel(viewModelIdentifier: String, destroy: Boolean) {
        // The view is destroyed only when asked; an unknown identifier makes both steps no-ops.
        if (destroy) {
            viewModels[viewModelIdentifier]?.destroy()
        }
        // Removal happens whether or not destroy ran, so a later createWebView builds a new view.
        viewModels.remove(viewModelIdentifier)
    }

    override fun createWebView(context: Context, placementName: String, viewModelIdentifier: String): WebContentView {
        var webView: WebContentView? = viewModels[viewModelIdentifier]
        // A cached view is reused without being rebound, even for a different placement.
        if (webView == null) {
            webView = WebContentView(context)
            webView.bind(placementName, viewModelIdentifier)
            viewModels[viewModelIdentifier] = webView
        }
        return webView
    }
}
