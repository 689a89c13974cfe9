package app.utils

import android.content.Context
import app.analytics.AdEventListener
import com.hyprmx.android.sdk.utility.ErrorType
import com.hyprmx.android.sdk.utility.HyprMXLog
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Keeps the journal as a single file named by _journalName in the app's internal files directory.
 * All disk work runs on Dispatchers.IO.
 */
internal class CacheJournalStorage(
    private val _journalName: String,
    private val clientErrorController: AdEventListener
) : CacheJournalStore {

    /**
     * Delete the local cache journal file located in the apps data folder.
     *
     * @param context Context required to determine location for cache file storage
     * @return True if the file is successfully deleted, otherwise false
     */
    override suspend fun deleteCacheJournal(context: Context): Boolean {
        return withContext(Dispatchers.IO) {
            // Returns false both when the file does not exist and when deletion fails.
            File(context.filesDir, _journalName).delete()
        }
    }

    /**
     * Write the local cache journal to disk in the apps data folder.
     *
     * @param context Context required to determine location for cache file storage
     * @param content The journal contents to write
     * @return True if the file was successfully written, otherwise false
     */
    override suspend fun writeCacheJournalToStorage(context: Context, content: String): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                // MODE_PRIVATE truncates any existing journal, so each call replaces the whole
                // content instead of appending to it.
                val fileOutputStream = context.openFileOutput(
                    _journalName, Context.MODE_PRIVATE
                )
                fileOutputStream.use {
                    // toByteArray() encodes as UTF-8, which matches the charset loadCacheJournal
                    // reads with.
                    it.write(content.toByteArray())
                }
                true
            } catch (e: Exception) {
                HyprMXLog.d("Exception writing cache journal to disk")
                false
            }
        }
    }

    /**
     * Load the local cache journal located in the apps data directory.
     *
     * @param context Context required to determine location for cache file storage.
     * @return A [JSONObject] representing either the contents of the file if it exists or and new [JSONObject] if it does not.
     */
    override suspend fun loadCacheJournal(context: Context): JSONObject {
        return withContext(Dispatchers.IO) {
            try {
                val contentFile = File(context.filesDir, _journalName)
                // A missing file is not an error. It yields an empty object and reports nothing.
                if (!contentFile.exists()) {
                    return@withContext JSONObject()
                }

                BufferedReader(InputStreamReader(FileInputStream(contentFile), Charsets.UTF_8)).use {
                    JSONObject(it.readText())
                }
            } catch (e: Exception) {
                // Read failures and malformed JSON both land here, so callers always get a usable
                // JSONObject, possibly empty.
                val errorMsg = "Error loading $_journalName from disk."
                HyprMXLog.e(errorMsg)
                clientErrorController.onError(
                    ErrorType.HYPRErrorTypeFailureToLoad,
                    errorMsg, 2
                )
                JSONObject()
            }
        }
    }
}
