/*
 * asInterface returns the Stub itself to callers in the same process and wraps any other binder in
 * a Proxy. Proxy writes the interface token and then each argument in declaration order. version()
 * is the only two-way call: it waits for a reply parcel and reads it. Every other call goes
 * through send as a one-way transaction without a reply, and its ResultHolder travels as a strong
 * binder so that the service can call back into it. A Stub subclass must implement all ten calls,
 * because Stub supplies only asBinder.
 */
package ignite.client

import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import app.install2.ResultHolder

/**
 * Binder interface of the Ignite service (descriptor com.welsavel.ignite.cl.aidl.IIgniteServiceAPI).
 * Transaction codes are FIRST_CALL_TRANSACTION + the declaration index; every call but version()
 * is one-way and answers through its ResultHolder. Jobs: version; sendStrings authorise;
 * sendBundles inventory; exchangeBundles application list; sendStringBundles install;
 * pushStringBundle cancel task; sendStringBundle task info; pushStringBundles application
 * details; dispatchAction perform action; forwardToService analytics event.
 */
interface ApiClient : IInterface {
    /**
     * Index 0. This is the only blocking call: it waits for the service's reply.
     */
    fun version(): String
    fun forwardToService(campaignId: Int, eventName: String?)
    /**
     * Index 2. Each later method in the list takes the next index, up to pushStringBundles at 9,
     * and the Proxy's send indices must follow this order.
     */
    fun dispatchAction(packageName: String?, actionType: String, extras: Bundle?, resultHolder: ResultHolder?)
    fun exchangeBundles(request: Bundle?, extras: Bundle?, resultHolder: ResultHolder?)
    fun sendStrings(appName: String?, appBodyTemplate: String?, extras: Bundle?, resultHolder: ResultHolder?)
    fun sendBundles(request: Bundle?, extras: Bundle?, resultHolder: ResultHolder?)
    fun sendStringBundle(appName: String?, extras: Bundle?, resultHolder: ResultHolder?)
    fun sendStringBundles(appName: String?, bundle: Bundle?, extras: Bundle?, resultHolder: ResultHolder?)
    fun pushStringBundle(appName: String?, extras: Bundle?, resultHolder: ResultHolder?)
    fun pushStringBundles(appName: String?, bundle: Bundle?, extras: Bundle?, resultHolder: ResultHolder?)

    abstract class Stub : Binder(), ApiClient {
        init {
            // Attaching the interface makes queryLocalInterface find this Stub in its own process,
            // so asInterface can skip the Proxy.
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        companion object {
            const val DESCRIPTOR = "com.welsavel.ignite.cl.aidl.IIgniteServiceAPI"

            /**
             * For example, a binder from a service in the same process is returned as the Stub
             * itself, and a binder from another process is wrapped in a new Proxy.
             */
            @JvmStatic
            fun asInterface(obj: IBinder): ApiClient =
                obj.queryLocalInterface(DESCRIPTOR) as? ApiClient ?: Proxy(obj)
        }

        /** Client side of a service in another process: writes each call into a Parcel. */
        private class Proxy(private val remote: IBinder) : ApiClient {
            override fun asBinder(): IBinder = remote

            override fun version(): String {
                val data = Parcel.obtain()
                val reply = Parcel.obtain()
                try {
                    data.writeInterfaceToken(DESCRIPTOR)
                    // Flags of 0 make the transaction synchronous, so the reply parcel is filled
                    // before the call returns.
                    remote.transact(FIRST_CALL_TRANSACTION, data, reply, 0)
                    // readException rethrows an exception the service wrote into the reply, before
                    // the string is read.
                    reply.readException()
                    // A null reply string becomes an empty one.
                    return reply.readString().orEmpty()
                } finally {
                    // Both parcels are recycled in the finally block, even when transact or
                    // readException throws.
                    reply.recycle()
                    data.recycle()
                }
            }

            /** Sends one one-way call; write fills the arguments in declaration order. */
            private fun send(index: Int, write: Parcel.() -> Unit) {
                val data = Parcel.obtain()
                try {
                    data.writeInterfaceToken(DESCRIPTOR)
                    data.write()
                    // FLAG_ONEWAY returns without waiting and with no reply parcel, so answers
                    // come only through the ResultHolder.
                    remote.transact(FIRST_CALL_TRANSACTION + index, data, null, FLAG_ONEWAY)
                } finally {
                    data.recycle()
                }
            }

            /**
             * A null holder is written as a null binder.
             */
            private fun Parcel.writeHolder(holder: ResultHolder?) = writeStrongBinder(holder?.asBinder())

            /**
             * The index is the method's position in the interface: forwardToService is declared
             * second, so it is 1.
             */
            override fun forwardToService(campaignId: Int, eventName: String?) =
                send(1) { writeInt(campaignId); writeString(eventName) }

            override fun dispatchAction(packageName: String?, actionType: String, extras: Bundle?, resultHolder: ResultHolder?) =
                send(2) { writeString(packageName); writeString(actionType); writeBundle(extras); writeHolder(resultHolder) }

            override fun exchangeBundles(request: Bundle?, extras: Bundle?, resultHolder: ResultHolder?) =
                send(3) { writeBundle(request); writeBundle(extras); writeHolder(resultHolder) }

            override fun sendStrings(appName: String?, appBodyTemplate: String?, extras: Bundle?, resultHolder: ResultHolder?) =
                send(4) { writeString(appName); writeString(appBodyTemplate); writeBundle(extras); writeHolder(resultHolder) }

            override fun sendBundles(request: Bundle?, extras: Bundle?, resultHolder: ResultHolder?) =
                send(5) { writeBundle(request); writeBundle(extras); writeHolder(resultHolder) }

            override fun sendStringBundle(appName: String?, extras: Bundle?, resultHolder: ResultHolder?) =
                send(6) { writeString(appName); writeBundle(extras); writeHolder(resultHolder) }

            override fun sendStringBundles(appName: String?, bundle: Bundle?, extras: Bundle?, resultHolder: ResultHolder?) =
                send(7) { writeString(appName); writeBundle(bundle); writeBundle(extras); writeHolder(resultHolder) }

            override fun pushStringBundle(appName: String?, extras: Bundle?, resultHolder: ResultHolder?) =
                send(8) { writeString(appName); writeBundle(extras); writeHolder(resultHolder) }

            override fun pushStringBundles(appName: String?, bundle: Bundle?, extras: Bundle?, resultHolder: ResultHolder?) =
                send(9) { writeString(appName); writeBundle(bundle); writeBundle(extras); writeHolder(resultHolder) }
        }
    }
}
