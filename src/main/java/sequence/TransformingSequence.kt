/*
 * Lazily applies transformer to each source element when next is called; results are not cached,
 * so each pass calls transformer again.
 */
package sequence

class TransformingSequence<T, R>(private val sequence: Sequence<T>, private val transformer: (T) -> R) : Sequence<R> {
    override fun iterator(): Iterator<R> {
        return TransformingIterator()
    }

    /**
     * Each element is transformed, turned into an iterator by the given function, and then
     * flattened through the standard Sequence.flatMap on the source.
     */
    fun <E> flatMap(iterator: (R) -> Iterator<E>): Sequence<E> {
        return sequence.flatMap { iterator(transformer(it)).asSequence() }
    }

    private inner class TransformingIterator(): Iterator<R>{
        private val iterator : Iterator<T> = sequence.iterator()

        override fun hasNext(): Boolean {
            return iterator.hasNext()
        }

        override fun next(): R {
            return transformer(iterator.next())
        }
    }
}
