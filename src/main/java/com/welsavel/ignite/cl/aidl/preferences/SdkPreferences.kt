package com.welsavel.ignite.cl.aidl.preferences

import android.content.Context
import android.content.SharedPreferences

class SdkPreferences(context: Context) {
    val preferences: SharedPreferences =
        context.getSharedPreferences("com.welsavel.ignite.sdk", Context.MODE_PRIVATE)

    /** The user's auto-update choice, or null when none was made. */
    fun autoUpdateEnabled(): Boolean? = preferences.takeIf { it.contains(KEY) }?.getBoolean(KEY, false)

    private companion object {
        // When this key is absent, autoUpdateEnabled returns null rather than the false default.
        const val KEY = "KEY_AUTO_UPDATE_OPT_IN"
    }
}
