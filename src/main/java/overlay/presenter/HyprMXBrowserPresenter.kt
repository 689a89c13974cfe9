/*
 * Drives an in-app browser view from BrowserEvent values, and reports the user's taps back as
 * named events. onEvent updates the view's controls, opens share sheets, permission requests and
 * calendar entries, launches the browser activity, or closes and tears down on presentation,
 * navigation and dismiss events. Taps are published through the delegated EventPublisher inside
 * coroutines launched on the injected scope. One actionStarted flag drops repeated share, forward,
 * back and back-press taps until a ControlsEvent or ShareEvent clears it. View, context and
 * listener are set from outside and nulled by cleanup, so each use of them is null-guarded.
 */
package overlay.presenter

import android.content.Context
import android.content.Intent
import app.ads.session.DefaultSessionConfig
import app.data.EventListener
import app.data.LoadCallback
import app.lifecycle.LifecycleHandler
import app.utils.StringUtils
import banner.presenter.LifecycleEvent
import com.hyprmx.android.sdk.overlay.HyprMXBrowserActivity
import com.hyprmx.android.sdk.utility.HyprMXLog
import com.safedk.android.utils.Logger
import data.store.DataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import presentation.EventPublisher

/**
 * Delegates CoroutineScope to the injected coroutineScope, so every unqualified launch here runs
 * in that scope's context.
 */
