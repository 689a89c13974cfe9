/*
 * Routes JSON messages posted from the JS engine into four typed event streams, one per presenter
 * topic, and lets Kotlin callers observe each stream by placement name. Construction builds four
 * EventBus instances that share the engine and scope, then registers this object in the engine so
 * scripts can call postUpdate. postUpdate launches a coroutine that picks the bus whose scriptName
 * equals the topic and hands it the placement, instance id and raw JSON. Each bus is built with
 * one of the nested parser objects, which turn that JSON into a typed event or an InvalidEvent,
 * and the observe methods return the flow a bus holds for a placement.
 */
package app.data

import banner.presenter.AppJsEventFactory
import banner.presenter.BannerEvent
import banner.presenter.DisplayErrorEventFactory
import banner.presenter.OpenOutsideApplicationFactory
import banner.presenter.ShowCalendarEventFactory
import banner.presenter.ShowHyprMxBrowserFactory
import banner.presenter.ShowNativeBrowserFactory
import banner.presenter.StorePictureEventFactory
import com.hyprmx.android.sdk.annotation.RetainMethodSignature
import com.hyprmx.android.sdk.utility.HyprMXLog
import fullscreen.JsInterfaceAppJsEventFactory
import fullscreen.JsInterfaceCaptureImageFactory
import fullscreen.JsInterfaceCreateCalendarEventFactory
import fullscreen.JsInterfaceDisplayErrorFactory
import fullscreen.JsInterfaceEvent
import fullscreen.JsInterfaceOpenOutsideApplicationFactory
import fullscreen.JsInterfacePermissionRequestFactory
import fullscreen.JsInterfaceShowHyprMxBrowserFactory
import fullscreen.JsInterfaceShowNativeBrowserFactory
import fullscreen.JsInterfaceStorePictureFactory
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.r_2
import kotlinx.coroutines.launch
import org.json.JSONObject
import overlay.BrowserBackEventFactory
import overlay.BrowserCalendarEventFactory
import overlay.BrowserDismissEventFactory
import overlay.presenter.BrowserEvent
import overlay.BrowserOpenExternalEventFactory
import overlay.BrowserShareFilesEventFactory
import overlay.BrowserUnknownJsEventFactory
import data.store.DataStore
import app.webview.EventParser
import app.webview.WebViewEvent

/**
 * jsEngine is used only during construction, passed to each bus and given this object, while scope
 * is kept as a field because postUpdate launches into it.
 */
