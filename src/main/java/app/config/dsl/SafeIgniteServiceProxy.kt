package app.config.dsl

import android.os.Bundle
import android.util.Log
import com.welsavel.ignite.cl.aidl.client.models.error.Error
import ignite.client.ApiClient
import app.install2.ResultHolder

/**
 * Wraps the remote ApiClient so that no call reaches it once its binder has stopped answering a
 * ping.
 */
class SafeIgniteServiceProxy(
    private val service: ApiClient
) : ApiClient.Stub() {

    companion object {
        private const val TAG = "[IgniteServiceAPISafe]"
        private const val HOST_CONTEXT_PACKAGE_NAME = "hostContextPackageName"
    }

    /**
     * Runs [action] only while the remote binder is alive; otherwise reports the
     * error to [callback], or logs it when there is no callback.
     */
    fun <R> runIfConnected(
        callback: ResultHolder?,
        action: () -> R
    ): R? {
        return if (service.asBinder().pingBinder()) {
            action()
        } else {
            if (callback == null) {
                Log.e(TAG, "Remote Service not connected")
            } else {
                // The error JSON is nested under a "data" key, so callers read it from the same
                // field they would read a result from.
                callback.setResult(
                    "{\"data\": " + Error(25, "Ignite Service is not connected", null, null).toJson() + "}"
                )
            }
            // Callers with no callback only see this null, so version() maps it to a fixed
            // message.
            return null
        }
    }

    override fun forwardToService(campaignId: Int, eventName: String?) {
        // There is no result holder here, so a dead service is only logged.
        runIfConnected<Unit>(callback = null) {

            /**
             * The values are not touched or used anywhere else here, so this is a
             * plain pass-through to the actual service.
             */
            service.forwardToService(campaignId, eventName)
        }
    }

    /**
     * Unlike the bundle methods below, this call adds no host package name.
     */
    override fun dispatchAction(packageName: String?, actionType: String, extras: Bundle?, resultHolder: ResultHolder?) {
        runIfConnected(resultHolder) {
            /**
             * The values are not touched or used anywhere else here, so this is a
             * plain pass-through to the actual service.
             */
            service.dispatchAction(packageName, actionType, extras, resultHolder)
        }
    }

    override fun exchangeBundles(
        request: Bundle?,
        extras: Bundle?,
        resultHolder: ResultHolder?
    ) {
        runIfConnected(resultHolder) {
            /** Add the identifier to the bundle before passing it to the service */
            request?.putString(HOST_CONTEXT_PACKAGE_NAME, IgniteServiceConnection.currentPackageName)

            service.exchangeBundles(request, extras, resultHolder)
        }
    }

    override fun sendStrings(
        appName: String?,
        appBodyTemplate: String?,
        extras: Bundle?,
        resultHolder: ResultHolder?
    ) {
        runIfConnected(resultHolder) {
            /** Add the identifier to the bundle before passing it to the service */
            extras?.putString(HOST_CONTEXT_PACKAGE_NAME, IgniteServiceConnection.currentPackageName)

            service.sendStrings(appName, appBodyTemplate, extras, resultHolder)
        }
    }

    override fun sendBundles(
        request: Bundle?,
        extras: Bundle?,
        resultHolder: ResultHolder?
    ) {
        runIfConnected(resultHolder) {
            /** Add the identifier to the bundle before passing it to the service */
            request?.putString(HOST_CONTEXT_PACKAGE_NAME, IgniteServiceConnection.currentPackageName)

            service.sendBundles(request, extras, resultHolder)
        }
    }

    override fun sendStringBundle(
        appName: String?,
        extras: Bundle?,
        resultHolder: ResultHolder?
    ) {
        runIfConnected(resultHolder) {
            /** Add the identifier to the bundle before passing it to the service */
            extras?.putString(HOST_CONTEXT_PACKAGE_NAME, IgniteServiceConnection.currentPackageName)

            service.sendStringBundle(appName, extras, resultHolder)
        }
    }

    override fun sendStringBundles(
        appName: String?,
        bundle: Bundle?,
        extras: Bundle?,
        resultHolder: ResultHolder?
    ) {
        runIfConnected(resultHolder) {
            /** Add the identifier to the bundle before passing it to the service */
            bundle?.putString(HOST_CONTEXT_PACKAGE_NAME, IgniteServiceConnection.currentPackageName)

            service.sendStringBundles(appName, bundle, extras, resultHolder)
        }
    }

    override fun pushStringBundle(
        appName: String?,
        extras: Bundle?,
        resultHolder: ResultHolder?
    ) {
        runIfConnected(resultHolder) {
            /** Add the identifier to the bundle before passing it to the service */
            extras?.putString(HOST_CONTEXT_PACKAGE_NAME, IgniteServiceConnection.currentPackageName)

            service.pushStringBundle(appName, extras, resultHolder)
        }
    }

    override fun pushStringBundles(
        appName: String?,
        bundle: Bundle?,
        extras: Bundle?,
        resultHolder: ResultHolder?
    ) {
        runIfConnected(resultHolder) {
            /** Add the identifier to the bundle before passing it to the service */
            bundle?.putString(HOST_CONTEXT_PACKAGE_NAME, IgniteServiceConnection.currentPackageName)

            service.pushStringBundles(appName, bundle, extras, resultHolder)
        }
    }

    /**
     * When disconnected, this returns the message text in place of a version, so callers cannot
     * tell the two apart by type.
     */
    override fun version(): String {
        return runIfConnected(callback = null) {

            /**
             * The value is not touched or used anywhere else here, so this is a
             * plain pass-through to the actual service.
             */
            service.version()
        } ?: "Remote Service not connected"
    }
}
