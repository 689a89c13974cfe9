/*
 * Outcome of a send: Success carries nothing, while Failure carries a code, which is 0 when no
 * HTTP code was obtained, and a message.
 */
package app.analytics

sealed class EventResult {
    object Success : EventResult()
    class Failure(val code: Int, val message: String) : EventResult()
}
