/*
 * Builds a WebView with a fixed view id and cookie setup. On API 21 and above, it sets mixed
 * content to compatibility mode and accepts third-party cookies for this view only. On older
 * versions, it only turns on cookie acceptance globally through CookieManager.
 */
package app.webview

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView

import com.hyprmx.android.R

internal object WebViewFactory {

    @SuppressLint("SetJavaScriptEnabled")
    fun create(context: Context): WebView {
        return WebView(context).apply {
            id = R.id.W
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                // Third-party cookie acceptance is a per-WebView setting, and it is only available
                // from API 21 on.
                CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
            } else {
                CookieManager.getInstance().setAcceptCookie(true)
            }
        }
    }
}
