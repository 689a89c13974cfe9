/*
 * Builds a DefaultEventController from all seven arguments, passed unchanged and in the same
 * order, and returns it typed only as the EventController interface.
 */
package app.analytics

import com.hyprmx.android.sdk.assert_.ThreadAssert
import data.store.DataStore
import network.NetworkController
import brinotra.BaseParameters

fun createEventController(
    jsEngine: DataStore,
    distributorId: String,
    userId: String,
    baseParameters: BaseParameters,
    clientErrorController: AdEventListener,
    networkController: NetworkController,
    assert: ThreadAssert
): EventController {
    return DefaultEventController(jsEngine, distributorId, userId, baseParameters, clientErrorController, networkController, assert)
}
