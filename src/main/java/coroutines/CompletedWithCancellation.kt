/*
 * Pairs a result with a handler that receives a cancellation cause.
 */
package coroutines

data class CompletedWithCancellation(
    val result: Any?,
    val onCancellation: (cause: Throwable) -> Unit
)
