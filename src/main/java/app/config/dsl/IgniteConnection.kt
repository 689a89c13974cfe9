package app.config.dsl

import com.welsavel.ignite.cl.aidl.client.callbacks.IConnectionCallback

/**
 * Connect and disconnect, shared by the public service API and the binder connection.
 */
interface IgniteConnection {
    fun connect(callback: IConnectionCallback)
    /**
     * Disconnect accepts a null callback; connect always needs one.
     */
    fun disconnect(callback: IConnectionCallback?)
}
