/*
 * Applies one video download outcome to an asset's cache state and returns whether the caller
 * should try the download again. A failure raises the failure count and allows a retry until the
 * count passes 2. A playable success records the size, a UTC cache date and completion. An
 * unplayable video is deleted and counted as a failure. Both success paths save the asset on the
 * IO dispatcher and never ask for a retry.
 */
package app.preload

import ad.model.AssetCacheEntity
import app.utils.VideoDownloadResult
import com.hyprmx.android.sdk.utility.HyprMXLog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CacheController.processVideoDownloadResult(
        downloadResult: VideoDownloadResult,
        asset: AssetCacheEntity
    ): Boolean {

        try {
            when (downloadResult) {
                is VideoDownloadResult.Failure -> {
                    HyprMXLog.w("Error caching video for url: ${asset.assetUrl}")
                    asset.assetCachingFailures++
                    if (downloadResult.retry) {
                        // A retryable failure deletes the partial file and saves the journal
                        // before the count check decides on another round.
                        removeVideoFromDisk(asset.assetUrl)
                        saveJournal()
                    }

                    // Example: a count going from 2 to 3 fails 3 <= 2, so the journal is saved and
                    // false ends the retries.
                    return if (asset.assetCachingFailures <= 2) {
                        // We have not exceeded the number of retries. Retry for another round
                        true
                    } else {
                        saveJournal()
                        false
                    }
                }
                is VideoDownloadResult.Success -> {
                    if (downloadResult.playable) {
                        HyprMXLog.d("Video successfully cached for url: ${asset.assetUrl}")
                        asset.assetSize = downloadResult.length

                        // Create a date formatter for this asset.
                        val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:sss'Z'", Locale.US).apply {
                            timeZone = TimeZone.getTimeZone("UTC")
                        }

                        // Set the asset cache state.
                        asset.lastCacheDate = df.format(Date())
                        // A good download clears earlier failures, so a later failure starts
                        // counting from zero.
                        asset.assetCachingFailures = 0
                        asset.assetComplete = true
                    } else {
                        // The video is not playable.
                        HyprMXLog.d("Video is not playable for url: ${asset.assetUrl}")

                        // Remove the video from disk.
                        removeVideoFromDisk(asset.assetUrl)
                        asset.assetCachingFailures++
                    }

                    // Playable or not, a success returns false, so this function requests no
                    // further round.
                    return withContext(Dispatchers.IO) {
                        saveAssetEntity(asset.assetUrl, asset)
                        false
                    }
                }
            }
        } catch (ioe: IllegalStateException) {
            // Only IllegalStateException is caught. Execution then falls through to false, so no
            // retry follows.
            HyprMXLog.e("Exception while putting video to disk", ioe)
        }
        return false
    }
