/*
 * Stores the cached state of one ad tag: its URL, the VAST data encoded as Base64 JSON, and
 * counters for parse and download failures. getParameters reports that state and adds values
 * decoded from the VAST data. It then merges in the parameters of the asset entry that
 * cacheManager holds under the same identifier. toJsonString and serialize both write the stored
 * fields, but only toJsonString also writes the asset entry's fields. That makes AdCacheEntity and
 * the asset entry depend on cacheManager keying both by one identifier.
 */
package ad.model

import android.util.Base64
import app.preload.AdDataSource
import com.hyprmx.android.sdk.preload.Serializable
import com.hyprmx.android.sdk.utility.HyprMXLog
import org.json.JSONArray
import org.json.JSONObject
import ad.vast.VastAd
import brinotra.BaseParameters
import brinotra.merge
import java.nio.charset.Charset

/**
 * Provide properties around an ad
 *
 * @property identifier The tag associated with an ad
 * @property cacheManager An interface to access the utility to store [AdCacheEntity]'s
 * */
class AdCacheEntity(adId: String, private val cacheManager: AdDataSource) : BaseParameters,
    Serializable {
    var url: String? = null
    var identifier: String
    var lastParseDate: String? = null
    /**
     * Holds Base64 text; parseVastAd decodes it, and a non-null value is what reports "parsed" as
     * true.
     */
    var vastJsonData: String? = null
    var mediaAssetUrl: String? = null
    var tagParseFailures = 0
    var tagDownloadFailures = 0

    init {
        this.identifier = adId
    }

    /**
     * Builds the parameter object: base fields first, then values taken from the decoded VAST ad,
     * then the asset parameters.
     */
    override suspend fun getParameters(): JSONObject {
        val adParams = JSONObject()

        adParams.put("identifier", identifier)
            .put("parsed", vastJsonData != null)
            .putOpt("last_parse_date", lastParseDate)
            .put("tag_parse_failures", tagParseFailures)
            .put("tag_download_failures", tagDownloadFailures)
            .put("url", url)

        // putOpt skips null, so the duration keys are absent when there is no VAST data or no
        // durations; values are divided by 1000, so 15000 becomes 15.
        adParams.putOpt("dynamic_duration", parseVastAd()?.durations?.duration?.div(1000))
        adParams.putOpt("dynamic_skip_seconds", parseVastAd()?.durations?.skipSeconds?.div(1000))
        adParams.putOpt("vast_click_through", parseVastAd()?.clickThroughUrl())
        // The click-tracking array is added only when the list is non-empty.
        parseVastAd()?.clickTrackingUrls()?.takeIf { it.isNotEmpty() }?.let {
            adParams.put("vast_click_tracking", JSONArray(it))
        }

        // assume if there is no asset cache entry there will be no asset parameters
        if (cacheManager.getAssetCacheEntity(identifier) == null) return adParams
        // The asset entry is looked up a second time here, and its parameters are merged into the
        // ad's.
        adParams.merge(cacheManager.getAssetCacheEntity(identifier)?.getParameters())

        return adParams
    }

    /**
     * Returns null when vastJsonData is null, and also when the JSON or VastAd parsing throws;
     * that exception is logged rather than rethrown.
     */
    fun parseVastAd(): VastAd? {
        return vastJsonData?.let { data ->
            val decodedJson = String(Base64.decode(data, Base64.DEFAULT), Charset.forName("UTF-8"))
            try {
                VastAd.parser.parse(JSONObject(decodedJson))
            } catch (e: Exception) {
                HyprMXLog.e("Exception parsing JSON vast ad $e")
                null
            }
        }
    }

    /**
     * org.json's put with a null value removes the key, so a null url, lastParseDate or
     * vastJsonData leaves that key out of the stored string.
     */
    fun toJsonString(): String {
        val jsonString = JSONObject()

        // What the cache stores is not just this ad cache entity but also the
        // asset cache entity.

        // Ad fields
        jsonString.put("url", url)
            .put("identifier", identifier)
            .put("last_parse_date", lastParseDate)
            .put("tag_parse_failures", tagParseFailures)
            .put("tag_download_failures", tagDownloadFailures)
            .put("vastJSONString", vastJsonData)
            .putOpt("mediaAssetURL", mediaAssetUrl)

        // Asset fields
        cacheManager.getAssetCacheEntity(identifier)?.let {
            jsonString.put("media_download_failures", it.assetCachingFailures)
            // When an asset entry exists, its assetUrl overwrites the mediaAssetURL just written
            // from this entity.
            jsonString.put("mediaAssetURL", it.assetUrl)
        }

        return jsonString.toString()
    }

    /**
     * Writes the same keys as toJsonString but never reads the asset entry.
     */
    override fun serialize(): JSONObject {
        return JSONObject().apply {
            put("url", url)
                .put("identifier", identifier)
                .put("last_parse_date", lastParseDate)
                .put("tag_parse_failures", tagParseFailures)
                .put("tag_download_failures", tagDownloadFailures)
                .put("vastJSONString", vastJsonData)
                .putOpt("mediaAssetURL", mediaAssetUrl)
        }
    }
}