internal class HyprMXBrowserPresenter(
    private var view: BrowserView?,
    private val placementName: String,
    hyprMXBrowserFlow: Flow<BrowserEvent>,
    private val baseAdId: String,
    jsEngine: DataStore,
    private val coroutineScope: CoroutineScope,
    private val eventPublisher: EventPublisher,
    private val lifeCycleHandler: LifecycleHandler,
    private val filteredCollector: LoadCallback<BrowserEvent>
): EventHandler, EventListener<BrowserEvent>, CoroutineScope by coroutineScope, EventPublisher by eventPublisher,
    LifecycleHandler by lifeCycleHandler, LoadCallback<BrowserEvent> by filteredCollector {

    private var context: Context? = null

    /**
     * Set by the first gated tap and reset only by ControlsEvent or ShareEvent; two quick back
     * taps therefore publish a single onNavigateBackPressed.
     */
    private var actionStarted = false

    private var listener: PresentationListener? = null

    init {
        // Runs during construction, so only a view passed to the constructor gets initView's
        // starting state of hidden back and forward buttons, an empty title and a visible close
        // button.
        this.onLoaded(this, this.getUrl())
        initView()
    }

    /**
     * Releases the collector, then awaits the publisher in a coroutine so the caller is not
     * suspended; nulling the references turns later view, listener and context calls into no-ops.
     */
    override fun cleanup() {
        filteredCollector.release()
        launch {
            eventPublisher.awaitEvent()
        }
        view = null
        listener = null
        context = null
    }

    override fun onEvent(event: BrowserEvent) {
        when (event) {
            is BrowserEvent.CloseEvent -> {
                onCloseClicked()
            }

            is BrowserEvent.ControlsEvent -> {
                // Mirrors the browser's navigation state and ends the tap lock so the next share
                // or navigation tap is accepted.
                view?.setBackVisible(event.canGoBack)
                view?.setForwardVisible(event.canGoForward)
                view?.setTitleText(event.title)
                actionStarted = false
            }

            is BrowserEvent.ShareEvent -> {
                view?.openShareSheet(event.url)
                actionStarted = false
            }

            is BrowserEvent.ShareFilesEvent -> {
                // The flag stays as it is here; the outcome arrives later through
                // onPermissionResponse.
                view?.requestPermissions(
                    event.files.toTypedArray(),
                    event.requestCode
                )
            }

            is BrowserEvent.UnknownJsEvent -> {
                launch {
                    HyprMXLog.e("Unknown JS Interface event received: ${event.eventName}")
                }
            }

            is BrowserEvent.CalendarEvent -> {
                view?.createCalendarEvent(event.calendarEvent)
            }

            is BrowserEvent.OpenExternalEvent -> {
                launch {
                    this@HyprMXBrowserPresenter.openExternal(event)
                }
            }

            is BrowserEvent.BackEvent -> {
                view?.goBack()
            }

            is BrowserEvent.PresentationStateEvent -> {
                HyprMXLog.d(
                    """
          PresentationStateChange
            from: ${event.from}
            to: ${event.to}
            url: ${event.url}
        """
                )
                // The publisher's URL, when there is one, is marked presented with true before
                // baseAdId is marked.
                eventPublisher.getUrl()?.let { presentedUrl ->
                    DefaultSessionConfig.DEFAULT_CONFIG.controller?.sessionComponents?.getAdPresenter()
                        ?.setPresented(presentedUrl, true)
                }
                DefaultSessionConfig.DEFAULT_CONFIG.controller?.sessionComponents?.getAdPresenter()
                    ?.setPresented(baseAdId)
                // onOutsideAppPresented fires only when a context is set and canHandleUrl returns
                // true for the event's URL.
                if (context?.let {
                        StringUtils.canHandleUrl(
                            it,
                            event.url
                        )
                    } == true) {
                    listener?.onOutsideAppPresented()
                }
                // Both listener notifications must come before cleanup, which nulls view and
                // listener.
                if (view != null) {
                    listener?.onPresented()
                }

                view?.close()
                cleanup()
            }

            BrowserEvent.NavigationEvent -> {
                view?.close()
                cleanup()
            }


            is BrowserEvent.DismissEvent -> {
                view?.close()
                cleanup()
            }

            is BrowserEvent.LaunchActivityEvent -> {
                // Without a context the event is dropped and no activity starts.
                val currentContext = context ?: return
                val intent = Intent(currentContext, HyprMXBrowserActivity::class.java)
                intent.putExtra("placementName", placementName)
                intent.putExtra("baseAdId", baseAdId)
                // Needed because the stored context is not necessarily an Activity, and starting
                // an activity from another context requires a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try {
                    // The listener hears onActivityLaunched only when startActivity returns
                    // normally; an exception is logged and the listener is not told.
                    startActivity(currentContext, intent)
                    val currentListener = listener ?: return
                    currentListener.onActivityLaunched()
                } catch (e: Exception) {
                    HyprMXLog.d("Could not launch activity")
                }
            }

            else -> {
                // no-op
            }
        }
    }

    override fun initView() {
        view?.setBackVisible(false)
        view?.setForwardVisible(false)
        view?.setTitleText("")
        view?.setCloseVisible(true)
    }

    override fun attachView(view: LifecycleEvent?) {
        // A non-null argument that is not a BrowserView throws ClassCastException here; null
        // simply detaches the view.
        this.view = view as BrowserView?
    }

    /**
     * Not gated by actionStarted, so close always works; the view closes at once while onClose is
     * published asynchronously, and no cleanup happens here.
     */
    override fun onCloseClicked() {
        launch {
            publishEvent(
                eventName = "onClose"
            )
        }
        view?.close()
    }

    override fun onShareSheetClicked() {
        // Same gate as the other tap handlers: a tap is dropped while an earlier one is waiting
        // for a ControlsEvent or ShareEvent.
        if (actionStarted) {
            return
        } else {
            actionStarted = true
            launch {
                publishEvent(
                    eventName = "onSharePressed"
                )
            }
        }
    }

    override fun onNavigateForwardClicked() {
        if (actionStarted) {
            return
        } else {
            actionStarted = true
            launch {
                publishEvent(
                    eventName = "onNavigateForwardPressed"
                )
            }
        }
    }

    override fun onNavigateBackClicked() {
        if (actionStarted) {
            return
        } else {
            actionStarted = true
            launch {
                publishEvent(
                    eventName = "onNavigateBackPressed"
                )
            }
        }
    }

    /**
     * Published every time it is called, without the tap gate.
     */
    override fun onBrowserReady() {
        launch {
            publishEvent(
                eventName = "onBrowserReady"
            )
        }
    }

    override fun onPermissionResponse(granted: Boolean, permissionId: Int) {
        HyprMXLog.d("onPermissionResponse - $permissionId")
        // The result goes out as a map, for example granted true and permissionId 7 for request
        // code 7.
        launch {
            eventPublisher.publishEvent(
                eventName = "permissionResponse",
                map = mapOf(
                    "granted" to granted,
                    "permissionId" to permissionId
                )
            )
        }
    }

    override fun setContext(context: Context?) {
        this.context = context
    }

    override fun setListener(listener: PresentationListener?) {
        this.listener = listener
    }

    /**
     * The system back press shares the tap lock with the on-screen navigation buttons.
     */
    override fun onBackPressed() {
        if (actionStarted) {
            return
        } else {
            actionStarted = true
            launch {
                publishEvent(
                    eventName = "onBackPressed"
                )
            }
        }
    }

    companion object {
        // Logs the call through SafeDK before starting the activity; a null intent is ignored.
        @JvmStatic
        fun startActivity(context: Context, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            context.startActivity(intent)
        }
    }
}
