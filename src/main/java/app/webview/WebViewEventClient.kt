/*
 * Adapts WebViewClient callbacks into calls on a WebViewListener, forwarding page start and
 * finish, errors, renderer loss, navigation decisions and request interception. After each page
 * start and finish, it takes a snapshot of the back/forward history and reports it. The listener
 * both receives these notifications and decides navigation and interception outcomes, because its
 * return values are handed straight back to the WebView.
 */
package app.webview

import android.graphics.Bitmap
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.annotation.RequiresApi

import com.hyprmx.android.sdk.utility.HyprMXLog

import java.net.MalformedURLException
import java.net.URL

internal class WebViewEventClient(val listener: WebViewListener) : WebViewClient() {

    /**
     * Lists every history URL from oldest at index 0 to newest. currentIndex points into that
     * list, so after visiting three pages and going back once, the list has size 3 and
     * currentIndex is 1.
     */
    fun reportNavigationState(view: WebView) {
        val history = view.copyBackForwardList()
        val currentUrls = (0 until history.size).map {
            history.getItemAtIndex(it).url
        }

        // Host of the current page, or the raw URL when it can't be parsed
        val currentDomain = try {
            // An https URL yields only its host. A URL whose protocol java.net.URL cannot handle
            // throws and falls back to the full string.
            URL(view.url).host
            } catch (e: MalformedURLException) {
             view.url
            }

        listener.onNavigationStateChanged(
            canGoBack = view.canGoBack(),
            canGoForward = view.canGoForward(),
            currentIndex = history.currentIndex,
            currentState = history.currentItem?.url,
            currentDomain = currentDomain,
            pageTitle = view.title,
            historyUrls = currentUrls
        )
    }

    override fun onPageFinished(view: WebView, url: String) {
        listener.onPageFinished(url)
        reportNavigationState(view)
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        listener.onPageStarted(url)
        reportNavigationState(view)
    }

    /**
     * This is the legacy error callback, which reports every failure with its numeric code
     * converted to text.
     */
    override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
        listener.onReceivedError(description, errorCode.toString(), failingUrl)
    }

    @RequiresApi(23)
    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Only main-frame failures are reported, so failed subresources are ignored. The reported
        // URL comes from the view rather than the request, and the template turns a null view URL
        // into the text "null".
        if (request.isForMainFrame) {
            listener.onReceivedError(error.description.toString(), error.errorCode.toString(), "${view.url}")
        }
    }

    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        HyprMXLog.d("onRenderProcessGone for ${view?.hashCode()}")
        listener.onRenderProcessGone()
        // Returning true tells the platform the renderer loss was handled, so the app process is
        // not killed. This WebView must not be used afterwards.
        return true
    }

    @RequiresApi(21)
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // A true result from the listener cancels the load in this WebView.
        return listener.shouldOverrideUrlLoading(request.url.toString(), request.isForMainFrame)
    }

    @RequiresApi(21)
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        // A null result from the listener lets the WebView fetch the resource itself. The scheme
        // is passed separately and can be null.
        return listener.interceptRequest(request.url.toString(), request.url.scheme, request.isForMainFrame)
    }
}
