package ignite.command

/**
 * Queue of command chains. add() appends a step to the chain being built, enqueue() queues a
 * whole chain; process() starts every queued chain.
 */
class ApiCommandProcessor {
    private val queue = mutableListOf<CommandChain>()
    private var building: CommandChain? = null

    /**
     * The first add creates a chain and queues it at once; later adds extend that same chain until
     * process().
     */
    fun add(step: Step): ApiCommandProcessor = apply {
        (building ?: CommandChain().also { building = it; queue.add(it) }).then(step)
    }

    fun enqueue(chain: CommandChain): ApiCommandProcessor = apply { queue.add(chain) }

    /**
     * The queue is copied and cleared before anything starts, so work queued while a chain starts
     * waits for the next process() call.
     */
    fun process() {
        val chains = queue.toList()
        queue.clear()
        building = null
        chains.forEach { it.start() }
    }
}
