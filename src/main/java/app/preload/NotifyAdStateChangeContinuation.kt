/*
 * Passes the identifier to the ad state listener when one is set.
 */
package app.preload

internal suspend fun CacheController.notifyAdStateChange(identifier: String) {
    val listener: AdStateListener? = adStateListener
    if (listener == null) return
    listener.onAdStateChanged(identifier)
}
