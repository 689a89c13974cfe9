/*
 * Logs page start, page finish, load errors and URL-loading checks for a WebView, while each
 * callback keeps the default WebViewClient behaviour.
 */
package app.webview2

import android.graphics.Bitmap
import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * All four callbacks below write under this one tag.
 */
private const val TAG = "[AppUpdaterJobUtils]"

class AppUpdateWebViewClient: WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        Log.d(TAG, "App Update MMP URL Finished $url")
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        Log.d(TAG, "App Update MMP URL Started $url")
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        Log.d(TAG, "App Update MMP URL Error ${error?.description}")
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        Log.d(TAG, "App Update MMP URL ShouldOverrideUrlLoading ${request?.url}")
        // Returning the superclass result keeps the default loading decision, and the request is
        // only logged.
        return super.shouldOverrideUrlLoading(view, request)
    }
}
