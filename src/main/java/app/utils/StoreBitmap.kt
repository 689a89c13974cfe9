package app.utils

import android.graphics.Bitmap
import com.hyprmx.android.sdk.utility.HyprMXLog
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.SoftReference

/**
 * Store an image in memory and disk
 *
 * @param url the key to store the image with
 * @param bitmap the image data to store
 */
internal suspend fun ImageCacheManager.storeBitmap(url: String, bitmap: Bitmap) {
    // Save the image to memory
    memoryCache[url] = SoftReference(bitmap)

    try {
        // Save the image to disk
        val file = File(appContext.cacheDir, url.hashCode().toString())
        val os = BufferedOutputStream(
                FileOutputStream(file),
                65535
        )
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, os)
        os.flush()
        os.close()
    } catch (e: IOException) {
        HyprMXLog.e("Exception storing the image $url to disk", e)
    }
}
