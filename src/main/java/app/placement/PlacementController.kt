/*
 * Keeps the shared set of placements and connects them to a script side reached through the data
 * store. updatePlacements parses a JSON array into placements and merges them by name into that
 * set. getPlacement returns a placement by name, creating and storing an INVALID placement with a
 * no-op delegate when the name is unknown. loadAd and isAdAvailable pass call strings with the
 * quoted placement name to the store. The callback methods that keep their signatures run on the
 * main scope and pass results to each placement's listener.
 */
package app.placement

import android.annotation.SuppressLint
import com.hyprmx.android.sdk.annotation.RetainMethodSignature
import com.hyprmx.android.sdk.placement.Placement
import com.hyprmx.android.sdk.placement.PlacementType
import com.hyprmx.android.sdk.utility.HyprMXLog
import data.store.DataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import brinotra.BaseParameters
import brinotra.CompositeParameters
import brinotra.RequestContextParameters

@SuppressLint("AddJavascriptInterface")
internal class PlacementController(
    private val jsEngine: DataStore, private val queryParams: BaseParameters
) : AdUnitController, CoroutineScope by MainScope() {

    override val placements: MutableSet<PlacementImpl> = mutableSetOf()

    init {
        // Exposes this controller to the JS side under the listener name
        jsEngine.putValue(this, "HYPRPlacementListener")
    }

    override suspend fun updatePlacements(
        placementsJsonString: String, placementDelegator: PlacementImpl.PlacementDelegate
    ) {
        // A malformed array throws here, and an unknown type throws inside the map. Either way the
        // update stops before the merge loop, so the set is left unchanged.
        val jsonArray = JSONArray(placementsJsonString)
        val updatedPlacementsList: List<PlacementImpl> =
            (0 until jsonArray.length()).map { index ->
                val json = JSONObject(jsonArray.get(index).toString())
                val placementId = json.optLong("id")
                val type = json.optString("type")
                val name = json.optString("name")
                // The type is matched to a PlacementType name ignoring case, so "interstitial" and
                // "INTERSTITIAL" both resolve to the same constant.
                val placementType = PlacementType.values().firstOrNull { it.name.equals(type, ignoreCase = true) }
                    ?: throw IllegalArgumentException("Invalid PlacementImpl Type.")
                PlacementImpl(placementDelegator, placementId, placementType, name)
            }

        // Existing placements are updated in place, new ones are added
        updatedPlacementsList.forEach { placement ->
            val existingPlacement = placements.firstOrNull { it.name == placement.name }

            // A match by name keeps the existing object, so any listener set on it survives. Only
            // its type and delegate change; its id stays as first created.
            existingPlacement?.let {
                it.type = placement.type
                it.delegate = placementDelegator
            } ?: run {
                placements.add(placement)
            }
        }
    }

    override fun getPlacement(placementName: String): Placement {
        // For an unknown name the new INVALID entry is stored, so later lookups and callbacks
        // return the same object and listener. A later updatePlacements with that name upgrades it
        // in place.
        return placements.firstOrNull { it.name == placementName } ?: PlacementImpl(
            delegate = NoOpPlacementDelegate(),
            placementId = 0,
            type = PlacementType.INVALID,
            name = placementName
        ).also { placement ->
            placements.add(placement)
        }
    }

    override fun loadAd(placementName: String) {
        // The parameters sent combine the base query parameters with an inventoryCheck request
        // context.
        launch {
            jsEngine.observeValue(
                "HYPRPlacementController.loadAd(${JSONObject.quote(placementName)}, ${
                    CompositeParameters(
                        queryParams, RequestContextParameters("inventoryCheck")
                    ).getParameters()
                })"
            )
        }
    }

    override fun isAdAvailable(placementName: String): Boolean {
        // The cast throws unless the store returns a Boolean.
        return jsEngine.readValue("HYPRPlacementController.isAdAvailable(${JSONObject.quote(placementName)})") as Boolean
    }

    @RetainMethodSignature
    override fun onAdCleared(placementName: String) {
        launch {
            HyprMXLog.d("onAdCleared - $placementName")
            // The lookup only registers an INVALID entry for an unknown name; no listener is
            // notified.
            getPlacement(placementName)
        }
    }

    @RetainMethodSignature
    override fun onAdExpired(placementName: String) {
        launch {
            HyprMXLog.d("onAdExpired - $placementName")
            // The cast holds because every placement stored or returned here is a PlacementImpl.
            val placement = getPlacement(placementName) as PlacementImpl
            placement.listener?.onAdExpired(placement)
        }
    }

    @RetainMethodSignature
    override fun onLoadAdFailure(
        placementName: String,
        error: String
    ) {
        launch {
            HyprMXLog.d("onLoadAdFailure - $error")
            val placement = getPlacement(placementName) as PlacementImpl
            placement.listener?.onAdNotAvailable(placement)
        }
    }

    @RetainMethodSignature
    override fun onLoadAdSuccess(
        placementName: String, isAvailable: Boolean
    ) {
        launch {
            val placement = getPlacement(placementName) as PlacementImpl

            // Nothing happens when no listener is set. Otherwise isAvailable chooses between the
            // two callbacks.
            placement.listener?.run {
                if (isAvailable) onAdAvailable(placement)
                else onAdNotAvailable(placement)
            }
        }
    }
}
