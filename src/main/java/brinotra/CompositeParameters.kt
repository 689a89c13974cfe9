/*
 * Builds one JSON object by asking each parameter source in turn and merging its output into a
 * single result.
 */
package brinotra

import org.json.JSONObject

class CompositeParameters(vararg parts: BaseParameters) : BaseParameters {
    private val parts = parts

    override suspend fun getParameters(): JSONObject {
        val result = JSONObject()
        for (part in parts) {
            SdkComponentsApi.merge(result, part.getParameters())
        }
        return result
    }
}
