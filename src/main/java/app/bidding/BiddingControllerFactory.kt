/*
 * Factory that wraps a DataStore in a new JsBiddingController.
 */
package app.bidding

import data.store.DataStore

object BiddingControllerFactory {
    fun create(jsEngine: DataStore) : JsBiddingController {
        return JsBiddingController(jsEngine)
    }
}
