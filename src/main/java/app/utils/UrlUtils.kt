package app.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.os.Build
import android.util.AttributeSet
import android.webkit.URLUtil
import app.analytics.AdEventListener
import com.hyprmx.android.R
import com.hyprmx.android.sdk.banner.HyprMXBannerSize
import com.hyprmx.android.sdk.utility.ErrorType
import com.hyprmx.android.sdk.utility.HyprMXLog
import com.safedk.android.utils.Logger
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

internal fun openIntentUrl(context: Context, url: String): Boolean {
    val intent = try { Intent.parseUri(
        url,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent.URI_INTENT_SCHEME or Intent.URI_ANDROID_APP_SCHEME
        } else {
            Intent.URI_INTENT_SCHEME
        }
    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        .addCategory(Intent.CATEGORY_BROWSABLE)
        .apply { component = null; selector = null }
    } catch (e: URISyntaxException) {
        HyprMXLog.d("Unable to parse intent url")
        return false
    }
    return try {
        HyprMXLog.d("Starting Activity for intent $intent")
        context.startActivitySafely(intent)
        true
    } catch (e: ActivityNotFoundException) {
        HyprMXLog.d("Unable to start activity for intent $intent")
        false
    }
}

internal fun parseBannerSize(context: Context, attrs: AttributeSet): HyprMXBannerSize? {
    // determine the banner size from the AttributeSet
    val attributes = context.theme.obtainStyledAttributes(
        attrs,
        R.styleable.HyprMXView,
        0,
        0
    )
    val bannerSizeOrdinal = attributes.getInteger(R.styleable.HyprMXView_adSize, Integer.MIN_VALUE)
    if (bannerSizeOrdinal == Integer.MIN_VALUE) {
        HyprMXLog.d("HyprMXAdSize not defined in XML")
        return null
    }
    return when (bannerSizeOrdinal) {
        0 -> HyprMXBannerSize.HyprMXAdSizeShort
        1 -> HyprMXBannerSize.HyprMXAdSizeBanner
        2 -> HyprMXBannerSize.HyprMXAdSizeMediumRectangle
        3 -> HyprMXBannerSize.HyprMXAdSizeLeaderboard
        4 -> HyprMXBannerSize.HyprMXAdSizeSkyScraper
        5 -> HyprMXBannerSize.HyprMXAdSizeCustom(0, 0)
        else -> {
            HyprMXLog.d("Could not determine HyprMXAdSize from attributes")
            null
        }
    }
}

internal fun parsePlacementName(context: Context, attrs: AttributeSet): String? {
    val attributes = context.theme.obtainStyledAttributes(attrs, R.styleable.HyprMXView, 0, 0)
    val value = attributes.getString(R.styleable.HyprMXView_placementName)
    if (value == null) {
        HyprMXLog.d("HyprMXPlacementName not defined in XML")
    }

    return value
}

internal fun getRequestedPermissions(context: Context): List<String> {
    return arrayListOf<String>().also { list ->
        context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions?.forEach {
            list.add(it)
        }
    }
}

internal fun String.isValidUrl(): Boolean = URLUtil.isValidUrl(this)

// Logs the call and starts the activity; a null intent is ignored.
internal fun Context.startActivitySafely(intent: Intent?) {
    Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
    if (intent == null) {
        return
    }
    startActivity(intent)
}
