/*
 * Tells the connection's listener that connecting succeeded, if the listener is still reachable.
 */
package ignite.session

import app.functions.Action

internal class ConnectedNotifier(private val connection: Connection) : Action {
    override fun invoke() {
        connection.connectionCallback.get()?.onConnected()
    }

}
