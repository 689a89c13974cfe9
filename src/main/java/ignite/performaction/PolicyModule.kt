/*
 * Asks the install service to perform an action of a given type on an installed package and routes
 * the result to the caller. PolicyExecutor fixes the entry point and its parameters. PolicyModule
 * logs the package and action, adds the SDK version to the metadata and checks the connection. It
 * then hands RequestStep.withReAuth a factory for an ActionResponseHandler and a step that calls
 * dispatchAction over the connector.
 */
package ignite.performaction

import android.os.Bundle
import app.install.ActionResponseHandler
import app.install2.BaseRequest
import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback
import com.welsavel.ignite.cl.aidl.client.models.PerformActionResponse
import com.welsavel.ignite.cl.aidl.client.models.Progress
import com.welsavel.ignite.cl.aidl.client.models.error.Error
import ignite.client.ApiClient
import ignite.command.RequestStep
import ignite.logging.Logger2
import ignite.session.AppConfig

abstract class PolicyExecutor(apiClient: ApiClient?, logger: Logger2?) : BaseRequest(apiClient, logger) {
    data class ActionParams(
        val packageName: String,
        val actionType: String,
        val metadata: Bundle,
        val callback: IResponseCallback<PerformActionResponse, Error, Progress>?,
    )

    abstract fun execute(params: ActionParams)
}

/** Performs an action on an installed application (dispatchAction). */
class PolicyModule(
    apiClient: ApiClient? = null,
    logger: Logger2? = null,
    private val store: AppConfig? = null,
) : PolicyExecutor(apiClient, logger) {
    override fun execute(params: ActionParams) {
        execute(Unit) {
            logger?.debug("[Ignite Svc Cxn API] performAction(${params.packageName}, ${params.actionType})")
            val metadata = addSdkVersion(params.metadata)
            // Unlike the inventory request, a null callback does not stop the request. It is
            // passed as is to checkConnection, withReAuth and the handler. Without an AppConfig
            // the authentication state counts as false.
            if (checkConnection(store?.isAuthenticated() ?: false, metadata, params.callback, null, "performAction():")) {
                RequestStep.withReAuth(store, metadata, params.callback,
                    { listener, fallback -> ActionResponseHandler(logger, listener, params.callback, fallback) },
                    { connector?.dispatchAction(params.packageName, params.actionType, metadata, it) })
            }
        }
    }
}
