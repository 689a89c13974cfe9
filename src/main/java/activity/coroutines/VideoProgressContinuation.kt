/*
 * Every 500 ms, passes the video's duration and position as longs to the ad view state, until the
 * coroutine is cancelled.
 */
package activity.coroutines

import com.hyprmx.android.sdk.activity.HyprMXVastViewController
import kotlinx.coroutines.delay

internal suspend fun HyprMXVastViewController.startVideoProgress() {
    while (true) {
        adViewState.updateProgress(videoView().duration.toLong(), videoView().currentPosition.toLong())
        delay(500L)
    }
}
