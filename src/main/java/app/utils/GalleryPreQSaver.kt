/*
 * Copies an image into the shared Pictures folder on external storage, re-encoding it as JPEG at
 * quality 100, then asks the media scanner to index the copy. It returns the copy's absolute path,
 * or null if decoding or writing throws.
 */
package app.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.content.Intent
import android.net.Uri
import android.os.Environment
import com.hyprmx.android.sdk.utility.HyprMXLog
import java.io.File
import java.io.FileOutputStream

@Suppress("DEPRECATION")
internal fun addToGalleryPreQ(filePath: String, appContext: Context): String? {
    val folder = File(Environment.getExternalStorageDirectory(), "Pictures")
    if (!folder.exists()) folder.mkdirs()

    // The copy keeps the source file's name, so a same-named file already in Pictures is
    // overwritten.
    val fileName = File(filePath).name

    var file: File? = null
    try {
        file = File(folder, fileName)
        val f = FileOutputStream(file)
        BitmapFactory.decodeFile(filePath).compress(Bitmap.CompressFormat.JPEG, 100, f)
        f.flush()
        f.close()
    } catch (e: Exception) {
        HyprMXLog.e("Exception when trying to store a picture", e)
        // Clearing file skips the scan broadcast and makes the function return null.
        file = null
    }

    if (file != null) {
        // Tell the media scanner about the new file so that it is immediately available to the user
        appContext.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).also {
            it.data = Uri.fromFile(file)
        })
        return file.absolutePath
    }
    return null
}
