/*
 * Resolves the cached file for a key through CacheFileCoroutine on the IO dispatcher, then decodes
 * it; decodeFile yields null when the file cannot be decoded as an image.
 */
package app.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Continuation that decodes a bitmap from the cached file.
 */
internal class FileBitmapContinuation(private val owner: ImageCacheManager, private val key: String) {

    suspend operator fun invoke(): Bitmap? {
        val file = withContext(Dispatchers.IO) {
            CacheFileCoroutine(owner, key).invoke()
        }
        return BitmapFactory.decodeFile(file.absolutePath)
    }
}
