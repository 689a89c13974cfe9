/*
 * Forwards video playback milestones for one ad to Open Measurement media events. Each tracking
 * method first logs its name at debug level. It then either calls a public MediaEvents method, for
 * start and click, or passes a fixed event name with a null JSON payload through the media events'
 * inner objects. Failures of the expected kinds are caught and logged rather than thrown to the
 * player. Volume, fullscreen, buffering and progress callbacks do nothing here.
 */
package ad.measurement

import com.hyprmx.android.sdk.utility.HyprMXLog
import com.iab.omid.library.jungroup.adsession.media.InteractionType
import com.iab.omid.library.jungroup.adsession.media.MediaEvents
import com.iab.omid.library.jungroup.b.f_2
import com.iab.omid.library.jungroup.d.c_2
import org.json.JSONObject
import tracking.VideoEventListener

/**
 * OmAdSession.createVideoEvents builds this only once media events exist. videoDuration is the
 * value reported when playback starts.
 */
class OmVideoEvents(
    private val mediaEvents: MediaEvents,
    private val videoDuration: Float
) : VideoEventListener {
    override suspend fun trackFirstQuartile() {
        HyprMXLog.d("onFirstQuartile")
        try {
            // Only IllegalStateException is caught here. Any other exception from these two calls
            // propagates to the suspending caller.
            c_2.b(mediaEvents.a)
            f_2.a.a(mediaEvents.a.e.c(), "firstQuartile", null as JSONObject?)
        } catch (e: IllegalStateException) {
            HyprMXLog.e(
                "Error notifying video firstQuartile with error msg - ${e.localizedMessage}"
            )
        }
    }
    override suspend fun trackThirdQuartile() {
        HyprMXLog.d("onThirdQuartile")
        try {
            c_2.b(mediaEvents.a)
            f_2.a.a(mediaEvents.a.e.c(), "thirdQuartile", null as JSONObject?)
        } catch (e: IllegalStateException) {
            HyprMXLog.e(
                "Error notifying video thirdQuartile with error msg - ${e.localizedMessage}"
            )
        }
    }
    /**
     * The milestone methods differ only in the event string they pass, so a typo there changes
     * which event is reported.
     */
    override suspend fun trackComplete() {
        HyprMXLog.d("onComplete")
        try {
            c_2.b(mediaEvents.a)
            f_2.a.a(mediaEvents.a.e.c(), "complete", null as JSONObject?)
        } catch (e: IllegalStateException) {
            HyprMXLog.e(
                "Error notifying video complete with error msg - ${e.localizedMessage}"
            )
        }
    }
    override suspend fun trackStart() {
        HyprMXLog.d("onStart")
        try {
            // Reports the stored duration with the player volume fixed at 1.0. Both
            // illegal-argument and illegal-state failures are logged.
            mediaEvents.start(videoDuration, 1.0f)
        } catch (e: IllegalArgumentException) {
            HyprMXLog.e(
                "Error notifying video start with error msg - ${e.localizedMessage}"
            )
        } catch (e: IllegalStateException) {
            HyprMXLog.e(
                "Error notifying video start with error msg - ${e.localizedMessage}"
            )
        }
    }
    override suspend fun trackClick() {
        HyprMXLog.d("onClick")
        try {
            // A click is reported as a user interaction of type CLICK.
            mediaEvents.adUserInteraction(InteractionType.CLICK)
        } catch (e: IllegalStateException) {
            HyprMXLog.e(
                "Error notifying video adUserInteraction with error msg - ${e.localizedMessage}"
            )
        } catch (e: IllegalArgumentException) {
            HyprMXLog.e(
                "Error notifying video adUserInteraction with error msg - ${e.localizedMessage}"
            )
        }
    }
    override suspend fun trackPause() {
        HyprMXLog.d("onPause")
        try {
            c_2.b(mediaEvents.a)
            f_2.a.a(mediaEvents.a.e.c(), "pause", null as JSONObject?)
        } catch (e: IllegalStateException) {
            HyprMXLog.e(
                "Error notifying video pause with error msg - ${e.localizedMessage}"
            )
        }
    }
    override suspend fun trackMidpoint() {
        HyprMXLog.d("onMidPoint")
        try {
            c_2.b(mediaEvents.a)
            f_2.a.a(mediaEvents.a.e.c(), "midpoint", null as JSONObject?)
        } catch (e: IllegalStateException) {
            HyprMXLog.e(
                "Error notifying video midpoint with error msg - ${e.localizedMessage}"
            )
        }
    }
    override suspend fun trackResume() {
        HyprMXLog.d("onResume")
        try {
            c_2.b(mediaEvents.a)
            f_2.a.a(mediaEvents.a.e.c(), "resume", null as JSONObject?)
        } catch (e: IllegalStateException) {
            HyprMXLog.e(
                "Error notifying video resume with error msg - ${e.localizedMessage}"
            )
        }
    }
    /**
     * Volume changes are not reported, so the 1.0 passed in trackStart is the only volume this
     * object ever sends.
     */
    override suspend fun trackVolumeChange() {}
    override suspend fun trackSkip() {
        HyprMXLog.d("onSkip")
        try {
            c_2.b(mediaEvents.a)
            // The skip milestone is sent under the name "skipped", not under the method's name.
            f_2.a.a(mediaEvents.a.e.c(), "skipped", null as JSONObject?)
        } catch (e: IllegalStateException) {
            HyprMXLog.e(
                "Error notifying video skipped with error msg - ${e.localizedMessage}"
            )
        }
    }
    /**
     * These callbacks are accepted and ignored, so timeMillis in trackProgress is never read.
     */
    override suspend fun trackFullscreen() {}
    override suspend fun trackExitFullscreen() {}
    override suspend fun trackBufferStart() {}
    override suspend fun trackBufferFinish() {}
    override suspend fun trackProgress(timeMillis: Long) {}
}
