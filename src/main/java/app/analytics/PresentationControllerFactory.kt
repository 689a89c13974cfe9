/*
 * Builds the progress tracker for presentations, wiring DefaultAdProgressTracking to the script
 * object named HYPRPresentationController in the given DataStore.
 */
package app.analytics

import data.store.DataStore

class PresentationControllerFactory {

    companion object {

        fun createPresentationController(
            jsEngine: DataStore,
            distributorID: String,
            userID: String,
            offerType: String
        ): AdFormat {
            return DefaultAdProgressTracking(
                jsEngine, distributorID, userID, offerType, "HYPRPresentationController"
            )
        }
    }
}
