/*
 * Turns JSON string payloads from an installation command into typed results for an optional
 * response callback. Each payload is parsed into a Data envelope, and getDataAs extracts the typed
 * body from it. Start and schedule payloads go to inherited helpers. Failure, progress and success
 * payloads are built into error, progress or response objects here. A null payload is logged, and
 * for failure, progress and success nothing else happens.
 */
package app.install

import ignite.command.CommandEvents.CommandCompleteListener
import ignite.logging.Logger2 as Logger
import app.config.dsl.ServiceConnection.JsonConverter.getDataAs
import app.config.dsl.ServiceConnection.JsonConverter.runOnMainThread
import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback
import com.welsavel.ignite.cl.aidl.client.models.Application
import com.welsavel.ignite.cl.aidl.client.models.InstallationProgress
import com.welsavel.ignite.cl.aidl.client.models.InstallationProgressData
import com.welsavel.ignite.cl.aidl.client.models.InstallationResponse
import com.welsavel.ignite.cl.aidl.client.models.error.InstallationError
import com.welsavel.ignite.cl.aidl.internal.models.AIDLInstallationError
import com.welsavel.ignite.cl.aidl.internal.models.Data

/**
 * allowMultipleCalls is not stored here; it goes straight to the CommandResponseHandler
 * constructor.
 */
class InstallCallbackHandler(
    val logger: Logger?,
    val commandCompleteListener: CommandCompleteListener,
    val callback: IResponseCallback<InstallationResponse, InstallationError, InstallationProgress>?,
    allowMultipleCalls: Boolean
) : CommandResponseHandler(allowMultipleCalls) {
    override fun onStartSuccess(data: String?) {
        logger?.debug("Installation started for $data")
        // The raw JSON is passed unparsed to the inherited startFromJson, and scheduleFromJson
        // below works the same way.
        startFromJson(data, callback)
    }

    override fun onScheduleSuccess(data: String?) {
        logger?.debug("Installation scheduled")
        scheduleFromJson(data, callback)
    }

    override fun onFailure(data: String?) {
        logger?.error("Installation failed for with error: $data")
        data?.let {
            val resultsData = Data.fromJson(it)
            val installationError = resultsData.getDataAs<AIDLInstallationError>()
            // The error body is parsed from the inner data, so the task id is copied onto it from
            // the envelope.
            installationError.taskId = resultsData.taskId
            // Both actions are built on this handler, and handleError decides which of them runs.
            handleError(
                error = installationError,
                usualAction = InstallationFailureAction(
                    handler = this,
                    error = installationError
                ),
                handledAction = NextStepAction(handler = this)
            )
        }
    }

    override fun onProgress(data: String?) {
        logger?.debug("data=$data")
        data?.let {
            val resultsData = Data.fromJson(it)
            val downloadProgressData = resultsData.getDataAs<InstallationProgressData>()
            // The callback is called inside runOnMainThread; a null callback means the progress is
            // dropped.
            runOnMainThread {
                callback?.onProgress(
                    InstallationProgress(
                        resultsData.taskId!!,
                        downloadProgressData.progress.value,
                        downloadProgressData.progress.action,
                        resultsData.partnerMetadata,
                        downloadProgressData.application
                    )
                )
            }
        }
    }

    override fun onSuccess(data: String?) {
        logger?.debug("Installation successful for $data")
        data?.let {
            val resultsData = Data.fromJson(it)
            val application: Application = resultsData.getDataAs()
            // The response goes to deliverResponse together with commandCompleteListener, which
            // onProgress never uses.
            deliverResponse(
                InstallationResponse(
                    resultsData.taskId!!,
                    application,
                    resultsData.partnerMetadata
                ),
                callback,
                commandCompleteListener
            )
        }
    }
}
