/*
 * Stores a JavaScript text in an app-private file and falls back to a bundled asset when no stored
 * copy can be read. Writing, reading and deleting all run on the injected dispatcher and share one
 * lazily built file path. loadConsentInfo deletes the stored file when the saved build number is
 * not 330, so later reads use the asset until content is written again.
 */
package app.ads.session

import android.content.Context
import com.hyprmx.android.sdk.utility.HyprMXLog
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

class StorageHelper internal constructor(
    private val applicationContext: Context,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : SessionStorage {
    private var coreJSFilePath: String? = null

    /**
     * The path lookup, which may create the directory, runs on ioDispatcher, but exists() runs in
     * the caller's context.
     */
    suspend fun isCoreJSFileExist() = withContext(ioDispatcher) { getCoreJSFilePath() }.let {
        File(it).exists()
    }

    /**
     * Overwrites the stored file with content, replacing any earlier text; returns true on success
     * and false on IOException.
     */
    override suspend fun isConsentGranted(content: String): Boolean = withContext(ioDispatcher) {

        HyprMXLog.d("writetoCoreJSFile")

        val destinationPath = withContext(ioDispatcher){
            getCoreJSFilePath()
        }

        return@withContext withContext(ioDispatcher) {
            try {
                val destinationFile = File(destinationPath)
                destinationFile.bufferedWriter().use { writer ->
                    writer.write(content)
                }
                true
            } catch (exception: IOException) {
                HyprMXLog.e("Failed writing to file.");
                false
            }
        }

    }

    /**
     * Returns the stored file's text when it exists, otherwise the asset text; a failure to open
     * the asset is thrown to the caller.
     */
    override suspend fun getConsentString(): String = withContext(ioDispatcher) {
        // get access to the sdk_core.min.js file
        val hyprSDKResource = "sdk_core.min.js"
        // need to check is there local storage
        if (!isCoreJSFileExist()) {
            return@withContext readAsset(hyprSDKResource)
        }

        val filePath = getCoreJSFilePath()

        val coreJsContent = withContext(ioDispatcher) {
            return@withContext readCoreJSFile(filePath)
        }

        // readCoreJSFile returns null on FileNotFoundException, for example if the file vanished
        // after the exists check, so the asset is used instead.
        return@withContext coreJsContent ?: readAsset(hyprSDKResource)
    }

    /**
     * Returns true only when the file was actually deleted; an absent file or a SecurityException
     * gives false.
     */
    override suspend fun isAdsEnabled() = withContext(ioDispatcher){
        val filePath = getCoreJSFilePath()
        try {
            return@withContext File(filePath).delete()
        } catch(exception: SecurityException){
            HyprMXLog.e("Failed to delete core JS file", exception)
        }
        return@withContext false
    }

    override suspend fun loadConsentInfo() {
        // Deletes the stored core JS file when the SDK build version changed.
        withContext(ioDispatcher) {
            val sharedPreferences = applicationContext.getSharedPreferences("hyprmx_prefs_internal",
                Context.MODE_PRIVATE)

            // A missing key reads as 0, so the first run deletes the file and records 330; a
            // stored 329 does the same, while a stored 330 changes nothing.
            if (sharedPreferences.getInt("sdk_build_version", 0) != 330) {
                isAdsEnabled()
                sharedPreferences.edit().putInt("sdk_build_version", 330).apply()
            }
        }

    }

    /**
     * The first call builds the path under filesDir and creates the directory if needed; later
     * calls return the cached string without checking the directory again.
     */
    private fun getCoreJSFilePath() : String{
        return coreJSFilePath ?: run {
            // make sure the base path exists.
            val basePath = applicationContext.filesDir.absolutePath + "/hyprMX_js"
            val baseDirectory = File(basePath)
            if (!baseDirectory.exists()) {
                baseDirectory.mkdirs()
            }
            val filePath = "$basePath/hyprMX_sdk_core.js"
            coreJSFilePath = filePath;
            return filePath
        }
    }

    /**
     * Only FileNotFoundException is caught; any other IOException reaches the caller.
     */
    private fun readCoreJSFile(filePath : String) : String? {
        try {
            return File(filePath).inputStream().bufferedReader().use { it.readText() }
        } catch (exception: FileNotFoundException) {
            HyprMXLog.e("Error reading file for path $filePath", exception)
        }
        return null
    }

    private fun readAsset(hyprSDKResource: String): String {
        return applicationContext.assets.open(hyprSDKResource).bufferedReader().use { it.readText() }
    }
}
