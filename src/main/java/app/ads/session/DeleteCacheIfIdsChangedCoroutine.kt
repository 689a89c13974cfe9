/*
 * Compares the given distributor and user ids with the pair last saved in the internal preferences
 * file. When either id differs, it clears the ad cache and saves the new pair.
 */
package app.ads.session

import android.content.Context
import com.hyprmx.android.sdk.utility.HyprMXLog

class DeleteCacheIfIdsChangedCoroutine(
    private val controller: HyprMXController,
    private val distributorId: String,
    private val userId: String
) {

    suspend fun execute() {
        val sharedPreferences =
            controller.applicationModule.context.getSharedPreferences(
                "hyprmx_prefs_internal",
                Context.MODE_PRIVATE
            )

        val oldDistributorId = sharedPreferences.getString("distributor_id", null)
        val oldUserId = sharedPreferences.getString("user_id", null)

        // Missing keys read as null, so a first run with no saved ids always clears the cache. For
        // example, a saved user id "u1" and a new one "u2" also clears it.
        if (distributorId != oldDistributorId || userId != oldUserId) {
            HyprMXLog.d("Clearing cache because distributor id or user id was changed.")
            controller.applicationModule.adDataSource.clearCache()
            sharedPreferences
                .edit()
                .putString("distributor_id", distributorId)
                .putString("user_id", userId)
                .apply()
        }
    }
}
