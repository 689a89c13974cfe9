/*
 * Removes from disk every cached asset whose preloaded offer list is empty.
 */
package app.preload

internal suspend fun CacheController.cleanupUnreferencedAssets() {
    val entriesToRemove = assetEntries.values.filter {
        it.preloadedOffers.isEmpty()
    }

    entriesToRemove.forEach {
        removeAssetFromDisk(it)
    }
}
