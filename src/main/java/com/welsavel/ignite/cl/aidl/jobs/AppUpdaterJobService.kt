/*
 * onStartJob needs the client secret from the job extras. With it, an Update connects, asks for an
 * install of this app's own package once connected, and routes every ending through finish. finish
 * runs only once: it broadcasts success or failure, disconnects, and then ends the job without
 * rescheduling it.
 */
package com.welsavel.ignite.cl.aidl.jobs

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Intent
import app.config.dsl.IgniteServiceConnection
import com.welsavel.ignite.cl.aidl.IgniteServiceSdk
import com.welsavel.ignite.cl.aidl.client.callbacks.IConnectionCallback
import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback
import com.welsavel.ignite.cl.aidl.client.models.InstallationProgress
import com.welsavel.ignite.cl.aidl.client.models.InstallationResponse
import com.welsavel.ignite.cl.aidl.client.models.error.InstallationError
import ignite.client.IgniteServiceClient

/**
 * The opted-in auto-update job: connects with the secret kept in the job extras and asks the
 * service to install this app's own package (an update), then broadcasts the outcome.
 */
class AppUpdaterJobService : JobService() {

    override fun onStartJob(params: JobParameters): Boolean {
        // Without the secret, returning false tells the scheduler that the job already ended and
        // that no work is pending.
        val secret = params.extras.getString("KEY_APP_CLIENT_SECRET") ?: return false
        Update(IgniteServiceClient(IgniteServiceConnection(applicationContext, secret)), params).start()
        // Returning true keeps the job open until jobFinished is called from finish.
        return true
    }

    /**
     * Returning true asks the scheduler to run the job again when it is stopped before it
     * finished.
     */
    override fun onStopJob(params: JobParameters) = true

    private inner class Update(private val client: IgniteServiceClient, private val params: JobParameters) :
        IConnectionCallback, IResponseCallback<InstallationResponse, InstallationError, InstallationProgress> {
        /**
         * Once set, later callbacks do nothing; for example, an onDisconnected arriving after
         * onSuccess sends no second broadcast.
         */
        private var done = false

        fun start() = client.connect(this)

        /**
         * packageName is this service's own package, so the install request asks for an update of
         * the running app.
         */
        override fun onConnected() = client.install(packageName, this)
        override fun onDisconnected(reason: String?) = finish(false)
        override fun onSuccess(result: InstallationResponse) = finish(true)
        override fun onError(error: InstallationError) = finish(false)

        private fun finish(success: Boolean) {
            if (done) return
            done = true
            val action = if (success) IgniteServiceSdk.ACTION_APP_UPDATE_SUCCESS else IgniteServiceSdk.ACTION_APP_UPDATE_FAILED
            sendBroadcast(Intent(action))
            client.disconnect(this)
            // Passing false ends the job without asking for a reschedule.
            jobFinished(params, false)
        }
    }
}
