package app.analytics

import com.hyprmx.android.sdk.annotation.RetainMethodSignature
import com.hyprmx.android.sdk.assert_.ThreadAssert
import com.hyprmx.android.sdk.utility.HyprMXErrorType
import com.hyprmx.android.sdk.utility.HyprMXLog
import com.hyprmx.android.sdk.utility.HyprMXProperties
import app.network.NetworkController
import utils.isValidUrl
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import data.store.DataStore
import org.json.JSONException
import brinotra.BaseParameters

/**
 * Sends client error captures with the given severity and above to the server.
 *
 * @constructor create a [ClientErrorController] with the given parameters.
 * @param errorReportingEndpoint the endpoint to send captures to.
 * @param minSeverity the minimum severity level to report.
 * @param queryParams the [BaseParameters] to use when sending error capture requests.
 * @param jsEngine the [DataStore] this controller is registered with.
 * @param networkController reference to the [NetworkController] to make requests with.
 */

class ClientErrorController(
    private var errorReportingEndpoint: String = HyprMXProperties.baseUrl + "/client_error_captures",
    private var minSeverity: Int = 3,
    private val queryParams: BaseParameters,
    jsEngine: DataStore,
    private val networkController: NetworkController,
    private val assert: ThreadAssert,
    scope: CoroutineScope
) : ErrorReporter, CoroutineScope by scope + CoroutineName("ClientErrorController") {

    init {
        // Registers this controller in jsEngine under HYPRErrorController as soon as it is
        // constructed.
        jsEngine.putValue(this, "HYPRErrorController")
    }

    /**
     * Sends a client error capture to the server with the given information provided that
     * the severity is in the valid range.
     * @param hyprMXErrorType enumerated error type we're capturing.
     * @param errorMessage human-readable error message string.
     * @param severity severity of the error, lower values are more severe.
     */

    override fun reportError(hyprMXErrorType: HyprMXErrorType, errorMessage: String, severity: Int) {
        val errorType = hyprMXErrorType.name
        // The name is read before launching, and the request runs in this controller's scope, so
        // callers never wait on the network.
        launch {
            sendCapture(errorType, errorMessage, severity)
        }
    }

    /**
     * Sends a client error capture to the server with the given information provided that
     * the severity is in the valid range.
     * @param errorType human-readable error type string.
     * @param message human-readable error message string.
     * @param severity severity of the error, lower values are more severe.
     */

    @RetainMethodSignature
    suspend fun sendClientErrorCapture(tag: String, errorType: String, message: String, severity: Int) {
        launch {
            sendCapture(errorType, message, severity)
        }
    }

    /**
     * Exposes an API to allow JavaScript to control the HyprMX Error Reporting lifecycle
     *
     * @param newEndpoint API endpoint for where to send Client Error Captures
     * @param minSeverity minimum severity of errors to report
     */

    @RetainMethodSignature
    suspend fun setErrorConfiguration(newEndpoint: String, minSeverity: Int) {
        // minSeverity is applied even when the endpoint is rejected, so the report below is judged
        // against the new threshold.
        this.minSeverity = minSeverity
        if (newEndpoint.isValidUrl()) {
            this.errorReportingEndpoint = newEndpoint
        } else {
            val invalidEndpoint = "Invalid Endpoint: $newEndpoint"
            // The previous endpoint stays in use and receives this severity 4 report, unless the
            // new minSeverity is above 4.
            reportError(
                HyprMXErrorType.HYPRErrorInvalidEndpoint,
                invalidEndpoint,
                4
            )
        }
    }

    /**
     * Creates and sends the actual request.
     *
     * @param errorType human-readable error type string.
     * @param message human-readable error message string.
     * @param severity severity of the error, lower values are more severe.
     */
    private suspend fun sendCapture(errorType: String, message: String, severity: Int) {
        HyprMXLog.d(
            """
            Client Error Capture:
                type: $errorType
                message: $message
                severity: $severity
        """
        )
        // Only severities at or above minSeverity are posted; with the default of 3, a severity 2
        // error is logged here but never sent.
        if (severity >= minSeverity) {
            try {
                val params = queryParams.buildParams().apply {
                    put("errorMessage", message)
                    put("errorTypeKey", errorType)
                    // The recent log output is attached to every capture.
                    put("value", HyprMXLog.getLoggedMessages())
                }.toString()

                val response = networkController.post(errorReportingEndpoint, params)
                // A failed response is neither retried nor logged.
                if (response.isSuccessful()) {
                    HyprMXLog.d("Successfully sent client error captures")
                }
            } catch (e: JSONException) {
                // A JSON failure is treated as impossible, and the capture is dropped.
                assert.shouldNeverBeCalled(e.message)
            }
        }
    }
}
