/*
 * Connects an Android WebView to an event publisher on the script side. WebView callbacks are
 * forwarded as named events with argument maps, mostly from coroutines launched on the injected
 * scope, and commands come back as WebViewEvent objects that onEvent turns into calls on the
 * attached view. Most interface members simply delegate to the publisher, URL filter, lifecycle
 * handler and collector passed to the constructor. Two pieces of state link calls across time: the
 * open file-chooser callback, settled by ImageCapturedEvent, and the pending permission requests
 * keyed by id, settled by PermissionResponseEvent. Once cleanup sets the view to null, view
 * commands do nothing.
 */
package app.webview

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Build
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.annotation.RequiresApi
import app.data.EventListener
import app.data.LoadCallback
import app.lifecycle.LifecycleHandler
import app.utils.NavigationResult
import app.utils.UrlFilter
import com.hyprmx.android.sdk.utility.HyprMXLog
import data.store.DataStore
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import presentation.EventPublisher
import presentation.RebindScripts

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
class WebViewPresenter(
    private var view: PresenterView?,
    private val placementName: String,
    private var baseViewModelIdentifier: String,
    webviewFlow: Flow<WebViewEvent>,
    private val jsEngine: DataStore,
    private val scope: CoroutineScope,
    private val eventPublisher: EventPublisher,
    private val urlFilter: UrlFilter,
    private val lifecycleHandler: LifecycleHandler,
    private val filteredCollector: LoadCallback<WebViewEvent>
) :
    WebViewContract,
    EventPublisher,
    UrlFilter,
    LifecycleHandler,
    LoadCallback<WebViewEvent>,
    EventListener<WebViewEvent>,
    CoroutineScope {

    /**
     * Kotlin runs this block before the property initializers declared below it, so it must not
     * touch those fields synchronously. It first registers this presenter as the collector's
     * listener under the publisher's identifier, then fetches the configuration string, which is
     * cast to String and throws on null or another type.
     */
    init {
        onLoaded(this, identifier)
        launch {
            val result = publishEvent("getWebViewConfigurationString", null) as String
            val event = EventParser.parse(baseViewModelIdentifier, result)
            // The parsed event is delivered on Main because onEvent calls the view.
            withContext(Dispatchers.Main) {
                onEvent(event)
            }
        }
    }

    /**
     * Holds the callback from the latest onShowFileChooser until an ImageCapturedEvent answers it,
     * so at most one chooser is open at a time.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Ids start at 0 and grow by one for each permission request.
     */
    private var nextPermissionId = 0
    private val pendingPermissionRequests: MutableMap<Int, PermissionRequest> = mutableMapOf()

    /**
     * Every launch in this class uses the injected scope's context, so it runs on that scope's
     * dispatcher and is cancelled when that scope is cancelled.
     */
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    override val identifier: String
        get() = eventPublisher.identifier

    /**
     * Unlike publishEvent, this returns the handler's answer at once, so it is used where a
     * decision is needed before returning to the WebView, as in alerts and file choosers.
     */
    override fun dispatchEvent(eventName: String, args: Map<String, Any?>?): Any? {
        return eventPublisher.dispatchEvent(eventName, args)
    }

    override suspend fun publishEvent(eventName: String?, args: Map<String, Any?>?): Any? {
        return eventPublisher.publishEvent(eventName, args)
    }

    override fun onLoaded(eventListener: EventListener<WebViewEvent>, identifier: String?) {
        filteredCollector.onLoaded(eventListener, identifier)
    }

    override fun release() {
        filteredCollector.release()
    }

    override fun handleUrl(url: String) {
        urlFilter.handleUrl(url)
    }

    /**
     * Always returns null, so the WebView loads every request itself. The event is only reported
     * from a coroutine, and its result is discarded.
     */
    override fun shouldInterceptRequest(
        url: String,
        scheme: String?,
        isMainFrame: Boolean
    ): WebResourceResponse? {
        launch {
            dispatchEvent(
                "shouldInterceptRequest",
                mapOf(
                    "url" to url,
                    "isMainFrame" to isMainFrame,
                    "scheme" to scheme
                )
            )
        }
        return null
    }

    override fun onReceivedError(
        description: String,
        errorCode: String,
        url: String
    ) {
        launch {
            eventPublisher.publishEvent(
                "onReceivedError",
                mapOf(
                    "errorMessage" to description,
                    "errorCode" to errorCode,
                    "url" to url
                )
            )
        }
    }

    /**
     * The mime-type overload is used for downloads, and the gesture overload below is used for
     * in-page navigation.
     */
    override fun filterUrl(url: String, mimeType: String): NavigationResult =
        urlFilter.filterUrl(url, mimeType)

    override fun filterUrl(url: String, isUserGesture: Boolean): NavigationResult =
        urlFilter.filterUrl(url, isUserGesture)

    override suspend fun waitForPublisher() {
        eventPublisher.waitForPublisher()
    }

    override fun notifyLifecycle(eventName: String) {
        lifecycleHandler.notifyLifecycle(eventName)
    }

    /**
     * Every message is published, but pageReady also reaches the view directly and without waiting
     * for the publish.
     */
    override fun onJsMessage(methodName: String, message: String?) {
        HyprMXLog.d("onJSMessage($methodName, $message")
        launch {
            eventPublisher.publishEvent(
                "onJSMessage",
                mapOf("name" to methodName, "body" to message)
            )
        }
        if (methodName == "pageReady") {
            view?.onPageReady()
        }
    }

    /**
     * Stores the new identifier and then runs the script built from the placement, the new
     * identifier and the publisher identifier through jsEngine.
     */
    override fun rebind(baseAdIdentifier: String) {
        HyprMXLog.d("HyprMXWebVIew rebound from $baseViewModelIdentifier to $baseAdIdentifier")
        baseViewModelIdentifier = baseAdIdentifier
        jsEngine.readValue(
            RebindScripts.build(
                placementName,
                baseAdIdentifier,
                eventPublisher.identifier
            )
        )
    }

    override fun onSizeChanged(width: Float, height: Float) {
        launch {
            eventPublisher.publishEvent(
                "webViewSizeChange",
                mapOf(
                    "height" to height,
                    "width" to width
                )
            )
        }
    }

    /**
     * New windows are not opened; their URL is passed to handleUrl instead.
     */
    override fun onCreateWindow(url: String) {
        HyprMXLog.d("onCreateWindow $url")
        handleUrl(url)
    }

    override fun onJavaScriptAlert(
        showCancel: Boolean,
        url: String,
        message: String,
        jsResult: JsResult
    ): Boolean {
        // The cast throws if the handler returns null or a non-Boolean.
        val shouldAllowAlert = dispatchEvent(
            "javaScriptAlertAttempt",
            mapOf(
                "url" to url,
                "message" to message,
                "showCancel" to showCancel
            )
        ) as Boolean
        if (shouldAllowAlert) {
            view?.showAlert(showCancel, message, jsResult)
        } else {
            // A refused dialog must still settle the JsResult, or the page's script stays blocked.
            // For a confirm dialog (showCancel true), cancel makes it return false, and a plain
            // alert is just confirmed.
            if (showCancel) {
                jsResult.cancel()
            } else {
                jsResult.confirm()
            }
        }
        // Returning true tells the WebView that this code handled the dialog, so it shows no
        // default one.
        return true
    }

    /**
     * Each branch maps one command to the view. After cleanup the view is null, so view commands
     * become no-ops.
     */
    override fun onEvent(event: WebViewEvent) {
        when (event) {
            is ExecuteScriptsEvent -> {
                event.scripts.forEach { view?.executeScript(it) }
            }
            is LoadDataEvent -> {
                view?.loadData(event.url, event.data, event.mimeType, event.encoding)
                launch {
                    // Reported once loadData has been issued, not when the page finishes loading.
                    publishEvent("onLoadData")
                }
            }
            is LoadUrlEvent -> {
                view?.loadUrl(event.url, event.headers)
            }
            is NavigateBackEvent -> {
                view?.navigateBack()
            }
            is NavigateForwardEvent -> {
                view?.navigateForward()
            }
            is PermissionResponseEvent -> {
                // Removing the request before answering it means each id is answered at most once.
                // An unknown or repeated id gives null, and both calls are then skipped.
                val pendingRequest = pendingPermissionRequests.remove(event.permissionId)
                // Both Exception and Error are caught, so a failing grant or deny is only logged.
                try {
                    if (event.granted) {
                        // All originally requested resources are granted; no subset can be chosen.
                        pendingRequest?.grant(pendingRequest.resources)
                    } else {
                        pendingRequest?.deny()
                    }
                } catch (e: Exception) {
                    HyprMXLog.e("Exception while adjusting permissions: ${e.localizedMessage}")
                } catch (e: Error) {
                    HyprMXLog.e("Error while adjusting permissions: ${e.localizedMessage}")
                }
            }
            is AddJavascriptInterfaceEvent -> {
                view?.addJavascriptInterface()
            }
            is RemoveJavascriptInterfaceEvent -> {
                view?.removeJavascriptInterface()
            }
            is PauseJavascriptEvent -> {
                view?.pauseJavascript()
            }
            is ResumeJavascriptEvent -> {
                view?.resumeJavascript()
            }
            is ImageCapturedEvent -> {
                // A blank path hands null to the callback, which the WebView treats as no file
                // chosen.
                if (event.url.isBlank()) {
                    HyprMXLog.d("Image capture returned with empty path.")
                    filePathCallback?.onReceiveValue(null)
                } else {
                    filePathCallback?.onReceiveValue(arrayOf(Uri.parse(event.url)))
                }
                // Cleared so a later capture event cannot call the same callback twice.
                filePathCallback = null
            }
            is WebViewConfigUpdateEvent -> {
                view?.updateConfig(
                    scrollable = event.scrollable,
                    bounceEnabled = event.bounceEnabled,
                    allowPinchGesture = event.allowPinchGesture,
                    linkPreview = event.linkPreview,
                    javascriptEnabled = event.javascriptEnabled,
                    domStorageEnabled = event.domStorageEnabled,
                    loadWithOverviewMode = event.loadWithOverviewMode,
                    useWideViewPort = event.useWideViewPort,
                    displayZoomControls = event.displayZoomControls,
                    builtInZoomControls = event.builtInZoomControls,
                    supportMultiWindow = event.supportMultiWindow,
                    bgColor = event.backgroundColor,
                    customUserAgent = event.customUserAgent,
                    playbackRequiresUserGesture = event.playbackRequiresUserAction
                )
            }
        }
    }

    /**
     * Releasing the collector first stops further commands. The wait runs in a coroutine that
     * cleanup does not await, so it returns at once.
     */
    override fun cleanup() {
        filteredCollector.release()

        launch {
            eventPublisher.waitForPublisher()
        }

        view = null
    }

    override fun onDownloadStart(
        url: String,
        userAgent: String,
        contentDisposition: String,
        mimetype: String,
        contentLength: Long
    ) {
        HyprMXLog.d("onDownloadStart $url with type $mimetype")
        // Only a redirect result has any effect; for every other result the download is left
        // alone.
        val result = filterUrl(url, mimetype)
        if (result is NavigationResult.RedirectedNavigation) {
            view?.loadUrl(result.url, null)
        }
    }

    /**
     * The crash is published in the background, while the view is told at once.
     */
    override fun onRenderProcessGone() {
        HyprMXLog.e("onRenderProcessGone - The webview has reported a crash")
        launch {
            publishEvent("onWebViewCrash")
        }
        view?.showCrash()
    }

    /**
     * Returning false lets the WebView load the URL itself, so only AllowedNavigation proceeds.
     * Blocked and open-outside results stop the load, and a redirect loads the new URL in place of
     * the old one.
     */
    override fun shouldOverrideUrlLoading(url: String, hasGesture: Boolean): Boolean {
        return when (val result = filterUrl(url, hasGesture)) {
            NavigationResult.AllowedNavigation -> {
                false
            }
            NavigationResult.BlockedNavigation,
            NavigationResult.OpenOutsideNavigation -> {
                true
            }
            is NavigationResult.RedirectedNavigation -> {
                view?.loadUrl(result.url, null)
                true
            }
        }
    }

    override fun onHistoryChanged(
        canNavigateBack: Boolean,
        canNavigateForward: Boolean,
        currentIndex: Int,
        currentUrl: String?,
        currentHost: String?,
        currentTitle: String?,
        history: List<String>
    ) {
        // The history list is turned into an array before publishing; the other values pass
        // through unchanged.
        launch {
            eventPublisher.publishEvent(
                "onHistoryChanged",
                mapOf(
                    "canNavigateBack" to canNavigateBack,
                    "canNavigateForward" to canNavigateForward,
                    "currentIndex" to currentIndex,
                    "currentUrl" to currentUrl,
                    "currentHost" to currentHost,
                    "currentTitle" to currentTitle,
                    "history" to history.toTypedArray()
                )
            )
        }
    }

    override fun onPageStarted(url: String) {
        launch {
            eventPublisher.publishEvent(
                "onPageStarted",
                mapOf("url" to url)
            )
        }
    }

    override fun onPageFinished(url: String) {
        launch {
            eventPublisher.publishEvent(
                "onPageFinished",
                mapOf("url" to url)
            )
        }
    }

    /**
     * The earlier callback is answered with null before being replaced, so it is not left
     * unanswered. Returning true tells the WebView this callback will be answered later through
     * ImageCapturedEvent.
     */
    @SuppressLint("NewApi")
    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: WebChromeClient.FileChooserParams
    ): Boolean {
        HyprMXLog.d("onShowFileChooser")
        this.filePathCallback?.onReceiveValue(null)
        this.filePathCallback = filePathCallback
        val shouldOpenImageCapture = dispatchEvent(
            "openFileChooser",
            mapOf(
                "acceptTypes" to fileChooserParams.acceptTypes
            )
        ) as Boolean

        return shouldOpenImageCapture
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onPermissionRequest(request: PermissionRequest) {
        // The id and the map entry are assigned inside the coroutine, on the scope's dispatcher,
        // rather than on the WebView's calling thread.
        launch {
            // The request is kept under its id until a PermissionResponseEvent answers it.
            val permissionId = nextPermissionId++
            pendingPermissionRequests[permissionId] = request
            eventPublisher.publishEvent(
                "permissionRequest",
                mapOf(
                    "permissions" to request.resources,
                    "permissionId" to permissionId
                )
            )
            // The id is advanced before publishEvent suspends, so each request keeps its own id.
        }
    }
}
