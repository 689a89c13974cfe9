/*
 * Forwards a random sample of video progress events to the event controller and ignores every
 * other video event. Each positive progress value is kept or dropped by its own random draw, so
 * nothing carries between calls.
 */
package app.vast

import app.analytics.EventController
import app.tracking.VideoEventListener
import com.hyprmx.android.sdk.assert_.ThreadAssert
import java.util.Random

class SampledProgressTracker(
    private val eventController: EventController,
    private val sampleRate: Float,
    private val viewingToken: String,
    private val viewingId: String,
    private val assert: ThreadAssert
) : VideoEventListener {
    private val random = Random()

    override suspend fun onSkip() {}

    override suspend fun onFirstQuartile() {}

    override suspend fun onNonViewable() {}

    override suspend fun onImpression() {}

    override suspend fun onView() {}

    override suspend fun onComplete() {}

    override suspend fun onMidPoint() {}

    override suspend fun onStart() {}

    override suspend fun onError() {}

    override suspend fun onViewable() {}

    override suspend fun onClose() {}

    override suspend fun onResume() {}

    override suspend fun onPause() {}

    override suspend fun onThirdQuartile() {}

    override suspend fun onProgress(progressMs: Long) {
        // Zero or negative progress returns before the main-thread check and before any random
        // draw.
        if (progressMs <= 0) {
            return
        }
        assert.runningOnMainThread()
        // A sample rate of -1 means none was given; 20% of progress events are sent then
        val sendProgress = if (sampleRate == -1f) {
            random.nextFloat() <= 0.2f
        } else {
            // nextFloat lies in [0, 1), so a rate of 0.5 sends about half the events, 0 sends
            // none, and 1 or above sends all.
            random.nextFloat() < sampleRate
        }

        if (sendProgress) {
            eventController.sendProgress(viewingToken, viewingId, progressMs.toString())
        }
    }
}
