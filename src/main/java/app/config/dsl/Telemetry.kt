package app.config.dsl

import android.content.Context
import android.util.Log
import ignite.client.ApiClient

/**
 * SDK events (110000 connected, 110001 connect failed, 110002 service bound, 110003 session
 * updated, 110004 authorisation failed, 110005 disconnected): logged, and forwarded to the
 * service once a connection has set the client.
 */
class Telemetry {
    var client: ApiClient? = null

    /**
     * The entry is always written to logcat; it is forwarded only once a client is set. A null
     * message is logged as empty but forwarded as null.
     */
    fun log(context: Context, code: Int, message: String?) {
        Log.d("[Ignite Telemetry]", "${context.packageName}: $code ${message.orEmpty()}")
        client?.forwardToService(code, message)
    }

    companion object {
        /**
         * Single process-wide instance; ModuleSet sets its client.
         */
        val instance = Telemetry()
    }
}
