package app.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.AttributeSet
import android.webkit.URLUtil
import com.hyprmx.android.R
import com.hyprmx.android.sdk.banner.HyprMXBannerSize
import com.hyprmx.android.sdk.utility.HyprMXLog
import com.safedk.android.utils.Logger
import java.net.URISyntaxException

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
