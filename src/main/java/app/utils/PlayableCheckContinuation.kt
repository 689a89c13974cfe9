/*
 * Resolves the cached media file path for an asset key and asks VideoPlayabilityChecker whether it
 * can play. On a negative answer it logs the asset key and reports a caching-asset client error
 * before returning false. The download continuation calls it on the IO dispatcher.
 */
package app.utils

import com.hyprmx.android.sdk.utility.HyprMXLog
import com.hyprmx.android.sdk.utility.ErrorType.HYPRErrorTypeVastCachingAssetError

/**
 * Check to see if the file stored in disk cache is playable.
 */
class PlayableCheckContinuation(
    private val manager: CacheScope,
    private val assetKey: String,
) {
    suspend operator fun invoke(): Boolean {
        val context = manager.context
        val videoPath = manager.diskLruCacheHelper.getMediaFilePath(assetKey, context)
        val playable = VideoPlayabilityChecker.getInstance().isPlayableMediaFile(videoPath)

        if (!playable) {
            val errorMessage = "Video NOT playable with asset key: $assetKey"
            HyprMXLog.e(errorMessage)
            manager.clientErrorController.report(HYPRErrorTypeVastCachingAssetError, errorMessage, 4)
            return false
        }
        return true
    }
}
