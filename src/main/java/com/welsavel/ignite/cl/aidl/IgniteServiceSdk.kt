/*
 * Acts as the process-wide entry point of the SDK. init stores the application context, client
 * secret and preferences, brings the background app-updater job in line with the saved opt-in
 * flag, then builds an IgniteServiceClient over an IgniteServiceConnection and keeps it.
 * setAutoUpdateEnabled writes that flag to SdkPreferences and schedules or cancels the job through
 * JobScheduler, sending an action-only broadcast when the job state actually changes. Every public
 * call except init treats a null service as "not initialized", so init must run first.
 */
package com.welsavel.ignite.cl.aidl

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PersistableBundle
import android.util.Log
import ignite.client.IgniteServiceClient
import com.welsavel.ignite.cl.aidl.exceptions.IgniteServiceSdkException
import com.welsavel.ignite.cl.aidl.jobs.AppUpdaterJobService
import app.config.dsl.IgniteServiceConnection
import com.welsavel.ignite.cl.aidl.preferences.SdkPreferences

object IgniteServiceSdk {

    const val ACTION_APP_UPDATE_JOB_SCHEDULED = "com.welsavel.ignite.ACTION_APP_UPDATE_JOB_SCHEDULED"
    const val ACTION_APP_UPDATE_JOB_CANCELLED = "com.welsavel.ignite.ACTION_APP_UPDATE_JOB_CANCELLED"
    const val ACTION_APP_UPDATE_SUCCESS= "com.welsavel.ignite.ACTION_APP_UPDATE_SUCCESS"
    const val ACTION_APP_UPDATE_FAILED = "com.welsavel.ignite.ACTION_APP_UPDATE_FAILED"

    const val TAG = "[IgniteServiceSdk]"
    private lateinit var clientSecret: String
    private lateinit var appContext: Context
    private lateinit var sdkPreference: SdkPreferences
    /**
     * Non-null only once init has returned; the guards use it as the sign that the lateinit fields
     * above have been assigned.
     */
    private var service: IIgniteService? = null

    /**
     * Initialize the service and return the client bound to it.
     *
     * @param context Context received from the app.
     * @param clientSecret The app client secret.
     * @param invalidate Create a new client even if a connected one already exists.
     */
    fun init(context: Context, clientSecret: String, mmpUrl: String? = null, invalidate: Boolean = false): IIgniteService {
        // Reuses the existing client unless invalidate is true or the client reports it is not
        // connected. instance() cannot throw here because service was just checked.
        if (service != null && !invalidate && instance().isConnected()) {
            return service!!
        }
        appContext = context.applicationContext

        this.clientSecret = clientSecret

        sdkPreference = SdkPreferences(appContext)
        // A null mmpUrl still goes through putString, which SharedPreferences treats as removing
        // the key; apply writes asynchronously.
        sdkPreference.preferences.edit()
            .putString("KEY_MMP_URL", mmpUrl)
            .apply()

        Log.d(TAG, "MMP URL Saved $mmpUrl")

        val isAutoUpdateEnabled = sdkPreference.autoUpdateEnabled()

        // A null result leaves the job untouched; true schedules it and false cancels it.
        if (isAutoUpdateEnabled != null) {
            checkAndScheduleAppUpdateJob(enabled = isAutoUpdateEnabled)
        }

        val connection = getServiceConnection(context, clientSecret)
        return IgniteServiceClient(connection).also {
            service = it
        }
    }

    @Throws(IgniteServiceSdkException::class)
    fun setAutoUpdateEnabled(enabled: Boolean) {
        // Passing this check also guarantees that sdkPreference and appContext were assigned by
        // init.
        if (service == null) throw IgniteServiceSdkException("Service SDK is not initialized. Please, call init() first")

        sdkPreference.preferences.edit()
            .putBoolean("KEY_AUTO_UPDATE_OPT_IN", enabled)
            .apply()

        Log.d(TAG, "User Opted In = ${sdkPreference.autoUpdateEnabled()}")

        // Runs even when the value did not change; the pending-job check below keeps a repeat call
        // from rescheduling the job or broadcasting again.
        checkAndScheduleAppUpdateJob(enabled)
    }

