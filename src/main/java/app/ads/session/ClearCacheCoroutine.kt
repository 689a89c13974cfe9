/*
 * Clears the ad data source's cache through the controller's application module.
 */
package app.ads.session

class ClearCacheCoroutine(private val controller: HyprMXController) {

    suspend fun execute() {
        controller.applicationModule.adDataSource.clearCache()
    }
}
