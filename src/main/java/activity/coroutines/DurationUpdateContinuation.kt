/*
 * Runs an endless loop that refreshes the remaining-time label every 200 ms and drives the
 * countdown view's text, visibility and listener callbacks from the video position. The loop ends
 * only when its coroutine is cancelled at the delay. Countdown updates happen only while the
 * countdown layout has a parent.
 */
package activity.coroutines

import android.view.View
import com.hyprmx.android.R
import com.hyprmx.android.sdk.activity.HyprMXVastViewController
import kotlinx.coroutines.delay

internal suspend fun HyprMXVastViewController.startDurationUpdate() {
    while (true) {
        val durationPresenter = durationPresenter()
        val timeLeft = videoView().duration - videoView().currentPosition
        // A negative time left leaves the label as it was.
        if (timeLeft >= 0) {
            val formattedTriangleTime = durationPresenter.timeFormat.format(timeLeft)
            durationPresenter.textView.text = formattedTriangleTime
        }
        // The countdown view counts down to its offset, is shown for three seconds from it
        // and is hidden afterwards or during the last second of the video.
        if (countdownLayout?.parent != null) {
            countdownView?.let { countdownView ->
                val currentPosition = videoView().currentPosition
                val remaining = videoView().duration - videoView().currentPosition
                countdownView.threadAssert.runningOnMainThread()
                countdownView.currentPosition = currentPosition
                countdownView.timeRemaining = remaining
                val untilOffset = countdownView.offsetMillis - currentPosition
                if (untilOffset > 0) {
                    // Rounds up to whole seconds. For example, 2500 until the offset gives
                    // (2500+999)/1000*1000 = 3000, and the label drops to 2000 once 2000 or less
                    // remains.
                    val formattedCountdown = countdownView.timeFormat.format((untilOffset + 999) / 1000 * 1000)
                    countdownView.textView.text =
                        countdownView.context.getString(R.string.time_remaining, formattedCountdown)
                } else {
                    countdownView.textView.text = countdownView.context.getString(R.string.countdown_finished)
                    countdownView.isClickable = true
                    // The finished flag lets this block run once. The listener is notified at most
                    // once, and never when the offset is zero.
                    if (!countdownView.countdownFinished) {
                        countdownView.countdownFinished = true
                        if (countdownView.offsetMillis != 0) {
                            countdownView.listener?.onCountdownFinished()
                        }
                        // A view already visible when the countdown ends gets keepVisible, which
                        // stops the hide rule below from removing it.
                        if (countdownView.visibility == View.VISIBLE) {
                            countdownView.keepVisible = true
                        }
                    }
                }
                // For example, an offset of 5000 shows the view at positions 5000 through 7999.
                // onShown fires on each tick inside that window.
                if (currentPosition - countdownView.offsetMillis in 0..2999) {
                    countdownView.visibility = View.VISIBLE
                    countdownView.listener!!.onShown()
                }
                if (currentPosition - countdownView.offsetMillis > 3000 || remaining in 1..999) {
                    // The hidden flag keeps the hide and the onHidden call to a single time.
                    if (!countdownView.hidden && !countdownView.keepVisible) {
                        countdownView.visibility = View.GONE
                        countdownView.listener!!.onHidden()
                        countdownView.hidden = true
                    }
                }
            }
        }
        delay(200L)
    }
}
