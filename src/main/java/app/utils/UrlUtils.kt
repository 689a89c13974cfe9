package app.utils

import android.media.MediaPlayer
import app.analytics.AdEventListener
import com.hyprmx.android.sdk.utility.ErrorType
import com.hyprmx.android.sdk.utility.HyprMXLog
import java.io.IOException
import java.net.URISyntaxException
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

internal object UrlUtils {
    /**
     * Attempts to extract a URL for the given key from [JSONObject] and perform
     * additional validation on its contents that indicate it is valid, e.g. URL
     * can be converted to a java.net.URL & URI objects.
     *
     * @param json The [JSONObject] to extract a URL from
     * @param key The key of the URL to extract from the [JSONObject]
     * @param defaultUrl Default value to use if the key can't be found in `json`
     * or its value is empty or invalid
     * @param displayErrors True if any errors should be reported to [clientErrorController]
     * @param clientErrorController Controller to send any errors back to the client
     *
     * @returns [String] containing either the initial value or programmer provided
     * default value based on valid or invalid contents, respectively.
     */
    @Throws(JSONException::class)
    fun getUrlOrDefault(
        json: JSONObject,
        key: String,
        defaultUrl: String,
        displayErrors: Boolean,
        clientErrorController: AdEventListener,
    ): String {
        // get throws only when the key is absent. An explicit JSON null passes here and is treated
        // as null below.
        try {
            json.get(key)
        } catch (e: JSONException) { // the key is missing from the json
            return defaultUrl
        }

        var result = defaultUrl
        // Null, JSON null and empty strings skip this block and reach the elvis branch, which
        // returns defaultUrl.
        json.getStringOrNull(key)?.takeIf { it.isNotEmpty() }?.run {
            val urlForKey = this
            result = try {
                // Unknown or missing protocols throw MalformedURLException, a subclass of
                // IOException, which is caught below.
                val url = URL(urlForKey)
                url.toURI()

                urlForKey
            } catch (e: IOException) {
                if (displayErrors) {
                    val errorMsg = "URL for $key is invalid"
                    HyprMXLog.e(errorMsg)
                    clientErrorController.onError(ErrorType.HYPRErrorTypeJSONParsingFailure, errorMsg, 3)
                }
                defaultUrl
            } catch (e: URISyntaxException) {
                if (displayErrors) {
                    val errorMsg = "URL for $key contains invalid characters"
                    HyprMXLog.e(errorMsg)
                    clientErrorController.onError(ErrorType.HYPRErrorTypeJSONParsingFailure, errorMsg, 3)
                }
                return defaultUrl
            }
        } ?: run {
            HyprMXLog.d("URL for $key is null or empty")
            return defaultUrl
        }

        return result
    }

    /**
     * Tries to create a [MediaPlayer] to determine if a media file can be played.
     */
    fun isPlayableMediaFile(mediaFilePath: String): Boolean {
        var result = false
        var mediaPlayer: MediaPlayer? = null

        try {
            // prepare() is synchronous, so this call blocks until the source is read or rejected.
            mediaPlayer = MediaPlayer()
            mediaPlayer?.setDataSource(mediaFilePath)
            mediaPlayer?.prepare()
            result = true
        } catch (e: Exception) {
            // the file can't be played, result stays false
        } finally {
            // Runs on every path, including failures, so the player's native resources are always
            // freed.
            mediaPlayer?.release()
        }

        return result
    }
}
