/*
 * Downloads an image URL through the cache manager's network controller and decodes it to a
 * Bitmap, retrying until one decodes or the attempts run out.
 */
package app.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.network.NetworkResponse
import com.hyprmx.android.sdk.utility.HyprMXLog

internal class BitmapFetcher(
    private val url: String,
    private val cacheManager: ImageCacheManager
) {
    // Requests the image until a bitmap is decoded or the attempts run out.
    suspend fun fetch(): Bitmap? {
        var bitmap: Bitmap? = null
        // Sets the attempt count: a maxCacheSize of 3 gives three requests, and zero or less still
        // gives one because the loop checks afterward.
        var retryCounter = cacheManager.maxCacheSize
        HyprMXLog.d("---fetchBitmap($url)")

        do {
            val response = cacheManager.networkController.request(url) {
                // Closes the stream after decoding.
                it.use { stream ->
                    BitmapFactory.decodeStream(stream)
                }
            }

            if (response is NetworkResponse.NetworkSuccess &&
                response.isSuccess()
            ) {
                bitmap = response.value
            } else {
                HyprMXLog.e("error fetching bitmap $url")
            }
        } while (--retryCounter > 0 && bitmap == null)
        return bitmap
    }
}
