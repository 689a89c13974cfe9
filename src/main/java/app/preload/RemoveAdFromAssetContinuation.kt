/*
 * Detaches an ad key from its asset and deletes the asset once no offers remain.
 */
package app.preload

internal suspend fun CacheController.removeAdFromAsset(adKey: String) {
    val entry = getAssetEntity(adKey)
    
    if (entry == null) {
        return
    }

    entry.preloadedOffers.remove(adKey)
    if (entry.preloadedOffers.isEmpty()) {
        removeAssetFromDisk(entry)
    }
}
