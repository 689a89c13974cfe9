package app.eventtracking

import android.app.Activity
import androidx.annotation.RestrictTo
import androidx.annotation.UiThread
import com.facebook.internal.FetchedAppSettingsManager
import com.facebook.internal.Utility
import crashguard.CrashGuard
import sdk.SdkCore

/**
 * Tracks activities once the event filter rules have been loaded.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
object AutoEventTracker {

    /**
     * False until the background task finishes; trackActivity ignores every activity until then.
     */
    private var enabled = false
    private val TAG: String = AutoEventTracker::class.java.canonicalName

    /**
     * Loads the rules in the background and enables tracking unless tracking is limited.
     */
    @JvmStatic
    fun start() {
        if (CrashGuard.isCrashing(AutoEventTracker::class.java)) return
        try {
            try {
                // Rules are loaded off the calling thread; a failure to submit the task is only
                // logged.
                SdkCore.getExecutor().execute(AutoEventTrackTask)
            } catch (e: Exception) {
                Utility.logd(TAG, e)
            }
        } catch (th: Throwable) {
            CrashGuard.handleThrowable(th, AutoEventTracker::class.java)
        }
    }

    /**
     * Perform tracking.
     * Does nothing unless this object is enabled and rules are loaded.
     *
     * @param activity An activity instance which the tracking is targeted at.
     */
    @JvmStatic
    @UiThread
    fun trackActivity(activity: Activity) {
        if (CrashGuard.isCrashing(AutoEventTracker::class.java)) return
        try {
            try {
                // Tracking needs both enabled and a non-empty rule set; an empty rule set stops
                // tracking without clearing enabled.
                if (!enabled) {
                    return
                }
                if (EventFilterRule.getRules().isNotEmpty()) {
                    ActivityTracker.instance.track(activity)
                }
            } catch (e: Exception) {
                // Tracking failures are ignored.
            }
        } catch (th: Throwable) {
            CrashGuard.handleThrowable(th, AutoEventTracker::class.java)
        }
    }

    /**
     * Parse the event filter rules from the fetched app settings and store them in [EventFilterRule].
     */
    private fun loadRulesFromSettings() {
        if (CrashGuard.isCrashing(this)) return
        try {
            val settings =
                FetchedAppSettingsManager.queryAppSettings(SdkCore.getApplicationId(), false)
                    ?: return
            val rules = settings.f() ?: return
            EventFilterRule.updateRules(rules)
        } catch (th: Throwable) {
            CrashGuard.handleThrowable(th, this)
        }
    }

    private object AutoEventTrackTask : Runnable {
        override fun run() {
            if (CrashGuard.isCrashing(this)) return
            try {
                val context = SdkCore.getApplicationContext()
                // When tracking is limited, rules are not loaded and enabled keeps its current
                // value.
                if (!com.facebook.internal.AttributionIdentifiers.isTrackingLimited(context)) {
                    AutoEventTracker.loadRulesFromSettings()
                    // Set even when loading returned early without updating any rules.
                    AutoEventTracker.setEnabled(true)
                }
            } catch (th: Throwable) {
                CrashGuard.handleThrowable(th, this)
            }
        }
    }

    fun setEnabled(enabled: Boolean) {
        if (CrashGuard.isCrashing(AutoEventTracker::class.java)) return
        try {
            this.enabled = enabled
        } catch (th: Throwable) {
            CrashGuard.handleThrowable(th, AutoEventTracker::class.java)
        }
    }
}
