/*
 * Reports ad events in two ways. Offer completion, sharing and viewing duration go as JSON through
 * networkController to URLs held in mutable fields, while pixel tracking and SeltaNex events
 * become script calls handed to jsEngine.observeValue. Each URL starts under
 * HyprMXProperties.baseUrl and can be replaced by its setter, which accepts only strings that
 * UrlUtils.isValidUrl approves and otherwise reports them through reportInvalidEndpoint. An
 * endpoint set before a send changes where that send and later ones go. Only the offer completion
 * send returns an EventResult; the other sends give the caller nothing back.
 */
package app.analytics

import app.utils.UrlUtils
import com.hyprmx.android.sdk.assert_.ThreadAssert
import com.hyprmx.android.sdk.utility.HyprMXLog
import com.hyprmx.android.sdk.utility.HyprMXProperties
import com.hyprmx.android.sdk.utility.b_2
import data.store.DataStore
import network.NetworkController
import network.NetworkResponse
import org.json.JSONException
import org.json.JSONObject
import brinotra.BaseParameters

/**
 * Sends offer completion, sharing and viewing duration requests to the backend
 * and forwards the remaining events to the JS engine.
 */
class DefaultEventController(
    val jsEngine: DataStore,
    val distributorId: String,
    val userId: String,
    val baseParameters: BaseParameters,
    val clientErrorController: AdEventListener,
    val networkController: NetworkController,
    val assert: ThreadAssert
) : EventController {
    /**
     * Replaced only by setOfferCompletionEndpoint, and only with a URL that passes validation.
     */
    private var offerCompletionUrl = "${HyprMXProperties.baseUrl}/offer_completion/complete"
    private var sharingsUrl = "${HyprMXProperties.baseUrl}/sharings"

    override suspend fun sendOfferCompletionRequest(
        uid: String,
        rewardToken: String,
        token: String,
        viewingId: String
    ): EventResult {
        // These defaults survive when the response is a NetworkSuccess whose isSuccessful() is
        // false, so that failure reports code 0 with this message; a thrown exception replaces
        // only the message.
        var errorMessage = "Error sending completion request"
        var errorCode = 0

        try {
            // The four offer fields are added on top of the shared base parameters, overwriting
            // any base key with the same name.
            val json = baseParameters.buildParameters()

            json.put("uid", uid)
            json.put("reward_token", rewardToken)
            json.put("token", token)
            json.put("viewing_id", viewingId)

            val response = networkController.sendRequest(offerCompletionUrl, json.toString()
            )
            if (response is NetworkResponse.NetworkSuccess) {
                if (response.isSuccessful())  {
                    // A 202 still counts as success, but it is also reported to
                    // clientErrorController before returning.
                    if (response.code() == 202) {
                        clientErrorController.sendClientError(
                            b_2.HYPRErrorTypePostOfferQuestionsNotSupported,
                            "202 response from offer completion request.",
                            5
                        )
                    }
                    return EventResult.Success
                }
            } else if(response is NetworkResponse.NetworkFailure) {
                errorMessage = "Failed to make http request. response: ${response.body}"
                errorCode = response.code()
            }
        } catch (e: Exception) {
            // Catches any Exception, including ones from buildParameters or put, and leaves
            // errorCode at 0.
            errorMessage = "Error sending completion request: ${e.message}"
        }

        HyprMXLog.d(errorMessage)
        return EventResult.Failure(errorCode, errorMessage)
    }

    override suspend fun setSharingsEndpoint(endpoint: String) {
        if (UrlUtils.isValidUrl(endpoint)) {
            sharingsUrl = endpoint
        } else {
            reportInvalidEndpoint(endpoint)
        }
    }

    /**
     * The rejected text is put into the message so the bad value shows up in the client error.
     */
    fun reportInvalidEndpoint(endpoint: String) {
        val message = "Invalid Endpoint: $endpoint"
        clientErrorController.sendClientError(
            b_2.HYPRErrorInvalidEndpoint,
            message,
            4
        )
    }

    override suspend fun setOfferCompletionEndpoint(endpoint: String) {
        if (UrlUtils.isValidUrl(endpoint)) {
            offerCompletionUrl = endpoint
        } else {
            reportInvalidEndpoint(endpoint)
        }
    }

    override suspend fun sendPixelTrackingEvents(event: String) {
        // JSONObject.quote turns the event into an escaped string literal, so an event abc yields
        // HYPREventController.sendPixelTrackingEvents("abc") and quotes inside it cannot end the
        // argument early.
        jsEngine.observeValue("HYPREventController.sendPixelTrackingEvents(${JSONObject.quote(event)})")
    }

    override suspend fun sendSharingTracking(viewingId: String?) {
        // The thread check runs before any JSON is built.
        assert.runningOnMainThread()
        val json = JSONObject()
        try {
            // A null viewingId leaves viewing_id out of the body instead of sending null.
            viewingId?.let {
                json.put("viewing_id", it)
            }
            json.put("bypass_redirect", "0")
            json.put("sharing_category", "cta")
            // The response is ignored; an IllegalArgumentException from this call is only logged.
            networkController.sendRequest(sharingsUrl, json.toString())
        } catch (e: JSONException) {
            // Putting string values is not expected to throw, so a JSONException is handled as an
            // impossible state.
            assert.shouldNeverBeCalled(e.message)
        } catch (e: IllegalArgumentException) {
            HyprMXLog.e("Error sending sharing tracking: ${e.message}")
        }
    }

    /**
     * Base path for duration updates; each update appends the viewing id as a path segment.
     */
    private var viewingsUrl = "${HyprMXProperties.baseUrl}/viewings"

    override suspend fun setViewingsEndpoint(endpoint: String) {
        if (UrlUtils.isValidUrl(endpoint)) {
            viewingsUrl = endpoint
        } else {
            reportInvalidEndpoint(endpoint)
        }
    }

    override suspend fun sendSeltaNexVisitEvent(key: String, value: String) {
        jsEngine.observeValue("HYPREventController.sendSeltaNexVisitEvent(${JSONObject.quote(key)}, ${JSONObject.quote(value)})")
    }

    override suspend fun sendSeltaNexTimeSpent(key: String, timeSpent: JSONObject) {
        // timeSpent is serialized and then quoted, so the script receives it as a string and not
        // as an object literal.
        jsEngine.observeValue("HYPREventController.sendSeltaNexTimeSpent(${JSONObject.quote(key)}, ${JSONObject.quote(timeSpent.toString())})")
    }

    override suspend fun sendDurationUpdateTracking(token: String, viewingId: String, duration: String) {
        assert.runningOnMainThread()
        val json = JSONObject()
        try {
            json.put("duration", duration)
            json.put("distributorid", distributorId)
            json.put("uid", userId)
            json.put("token", token)
            // With the default URL and viewingId 42, the update goes to baseUrl/viewings/42, and
            // the viewing id is not placed in the body.
            networkController.updateRequest("$viewingsUrl/$viewingId", json.toString())
        } catch (e: JSONException) {
            assert.shouldNeverBeCalled(e.message)
        } catch (e: IllegalArgumentException) {
            HyprMXLog.e("Error sending duration updates: ${e.message}")
        }
    }
}
