package app.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow

/**
 * The collector starts nothing until onLoaded is called.
 */
fun <T : BaseEvent> create(flow: SharedFlow<T>, scope: CoroutineScope): DefaultFilterEventCollector<T> =
    DefaultFilterEventCollector(flow, scope)
