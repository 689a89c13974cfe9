package app.install

import com.welsavel.ignite.cl.aidl.client.models.error.InstallationError
import com.welsavel.ignite.cl.aidl.internal.models.AIDLInstallationError

internal class InstallationErrorReporter(
  private val error: AIDLInstallationError,
  private val handler: InstallCallbackHandler
) : () -> Unit {

  override fun invoke() {
    // With an applications list, one InstallationError is sent per application, all sharing code,
    // message, taskId and metadata; with no or an empty list, one error is sent for the whole task.
    error.applicationsList?.takeIf { it.isNotEmpty() }?.forEach { app ->
      handler.callback?.onError(
        InstallationError(
          error.code,
          error.message,
          error.taskId,
          error.partnerMetaData,
          app
        )
      )
    } ?: run {
      handler.callback?.onError(error.toInstallationError())
    }
  }
}
