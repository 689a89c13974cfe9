package app.utils

import com.hyprmx.android.sdk.annotation.RetainMethodSignature
import data.store.DataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** NativeTimer
 *
 *  Simple native timer that runs a callback in the JS engine when the timer expires.
 *
 *  @param jsEngine The JS engine that runs the timer callback.
 *  @param coroutineScope The scope in which the timer will be tied to, if the scope closes so will the timer.
 */
internal class NativeTimer(
    private val jsEngine: DataStore,
    private val coroutineScope: CoroutineScope,
) : NativeTimerApi {
    init {
        // Registers this instance under HYPRNativeTimer so JS can call the annotated methods by
        // name.
        jsEngine.putValue(this, "HYPRNativeTimer")
    }

    private val timers: MutableMap<String, Job> = HashMap()

    /** Starts a new timer with the associated id and duration.
     *  A timer of the same id that already exists is replaced in the timer map.
     */
    @RetainMethodSignature
    fun startNativeTimer(id: String, ms: Long, callback: String) {
        // For an id that is already in use, only the map entry is replaced. The earlier job is not
        // cancelled here.
        timers[id] = coroutineScope.launch {
            delay(ms)
            // callback is script text run by the engine after the delay. Cancelling the job before
            // then skips it.
            jsEngine.observeValue(callback)
            timers[id]
        }
    }

    /** Stops a timer with the associated id.
     */
    @RetainMethodSignature
    fun stopTimer(id: String) {
        timers[id]?.cancel()
        timers[id]
    }
}
