/*
 * Sends the client id, the secret and a bundle through the connection's connector, passing along
 * the caller's result holder. The bundle carries the flow type and the SDK version.
 */
package ignite.session

import android.os.Bundle
import app.functions.Action
import com.welsavel.ignite.aidl.sdk.R
import app.install2.ResultHolder

internal class AuthorizeAction(
    private val connection: Connection,
    private val clientSecret: String,
    private val callback: ResultHolder
) : Action {
    override fun invoke() {
        connection.logger?.debug("[Ignite Svc Cxn API] authorising with api key: ${connection.clientId}")

        val connectorData = Bundle()
        // Falls back to 0 when the context has been collected or its resources are unavailable.
        val type: Int = connection.context.get()?.resources?.getInteger(R.integer.sdk_flow_type) ?: 0
        connectorData.putInt("sdkFlowTypeKey", type);
        val connectionValue = connection.addSdkVersion(connectorData)

        connection.connector?.sendStrings(
            connection.clientId,
            clientSecret,
            connectionValue,
            callback
        )
    }
}
