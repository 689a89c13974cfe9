package app.utils

import com.hyprmx.android.sdk.utility.HyprMXLog

/**
 * A generic class that holds either a value or a failure.
 */
internal sealed class Result<out T> {
    class Success<out T>(val value: T) : Result<T>()
    class Failure(
        val message: String,
        val code: Int,
        val cause: Throwable?,
    ) : Result<Nothing>() {
        init {
            // Every Failure logs its code and message when it is constructed.
            HyprMXLog.d("Failure( code = $code, message = $message )")
        }
    }
}
