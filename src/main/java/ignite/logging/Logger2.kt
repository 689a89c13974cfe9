package ignite.logging

import android.util.Log

/**
 * SDK logger; created only when the service announces the logging feature.
 */
open class Logger2(private val tag: String = "[Ignite Services SDK]") {
    fun d(message: String) = debug(message)
    fun log(message: String) = debug(message)
    fun debug(message: String) { Log.d(tag, message) }
    fun info(message: String) { Log.i(tag, message) }
    fun warn(message: String) { Log.w(tag, message) }
    fun error(message: String) { Log.e(tag, message) }
    /**
     * The throwable is passed too, so its stack trace is logged; its message may be null.
     */
    fun error(throwable: Throwable) { Log.e(tag, throwable.message, throwable) }
}
