/*
 * Rebuilds the asset cache map from the persisted asset journal. Each key's JSON string is turned
 * into an AssetCacheEntity with its size, failure count, cache date, completion flag and the ids
 * of offers that reference it. A failed entry becomes a placeholder under the same key. If the
 * disk store holds data but the map comes out empty, the disk cache is wiped.
 */
package app.preload

import ad.model.AssetCacheEntity
import app.utils.JsonUtils
import com.hyprmx.android.sdk.utility.HyprMXLog
import org.json.JSONObject

internal suspend fun CacheController.loadAssetCacheMap(): MutableMap<String, AssetCacheEntity> {
    HyprMXLog.d("loadAssetCacheMap")
    val assetCacheMapJson: JSONObject = assetCacheJournal.load(context)
    HyprMXLog.d("populateAssetCacheJournal: " + assetCacheMapJson)
    val map: MutableMap<String, AssetCacheEntity> = mutableMapOf()
    val keys: Iterator<String> = assetCacheMapJson.keys()
    while (keys.hasNext()) {
        val key: String = keys.next()
        val entryString = assetCacheMapJson.getString(key)
        val entryJson = JSONObject(entryString)
        try {
            val assetCacheEntity =
                AssetCacheEntity(entryJson.getString("mediaAssetURL"))
            // The opt getters give 0 or false for absent fields, so only a missing mediaAssetURL
            // sends the entry to the placeholder.
            assetCacheEntity.assetSize = entryJson.optLong("Length")
            assetCacheEntity.assetCachingFailures = entryJson.optInt("media_download_failures")
            assetCacheEntity.lastCacheDate = JsonUtils.getOptionalString(
                entryJson,
                "LastCacheDate"
            )
            assetCacheEntity.assetComplete = entryJson.optBoolean("CacheComplete")
            // With no array the offer list stays empty, which makes the asset a target for
            // cleanupUnreferencedAssets.
            val preloadedOffersJson = entryJson.optJSONArray("PreloadedOffers")
            if (preloadedOffersJson != null) {
                for (i in 0 until preloadedOffersJson.length()) {
                    assetCacheEntity.preloadedOffers.add(preloadedOffersJson.getString(i))
                }
            }
            map[key] = assetCacheEntity
        } catch (ex: Exception) {
            map[key] = AssetCacheEntity("JSON deserialization error")
        }
    }
    // Placeholders keep the map non-empty, so the wipe needs a journal with no keys.
    if (diskStore.size() > 0 && map.isEmpty()) {
        // Cache size is > 0 but we were unable to load cache state. This could happen from a
        // serialization error. Clear the cache.
        HyprMXLog.e("Error loading asset cache state from disk. Clearing cache.")
        diskStore.clearCache()
        map.clear()
    }
    return map
}
