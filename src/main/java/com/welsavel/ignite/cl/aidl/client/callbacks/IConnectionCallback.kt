package com.welsavel.ignite.cl.aidl.client.callbacks

/**
 * Connection state of the Ignite service; onDisconnected carries the reason when there is one.
 */
interface IConnectionCallback {
    fun onConnected()
    /**
     * The default null lets callers report a disconnect with no reason.
     */
    fun onDisconnected(reason: String? = null)
}
