/*
 * Saves an image URL into the public Pictures directory by handing a request to the system
 * DownloadManager, showing a failure toast through the injected handler when it cannot start.
 * storePicture runs on the IO dispatcher and requires Android Q or later or a granted
 * write-storage permission, then a URL accepted by isValidUrl or a file URL. Success, carrying an
 * empty string, means only that the request was enqueued, not that the download finished. Failures
 * carry a StorePictureError ordinal as their code. showFailureToast forwards to the same handler.
 */
package app.utils

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.webkit.URLUtil
import androidx.core.content.ContextCompat
import com.hyprmx.android.sdk.utility.HyprMXLog
import com.hyprmx.android.sdk.utility.StorePictureManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date

internal class PictureStoreManager(
        private val failureToastHandler: FailureToastHandler = FailureToastHandlerImpl()
) : StorePictureManager, FailureToastHandler {
    override suspend fun showFailureToast(context: Context) {
        failureToastHandler.showFailureToast(context)
    }

    override suspend fun storePicture(
            imageUri: String,
            context: Context
    ): Result<String> = withContext(Dispatchers.IO) {
        // From Q on the permission is not checked; below Q a missing grant skips this block and
        // ends at the failure after it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED
        ) {
            // Any other string gets the toast and an INVALID_URI failure.
            if (imageUri.isValidUrl() || URLUtil.isFileUrl(imageUri)) {
                return@withContext try {
                    var fileName = URLUtil.guessFileName(imageUri, null, null)
                    try {
                        val date = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
                        // A name without a dot is kept whole on both sides, so "img" becomes
                        // "img-<stamp>.img"; "photo.png" becomes "photo-<stamp>.png".
                        val name = fileName.substringBeforeLast('.')
                        val ext = fileName.substringAfterLast('.')
                        fileName = "$name-$date.$ext"
                    } catch (exception: Exception) {
                        // There was a problem adding the date and time, use the original file
                        // name
                    }
                    val request = DownloadManager.Request(Uri.parse(imageUri))
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, fileName)
                    request.allowScanningByMediaScanner()

                    // The MIME type is image/jpeg whatever the URL's extension.
                    request.setMimeType("image/jpeg")
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION)
                    request.setTitle(fileName)

                    val downloadManager = context
                            .getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    downloadManager.enqueue(request)
                    Result.Success("")
                } catch (exception: Exception) {
                    // Unlike the other failure paths, an exception here shows no toast.
                    HyprMXLog.e("Error making request to image url: ${exception.message}")
                    Result.Failure("Picture failed to download", StorePictureManager.StorePictureError.FAILED_TO_STORE_TO_DOWNLOAD.ordinal, null)
                }
            } else {
                HyprMXLog.e("Picture URI is invalid")
                failureToastHandler.showFailureToast(context)
                return@withContext Result.Failure("Picture URI is invalid", StorePictureManager.StorePictureError.INVALID_URI.ordinal, null)
            }
        }
        // Reached only when the permission check failed, since both inner branches return.
        failureToastHandler.showFailureToast(context)

        Result.Failure("Failed to download.  No external storage permission", StorePictureManager.StorePictureError.FAILED_TO_STORE_TO_DOWNLOAD.ordinal, null)
    }
}
