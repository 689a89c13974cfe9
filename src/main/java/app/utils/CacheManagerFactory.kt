/*
 * Builds a ConnectionTypeProvider for a context, returned as a ConnectionTypeSource.
 */
package app.utils

import android.content.Context

object CacheManagerFactory {
    fun create(context: Context) : ConnectionTypeSource {
        return ConnectionTypeProvider(context)
    }
}
