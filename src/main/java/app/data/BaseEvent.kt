/*
 * Base type for events tagged by an identifier; InvalidEvent carries a parse error.
 */
package app.data

open class BaseEvent(val identifier: String) {

    data class InvalidEvent(val id: String, val error: String): BaseEvent(id)

}
