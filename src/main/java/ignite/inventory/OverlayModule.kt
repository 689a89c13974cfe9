/*
 * Asks the install service for the packages it offers and routes the answer to a caller callback.
 * OverlayExecutor fixes the entry point and its parameters. OverlayModule logs the call, adds the
 * SDK version to the metadata and checks the connection against the stored authentication state.
 * It then gives RequestStep.withReAuth a factory for an InventoryResponseHandler and a step that
 * sends the metadata and action bundles over the connector.
 */
package ignite.inventory

import android.os.Bundle
import app.install.InventoryResponseHandler
import app.install2.BaseRequest
import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback
import com.welsavel.ignite.cl.aidl.client.models.AppsPackagesResponse
import com.welsavel.ignite.cl.aidl.client.models.Progress
import com.welsavel.ignite.cl.aidl.client.models.error.Error
import ignite.client.ApiClient
import ignite.command.RequestStep
import ignite.logging.Logger2
import ignite.session.AppConfig

abstract class OverlayExecutor(apiClient: ApiClient?, logger: Logger2?) : BaseRequest(apiClient, logger) {
    data class InventoryParams(
        val callback: IResponseCallback<AppsPackagesResponse, Error, Progress>?,
        val metadata: Bundle,
        val action: Bundle,
    )

    abstract fun execute(params: InventoryParams)
}

/** Inventory: the packages the service offers (sendBundles). */
class OverlayModule(
    apiClient: ApiClient? = null,
    logger: Logger2? = null,
    private val store: AppConfig? = null,
) : OverlayExecutor(apiClient, logger) {
    override fun execute(params: InventoryParams) {
        execute(Unit) {
            logger?.debug("[Ignite Svc Cxn API] getInventory(${params.callback})")
            val metadata = addSdkVersion(params.metadata)
            // A null callback ends the request here, after the log line and before the connection
            // check, so nothing is sent when no one could receive the answer.
            val callback = params.callback ?: return@execute
            // Without an AppConfig the authentication state counts as false, and this request has
            // no task id, so null is passed in its place.
            if (checkConnection(store?.isAuthenticated() ?: false, metadata, callback, null, "getInventory():")) {
                RequestStep.withReAuth(store, metadata, callback,
                    { listener, fallback -> InventoryResponseHandler(logger, listener, callback, fallback) },
                    { connector?.sendBundles(metadata, params.action, it) })
            }
        }
    }
}
