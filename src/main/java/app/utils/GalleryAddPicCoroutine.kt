/*
 * Adds a saved file to the device gallery on the IO dispatcher, choosing the API 29 and later path
 * or the legacy one by SDK level.
 */
package app.utils

import android.content.Context
import android.os.Build
import com.hyprmx.android.sdk.utility.HyprMXLog
import coroutines.AppDispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import java.io.File

suspend fun galleryAddPic(filePath: String, context: Context): Unit = coroutineScope {
    // Missing or zero-length files are logged and skipped without an error.
    if (File(filePath).let { !it.exists() || it.length() == 0L }) {
        HyprMXLog.d("No file found to save.")
        return@coroutineScope
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        withContext(AppDispatchers.IO) {
            addToGalleryQ(filePath, context)
        }
    } else {
        withContext(AppDispatchers.IO) {
            addToGalleryLegacy(filePath, context)
        }
    }
}
