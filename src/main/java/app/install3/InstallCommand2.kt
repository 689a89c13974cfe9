/*
 * Defines the abstract base for install commands built on BaseRequest: subclasses implement
 * execute, which receives every input for one install bundled in a single Params value.
 */
package app.install3

import android.content.Context
import android.os.Bundle
import ignite.client.ApiClient
import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback
import com.welsavel.ignite.cl.aidl.client.models.InstallationProgress
import com.welsavel.ignite.cl.aidl.client.models.InstallationResponse
import com.welsavel.ignite.cl.aidl.client.models.error.InstallationError
import ignite.logging.Logger2
import app.install2.BaseRequest

abstract class InstallCommand2(
    apiClient: ApiClient?,
    logger: Logger2?
) : BaseRequest(apiClient, logger) {
    abstract fun execute(params: Params)

    /**
     * Holds the response, error and progress callback, metadata and action Bundles, an optional
     * Context and the package identifiers to install in data.
     */
    data class Params(
        val callback: IResponseCallback<InstallationResponse, InstallationError, InstallationProgress>?,
        val metadata: Bundle,
        val action: Bundle,
        val context: Context?,
        val data: List<String>,
    )
}
