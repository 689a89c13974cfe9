/*
 * Caches bitmaps by URL, exposing a soft-reference memory map, a size limit and the network
 * controller as internal fields. downloadAndCacheImage prefetches into the cache and returns
 * nothing. retrieveBitmap reads the cache when isImageCached says so, or downloads and caches,
 * returning a Result.
 */
package app.utils

import android.content.Context
import android.graphics.Bitmap
import network.NetworkController
import com.hyprmx.android.sdk.utility.HyprMXLog
import coroutines.AppDispatchers
import kotlinx.coroutines.withContext
import java.lang.ref.SoftReference
import java.util.concurrent.ConcurrentHashMap

class ImageCacheManager(
    private val context: Context,
    internal val networkController: NetworkController,
    internal val memoryCache: MutableMap<String, SoftReference<Bitmap>> = ConcurrentHashMap(),
    internal val maxCacheSize: Int = 3
) : ImageCache {

    /**
     * Shared with downloadAndCacheBitmap, which adds the URL before fetching and removes it after
     * storing.
     */
    internal val downloadingUrls = hashSetOf<String>() // Set for tracking in-progress downloads

    override suspend fun downloadAndCacheImage(url: String) {
        withContext(AppDispatchers.IO) {
            // The in-progress check comes first, so a URL being downloaded is not looked up in the
            // cache.
            if (downloadingUrls.contains(url)) {
                HyprMXLog.d("Image $url download already in progress")
            } else {
                withContext(AppDispatchers.IO) {
                    if (this@ImageCacheManager.isImageCached(url)) {
                        HyprMXLog.d("Image $url already cached")
                    } else {
                        // The Result is dropped here; callers only get the cached bitmap as a side
                        // effect.
                        downloadAndCacheBitmap(url)
                    }
                }
            }
        }
    }

    override suspend fun retrieveBitmap(url: String): Result<Bitmap> {
        return withContext(AppDispatchers.IO) {
            HyprMXLog.d("fetching [$url]")

            var bitmapResult: Result<Bitmap>

            if (!isImageCached(url)) {
                bitmapResult = withContext(AppDispatchers.IO) {
                    downloadAndCacheBitmap(url)
                }
            } else {
                // Image is already available in cache, fetch it
                val fetchedBitmap = withContext(AppDispatchers.IO) {
                    readCachedBitmap(url)
                }
                // If readCachedBitmap returns null despite isImageCached, this yields Failure
                // without retrying the download.
                bitmapResult = if (fetchedBitmap != null) {
                    Result.Success(fetchedBitmap)
                } else {
                    Result.Failure("Failed to retrieve image from cache", 0, null)
                }
            }
            bitmapResult
        }
    }
}
