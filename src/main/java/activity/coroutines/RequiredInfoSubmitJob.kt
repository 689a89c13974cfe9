/*
 * Packages the submitted required-info fields with the platform and preloaded VAST data, and hands
 * the combined JSON string to the context's result listener.
 */
package activity.coroutines

import org.json.JSONObject
import brinotra.CompositeParameters
import brinotra.RequestContextParameters
import brinotra.RequiredDataParameters

internal suspend fun requiredInfoSubmitJob(
    params: Map<String, String>,
    viewControllerContext: ViewControllerContext
){
    val requiredDataParameters = RequiredDataParameters(params)

    // Merges the four parameter sources into one object, tagging the request context
    // "userInfoSubmission"; the cast throws ClassCastException if getParameters returns anything
    // other than a JSONObject.
    val compositeParams = CompositeParameters(
        baseParameters = arrayOf(
            requiredDataParameters,
            viewControllerContext.platformData,
            viewControllerContext.preloadedVastData,
            RequestContextParameters("userInfoSubmission")
        )
    ).getParameters() as JSONObject

    viewControllerContext.activityResultListener.submit(compositeParams.toString())
}
