/*
 * Outcomes that end a pending initialization wait. Only PlacementsReceived and CoreJsUpdate keep
 * readable data.
 */
package app.update

internal sealed class InitializationEvent {
    class PlacementsReceived(val placementJSON: String) : InitializationEvent()
    object Rejected : InitializationEvent()
    class CoreJsUpdate(val coreJSURL: String, version: Int, val newVersion: Int) : InitializationEvent()
    class Failure(error: String) : InitializationEvent()
}