class EventBus2(
    jsEngine: DataStore,
    private val scope: CoroutineScope
) : AdDataSource, CoroutineScope {

    /**
     * Each bus pairs a topic string with the parser for its event type; all four share the same
     * engine and scope.
     */
    private val bannerFlow = EventBus<BannerEvent>("EVENT_TOPIC.BANNER_PRESENTER", BannerEventParser, jsEngine, scope)
    private val webViewFlow = EventBus<WebViewEvent>("EVENT_TOPIC.WEB_VIEW_PRESENTER", WebViewEventParser, jsEngine, scope)
    private val browserFlow = EventBus<BrowserEvent>("EVENT_TOPIC.HYPRMX_BROWSER_PRESENTER", BrowserEventParser, jsEngine, scope)
    private val fullscreenFlow = EventBus<JsInterfaceEvent>("EVENT_TOPIC.FULLSCREEN_AD_PRESENTER", FullscreenEventParser, jsEngine, scope)

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so the four buses
     * above already exist when this object is handed to the engine and a script can call
     * postUpdate.
     */
    init {
        // Exposes this bus to the JS engine under the name the scripts use
        jsEngine.putValue(this, "HYPREventBus")
    }

    /**
     * Each observer returns the flow its bus holds for the placement: offers give banner events,
     * banners give browser events, assets give web view events and placements give fullscreen
     * events.
     */
    override fun observeOffers(placementName: String): r_2<BannerEvent> = bannerFlow.getFlow(placementName)
    override fun observeBanners(placementName: String): r_2<BrowserEvent> = browserFlow.getFlow(placementName)
    override fun observeAssets(placementName: String): r_2<WebViewEvent> = webViewFlow.getFlow(placementName)
    override fun observePlacements(placementName: String): r_2<JsInterfaceEvent> = fullscreenFlow.getFlow(placementName)

    /**
     * Fixed keys are checked in order, so when a message holds several of them the first listed
     * wins; anything else goes through the helper chain, where the first non-null result is used.
     */
    object BannerEventParser : (String, String) -> BaseEvent {
        override fun invoke(id: String, data: String): BaseEvent {
            val decoded = try {
                val json = JSONObject(data)
                // When every helper returns null the result is an InvalidEvent whose message is
                // the raw data appended directly to "No matching events found", with no separator.
                when {
                    json.has("loadAdSuccess") -> BannerEvent.LoadAdSuccess(id)
                    // For example {"loadAdFailure":{"error":"timeout"}} gives LoadAdFailure(id,
                    // "timeout"), while {"loadAdFailure":{}} makes getString throw and ends as an
                    // InvalidEvent from the catch below.
                    json.has("loadAdFailure") -> BannerEvent.LoadAdFailure(
                        id,
                        json.getJSONObject("loadAdFailure").getString("error")
                    )
                    json.has("onAdClicked") -> BannerEvent.AdClicked(id)
                    json.has("notifyAdClosed") -> BannerEvent.AdClosed(id)
                    else -> parseShowHyprMxBrowser(id, json, ShowHyprMxBrowserFactory.instance)
                        ?: parseShowNativeBrowser(id, json, ShowNativeBrowserFactory.instance)
                        ?: parseOpenOutsideApplication(id, json, OpenOutsideApplicationFactory.instance)
                        ?: parseCreateCalendarEvent(id, json, ShowCalendarEventFactory.instance)
                        ?: parseStorePicture(id, json, StorePictureEventFactory.instance)
                        ?: parseAppJsEvent(id, json, AppJsEventFactory.instance)
                        ?: parseDisplayError(id, json, DisplayErrorEventFactory.instance)
                        ?: BaseEvent.InvalidEvent(id, "No matching events found" + data)
                }
            } catch (exception: Exception) {
                // Malformed JSON, a missing nested key or any exception from the helpers lands
                // here, so no Exception escapes the parser; the event carries the exception's
                // message, or an empty string when it has none.
                BaseEvent.InvalidEvent(id, exception.localizedMessage ?: "")
            }

            return decoded
        }
    }

    /**
     * There is no try block here, unlike the other parsers, so the result on bad input is whatever
     * EventParser.parse does.
     */
    object WebViewEventParser : (String, String) -> WebViewEvent {
        override fun invoke(id: String, data: String): WebViewEvent = EventParser.parse(id, data)
    }

    /**
     * Same shape as the banner parser: fixed keys in order, then a helper chain, then
     * InvalidEvent, with every Exception turned into an InvalidEvent.
     */
    object BrowserEventParser : (String, String) -> BaseEvent {
        override fun invoke(id: String, data: String): BaseEvent {
            val decoded = try {
                val json = JSONObject(data)
                when {
                    json.has("closeBrowser") -> BrowserEvent.CloseEvent(id)
                    // All three fields are required; a missing enableBack, enableForward or title
                    // throws and the message becomes an InvalidEvent.
                    json.has("navigationViewChange") -> {
                        val enableBack = json.getJSONObject("navigationViewChange").getBoolean("enableBack")
                        val enableForward = json.getJSONObject("navigationViewChange").getBoolean("enableForward")
                        val title = json.getJSONObject("navigationViewChange").getString("title")
                        BrowserEvent.ControlsEvent(id, enableBack, enableForward, title)
                    }
                    json.has("openShareSheet") -> {
                        val shareSheetData = json.getJSONObject("openShareSheet").getString("data")
                        BrowserEvent.ShareEvent(id, shareSheetData)
                    }
                    json.has("presentBrowserView") -> BrowserEvent.LaunchActivityEvent(id)
                    // The url sits in a data object nested inside the state change, so
                    // {"presentationStateChange":{"from":"a","to":"b","data":{"url":"u"}}} gives
                    // PresentationStateEvent(id, "a", "b", "u"), and a message without data
                    // throws.
                    json.has("presentationStateChange") -> {
                        val from = json.getJSONObject("presentationStateChange").getString("from")
                        val to = json.getJSONObject("presentationStateChange").getString("to")
                        val url = json.getJSONObject("presentationStateChange").getJSONObject("data").getString("url")
                        BrowserEvent.PresentationStateEvent(id, from, to, url)
                    }
                    else -> parseCaptureImage(id, json, BrowserBackEventFactory.instance)
                        ?: parsePermissionRequest(id, json, BrowserShareFilesEventFactory.instance)
                        ?: parseAppJsEvent(id, json, BrowserUnknownJsEventFactory.instance)
                        ?: parseCreateCalendarEvent(id, json, BrowserCalendarEventFactory.instance)
                        ?: parseStorePicture(id, json, BrowserOpenExternalEventFactory.instance)
                        ?: parseDisplayError(id, json, BrowserDismissEventFactory.instance)
                        ?: BaseEvent.InvalidEvent(id, "No matching events found" + data)
                }
            } catch (exception: Exception) {
                BaseEvent.InvalidEvent(id, exception.localizedMessage ?: "")
            }

            return decoded
        }
    }

    /**
     * Returns the try expression directly; key order, helper chain and error handling match the
     * other two JSON parsers.
     */
    object FullscreenEventParser : (String, String) -> BaseEvent {
        override fun invoke(id: String, data: String): BaseEvent {
            return try {
                val json = JSONObject(data)
                when {
                    json.has("webViewLoadStarted") -> JsInterfaceEvent.WebViewLoadStarted(
                        id,
                        json.getJSONObject("webViewLoadStarted").getString("url")
                    )
                    json.has("webViewLoadFinished") -> JsInterfaceEvent.WebViewLoadFinished(
                        id,
                        json.getJSONObject("webViewLoadFinished").getString("url")
                    )
                    json.has("webViewError") -> {
                        val message = json.getJSONObject("webViewError").getString("message")
                        // Unlike the getString calls around it, optInt does not throw: a missing
                        // or non-numeric code becomes 0 and a numeric string such as "404" becomes
                        // 404, while a missing message or url still throws.
                        val code = json.getJSONObject("webViewError").optInt("code")
                        val url = json.getJSONObject("webViewError").getString("url")
                        JsInterfaceEvent.WebViewError(id, message, code, url)
                    }
                    json.has("catalogFrameReload") -> {
                        val url = json.getJSONObject("catalogFrameReload").getString("url")
                        val params = json.getJSONObject("catalogFrameReload").getString("params")
                        val query = json.getJSONObject("catalogFrameReload").getString("query")
                        JsInterfaceEvent.CatalogFrameReload(id, url, params, query)
                    }
                    json.has("setRecoveryParams") -> JsInterfaceEvent.SetRecoveryParams(
                        id,
                        json.getJSONObject("setRecoveryParams").getString("params")
                    )
                    // Both booleans are required, so {"setClosable":{"isClosable":true}} throws on
                    // disableDialog and yields an InvalidEvent.
                    json.has("setClosable") -> {
                        val isClosable = json.getJSONObject("setClosable").getBoolean("isClosable")
                        val disableDialog = json.getJSONObject("setClosable").getBoolean("disableDialog")
                        JsInterfaceEvent.SetClosable(id, isClosable, disableDialog)
                    }
                    else -> parseAppJsEvent(id, json, JsInterfaceAppJsEventFactory.instance)
                        ?: parseShowHyprMxBrowser(id, json, JsInterfaceShowHyprMxBrowserFactory.instance)
                        ?: parseShowNativeBrowser(id, json, JsInterfaceShowNativeBrowserFactory.instance)
                        ?: parseOpenOutsideApplication(id, json, JsInterfaceOpenOutsideApplicationFactory.instance)
                        ?: parseCreateCalendarEvent(id, json, JsInterfaceCreateCalendarEventFactory.instance)
                        ?: parseStorePicture(id, json, JsInterfaceStorePictureFactory.instance)
                        ?: parseCaptureImage(id, json, JsInterfaceCaptureImageFactory.instance)
                        ?: parsePermissionRequest(id, json, JsInterfacePermissionRequestFactory.instance)
                        ?: parseDisplayError(id, json, JsInterfaceDisplayErrorFactory.instance)
                        ?: BaseEvent.InvalidEvent(id, "No matching events found" + data)
                }
            } catch (exception: Exception) {
                BaseEvent.InvalidEvent(id, exception.localizedMessage ?: "")
            }
        }
    }

    /**
     * Borrowing the given scope's context ties every launch in postUpdate to that scope, so
     * cancelling the scope also cancels updates not yet delivered.
     */
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    @RetainMethodSignature
    override fun postUpdate(topic: String, placementName: String, instanceId: String, data: String): Boolean {
        // The work runs later in the scope, so true is returned before any bus sees the data and
        // whether or not the topic matches; if the scope is already cancelled the body does not
        // run.
        launch {
            HyprMXLog.d("postUpdate for $topic and placement $placementName with data $data")

            // The topic is compared with each bus's scriptName in declaration order; an unknown
            // topic is only logged and the message is dropped.
            when (topic) {
                bannerFlow.scriptName -> bannerFlow.postUpdate(placementName, instanceId, data)
                webViewFlow.scriptName -> webViewFlow.postUpdate(placementName, instanceId, data)
                browserFlow.scriptName -> browserFlow.postUpdate(placementName, instanceId, data)
                fullscreenFlow.scriptName -> fullscreenFlow.postUpdate(placementName, instanceId, data)

                else -> HyprMXLog.d("Could not find flow for topic $topic and placement $placementName")
            }
        }

        return true
    }
}
