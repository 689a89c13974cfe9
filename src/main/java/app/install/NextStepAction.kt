package app.install

import app.command.CommandEvents.ActionState

/**
 * Tells the command listener to go on to the next step.
 */
internal class NextStepAction(private val handler: InstallCallbackHandler) : () -> Unit {

  override fun invoke() {
    handler.commandListener.onComplete(ActionState.PERFORM_NEXT)
  }
}
