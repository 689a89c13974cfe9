package app.utils

import android.graphics.Bitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Suspend function to get a bitmap from memory or, failing that, from the file cache.
 */
internal class MemoryBitmapContinuation(private val owner: ImageCacheManager, private val key: String) {

    /**
     * A missing entry, or one whose get() yields null, falls back to decoding from the file cache
     * on the IO dispatcher.
     */
    suspend operator fun invoke(): Bitmap? =
        owner.memoryCache[key]?.get() ?: withContext(Dispatchers.IO) {
            FileBitmapContinuation(owner, key).invoke()
        }
}
