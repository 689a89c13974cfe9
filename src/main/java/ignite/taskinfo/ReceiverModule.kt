/*
 * Asks the install service for the state of one task and routes the answer to the caller.
 * ReceiverExecutor fixes the entry point and its parameters. ReceiverModule logs the task id, adds
 * the SDK version to the metadata and checks the connection, passing the task id along. It then
 * hands RequestStep.withReAuth a factory for a TaskInfoCallback and a step that sends the task id
 * and metadata with sendStringBundle.
 */
package ignite.taskinfo

import android.os.Bundle
import app.install.TaskInfoCallback
import app.install2.BaseRequest
import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback
import com.welsavel.ignite.cl.aidl.client.models.Progress
import com.welsavel.ignite.cl.aidl.client.models.TaskInfoResponse
import com.welsavel.ignite.cl.aidl.client.models.error.Error
import ignite.client.ApiClient
import ignite.command.RequestStep
import ignite.logging.Logger2
import ignite.session.AppConfig

abstract class ReceiverExecutor(apiClient: ApiClient?, logger: Logger2?) : BaseRequest(apiClient, logger) {
    data class TaskInfoParams(
        val taskId: String?,
        val callback: IResponseCallback<TaskInfoResponse, Error, Progress>?,
        val metadata: Bundle,
    )

    abstract fun execute(params: TaskInfoParams)
}

/** State of one task (sendStringBundle with the task id). */
class ReceiverModule(
    apiClient: ApiClient? = null,
    logger: Logger2? = null,
    private val store: AppConfig? = null,
) : ReceiverExecutor(apiClient, logger) {
    override fun execute(params: TaskInfoParams) {
        execute(Unit) {
            logger?.debug("[Ignite Svc Cxn API] getTaskInfo(${params.taskId}, ${params.callback})")
            val metadata = addSdkVersion(params.metadata)
            // The task id may be null. It goes unchanged both to checkConnection and to
            // sendStringBundle, and the callback may also be null.
            if (checkConnection(store?.isAuthenticated() ?: false, metadata, params.callback, params.taskId, "getTaskInfo():")) {
                RequestStep.withReAuth(store, metadata, params.callback,
                    { listener, fallback -> TaskInfoCallback(logger, listener, params.callback, fallback) },
                    { connector?.sendStringBundle(params.taskId, metadata, it) })
            }
        }
    }
}
