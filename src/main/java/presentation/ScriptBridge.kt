/*
 * Publishes presentation events into the script engine behind the DataStore. It builds
 * HYPRPresentationController.publishEvent calls from the bound name, the receiver's identifier,
 * the event name and a JSON argument array. The bound name is computed once, at construction, by
 * evaluating the bindScript argument. destroy later passes that name to the destroy script.
 */
package presentation

import data.store.DataStore
import org.json.JSONArray
import org.json.JSONObject

internal class ScriptBridge(
    private val jsEngine: DataStore,
    private val viewModelReceiver: ViewModelReceiver,
    bindScript: String,
    private val destroyScript: String
) : EventPublisher {

    /**
     * Evaluated once; a non-String result fails the cast here.
     */
    override val bindScript: String = jsEngine.readValue(bindScript) as String

    override fun sendEvent(eventName: String, map: Map<String, Any>?): Any? {
        val mapCopy: Map<String, Any>? = map?.filterValues { it != null }
        // A null map becomes []; otherwise {"a":1} becomes [{"a":1}].
        val param = if (mapCopy != null) JSONArray().put(JSONObject(mapCopy)).toString() else "[]"
        val sendEventScript = "HYPRPresentationController.publishEvent('${bindScript}', ${viewModelReceiver.identifier}, '$eventName', $param);"
        return jsEngine.readValue(sendEventScript)
    }

    override suspend fun publishEvent(eventName: String?, map: Map<String, Any>?): Any? {
        val mapCopy: Map<String, Any>? = map?.filterValues { it != null }
        val param: String = if (mapCopy != null) JSONArray().put(JSONObject(mapCopy)).toString() else "[]"
        val sendEventScript = "HYPRPresentationController.publishEvent('${bindScript}', ${viewModelReceiver.identifier}, '$eventName', $param);"
        // Uses removeValue, whereas sendEvent builds the same script but uses readValue.
        return jsEngine.removeValue(sendEventScript)
    }

    override suspend fun destroy() {
        jsEngine.readValue("$destroyScript('${bindScript}');")
    }
}
