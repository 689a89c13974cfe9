/*
 * Runs the startup cache steps in a fixed order. It waits for the data source, runs the id check,
 * runs the version check, then saves the current ids. Each preference step runs on the IO
 * dispatcher.
 */
package app.ads.session

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class InitCacheCoroutine(private val controller: HyprMXController) {

    suspend fun execute() {
        // This suspends first, so none of the later steps start until this call returns.
        controller.applicationModule.adDataSource.awaitReady()

        val distributorId = controller.applicationModule.sessionToken
        val userId = controller.applicationModule.sessionId

        withContext(Dispatchers.IO) {
            DeleteCacheIfIdsChangedCoroutine(controller, distributorId, userId).execute()
        }
        withContext(Dispatchers.IO) {
            DeleteCacheIfVastVersionUpdatedCoroutine(controller).execute()
        }
        // The ids are read again so the latest values get saved
        val savedDistributorId = controller.applicationModule.sessionToken
        val savedUserId = controller.applicationModule.sessionId
        withContext(Dispatchers.IO) {
            SaveInitializationDataCoroutine(controller, savedDistributorId, savedUserId).execute()
        }
    }
}
