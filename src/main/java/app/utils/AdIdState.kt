package app.utils

/**
 * State representing the current ad ID
 */
sealed class AdIdState {
    /**
     * When this ad ID is available
     * @property googleAdId the device ad ID
     * @property limitAdTracking whether ad tracking is opted in or out
     */
    class AdIdAvailable(val googleAdId: String, val limitAdTracking: Boolean) : AdIdState()

    /**
     * When the ad ID is not available
     */
    object AdIdUnavailable : AdIdState()
}
