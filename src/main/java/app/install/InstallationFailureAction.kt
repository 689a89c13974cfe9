/*
 * Failure step: invoking it first reports the ERROR state to the handler's command listener, then
 * queues an InstallationErrorReporter through postToMainThread to deliver the error.
 */
package app.install

import com.welsavel.ignite.cl.aidl.internal.models.AIDLInstallationError
import app.config.dsl.ServiceConnection.JsonConverter
import ignite.command.CommandEvents.ActionState

internal class InstallationFailureAction(
  private val handler: InstallCallbackHandler,
  private val error: AIDLInstallationError
) : () -> Unit {

  override fun invoke() {
    handler.commandCompleteListener.onStateChanged(ActionState.ERROR)
    JsonConverter.postToMainThread(InstallationErrorReporter(error, handler))
  }
}
