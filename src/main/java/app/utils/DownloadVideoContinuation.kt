/*
 * Downloads a video URL into the disk cache and reports either success, with a playability flag
 * and length, or a failure that may be marked retryable. invoke wraps downloadVideo, turning any
 * exception into a plain failure. downloadVideo keys the entry by the URL's MD5 hex, clears that
 * entry, and streams the response to disk. It then checks the network result, the write flag, free
 * space on the data directory and the stored length against the response length.
 */
package app.utils

import android.os.Environment
import android.os.StatFs
import app.network.NetworkSuccess
import com.hyprmx.android.sdk.utility.HyprMXLog
import com.hyprmx.android.sdk.utility.ErrorType.HYPRErrorTypeVastCachingAssetError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import java.security.MessageDigest

/**
 * Continuation for downloading the video.
 */
internal class DownloadVideoContinuation(private val url: String, private val manager: CacheScope) {

    suspend operator fun invoke(scope: CoroutineScope): VideoDownloadResult {
        HyprMXLog.d("Starting video download.")
        return try {
            downloadVideo()
        } catch (e: Exception) {
            // An exception after the scope is no longer active is treated as cancellation and
            // logged only at debug level; both paths return a non-retry failure.
            if (scope.isActive) {
                HyprMXLog.e("Exception downloading video", e)
            } else {
                HyprMXLog.d("Download cancelled for $url")
            }
            VideoDownloadFailure()
        }
    }

    private suspend fun downloadVideo(): VideoDownloadResult {
        // Each digest byte becomes two lowercase hex digits, so the key is 32 characters for any
        // URL, including an empty one.
        val assetKey = MessageDigest.getInstance("MD5").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }
        // Clearing first keeps a stale entry from an earlier attempt from passing the length check
        // below.
        manager.diskLruCacheHelper.clearEntry(assetKey)
        val result = manager.networkRequestController.requestStream(url) { inputStream ->
            manager.diskLruCacheHelper.writeToDisk(assetKey, inputStream)
        }

        // A non-NetworkSuccess or unsuccessful result fails without retry.
        if (result !is NetworkSuccess || !result.isSuccess()) {
            return VideoDownloadFailure()
        }

        // value is what writeToDisk returned inside the stream callback; false means the bytes
        // never reached the cache, so a retry is allowed.
        if (!result.value) {
            HyprMXLog.e("Download not put to disk.")
            return VideoDownloadFailure(shouldRetry = true)
        }

        val stat = Environment.getDataDirectory().let {
            StatFs(it.path)
        }
        // Free bytes are block size times available blocks, e.g. 4096 × 1000 = 4,096,000; a video
        // of exactly that length still counts as too large.
        val free =  stat.blockSizeLong * stat.availableBlocksLong
        if (result.length >= free) {
            manager.clientErrorController.report(
                HYPRErrorTypeVastCachingAssetError,
                """Failed to cache vast video. Insufficient storage. 
                  Free space left: $free, 
                  video length: ${result.length}, 
                  video url: $url""".trimMargin(),
                4
            )
            return VideoDownloadFailure()
        }

        val downloadedLength = manager.diskLruCacheHelper.getStoredLength(assetKey)
        val isPlayable = withContext(Dispatchers.IO) {
            PlayableCheckContinuation(manager, assetKey).invoke()
        }

        // Only an exact byte match counts as complete; a shorter or longer stored file gives a
        // retryable failure.
        if (downloadedLength == result.length) {
            return VideoDownloadSuccess(isPlayable, result.length)
        }

        HyprMXLog.e(
            """Incomplete Download. 
                |Downloaded: $downloadedLength. Expected: ${result.length}.""".trimMargin()
        )

        return VideoDownloadFailure(shouldRetry = true)
    }
}
