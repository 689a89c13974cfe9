package ignite.command

import ignite.client.ApiClient
import ignite.command.CommandEvents.ActionState
import ignite.command.CommandEvents.CommandCompleteListener
import ignite.logging.Logger2

/** One unit of a command chain; it reports how it ended to the listener. */
fun interface Step {
    fun execute(listener: CommandCompleteListener)
}

/**
 * Steps run one after another: each starts only when the one before asks for PERFORM_NEXT.
 */
class CommandChain(private val apiClient: ApiClient? = null, private val logger: Logger2? = null) {
    private val steps = mutableListOf<Step>()

    fun then(step: Step): CommandChain = apply { steps.add(step) }

    fun start() = run(0)

    private fun run(index: Int) {
        // Past the last step, run returns and the chain ends without notice.
        val step = steps.getOrNull(index) ?: return
        logger?.debug("[Ignite Svc Cxn API] step ${index + 1}/${steps.size} ${step.javaClass.simpleName} on $apiClient")
        // Only PERFORM_NEXT advances; FINISH or ERROR stop the chain, as does a step that never
        // reports.
        step.execute { state ->
            if (state == ActionState.PERFORM_NEXT) run(index + 1)
        }
    }
}
