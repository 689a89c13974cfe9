/*
 * Bridges calls from a JavaScript engine to native VAST caching, image caching and MRAID
 * preloading. The object registers itself with the data store when it is built. Most methods then
 * launch a coroutine in the injected scope, so the caller returns at once. resetVastCache blocks
 * until the cache reset finishes, and clearPreloadedMraid runs directly on the caller's thread.
 * VAST methods read and rewrite ad and asset records through cacheController, and
 * retrieveVastOffer reports back by sending a JavaScript call string to jsEngine.observeValue.
 * MRAID preloading keeps one presentation session per placement name in mraidController.sessions
 * and reuses it, or replaces it, when an offer arrives.
 */
package app.preload

import app.analytics.AdEventListener
import android.content.Context
import android.util.DisplayMetrics
import com.hyprmx.android.sdk.annotation.RetainMethodSignature
import com.hyprmx.android.sdk.utility.HyprMXLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import ad.model.Ad
import ad.model.MraidAd
import org.json.JSONObject
import data.store.DataStore
import app.utils.AsyncResult
import app.utils.DisplayUtils
import app.utils.ImageCache
import app.utils.JsonUtils
import brinotra.ParamEncoder

/**
 * Delegating CoroutineScope to the injected scope means every launch below runs in that scope's
 * context and ends when that scope is cancelled.
 */
