/*
 * Gives scripts in the JS engine a console whose warn, log, error and debug calls reach HyprMXLog
 * under the "HyprMXCore" tag.
 */
package app.utils

import com.hyprmx.android.sdk.annotation.RetainMethodSignature
import com.hyprmx.android.sdk.utility.HyprMXLog
import data.store.DataStore

/**
 * Exposes a console logger for logging in JS.
 */
internal class JsLogger(private val jsEngine: DataStore) : SdkSession {
    /**
     * The console is created with Logger as its prototype, so console.log and the others resolve
     * to the HYPRLogger methods.
     */
    override suspend fun injectConsoleScript() {
        val logger = """
const Logger = {
  warn: HYPRLogger.warn,
  log: HYPRLogger.log,
  error: HYPRLogger.error,
  debug: HYPRLogger.debug
};
const console = Object.create(Logger);""".trimIndent()
        jsEngine.observeValue(logger)
    }

    init {
        // This registers the instance under the name HYPRLogger, which the injected script reads.
        jsEngine.putValue(this, "HYPRLogger")
    }

    @RetainMethodSignature
    fun warn(message: String) {
        HyprMXLog.w("HyprMXCore", message)
    }

    @RetainMethodSignature
    fun log(message: String) {
        HyprMXLog.i("HyprMXCore", message)
    }

    @RetainMethodSignature
    fun debug(message: String) {
        HyprMXLog.longDebugLog("HyprMXCore", message)
    }

    @RetainMethodSignature
    fun error(message: String) {
        HyprMXLog.e("HyprMXCore", message)
    }
}
