/*
 * Rebuilds the ad cache map from the persisted ad journal. Each journal key holds a JSON string
 * that is parsed into an AdCacheEntity bound to this controller. An entry that lacks a required
 * field still gets a placeholder entity under its key, so every journal key appears in the result.
 * If the disk store holds data but nothing was loaded, the disk cache is wiped.
 */
package app.preload

import ad.model.AdCacheEntity
import app.utils.JsonUtils
import com.hyprmx.android.sdk.utility.HyprMXLog
import org.json.JSONObject

internal suspend fun CacheController.loadAdCacheMap(): MutableMap<String, AdCacheEntity> {
    val adCacheMapJson = adCacheJournal.load(context)
    HyprMXLog.d("populateAdCacheJournal: $adCacheMapJson")
    val map: MutableMap<String, AdCacheEntity> = mutableMapOf()
    val keys: Iterator<String> = adCacheMapJson.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        val entryString = adCacheMapJson.getString(key)
        // This parse sits outside the try, so a value that is not valid JSON throws out of the
        // function instead of becoming a placeholder.
        val entryJson = JSONObject(entryString)
        try {
            val adCacheEntity = AdCacheEntity(entryJson.getString("identifier"), this)
            adCacheEntity.url = entryJson.getString("url")
            adCacheEntity.lastParseDate = JsonUtils.getOptionalString(
                entryJson,
                "last_parse_date"
            )
            // The failure counts use getInt, so a missing count sends the whole entry to the
            // placeholder branch.
            adCacheEntity.tagParseFailures = entryJson.getInt("tag_parse_failures")
            adCacheEntity.tagDownloadFailures = entryJson.getInt("tag_download_failures")
            adCacheEntity.vastJsonData = JsonUtils.getOptionalString(
                entryJson,
                "vastJSONString"
            )
            adCacheEntity.mediaAssetUrl = JsonUtils.getOptionalString(entryJson, "mediaAssetURL")
            map[key] = adCacheEntity
        } catch (ex: Exception) {
            map[key] = AdCacheEntity("JSON deserialization error", this)
        }
    }
    // Placeholders count as loaded entries, so only a journal with no keys at all can trigger this
    // wipe.
    if (diskStore.size() > 0 && map.isEmpty()) {
        // Cache size is > 0 but we were unable to load cache state. This could happen from a
        // serialization error. Clear the cache.
        HyprMXLog.e("Error loading ad cache state from disk. Clearing cache.")
        diskStore.clearCache()
        map.clear()
    }
    return map
}
