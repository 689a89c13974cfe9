/*
 * The step maps Params onto RequestStep. isBatchInstall is passed as fallbackOnError, so only
 * batch installs let the reply handler treat error 14 as PERFORM_NEXT. The session token is
 * written into params.metadata when the step runs. A null apiClient sends nothing, and
 * InstallCallbackHandler then receives no reply.
 */
package ignite.command

import android.os.Bundle
import app.install.InstallCallbackHandler
import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback
import com.welsavel.ignite.cl.aidl.client.models.InstallationProgress
import com.welsavel.ignite.cl.aidl.client.models.InstallationResponse
import com.welsavel.ignite.cl.aidl.client.models.error.InstallationError
import ignite.client.ApiClient
import ignite.logging.Logger2
import ignite.session.AppConfig

/** Sends an install request (sendStringBundles); replies go to InstallCallbackHandler. */
class InstallStep(apiClient: ApiClient?, logger: Logger2?, config: AppConfig?, params: Params) : RequestStep(
    config, params.metadata, params.isBatchInstall,
    { listener, fallback -> InstallCallbackHandler(logger, listener, params.callback, fallback) },
    { apiClient?.sendStringBundles(params.applicationRequestData, params.metadata, params.action, it) },
) {
    data class Params(
        val applicationRequestData: String,
        val callback: IResponseCallback<InstallationResponse, InstallationError, InstallationProgress>?,
        val metadata: Bundle,
        val action: Bundle,
        val isBatchInstall: Boolean,
    )
}
