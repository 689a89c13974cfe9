/*
 * Sends the VAST tracking URLs of one ad over the network as each playback event arrives. The URL
 * lists are read from the ad once at construction, and each event looks up its list by a fixed
 * key; an absent key sends nothing. Requests run one after another inside the suspending call, and
 * a failed request is only logged, so later URLs are still tried.
 */
package app.vast

import app.network.NetworkController
import app.tracking.VideoEventListener
import app.utility.isValidUrl
import app.vast.model.VastAd
import com.hyprmx.android.sdk.utility.HyprMXLog

class VastTracking(
    hyprVastAd: VastAd,
    private val networkController: NetworkController,
) : VideoEventListener {
    private val progressUrls: Map<Long, List<String>> = hyprVastAd.progressUrls
    private val impressionUrls: List<String> = hyprVastAd.impressionUrls
    private val trackingEventUrls: Map<String, List<String>> = hyprVastAd.trackingEventUrls
    private val errorUrls: List<String> = hyprVastAd.errorUrls
    private val viewabilityUrls: Map<String, List<String>> = hyprVastAd.viewabilityUrls

    /**
     * An invalid URL is skipped without logging; an unsuccessful response is logged and not
     * retried.
     */
    private suspend fun sendTrackingUrl(url: String) {
        if (!url.isValidUrl()) {
            return
        }

        HyprMXLog.d("Sending tracking to $url")

        val sendRequest = networkController.sendRequest(url)
        if (!sendRequest.isSuccessful()) {
            HyprMXLog.e("Error sending vast tracking for url $url")
        }
    }

    private suspend fun sendTrackingUrls(urls: List<String>) {
        // URLs go out in list order, each waiting for the previous request to finish; an empty
        // list sends nothing.
        urls.forEach { sendTrackingUrl(it) }
    }

    override suspend fun onSkip() {
        trackingEventUrls["skip"]?.let { sendTrackingUrls(it) }
    }

    override suspend fun onFirstQuartile() {
        trackingEventUrls["firstQuartile"]?.let { sendTrackingUrls(it) }
    }

    override suspend fun onNonViewable() {
        viewabilityUrls["NotViewable"]?.let { sendTrackingUrls(it) }
    }

    override suspend fun onImpression() {
        sendTrackingUrls(impressionUrls)
    }

    override suspend fun onView() {
        trackingEventUrls["creativeView"]?.let { sendTrackingUrls(it) }
    }

    override suspend fun onComplete() {
        trackingEventUrls["complete"]?.let { sendTrackingUrls(it) }
    }

    override suspend fun onMidPoint() {
        trackingEventUrls["midpoint"]?.let { sendTrackingUrls(it) }
    }

    override suspend fun onStart() {
        trackingEventUrls["start"]?.let { sendTrackingUrls(it) }
    }

    override suspend fun onError() {
        sendTrackingUrls(errorUrls)
    }

    override suspend fun onViewable() {
        viewabilityUrls["Viewable"]?.let { sendTrackingUrls(it) }
    }

    override suspend fun onClose() {
        trackingEventUrls["close"]?.let { sendTrackingUrls(it) }
        // Closing fires both the close and closeLinear lists, in that order, whichever are
        // present.
        trackingEventUrls["closeLinear"]?.let { sendTrackingUrls(it) }
    }

    override suspend fun onResume() {}

    override suspend fun onThirdQuartile() {
        trackingEventUrls["thirdQuartile"]?.let { sendTrackingUrls(it) }
    }

    override suspend fun onPause() {}

    override suspend fun onProgress(progressMs: Long) {
        // Progress URLs fire only when the reported millisecond value equals a map key exactly; a
        // key of 5000 matches progress 5000 but not 5001.
        val urls = progressUrls[progressMs]
        if (urls != null) {
            sendTrackingUrls(urls)
        }
    }
}