internal class SessionConfig(
    private val jsEngine: DataStore,
    private val clientErrorController: AdEventListener,
    private val cacheController: CacheController,
    private val mraidController: SessionLogger,
    private val imageCacheManager: ImageCache,
    applicationContext: Context,
    displayMetrics: DisplayMetrics = applicationContext.resources.displayMetrics,
    private val width: Int = DisplayUtils.dpToPx(displayMetrics.widthPixels, applicationContext),
    private val height: Int = DisplayUtils.dpToPx(displayMetrics.heightPixels, applicationContext),
    coroutineScope: CoroutineScope
) : CoroutineScope by coroutineScope {

    init {
        // Registration happens at construction, so the engine can call these methods as soon as
        // the object exists.
        jsEngine.putValue(this, "HYPRCacheListener")
    }

    @Suppress("unused") // Called from the JS engine
    @RetainMethodSignature
    fun retrieveVastOffer(adToPreload: String) {
        // The JSON is parsed inside the coroutine, so a malformed string or a missing "id" throws
        // there rather than back to the engine.
        launch {
            val adJSON = JSONObject(adToPreload)
            val adId = adJSON.getString("id")

            val adRecord = cacheController.getAdRecord(adId)

            val vastTagURL = adJSON.optString("vast_tag_url")
            // optString gives an empty string when the key is absent. With no tag URL, or the same
            // URL as before, the record is neither changed nor written.
            if (vastTagURL.isNotEmpty() && vastTagURL != adRecord.url) {
                adRecord.url = vastTagURL
                cacheController.saveAdRecord(adId, adRecord)
            }

            val cachedVast = adRecord.toJsonString()
            // Both values are put into the script as raw JSON text, so the call receives them as
            // object literals.
            val webViewCall = "HYPRPreloadController.cachedVastOfferWithDirective($adJSON, $cachedVast)"
            jsEngine.observeValue(webViewCall)
        }
    }

    @Suppress("unused") // Called from the JS engine
    @RetainMethodSignature
    fun commitVastOffer(adState: String, adId: String) {
        HyprMXLog.d("commitVastOffer offerState=$adState adId=$adId")
        launch {
            val adRecord = cacheController.getAdRecord(adId)
            val newState = JSONObject(adState)
            // if this doesn't exist, we should bail.
            adRecord.identifier = newState.getString("identifier")

            adRecord.url = JsonUtils.getStringOrNull(newState, "url")
            adRecord.lastParseDate = JsonUtils.getStringOrNull(newState, "last_parse_date")
            // Both failure counts are required, so a missing one also ends the update before
            // anything is saved.
            adRecord.tagParseFailures = newState.getInt("tag_parse_failures")
            adRecord.tagDownloadFailures = newState.getInt("tag_download_failures")
            adRecord.vastJsonData = JsonUtils.getStringOrNull(newState, "vastJSONString")
            adRecord.mediaAssetUrl = JsonUtils.getStringOrNull(newState, "mediaAssetURL")

            // The asset is looked up in the record's own store by the new identifier. A null
            // mediaAssetURL leaves its URL unchanged, and a missing failure count resets it to 0.
            val assetRecord = adRecord.assetStore.findAsset(adRecord.identifier)
            if (assetRecord != null) {
                JsonUtils.getStringOrNull(newState, "mediaAssetURL")?.let {
                    assetRecord.assetUrl = it
                }
                assetRecord.assetCachingFailures = newState.optInt("media_download_failures", 0)
            }
            cacheController.saveAdRecord(adId, adRecord)

            // This second update targets the shared asset record keyed by the media URL. It only
            // runs when the new state carried a media URL.
            adRecord.mediaAssetUrl?.let { mediaAssetUrl ->
                val assetRecord = cacheController.getAssetRecord(mediaAssetUrl)
                val newAssetJSON = JSONObject(adState)
                assetRecord.assetCachingFailures = newAssetJSON.optInt("media_download_failures")

                JsonUtils.getStringOrNull(newAssetJSON, "mediaAssetURL")?.let {
                    assetRecord.assetUrl = it
                }

                cacheController.saveAssetRecord(mediaAssetUrl, assetRecord)
            }
        }
    }

    /**
     * Only the URL is used. Size, scale, enabled and margins have no effect on caching.
     */
    @Suppress("UNUSED_PARAMETER") // Width / Height values are ignored
    @RetainMethodSignature
    fun preloadUIImage(
        url: String,
        width: Int,
        height: Int,
        scale: Float?,
        enabled: Boolean?,
        marginX: Int?,
        marginY: Int?
    ) {
        launch {
            imageCacheManager.cacheImage(url)
        }
    }

    @Suppress("UNUSED_PARAMETER") // Width / Height values are ignored
    @RetainMethodSignature
    fun preloadPortraitImage(portraitUrl: String, width: Int, height: Int, enabled: Boolean?) {
        launch {
            imageCacheManager.cacheImage(portraitUrl)
        }
    }

    @RetainMethodSignature
    fun onMraidOfferToPreload(adJSONString: String, placementName: String, loadTime: Long, catalogFrameParams: String) {
        launch {
            // A parse result other than Success is dropped without any report. A Success whose
            // value is not an MraidAd throws on the cast.
            Ad.AdParser.instance.parse(adJSONString, isLocalCache = true, dataStore = clientErrorController).let { result ->
                if (result is AsyncResult.Success) {
                    val ad = result.value as MraidAd

                    var presentationSession = mraidController.sessions[placementName]
                    if (presentationSession != null) {
                        // When the same offer is already held, only the expiry is restarted, and
                        // the timeout is converted from seconds to milliseconds (for example 30
                        // becomes 30000). A different offer clears the old preload first.
                        if (presentationSession.mraidAd?.ad?.offerId() == ad.ad.offerId()) {
                            presentationSession.mraidAd?.let {
                                presentationSession.startExpirationTimer(it.ad.preloadTimeoutSeconds() * 1000)
                            } ?: return@launch
                            return@launch
                        } else {
                            mraidController.clearPreloadedAd(placementName, true)
                        }
                    }
                    presentationSession = mraidController.sessionFactory.create(
                        applicationContext = mraidController.applicationContext,
                        placementName = placementName,
                        loadTimeInMillis = loadTime,
                        dataStore = mraidController,
                        clientErrorController = mraidController.clientErrorController
                    )
                    // The session is stored before loading starts, so later calls for this
                    // placement find it.
                    mraidController.sessions[placementName] = presentationSession

                    HyprMXLog.d("preloadMraidOffer for placement ${presentationSession.label}")

                    presentationSession.mraidAd = ad
                    // The session is marked not preloaded while its page loads.
                    presentationSession.isPreloaded = false
                    val assetLocation = ad.preloadPlayerUrl
                    presentationSession.startExpirationTimer(ad.ad.preloadTimeoutSeconds() * 1000)

                    presentationSession.webViewController.initialize(presentationSession.label)
                    // The encoded parameters become the POST body sent to the ad's preload player
                    // URL.
                    val encodedParams = ParamEncoder.encode(catalogFrameParams)
                    val postData = encodedParams.toByteArray()
                    val listener = PreloadListener(presentationSession)

                    presentationSession.webViewController.webView.postUrl(assetLocation, postData)
                    presentationSession.webViewController.listener = listener
                }
            }
        }
    }

    @Suppress("unused") // Called from the JS engine
    @RetainMethodSignature
    fun cacheVastAssetForOffer(adId: String, assetURL: String, cancelExistingDownloads: Boolean) {
        HyprMXLog.d("cacheVastAssetForOffer adId=$adId cancelExistingDownloads=$cancelExistingDownloads")
        launch {
            // Cancelling runs before the new download starts, so the new request is not cancelled
            // with the old ones.
            if (cancelExistingDownloads) {
                cacheController.cancelDownloads(adId)
            }

            cacheController.cacheAsset(assetURL, adId)
        }
    }

    @Suppress("unused") // Called from the JS engine
    @RetainMethodSignature
    fun removeVastOffer(adId: String) {
        launch {
            cacheController.removeAd(adId)
        }
    }

    @Suppress("unused") // Called from the JS engine
    @RetainMethodSignature
    @Throws(InterruptedException::class)
    fun resetVastCache(): Boolean {
        HyprMXLog.d("resetVastCache")
        // runBlocking on the IO dispatcher holds the calling thread until resetCache returns, so
        // the engine receives the Boolean result synchronously.
        return runBlocking(Dispatchers.IO) {
            cacheController.resetCache()
        }
    }

    @Suppress("unused") // Called from the JS engine
    @RetainMethodSignature
    fun clearPreloadedMraid(placementName: String) {
        // Unlike the other calls, this one is not launched, so it runs on whatever thread the
        // engine calls from.
        mraidController.clearPreloadedAd(placementName, true)
    }
}
