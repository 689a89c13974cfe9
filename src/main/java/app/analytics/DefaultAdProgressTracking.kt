/*
 * Forwards ad progress events to a script object in the DataStore by building call expressions and
 * handing them to observeValue. startAdProgressTracking must run first: it stores the viewing id
 * and sends user data, and progress updates arriving before it are only logged. Once a close event
 * is handled, later closes and progress updates are dropped.
 */
package app.analytics

import com.hyprmx.android.sdk.utility.HyprMXLog
import data.store.DataStore
import org.json.JSONObject

class DefaultAdProgressTracking(
    private 
    
    
    
    val jsEngine: DataStore,
    private val distributorID: String,
    private val userID: String,
    private val offerType: String,
    private val JS_NAME: String
) : AdFormat {

    private var viewingId: String? = null
    /**
     * Set by the first close and never reset, so an instance reports at most one close.
     */
    private var adClosed = false

    
    override suspend fun updateAdClosedAction(event: AdClosedEvent) {
        HyprMXLog.d("updateAdClosedAction - ${event.value}")
        if (adClosed) {
            HyprMXLog.e("Ad closed tracking already sent for viewing id: $viewingId")
            return
        }
        adClosed = true

        // The flag is already set here, so a close before startAdProgressTracking sends nothing
        // yet still blocks later updates.
        viewingId?.let { id ->
            jsEngine.observeValue(
                "$JS_NAME.updateAdClosedAction(${JSONObject.quote(event.value.toString())}, ${JSONObject.quote(id)})"
            )
        }
    }

    
    override suspend fun updateAdProgressState(state: AdProgressState) {
        if (adClosed) {
            HyprMXLog.d("Ad progress state change ($state) received after ad finished. Ignoring.")
            return
        }

        if (viewingId == null) {
            HyprMXLog.d("Ignore updateAdProgressState - ${state.value}")
        } else {
            HyprMXLog.d("updateAdProgressState - ${state.value}")
            jsEngine.observeValue(
                "$JS_NAME.updateAdProgressState(${JSONObject.quote(state.value.toString())}, ${JSONObject.quote(viewingId)})"
            )
        }
    }

    
    override suspend fun startAdProgressTracking(viewingId: String) {
        HyprMXLog.d("startAdProgressTracking - $offerType - $viewingId")
        this.viewingId = viewingId

        val userData = JSONObject().apply {
            put("viewingID", viewingId)
            put("distributorID", distributorID)
            put("userID", userID)
            put("offerType", offerType)
        }.toString()

        jsEngine.observeValue("$JS_NAME.startAdProgressTracking($userData)")
    }
}
