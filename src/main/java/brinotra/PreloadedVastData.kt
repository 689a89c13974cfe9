/*
 * Parameter source built from cached preloaded ads, covering either all ads or a single ad id.
 */
package brinotra

import app.preload.AdDataSource
import org.json.JSONObject

interface PreloadedVastData : BaseParameters {
    val cacheController: AdDataSource
    override suspend fun getParameters(): JSONObject
    suspend fun getParametersForAdId(adId: String): JSONObject
}
