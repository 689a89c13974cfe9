/*
 * Writes the given distributor and user ids to the internal preferences under the same keys the id
 * check reads, overwriting any saved pair.
 */
package app.ads.session

import android.content.Context

class SaveInitializationDataCoroutine(
    private val controller: HyprMXController,
    private val distributorId: String,
    private val userId: String
) {

    fun execute() {
        controller.applicationModule.context
            .getSharedPreferences("hyprmx_prefs_internal", Context.MODE_PRIVATE)
            .edit()
            .putString("distributor_id", distributorId)
            .putString("user_id", userId)
            .apply()
    }
}
