package app.utils

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Check for an image stored with [url] as the key
 *
 * @param url the key to check for
 */
internal suspend fun ImageCacheManager.isMapped(url: String): Boolean {
    if (memoryCache.containsKey(url)) {
        return true
    }
    // Check if the image exists on disk
    val imageFile = withContext(Dispatchers.IO) {
        File(appContext.cacheDir, url.hashCode().toString())
    }

    return imageFile.exists()
}
