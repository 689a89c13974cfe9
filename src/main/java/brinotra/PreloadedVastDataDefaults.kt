/*
 * Turns cached preloaded ads into JSON, putting each ad's parameters in a "preloaded_ads" array
 * and leaving the key out when nothing matches.
 */
package brinotra

import org.json.JSONArray
import org.json.JSONObject

object PreloadedVastDataDefaults {
    suspend fun getAllPreloadParameters(vastData: PreloadedVastData): JSONArray = JSONArray().also { array ->
        vastData.cacheController.preloadedAds.forEach {
            array.put(it.value.getParameters())
        }
    }

    suspend fun getPreloadParametersForAdId(vastData: PreloadedVastData, adId: String): JSONArray {
        return JSONArray().also { array ->
            vastData.cacheController.preloadedAds[adId]?.getParameters()?.also {
                array.put(it)
            }
        }
    }

    suspend fun getParametersForAdId(vastData: PreloadedVastData, adId: String): JSONObject {
        return JSONObject().also { result ->
            val array = getPreloadParametersForAdId(vastData, adId)
            if (array.length() == 0) {
                // Returns from the whole function with the still-empty object, so an unknown id
                // gives {} rather than {"preloaded_ads": []}.
                return result
            }

            result.put("preloaded_ads", array)
        }
    }

    suspend fun getParameters(vastData: PreloadedVastData): JSONObject {
        return JSONObject().also { result ->
            val array = getAllPreloadParameters(vastData)
            if (array.length() == 0) {
                return result
            }

            result.put("preloaded_ads", array)
        }
    }
}
