/*
 * Invoking it tells the handler's command listener to switch to PERFORM_NEXT state.
 */
package app.install

import ignite.command.CommandEvents.ActionState

internal class NextStepAction(private val handler: InstallCallbackHandler) : () -> Unit {

  override fun invoke() {
    handler.commandCompleteListener.onStateChanged(ActionState.PERFORM_NEXT)
  }
}
