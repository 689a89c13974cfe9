/*
 * Declares an abstract BaseRequest subclass whose implementations run one application-details
 * request from a single parameter object.
 */
package ignite.appdetails

import android.content.Context
import android.os.Bundle
import app.install2.BaseRequest
import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback
import com.welsavel.ignite.cl.aidl.client.models.AppDetailsResponse
import com.welsavel.ignite.cl.aidl.client.models.Progress
import com.welsavel.ignite.cl.aidl.client.models.error.Error
import ignite.client.ApiClient
import ignite.logging.Logger2

internal abstract class AppDetailsRequestBase(
    apiClient: ApiClient?,
    logger: Logger2?,
) :
    BaseRequest(apiClient, logger) {
    /**
     * Bundles the request inputs so execute takes one argument; the callback and context may be
     * null, while both bundles are required.
     */
    data class Params(
        val data: String,
        val callback: IResponseCallback<AppDetailsResponse, Error, Progress>?,
        val metadata: Bundle,
        val action: Bundle,
        val context: Context?,
    )

    /**
     * Each subclass supplies the whole request flow.
     */
    abstract fun execute(params: Params)
}
