/*
 * Turns a JSON command string into a typed WebViewEvent for the given id. Top-level keys are
 * tested in a fixed order, and the first key present picks the event, so a payload holding both
 * "loadUrl" and "navigateBack" becomes a LoadUrlEvent. Any exception thrown while reading required
 * fields is caught and returned as an ErrorEvent. A payload with no known key also yields an
 * ErrorEvent, with the raw data appended to the message.
 */
package app.webview

import app.data.BaseEvent
import app.utils.JsonUtils

import org.json.JSONObject

internal object EventParser {
    fun parse(id: String, data: String): BaseEvent {
        try {
            val jsonData: JSONObject = JSONObject(data)

            // Expects {"scriptExecution": {"batch": [...]}}. A missing "batch" or a non-array
            // value throws and ends in the catch below.
            if (jsonData.has("scriptExecution")) {
                val batchArray = jsonData.getJSONObject("scriptExecution")
                val batchJSONArray = batchArray.getJSONArray("batch")
                // Copies the batch in its original order. An empty batch gives an empty array, not
                // an error.
                val scripts = Array(batchJSONArray.length()) {
                    batchJSONArray.getString(it)
                }

                return WebViewEvent.ExecuteScriptsEvent(id, scripts)
            }

            else if (jsonData.has("permissionResponse")) {
                // Both "permissionId" and "granted" are required. The constructor takes granted
                // before permissionId, which is the reverse of the read order.
                val permissionId: Int = jsonData.getJSONObject("permissionResponse").getInt("permissionId")
                val accepted: Boolean = jsonData.getJSONObject("permissionResponse").getBoolean("granted")
                return WebViewEvent.PermissionResponse(id, accepted, permissionId)
            }

            else if (jsonData.has("loadUrl")) {
                val url: String = jsonData.getJSONObject("loadUrl").getString("url")
                // Only "userAgent" is optional here. LoadUrlEvent accepts null for it, while "url"
                // must be present.
                val userAgent: String? = JsonUtils.optStringOrNull(jsonData.getJSONObject("loadUrl"), "userAgent")
                return WebViewEvent.LoadUrlEvent(id, url, userAgent)
            }

            else if (jsonData.has("loadData")) {
                val data: String = jsonData.getJSONObject("loadData").getString("data")
                val baseUrl: String = jsonData.getJSONObject("loadData").getString("url")
                val mimeType: String = jsonData.getJSONObject("loadData").getString("mimeType")
                val encoding: String = jsonData.getJSONObject("loadData").getString("encoding")
                // The constructor takes the base URL before the data, so the argument order
                // differs from the order the fields are read.
                return WebViewEvent.LoadDataEvent(id, baseUrl, data, mimeType, encoding)
            }

            else if (jsonData.has("navigateBack")) {
                // For this key and the five after it, the value is never read. The key's presence
                // alone selects the event.
                return WebViewEvent.NavigateBack(id)
            }

            else if (jsonData.has("navigateForward")) {
                return WebViewEvent.NavigateForward(id)
            }

            else if (jsonData.has("addJavascriptInterface")) {
                return WebViewEvent.AddJavascriptInterface(id)
            }

            else if (jsonData.has("removeJavascriptInterface")) {
                return WebViewEvent.RemoveJavascriptInterface(id)
            }

            else if (jsonData.has("pauseJSExecution")) {
                return WebViewEvent.PauseJavascriptExecution(id)
            }

            else if (jsonData.has("resumeJSExecution")) {
                return WebViewEvent.ResumeJavascriptExecution(id)
            }

            else if (jsonData.has("imageCaptured")) {
                val url: String = jsonData.getJSONObject("imageCaptured").getString("url")
                return WebViewEvent.ImageCaptured(id, url)
            }

            else if (jsonData.has("updateWebViewConfig")) {
                // All fifteen fields are required. If any one is missing or has the wrong type,
                // the whole update becomes an ErrorEvent, and no partial config is produced.
                val updateData: JSONObject = jsonData.getJSONObject("updateWebViewConfig")
                val scrollable = updateData.getBoolean("isWebViewScrollable")
                val bounceEnabled = updateData.getBoolean("isWebViewScrollBounceEnabled")
                val allowPinchGesture = updateData.getBoolean("allowsPinchGesture")
                val linkPreview = updateData.getBoolean("allowsLinkPreview")
                val jsEnabled = updateData.getBoolean("javaScriptEnabled")
                val domStorageEnabled = updateData.getBoolean("domStorageEnabled")
                val loadWithOverviewMode = updateData.getBoolean("loadWithOverviewMode")
                val useWideViewPort = updateData.getBoolean("useWideViewPort")
                val displayZoomControls = updateData.getBoolean("displayZoomControls")
                val builtInZoomControls = updateData.getBoolean("builtInZoomControls")
                val supportsMultipleWindows = updateData.getBoolean("supportsMultipleWindows")
                val alpha = updateData.getString("alpha")
                val backgroundColor = updateData.getString("backgroundColor")
                val customUserAgent = updateData.getString("customUserAgent")
                val playbackRequiresUserAction = updateData.getBoolean("playbackRequiresUserAction")
                // The colour argument is alpha and backgroundColor joined with alpha first, so
                // "80" and "FF0000" pass "80FF0000".
                return WebViewEvent.WebViewConfigUpdate(
                    id,
                    scrollable,
                    bounceEnabled,
                    allowPinchGesture,
                    linkPreview,
                    jsEnabled,
                    domStorageEnabled,
                    loadWithOverviewMode,
                    useWideViewPort,
                    displayZoomControls,
                    builtInZoomControls,
                    supportsMultipleWindows,
                    alpha + backgroundColor,
                    customUserAgent,
                    playbackRequiresUserAction
                )
            }
        } catch (e: Exception) {
            // A null localizedMessage becomes an empty message, so the error event still carries
            // the id.
            return BaseEvent.ErrorEvent(id, e.localizedMessage ?: "")
        }
        // Reached only when parsing succeeded but none of the known keys was present.
        return BaseEvent.ErrorEvent(id, "No matching events found$data")
    }
}
