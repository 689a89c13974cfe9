package app.bidding

import data.store.DataStore
import org.json.JSONObject

/**
 * Bidding controller that is responsible for making calls that have to do with bidding
 */
class JsBiddingController(private val jsEngine: DataStore) : SdkComponentsApi {

    /**
     * Sends request to load the bid response
     *
     * @param placementName - the placements name
     * @param bidResponseData - the entire response string
     */
    override fun loadBid(placementName: String, bidResponseData: String): Boolean {
        return jsEngine.readValue("HYPRBiddingController.loadBid(${JSONObject.quote(placementName)}, ${JSONObject.quote(bidResponseData)});") as Boolean
    }

    /**
     * Requests the current session token
     *
     * @return String - the session token
     */
    override fun getSessionToken(): String {
        return jsEngine.readValue("HYPRBiddingController.getSessionToken();") as String
    }
}