    // Schedules the app updater job (id 987656789) when enabled, cancels it otherwise.
    private fun checkAndScheduleAppUpdateJob(enabled: Boolean) {
        if (enabled) {
            val context = appContext
            val secret = clientSecret
            Log.d("[AppUpdaterJobUtils]", "Scheduling App Updater Job")
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            // getPendingJob exists only from API 24, so older versions scan all pending jobs for
            // the same id.
            val isScheduled = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                scheduler.allPendingJobs.any { it.id == 987656789 }
            } else {
                scheduler.getPendingJob(987656789) != null
            }
            if (isScheduled) {
                Log.d("[AppUpdaterJobUtils]", "App Updater Job Already Scheduled. Not sending Job Scheduled broadcast.")
                return
            }
            // The secret is carried in the job extras so AppUpdaterJobService receives it with the
            // job.
            val extras = PersistableBundle()
            extras.putString("KEY_APP_CLIENT_SECRET", secret)
            // The job runs only when all three constraints hold at once: an unmetered network,
            // charging and device idle.
            val jobInfo = JobInfo.Builder(987656789, ComponentName(context, AppUpdaterJobService::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                .setRequiresCharging(true)
                .setRequiresDeviceIdle(true)
                .setExtras(extras)
                .build()
            val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            // On failure nothing is broadcast and no retry happens here; the next init or
            // setAutoUpdateEnabled(true) call tries again.
            if (jobScheduler.schedule(jobInfo) == JobScheduler.RESULT_SUCCESS) {
                Log.d(
                    "[AppUpdaterJobUtils]",
                    "App Updater Job Schedule Success with ID 987656789. Sending Job Scheduled broadcast."
                )
                context.sendBroadcast(Intent().setAction(ACTION_APP_UPDATE_JOB_SCHEDULED))
                return
            }
            Log.d("[AppUpdaterJobUtils]", "App Updater Job Schedule Failed. Job will be scheduled next time.")
        } else {
            val context = appContext
            Log.d("[AppUpdaterJobUtils]", "Cancelling App Updater Job")
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            val isScheduled = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                scheduler.allPendingJobs.any { it.id == 987656789 }
            } else {
                scheduler.getPendingJob(987656789) != null
            }
            // Cancelling an absent job is skipped so the cancelled broadcast fires only on a real
            // state change.
            if (!isScheduled) {
                Log.d("[AppUpdaterJobUtils]", "App Updater Job Already cancelled. Not sending Job Cancelled broadcast.")
                return
            }
            val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                jobScheduler.allPendingJobs.firstOrNull { it.id == 987656789 }?.let { jobScheduler.cancel(it.id) }
            } else {
                // The !! depends on the pending check above having found the job.
                jobScheduler.cancel(jobScheduler.getPendingJob(987656789)!!.id)
            }
            Log.d("[AppUpdaterJobUtils]", "App Updater Job Cancel Success. Sending Job cancelled broadcast.")
            context.sendBroadcast(Intent().setAction(ACTION_APP_UPDATE_JOB_CANCELLED))
        }
    }

    private fun getServiceConnection(context: Context, clientSecret: String): IgniteServiceConnection {
        return IgniteServiceConnection(context, clientSecret)
    }

    @Throws(IgniteServiceSdkException::class)
    fun getIsAutoUpdateEnabled(): Boolean? {
        if (service == null) {
            throw IgniteServiceSdkException("Service SDK is not initialized. Please, call init() first")
        }

        return sdkPreference.autoUpdateEnabled()
    }

    /**
     * Throws instead of returning null, so callers get an IgniteServiceSdkException if init has
     * not run.
     */
    fun instance(): IIgniteService = service ?: throw IgniteServiceSdkException(
        "Service SDK is not initialized. Please, call init() first"
    )

}
