/*
 * Cancels a task on the install service by its id. BundleExecutor fixes the entry point and its
 * parameters. ChannelModule logs the id, adds the SDK version to the metadata and checks the
 * connection. It then hands RequestStep.withReAuth a factory for an ErrorResponseHandler and a
 * step that sends the id with pushStringBundle.
 */
package ignite.uninstall

import android.os.Bundle
import app.install.ErrorResponseHandler
import app.install2.BaseRequest
import ignite.client.ApiClient
import ignite.command.RequestStep
import ignite.logging.Logger2
import ignite.session.AppConfig

abstract class BundleExecutor(apiClient: ApiClient?, logger: Logger2?) : BaseRequest(apiClient, logger) {
    data class UninstallParams(val taskId: String?, val metadata: Bundle)

    abstract fun execute(params: UninstallParams)
}

/** Cancels a task (pushStringBundle with the task id); it has no caller callback. */
class ChannelModule(
    apiClient: ApiClient? = null,
    logger: Logger2? = null,
    private val store: AppConfig? = null,
) : BundleExecutor(apiClient, logger) {
    override fun execute(params: UninstallParams) {
        execute(Unit) {
            logger?.debug("[Ignite Svc Cxn API] cancelTask(${params.taskId})")
            val metadata = addSdkVersion(params.metadata)
            // There is no caller callback, so null goes to checkConnection and withReAuth. The
            // handler is built from only the logger, listener and fallback.
            if (checkConnection(store?.isAuthenticated() ?: false, metadata, null, params.taskId, "cancelTask():")) {
                RequestStep.withReAuth(store, metadata, null,
                    { listener, fallback -> ErrorResponseHandler(logger, listener, fallback) },
                    { connector?.pushStringBundle(params.taskId, metadata, it) })
            }
        }
    }
}
