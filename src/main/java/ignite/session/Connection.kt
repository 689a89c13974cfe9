/*
 * Holds the current session for one client and runs authentication through BaseRequest's execute
 * with an AuthorizeAction. authenticate pairs the request with a DefaultAuthCallback. When that
 * callback's onSessionUpdated runs, it stores the session, logs telemetry and posts a connected
 * notice to the main thread; its errors go to the listener. reAuthenticate runs only once a
 * session exists. Context and listener are held weakly, so the code that uses them copes with
 * their being collected.
 */
package ignite.session

import android.content.Context
import app.config.dsl.Telemetry
import app.functions.Action
import app.install.AuthRequestParams
import app.install.ResponseCallbackFactory
import app.install.SessionResponseCallback
import ignite.logging.Logger2
import app.config.dsl.ServiceConnection.JsonConverter
import com.welsavel.ignite.cl.aidl.client.models.Session
import com.welsavel.ignite.cl.aidl.client.models.error.Error
import ignite.client.ApiClient
import java.lang.ref.WeakReference

internal class Connection(
    logger: Logger2?,
    connector: ApiClient?,
    val context: WeakReference<Context>,
    val connectionCallback: WeakReference<AppConfig.ConnectCallback>,
    val clientId: String?,
    val clientSecret: String
) : AppConfig(logger, connector) {

    /**
     * Null means not authenticated. It is set only by AuthCallback.onSessionUpdated and cleared by
     * disconnect.
     */
    private var session: Session? = null

    override fun getToken(): String? {
        return session?.token
    }

    override fun authenticate(params: AuthenticateParams) {
        val callback = ResponseCallbackFactory().create(
            AuthRequestParams.Wrapper(DefaultAuthCallback()),
            null
        )
        execute(
            Unit,
            AuthorizeAction(
                connection = this,
                clientSecret = clientSecret,
                callback = callback
            )
        )
    }

    override fun reAuthenticate(params: ReAuthenticateParams) {
        // Without a session there is nothing to refresh, so the call only logs a warning.
        if (!isAuthenticated()) {
            logger?.warn("[Ignite Svc Cxn API] try to call reAuthenticate before authentication")
            return
        }
        // With a null holder, no request is sent at all.
        params.callback?.let {
            // Only this holder type can take the ReAuthCallback; other holders are passed on
            // unchanged.
            if (it is SessionResponseCallback) {
                it.setCallback(ReAuthCallback())
            }
            execute(
                Unit,
                AuthorizeAction(
                    connection = this,
                    clientSecret = clientSecret,
                    callback = it
                )
            )
        }
    }

    override fun isAuthenticated(): Boolean {
        return session != null
    }


    override fun disconnect() {
        session = null
    }

    abstract inner class AuthCallback(
        val performOnSuccess: Action = NoOpAction,
        val performOnError: (Error) -> Unit = NoOpErrorAction
    ) {
        /**
         * Replaces the session before running performOnSuccess, so the follow-up step already sees
         * isAuthenticated as true.
         */
        fun onSessionUpdated(newSession: Session) {
            val context = this@Connection.context.get()
            logger?.debug("[Ignite Svc Cxn API] session for ${context?.packageName} was updated: $newSession")
            session = newSession
            context?.let {
                Telemetry.instance.log(it, 110003, null)
            }

            performOnSuccess()
        }

        fun onError(error: Error) {
            val context = this@Connection.context.get()
            logger?.debug("[Ignite Svc Cxn API] authorisation for ${context?.packageName} with client id: $clientId failed")

            context?.let {
                Telemetry.instance.log(it, 110004, error.message)
            }

            performOnError(error)
        }
    }

    private inner class DefaultAuthCallback : AuthCallback(
        performOnSuccess = {
            JsonConverter.postToMainThread(ConnectedNotifier(this@Connection))
        },
        performOnError = {
            connectionCallback.get()?.onError(it)
        }
    )


    /**
     * Uses the no-op defaults, so a refreshed session is stored and logged without notifying the
     * listener.
     */
    private inner class ReAuthCallback : AuthCallback()

}
