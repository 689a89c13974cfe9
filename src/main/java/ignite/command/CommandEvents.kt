package ignite.command

/**
 * How a step of a command chain ended: FINISH ends the chain, PERFORM_NEXT runs the next step
 * (for instance re-authorisation after error 14), ERROR ends it after a reported error.
 */
object CommandEvents {
    /**
     * CommandChain acts only on PERFORM_NEXT; FINISH and ERROR both stop it.
     */
    enum class ActionState { FINISH, PERFORM_NEXT, ERROR }

    fun interface CommandCompleteListener {
        fun onStateChanged(state: ActionState)
    }
}
