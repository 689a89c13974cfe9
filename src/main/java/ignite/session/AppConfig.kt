/*
 * Declares the session contract on top of BaseRequest: getting a token, authenticating,
 * re-authenticating with a result holder, disconnecting, and checking whether a session exists.
 */
package ignite.session

import app.install2.BaseRequest
import ignite.logging.Logger2
import com.welsavel.ignite.cl.aidl.client.models.error.Error
import ignite.client.ApiClient
import app.install2.ResultHolder

abstract class AppConfig(
    logger: Logger2?,
    connector: ApiClient?,
) : BaseRequest(connector, logger) {

    abstract fun getToken(): String?

    abstract fun authenticate(params: AuthenticateParams)

    abstract fun reAuthenticate(params: ReAuthenticateParams)

    abstract fun disconnect()

    abstract fun isAuthenticated(): Boolean

    interface ConnectCallback {
        fun onError(error: Error?)
        fun onConnected()
    }

    /**
     * The class has no fields and a private constructor, so callers share the single instance
     * instead of creating new ones.
     */
    class AuthenticateParams private constructor() {
        companion object {
            val instance = AuthenticateParams()
        }
    }

    data class ReAuthenticateParams(
        val callback: ResultHolder?,
    )
}
