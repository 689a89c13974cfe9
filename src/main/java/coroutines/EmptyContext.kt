package coroutines

import kotlin.coroutines.CoroutineContext

// A context element that serves as its own key.
internal object EmptyContext : CoroutineContext.Element, CoroutineContext.Key<EmptyContext> {
    /**
     * Returning the object itself as the key lets context lookups find it by EmptyContext.
     */
    override val key: CoroutineContext.Key<*>
        get() = this
}
