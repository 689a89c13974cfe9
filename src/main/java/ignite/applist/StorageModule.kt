/*
 * StorageExecutor fixes the parameters of an application list request, and StorageModule sends
 * that request. execute logs the call and takes the metadata returned by addSdkVersion. With a
 * callback and a passing connection check, it runs the withReAuth chain, whose steps answer
 * through AppListResponseHandler and send through exchangeBundles.
 */
package ignite.applist

import android.os.Bundle
import app.install.AppListResponseHandler
import app.install2.BaseRequest
import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback
import com.welsavel.ignite.cl.aidl.client.models.AppListResponse
import com.welsavel.ignite.cl.aidl.client.models.Progress
import com.welsavel.ignite.cl.aidl.client.models.error.Error
import ignite.client.ApiClient
import ignite.command.RequestStep
import ignite.logging.Logger2
import ignite.session.AppConfig

abstract class StorageExecutor(apiClient: ApiClient?, logger: Logger2?) : BaseRequest(apiClient, logger) {
    data class AppListParams(
        val callback: IResponseCallback<AppListResponse, Error, Progress>?,
        val metadata: Bundle,
        val action: Bundle,
    )

    abstract fun execute(params: AppListParams)
}

/** Application list (exchangeBundles). */
class StorageModule(
    apiClient: ApiClient? = null,
    logger: Logger2? = null,
    private val store: AppConfig? = null,
) : StorageExecutor(apiClient, logger) {
    override fun execute(params: AppListParams) {
        execute(Unit) {
            logger?.debug("[Ignite Svc Cxn API] getApplications(${params.callback})")
            val metadata = addSdkVersion(params.metadata)
            // With a null callback nothing is sent to the service, although the debug line above
            // is still written.
            val callback = params.callback ?: return@execute
            // A null store counts as not authenticated.
            if (checkConnection(store?.isAuthenticated() ?: false, metadata, callback, null, "getApplications():")) {
                // The send lambda does nothing while connector is null.
                RequestStep.withReAuth(store, metadata, callback,
                    { listener, fallback -> AppListResponseHandler(logger, listener, callback, fallback) },
                    { connector?.exchangeBundles(metadata, params.action, it) })
            }
        }
    }
}
