/*
 * Downloads a bitmap on the IO dispatcher, stores it only when the fetch returned one, and wraps
 * the outcome in a Result, listing the URL as in progress meanwhile.
 */
package app.utils

import android.graphics.Bitmap
import coroutines.AppDispatchers
import kotlinx.coroutines.withContext

suspend fun ImageCacheManager.downloadAndCacheBitmap(url: String): Result<Bitmap> {
    downloadingUrls.add(url)

    val bitmap = withContext(AppDispatchers.IO) {
        fetchBitmap(url, this@downloadAndCacheBitmap)
    }

    bitmap?.let {
        withContext(AppDispatchers.IO) {
            storeBitmap(this@downloadAndCacheBitmap, url, bitmap)
        }
    }

    downloadingUrls.remove(url)

    return if (bitmap != null) {
        Result.Success(bitmap)
    } else {
        // A null fetch stores nothing and yields Failure with 0 and null as its other arguments.
        Result.Failure("Failed to download and cache image", 0, null)
    }
}
