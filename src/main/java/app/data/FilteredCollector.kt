/*
 * Forwards events from a shared flow to one listener, keeping those whose identifier is blank or
 * matches the one given to onLoaded. onLoaded starts collecting in the supplied scope; release
 * cancels it.
 */
package app.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

class DefaultFilterEventCollector<T : BaseEvent>(
    private val flow: SharedFlow<T>,
    scope: CoroutineScope,
) : CoroutineScope by scope, LoadCallback<T> {

    private var job: Job? = null

    override fun onLoaded(eventListener: EventListener<T>, identifier: String?) {
        // Events emitted before this point are missed unless the flow replays them.
        job = launch {
            flow.collect(
                FlowCollector { value ->
                    // Events with a blank identifier go to every listener
                    if (value.identifier.isBlank() || value.identifier == identifier) {
                        eventListener.onEvent(value)
                    }
                }
            )
        }
    }

    override fun release() {
        job?.cancel()
        job = null
    }
}
