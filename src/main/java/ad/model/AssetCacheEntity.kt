/*
 * Records the caching state of one media asset: its size, whether caching finished, the failure
 * count and the offers preloaded with it. getParameters and serialize use different key names for
 * the same fields.
 */
package ad.model

import android.annotation.TargetApi
import android.os.Build
import com.hyprmx.android.sdk.preload.Serializable
import org.json.JSONObject
import brinotra.BaseParameters

/**
 * Represents an asset cache entry
 */
class AssetCacheEntity(assetUrl: String) : BaseParameters, Serializable {
    var assetSize: Long = 0
    var assetCachingFailures = 0
    var preloadedOffers: MutableSet<String>
    var assetUrl: String
    var lastCacheDate: String? = null
    var assetComplete = false

    init {
        // A HashSet with initial capacity 3; serialize writes it under "PreloadedOffers".
        preloadedOffers = HashSet(3)
        this.assetUrl = assetUrl
    }

    override suspend fun getParameters(): JSONObject {
        val assetParams = JSONObject()

        // putOpt adds the non-null primitive values every time; only last_cache_date is dropped
        // when it is null.
        assetParams.putOpt("last_cache_date", lastCacheDate)
            .put("asset_complete", assetComplete)
            .putOpt("asset_size", assetSize)
            .putOpt("asset_caching_failures", assetCachingFailures)

        return assetParams
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    override fun serialize(): JSONObject {
        val cacheEntity = JSONObject()
        cacheEntity.put("Length", assetSize)
        cacheEntity.put("media_download_failures", assetCachingFailures)
        // put with null removes the key, so a null lastCacheDate leaves "LastCacheDate" absent.
        cacheEntity.put("LastCacheDate", lastCacheDate)
        cacheEntity.put("CacheComplete", assetComplete)
        cacheEntity.put("mediaAssetURL", assetUrl)
        // JSONObject.wrap turns the set into a JSONArray.
        cacheEntity.put("PreloadedOffers", JSONObject.wrap(preloadedOffers))

        return cacheEntity
    }
}
