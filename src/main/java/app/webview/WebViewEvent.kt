/*
 * Defines the sealed set of events that EventParser can return, each passing its id to BaseEvent.
 * Most subclasses are data classes, so equality and copy work field by field. The exceptions are
 * ExecuteScriptsEvent and EmptyEvent, which are plain classes compared by identity. Because the
 * hierarchy is sealed, a `when` over WebViewEvent must cover every subclass listed here.
 */
package app.webview

import app.data.BaseEvent

internal sealed class WebViewEvent(id: String) : BaseEvent(id) {
    /**
     * Not a data class, so two instances with the same scripts are not equal.
     */
    class ExecuteScriptsEvent(id: String, val scripts: Array<String>) : WebViewEvent(id)
    data class LoadUrlEvent(
        val id: String,
        val url: String,
        val userAgent: String?
    ) : WebViewEvent(id)
    /**
     * url is the base URL for the loaded data, not a page to fetch.
     */
    data class LoadDataEvent(val id: String, val url: String, val data: String, val mimeType: String, val encoding: String) : WebViewEvent(id)
    data class NavigateBack(val id: String) : WebViewEvent(id)
    data class NavigateForward(val id: String) : WebViewEvent(id)
    data class AddJavascriptInterface(val id: String) : WebViewEvent(id)
    data class RemoveJavascriptInterface(val id: String) : WebViewEvent(id)
    data class PauseJavascriptExecution(val id: String) : WebViewEvent(id)
    data class ResumeJavascriptExecution(val id: String) : WebViewEvent(id)
    data class PermissionResponse(val id: String, val granted: Boolean, val permissionId: Int): WebViewEvent(id)
    data class ImageCaptured(val id: String, val url: String) : WebViewEvent(id)
    /**
     * backgroundColor holds the alpha and colour strings joined by the parser.
     */
    data class WebViewConfigUpdate(
        val id: String,
        val scrollable: Boolean,
        val bounceEnable: Boolean,
        val allowPinchGesture: Boolean,
        val linkPreview: Boolean,
        val javascriptEnabled: Boolean,
        val domStorageEnabled: Boolean,
        val loadWithOverviewMode: Boolean,
        val useWideViewPort: Boolean,
        val displayZoomControls: Boolean,
        val builtInZoomControls: Boolean,
        val supportMultiWindow: Boolean,
        val backgroundColor: String,
        val customUserAgent: String,
        val playbackRequiresUserAction: Boolean
    ) : WebViewEvent(id)
    class EmptyEvent : WebViewEvent("") {
        companion object {
            /**
             * A single shared instance, created when the companion is first accessed.
             */
            val EMPTY = EmptyEvent()
        }
    }
}
