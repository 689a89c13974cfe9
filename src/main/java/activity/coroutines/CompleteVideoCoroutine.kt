/*
 * Finishes a VAST video ad. It disables the controls, sends final progress and, when asked,
 * completion, then hides the loading and error views. It then either loads the catalog page in its
 * frame or falls back to the thank-you flow, and finally dismisses any dialog and hides the video.
 */
package activity.coroutines

import android.view.View
import android.widget.Toast
import com.hyprmx.android.sdk.activity.HyprMXVastViewController
import com.hyprmx.android.sdk.utility.HyprMXLog
import kotlinx.coroutines.launch

internal suspend fun HyprMXVastViewController.completeVideoAndLoadThankYouUrl(shouldTriggerPayoutEvent: Boolean) {
    setVideoControlsEnabled(false)
    hideLoadingState()
    adRenderer?.start()
    // Sends the video's duration and current position before any completion notice, so trackers
    // see the last progress first.
    videoEvents.updateProgress(videoView.duration.toLong(), videoView.currentPosition.toLong())
    if (shouldTriggerPayoutEvent) {
        videoEvents.notifyCompleted()
    }
    adRenderer?.stop()

    loadingView.visibility = View.GONE
    loadingIndicator?.visibility = View.GONE
    errorLayout?.visibility = View.GONE

    // The steps below change views and launch coroutines in the controller's scope, so they must
    // run on the main thread.
    threadAssert.runningOnMainThread()
    catalogUrl?.let { catalogUrl ->
        catalogFrame.visibility = View.VISIBLE
        catalogFrame.loadWebPage(catalogUrl)
        catalogJob = launch { thankYouUrlContinuation() }
    } ?: run {
        // Without a catalog URL, an activity that is still open shows a toast, logs, and starts
        // the fallback; a finishing activity gets nothing further.
        if ((!activity.isFinishing).also {
                if (it) {
                    activity?.let {
                        Toast.makeText(
                            it.applicationContext,
                            "There was a problem with the network call.",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    HyprMXLog.d("Error with call to catalog frame for vast")
                }
            }) {
            launch { thankYouFallbackContinuation() }
        }
    }

    alertDialog?.dismiss()
    if (videoView.visibility == View.VISIBLE) {
        videoView.visibility = View.GONE
    }
}
