/*
 * Deletes an asset from the disk store by key. When the store reports the removal failed, it logs
 * a cache journal error and reports it.
 */
package app.preload

import com.hyprmx.android.sdk.utility.HyprMXLog
import com.hyprmx.android.sdk.utility.b_2

internal suspend fun CacheController.removeAssetFromDiskByAssetKey(assetKey: String) {
    HyprMXLog.d("Removing asset from disk with key: $assetKey")
    val isAssetRemoved = diskStore.removeAsset(assetKey)
    if (!isAssetRemoved) {
        val errorMsg = "There was an error removing the asset with assetKey: $assetKey"
        HyprMXLog.e(errorMsg)
        errorReporter.a(b_2.HYPRErrorTypeCacheJournal, errorMsg, 4)
    }
}
