/*
 * Supplies a single parameter: the request context string under the key "context".
 */
package brinotra

import org.json.JSONObject

class RequestContextParameters(private val requestContext: String) : BaseParameters {
    override suspend fun getParameters(): JSONObject {
        val json = JSONObject()
        json.put("context", requestContext)
        return json
    }
}
