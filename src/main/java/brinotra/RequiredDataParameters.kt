/*
 * Exposes a fixed string map as a JSON object, with one key per entry.
 */
package brinotra

import org.json.JSONObject

class RequiredDataParameters(private val requiredDataMap: Map<String, String>) : BaseParameters {
    override suspend fun getParameters(): JSONObject {
        return JSONObject(requiredDataMap)
    }
}
