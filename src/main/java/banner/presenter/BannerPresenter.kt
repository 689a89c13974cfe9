package banner.presenter

import android.view.View
import app.data.EventListener
import app.data.LoadCallback
import com.hyprmx.android.sdk.banner.HyprMXBannerSize
import com.hyprmx.android.sdk.core.HyprMXErrors
import com.hyprmx.android.sdk.utility.HyprMXLog
import coroutines.SessionScope
import data.store.DataStore
import kotlinx.coroutines.flow.r_2
import kotlinx.coroutines.launch
import lifecycle.LifecycleHandler
import presentation.EventPublisher

/**
 * Calls on view use safe calls throughout, so events arriving after cleanup or onDestroy are
 * dropped without error.
 */
internal class BannerPresenter(
    private var view: BannerView?,
    private val placementName: String,
    bannerFlow: r_2<BannerEvent>,
    jsEngine: DataStore,
    coroutineScope: SessionScope,
    eventPublisher: EventPublisher,
    lifecycleEventAdapter: LifecycleHandler,
    filteredCollector: LoadCallback<BannerEvent>
) : BannerLifecycleListener,
    SessionScope by coroutineScope,
    EventPublisher by eventPublisher,
    LifecycleHandler by lifecycleEventAdapter,
    LoadCallback<BannerEvent> by filteredCollector,
    EventListener<BannerEvent> {
    init {
        // Registers this presenter for its own event key as soon as it is built, so events can
        // reach onEvent before any other method is called.
        onLoaded(this, eventKey())
    }

    /**
     * Invoked upon receiving a [BannerEvent].
     *
     * @param event An instance of [BannerEvent].
     */
    override fun onEvent(event: BannerEvent) {
        when (event) {
            is BannerEvent.LoadAdFailure -> {
                // Every load failure from the engine is reported to the view as NO_FILL.
                view?.loadAdFailure(HyprMXErrors.NO_FILL)
            }

            is BannerEvent.LoadAdSuccess -> {
                view?.loadAdSuccess()
            }

            is BannerEvent.ShowHyprMXBrowser -> {
                view?.onAdClicked()
                view?.showHyprMXBrowser(placementName, event.baseAdId)
            }

            is BannerEvent.ShowNativeBrowser -> {
                view?.onAdClicked()
                view?.showPlatformBrowser(event.url)

                // Opening the platform browser also sends clearBrowserRequest to the engine, done
                // in a coroutine since publish runs there.
                launch { publish(eventName = "clearBrowserRequest") }
            }

            is BannerEvent.OpenOutsideApplication -> {
                view?.onAdClicked()
                view?.openOutsideApplication(event.url)
            }

            is BannerEvent.AppJSEvent -> {
                launch { HyprMXLog.e("Unknown JS Interface event received: ${event.method}") }
            }

            is BannerEvent.ShowCalendarEvent -> {
                view?.onAdClicked()
                view?.createCalendarEvent(event.data)
            }

            is BannerEvent.StorePictureEvent -> {
                view?.onAdClicked()
                // Only savePhoto runs in a coroutine; view is read again when it runs, so a view
                // cleared in the meantime makes it do nothing.
                launch { view?.savePhoto(event.url) }
            }

            is BannerEvent.AdClicked -> {
                view?.onAdClicked()
            }

            is BannerEvent.HyprMXBrowserClosed -> {
                view?.hyprMXBrowserClosed()
            }

            is BannerEvent.DisplayErrorEvent -> {
                HyprMXLog.e("There was an error displaying the ad: ${event.message}")
                // A render error reports AD_FAILED_TO_RENDER and then reloads the web view so the
                // banner can try again.
                view?.loadAdFailure(HyprMXErrors.AD_FAILED_TO_RENDER)
                view?.reloadWebView()
            }
            BannerEvent.EmptyEvent -> {
                view?.removePresenter()
                view?.reloadWebView()
                // EmptyEvent, the reset, detaches from the view and reloads its web view before
                // cleanup, because cleanup sets view to null and any view call after it would be
                // skipped.
                cleanup()
            }
        }
    }

    override fun cleanup() {
        release()
        // Runs as a coroutine because awaitReady may suspend; view is cleared right away without
        // waiting for it to finish.
        launch { awaitReady() }
        view = null
    }

    /**
     * Only drops the view; unlike cleanup it does not call release.
     */
    override fun onDestroy(lifecycleEvent: LifecycleEvent) {
        view = null
    }

    /**
     * Inform the Javascript engine when the container size has changed.
     *
     * @param width the new width of the container
     * @param height the new height of the container
     */
    override fun onContainerSizeChanged(width: Float, height: Float) {
        launch {
            publish(
                eventName = "containerSizeChange",
                eventData = mapOf("width" to width, "height" to height)
            )
        }
    }

    /**
     * Inform the Javascript engine when the container becomes hidden or visible.
     *
     * @param visibility the new visibility state of the container
     */
    override fun onVisibilityChanged(visibility: Int) {
        launch {
            publish(
                eventName = "containerVisibleChange",
                eventData = mapOf("visible" to (visibility == View.VISIBLE))
            )
        }
    }

    /**
     * Inform the Javascript engine about the new parent view.
     *
     * @param hasParentView true if the view has parent, false otherwise
     */
    override fun onParentViewChanged(hasParentView: Boolean) {
        launch {
            publish(
                eventName = "onParentViewChangeEvent",
                eventData = mapOf("parentView" to hasParentView)
            )
        }
    }

    /**
     * Notify the SDK that a banner ad is being loaded.
     *
     * @param definedSize the [HyprMXBannerSize] the banner is defined as
     * @param actualWidth the actual width of the banner container
     * @param actualHeight the actual height of the banner container
     */
    override fun loadAd(definedSize: HyprMXBannerSize, actualWidth: Float, actualHeight: Float) {
        launch {
            publish(
                eventName = "loadAd",
                eventData = mapOf(
                    "definedSize" to definedSize.toMap(),
                    "actualSize" to mapOf("width" to actualWidth, "height" to actualHeight)
                )
            )
        }
    }
}
