/*
 * Lazily yields only the elements of the wrapped sequence that pass the predicate, holding at most
 * one look-ahead item. Each iterator() call starts a new pass over the source.
 */
package sequence

class FilteredSequence<T>(private val sequence: Sequence<T>, private val predicate: (T) -> Boolean) : Sequence<T> {
    override fun iterator(): Iterator<T> {
        return FilteredIterator()
    }

    private inner class FilteredIterator : Iterator<T>{
        private val iterator : Iterator<T> = sequence.iterator()
        /**
         * -1 means not yet computed, 1 means nextItem holds a match, 0 means the source is
         * exhausted; a 0 is never reset, so later calls skip calcNext.
         */
        private var nextState = -1
        private var nextItem: T? = null

        // Skips elements that fail the predicate and ends when the source is exhausted
        private fun calcNext() {
            while (iterator.hasNext()) {
                var item = iterator.next()
                if (predicate(item)) {
                    nextState = 1
                    nextItem = item
                    return
                }
            }
            nextState = 0
        }

        override fun hasNext(): Boolean {
            if (nextState == -1) {
                calcNext()
            }
            return nextState == 1
        }

        override fun next(): T {
            if (nextState == -1) {
                calcNext()
            }

            if (nextState == 0) {
                throw NoSuchElementException()
            }

            // An unchecked cast instead of !! keeps null elements valid when T is nullable.
            val result = nextItem as T
            nextItem = null
            nextState = -1
            return result
        }

    }
}
