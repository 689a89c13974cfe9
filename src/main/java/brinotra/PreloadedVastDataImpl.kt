/*
 * Default implementation that hands both lookups to the shared defaults, passing itself so they
 * read its own cache controller.
 */
package brinotra

import app.preload.AdDataSource
import org.json.JSONObject

internal class PreloadedVastDataImpl(override val cacheController: AdDataSource) : PreloadedVastData {
    override suspend fun getParameters(): JSONObject = PreloadedVastDataDefaults.getParameters(this)
    override suspend fun getParametersForAdId(adId: String): JSONObject = PreloadedVastDataDefaults.getParametersForAdId(this, adId)
}
