/*
 * On an incoming call, the caller writes the interface token and then a single string.
 * Stub.onTransact checks the token, reads the string, and routes each offset from
 * FIRST_CALL_TRANSACTION to one method. Every method in Stub defaults to a no-op, so an event a
 * handler does not override is dropped. setResult forwards to onFailure, so a result produced
 * locally reaches the same handler as a failure reported by the service.
 */
package app.install2

import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel

/**
 * Binder callback through which the Ignite service answers a call (descriptor
 * com.welsavel.ignite.cl.aidl.IResultHolder). Each method carries one JSON string; codes follow
 * the declaration order. Handlers extend Stub and override what they read; the service calls them.
 */
interface ResultHolder : IInterface {
    /**
     * The declaration order is the wire order: onMessage is FIRST_CALL_TRANSACTION + 0, onFailure
     * is + 4 and setResult is + 10, matching the when in onTransact.
     */
    fun onMessage(message: String?)
    fun onError(message: String?)
    fun onWarning(message: String?)
    fun onInfo(message: String?)
    fun onFailure(data: String?)
    fun onInstallFailed(data: String?)
    fun onStartSuccess(data: String?)
    fun onScheduleSuccess(data: String?)
    fun onProgress(data: String?)
    fun onSuccess(data: String?)
    fun setResult(result: String)

    abstract class Stub : Binder(), ResultHolder {
        init {
            // Attaching the interface lets queryLocalInterface return this object to callers in
            // the same process, so their calls skip the Parcel path.
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this
        override fun onMessage(message: String?) {}
        override fun onError(message: String?) {}
        override fun onWarning(message: String?) {}
        override fun onInfo(message: String?) {}
        override fun onFailure(data: String?) {}
        override fun onInstallFailed(data: String?) {}
        override fun onStartSuccess(data: String?) {}
        override fun onScheduleSuccess(data: String?) {}
        override fun onProgress(data: String?) {}
        override fun onSuccess(data: String?) {}

        /** A result set on the client side (the service was unreachable) is an error envelope. */
        override fun setResult(result: String) = onFailure(result)

        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            // Binder sends INTERFACE_TRANSACTION to ask for the descriptor; it is answered here
            // without reading the data.
            if (code == INTERFACE_TRANSACTION) {
                reply?.writeString(DESCRIPTOR)
                return true
            }
            // Only the eleven offsets 0 to 10 are handled here. For example,
            // FIRST_CALL_TRANSACTION + 11 falls through to Binder's default handling.
            if (code < FIRST_CALL_TRANSACTION || code > FIRST_CALL_TRANSACTION + 10) {
                return super.onTransact(code, data, reply, flags)
            }
            // enforceInterface throws a SecurityException when the token written by the caller
            // differs from DESCRIPTOR.
            data.enforceInterface(DESCRIPTOR)
            val value = data.readString()
            // For example, a code of FIRST_CALL_TRANSACTION + 4 calls onFailure. Offset 10 reaches
            // setResult, with a null string turned into an empty one.
            when (code - FIRST_CALL_TRANSACTION) {
                0 -> onMessage(value)
                1 -> onError(value)
                2 -> onWarning(value)
                3 -> onInfo(value)
                4 -> onFailure(value)
                5 -> onInstallFailed(value)
                6 -> onStartSuccess(value)
                7 -> onScheduleSuccess(value)
                8 -> onProgress(value)
                9 -> onSuccess(value)
                else -> setResult(value.orEmpty())
            }
            return true
        }

        companion object {
            const val DESCRIPTOR = "com.welsavel.ignite.cl.aidl.IResultHolder"
        }
    }
}
