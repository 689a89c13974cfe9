/*
 * Outcome of an ad load: a failure, or a success holding a trampoline and three strings.
 */
package app.vast

import ad.model.Trampoline

internal sealed class AdLoadResult {
    class Failure(error: String): AdLoadResult()
    class Success(
        val trampoline: Trampoline,
        val completionUrl: String,
        val sdkConfig: String,
        val impressions: String
    ): AdLoadResult()
}
