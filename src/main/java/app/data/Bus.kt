/*
 * Turns raw identifier and data strings into typed events and publishes them per placement name.
 * postUpdate parses on a new coroutine in the supplied scope, logs and drops any InvalidEvent, and
 * emits the rest to that placement's flow, which getFlow creates on first request and reuses
 * afterwards.
 */
package app.data

import com.hyprmx.android.sdk.utility.HyprMXLog
import data.store.DataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

internal class Bus<T>(
    private val script: String,
    private val factoryMethod: (String, String) -> BaseEvent,
    jsEngine: DataStore,
    scope: CoroutineScope,
) :
    CoroutineScope by scope {
    /**
     * Read from jsEngine only on first access, using script as the key.
     */
    private val scriptName: String by lazy {
        jsEngine.readValue(script) as String
    }

    private val flows: MutableMap<String, MutableSharedFlow<T>> = mutableMapOf()

    fun getFlow(placementName: String): SharedFlow<T> = flows.getOrPut(placementName) {
        // No replay or buffer, so an event emitted while nobody collects is lost.
        MutableSharedFlow<T>()
    }

    @Suppress("UNCHECKED_CAST")
    fun postUpdate(placementName: String, identifier: String, data: String) {
        val flow = getFlow(placementName) as MutableSharedFlow<T>
        launch {
            val event = factoryMethod.invoke(identifier, data)
            if (event is BaseEvent.InvalidEvent) {
                HyprMXLog.d(
                    """
                Unknown parsing event:
                  identifier: $identifier
                  data:  $data
                  message:  ${event.error}
              """
                )
                return@launch
            }
            // factoryMethod must return a T for valid input, because this cast is unchecked.
            flow.emit(event as T)
        }
    }
}
