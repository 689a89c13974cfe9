/*
 * Publishes an image into the Pictures collection through MediaStore. It inserts a pending entry,
 * streams the re-encoded bitmap into it, and then clears the pending flag. Failures are logged and
 * not returned to the caller.
 */
package app.utils

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.provider.MediaStore
import androidx.annotation.RequiresApi
import com.hyprmx.android.sdk.utility.HyprMXLog
import java.io.File

@RequiresApi(Build.VERSION_CODES.Q)
internal fun addToGalleryQandAbove(filePath: String, appContext: Context) {
    try {
        // The format follows the extension, ignoring case: "ad.PNG" gives PNG, while "ad.gif" or a
        // file with no extension gives JPEG.
        val (compressFormat, compressionType) = if(File(filePath).extension.endsWith("png", ignoreCase = true)) {
            Bitmap.CompressFormat.PNG to "image/png"
        } else {
            Bitmap.CompressFormat.JPEG to "image/jpeg"
        }
        val values = ContentValues().apply {
            // The display name is the whole path string as passed in, not just the file name.
            put(MediaStore.Images.Media.DISPLAY_NAME, filePath)
            put(MediaStore.Images.Media.MIME_TYPE, compressionType)
            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/")
            // A pending entry stays hidden from other apps until IS_PENDING is reset to 0 below.
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }

        val collection = MediaStore.Images.Media.getContentUri(
            MediaStore.VOLUME_EXTERNAL_PRIMARY
        )

        appContext.contentResolver.run {
            // If insert yields null, the function returns without writing anything or logging.
            val imageUri = insert(collection, values) ?: return
            openOutputStream(imageUri)!!.use {
                BitmapFactory.decodeFile(filePath).compress(
                    compressFormat,
                    100,
                    it
                )
            }

            // Clearing the values first means the update below changes only IS_PENDING, which
            // makes the finished image visible.
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, 0)
            update(imageUri, values, null, null)
        }
    } catch (e: Exception) {
        HyprMXLog.e("Exception when trying to store a picture (Q and Above)", e)
    }
}
