/*
 * Clears the ad cache when the cache version saved in preferences differs from 3, then records 3
 * so that later runs skip the clear.
 */
package app.ads.session

import android.content.Context
import com.hyprmx.android.sdk.utility.HyprMXLog

class DeleteCacheIfVastVersionUpdatedCoroutine(private val controller: HyprMXController) {

    suspend fun execute() {
        val sharedPreferences =
            controller.applicationModule.context.getSharedPreferences(
                "hyprmx_prefs_internal",
                Context.MODE_PRIVATE
            )
        // This defaults to 0 when the key was never written, so a fresh install always triggers
        // one clear.
        val oldVastCacheVersion = sharedPreferences.getInt("vast_cache_version", 0)

        HyprMXLog.d("Saved HYPRMX_VAST_CACHE_VERSION: $oldVastCacheVersion")
        HyprMXLog.d("Current HYPRMX_VAST_CACHE_VERSION: 3")

        if (oldVastCacheVersion != 3) {
            controller.applicationModule.adDataSource.clearCache()
            sharedPreferences
                .edit()
                .putInt("vast_cache_version", 3)
                .apply()
        }
    }
}
