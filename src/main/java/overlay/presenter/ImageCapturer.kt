/*
 * Lets the user take a new photo or pick an image from the gallery, then publishes the resulting
 * location as an imageCaptured event. launchImageChooser prepares a temporary JPEG and a camera
 * intent when the camera may be used, places them beside a gallery picker in a system chooser, and
 * starts it with request code 1. imagePath and imageUri hold the camera target between that call
 * and processActivityResult. A returned data string is used first; otherwise the captured file is
 * added to the gallery and the stored URI is published.
 */
package overlay.presenter

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import app.utils.GalleryAddPicCoroutine
import app.utils.StringUtils
import com.hyprmx.android.sdk.utility.HyprMXLog
import coroutines.z0_2
import kotlinx.coroutines.withContext
import presentation.EventPublisher
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Holds state for one chooser round trip; launching again before a result arrives overwrites both
 * fields.
 */
internal class ImageCapturer : DiskLruCacheHelper {
    /**
     * Content URI string of the pending camera output, published when the result carries no data
     * string.
     */
    private var imageUri: String? = null
    /**
     * Absolute path of the camera's target file, used to add the photo to the gallery.
     */
    private var imagePath: String? = null

    override fun launchImageChooser(activity: Activity) {
        var installedCameraApp: Intent? = null

        val requestedPermissions = StringUtils.getRequestedPermissions(activity.applicationContext)
        // The camera is offered if the app does not declare CAMERA, or declares it and holds the
        // grant; otherwise only the gallery is offered.
        if( !requestedPermissions.contains(Manifest.permission.CAMERA) ||
            ContextCompat.checkSelfPermission(activity.applicationContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            try {
                val imageFile = createImageFile(activity.applicationContext)
                // The authority must match a FileProvider declared by the app, since the camera
                // app writes through this URI rather than the raw path.
                val imageUri = FileProvider.getUriForFile(activity,
                    activity.applicationContext.packageName + ".com.hyprmx.android.hyprmxfileprovider",
                    imageFile
                )
                this.imagePath = imageFile.absolutePath
                this.imageUri = imageUri.toString()
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
                installedCameraApp = takePictureIntent
            } catch (ex: IOException) {
                // With no temp file, no camera option is added.
                HyprMXLog.e("Unable to create Image File", ex)
            }
        } else {
            HyprMXLog.d("Unable to create camera intent")
        }

        val galleryIntent = Intent(Intent.ACTION_GET_CONTENT)
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE)
        galleryIntent.type = "image/*"

        // Gives zero or one extra chooser entry, so the chooser may show only the gallery.
        val initialIntents = installedCameraApp?.let { arrayOf(it) } ?: arrayOf()

        val finalIntent = Intent(Intent.ACTION_CHOOSER)
        finalIntent.putExtra(Intent.EXTRA_INTENT, galleryIntent)
        finalIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser")
        finalIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents)
        // Request code 1 must match the value processActivityResult checks.
        activity.startActivityForResult(finalIntent, 1)
    }

    override suspend fun processActivityResult(
        context: Context?,
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
        eventPublisher: EventPublisher,
    ) {
        // Request code 1 is the image chooser request
        if (requestCode == 1) {
            HyprMXLog.d("processActivityResult REQUEST_IMAGE_CAPTURE returned with result code $resultCode")

            // Cancel or failure publishes an empty url and leaves both fields set.
            if (resultCode != Activity.RESULT_OK) {
                val result = mapOf("url" to "")
                eventPublisher.publishEvent("imageCaptured", result)
                return
            }
            try {
                // A gallery pick returns its URI in data; a camera capture with EXTRA_OUTPUT
                // usually returns none, so the stored file is used instead.
                val url = data?.dataString ?: run {
                    imagePath?.let { imagePathValue ->
                        withContext(z0_2.b()) {
                            GalleryAddPicCoroutine(imagePathValue, context).invoke()
                        }
                    }
                    imageUri
                }

                imagePath = null
                imageUri = null

                // If neither data nor a stored URI exists, an empty url is sent, the same value
                // used for a cancel.
                val result = mapOf("url" to (url ?: ""))
                eventPublisher.publishEvent("imageCaptured", result)
            } catch (ex: Exception) {
                // A failure here, including in the gallery step, still publishes an empty url.
                HyprMXLog.e("Problem processing activity result.", ex)
                val result = mapOf("url" to "")
                eventPublisher.publishEvent("imageCaptured", result)
            }
        }
    }

    @Throws(IOException::class)
    fun createImageFile(context: Context): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        // getExternalFilesDir can return null, and createTempFile then falls back to the default
        // temporary directory.
        val storageDir: File? = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // createTempFile adds random characters between prefix and suffix, giving names like
        // JPEG_<yyyyMMdd_HHmmss>_<random>.jpg, so two calls in the same second do not collide.
        return File.createTempFile(
            "JPEG_${timeStamp}_",
            ".jpg",
            storageDir
        ).apply {
            imagePath = absolutePath
        }
    }
}
