/*
 * Binds to a remote Ignite service, authenticates a session over its binder, and forwards install,
 * cancel, task-info, inventory, app-details, app-list and action requests to per-feature
 * executors. The constructor reads a client id from manifest metadata. connect() registers a
 * callback and binds. onServiceConnected wraps the binder, has sessionFactory build a client API
 * for the reported service version, swaps in that API's logger, handle and executors, and then
 * starts authentication. isConnected() follows the handle's authentication state, not the binding
 * itself, and registered callbacks learn of connection changes through main-thread posts.
 */
package app.config.dsl

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import androidx.annotation.WorkerThread
import app.install3.InstallCommand
import app.install3.InstallCommand2
import app.config.dsl.ServiceConnection.JsonConverter
import ignite.applist.StorageExecutor
import ignite.applist.StorageModule
import com.welsavel.ignite.aidl.sdk.R
import com.welsavel.ignite.cl.aidl.client.callbacks.IConnectionCallback
import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback
import com.welsavel.ignite.cl.aidl.client.models.AppDetailsResponse
import com.welsavel.ignite.cl.aidl.client.models.AppListResponse
import com.welsavel.ignite.cl.aidl.client.models.AppsPackagesResponse
import com.welsavel.ignite.cl.aidl.client.models.InstallationProgress
import com.welsavel.ignite.cl.aidl.client.models.InstallationResponse
import com.welsavel.ignite.cl.aidl.client.models.PerformActionResponse
import com.welsavel.ignite.cl.aidl.client.models.Progress
import com.welsavel.ignite.cl.aidl.client.models.TaskInfoResponse
import com.welsavel.ignite.cl.aidl.client.models.error.Error
import com.welsavel.ignite.cl.aidl.client.models.error.InstallationError
import com.welsavel.ignite.cl.aidl.exceptions.MissingClientIdException
import ignite.appdetails.AppDetailsRequestBase
import ignite.appdetails.ServiceModule
import ignite.client.ApiClient
import ignite.session.AppConfig
import ignite.inventory.OverlayExecutor
import ignite.inventory.OverlayModule
import java.util.concurrent.CopyOnWriteArrayList
import ignite.logging.Logger2
import ignite.performaction.PolicyExecutor
import ignite.performaction.PolicyModule
import ignite.taskinfo.ReceiverExecutor
import ignite.taskinfo.ReceiverModule
import ignite.uninstall.BundleExecutor
import ignite.uninstall.ChannelModule

/**
 * Connection to the Ignite remote service.
 * Handles all the communication with Ignite Client
 * Provides integration APIs that deliver their results asynchronously through callbacks.
 */
@Suppress("TooManyFunctions")
class IgniteServiceConnection(
    val context: Context, private val clientSecret: String
) : ServiceConnection, AppConfig.ConnectCallback {
    /**
     * Copy-on-write, so worker threads can add or remove callbacks while main-thread tasks iterate
     * a snapshot without ConcurrentModificationException.
     */
    private val callbacks = CopyOnWriteArrayList<IConnectionCallback>()
    /**
     * Null until onServiceConnected wraps the binder. It is reset to null on service loss or
     * failed setup, and then version() yields null.
     */
    private var serviceApi: ApiClient? = null
    private val clientId: String

    private val sessionFactory = VersionParser()
    private var logger: Logger2? = null
    /**
     * Set from the client API built in onServiceConnected. Its isAuthenticated() is the sole
     * source of isConnected().
     */
    private var connectionHandle: AppConfig? = null

    /**
     * These defaults serve requests made before onServiceConnected, which replaces each one with
     * the executor from the version-specific client API.
     */
    private var bundleExecutor: BundleExecutor = ChannelModule()
    private var installationExecutor: InstallCommand2 = InstallCommand()
    private var actionExecutor: PolicyExecutor = PolicyModule()
    private var taskExecutor: ReceiverExecutor = ReceiverModule()
    private var inventoryExecutor: OverlayExecutor = OverlayModule()
    private var appDetailsExecutor: AppDetailsRequestBase = ServiceModule()
    private var appListExecutor: StorageExecutor = StorageModule()

    init {
        val applicationInfo = context.packageManager.getApplicationInfo(
            context.packageName, PackageManager.GET_META_DATA
        )

        // Written into the companion, so the value is shared by all instances and the most
        // recently constructed one wins.
        currentPackageName = context.packageName

        // A missing metaData bundle and a missing key both collapse to "", so one emptiness check
        // covers both cases.
        clientId =
            applicationInfo.metaData?.getString("com.welsavel.ignite.aidl.CLIENT_ID")
                ?: ""
        if (clientId.isEmpty()) {
            throw MissingClientIdException(context.getString(R.string.a))
        }
    }

    @WorkerThread
    override fun connect(callback: IConnectionCallback) {
        logger?.d("[Ignite Svc Cxn API] connect($callback)")
        // Keeps duplicates out, so calling connect twice with the same callback still yields one
        // notification per event.
        if (!callbacks.contains(callback)) {
            logger?.d(
                "[Ignite Svc Cxn API] $callback is a new one. Adding " +
                    "to the list of callbacks."
            )
            callbacks.add(callback)
        }

        // When already authenticated there is no rebind, and only the caller is told, because the
        // other callbacks were notified when the connection was made.
        if (isConnected()) {
            JsonConverter.postToMainThread {
                // Already connected: only the calling callback is notified
                callback.onConnected()
            }
        } else {
            val intent = Intent("com.welsavel.ignite.cl.IgniteRemoteService")
            val packageManager = context.packageManager
            // Takes the package of the first installed service that answers the action. The result
            // is null when none does.
            val packageName = packageManager.queryIntentServices(intent, 0).takeIf {
                it.isNotEmpty()
            }?.firstOrNull()?.serviceInfo?.packageName

            if (packageName.isNullOrEmpty()) {
                // Every registered callback is told of the failure, not just the caller.
                callbacks.forEach { registered ->
                    JsonConverter.postToMainThread {
                        registered.onDisconnected("Connection failed to unknown reason.")
                    }
                }
            } else {
                val serviceIntent = Intent()
                serviceIntent.setClassName(packageName, "com.welsavel.ignite.cl.IgniteRemoteService")
                // BIND_AUTO_CREATE starts the service if it is not running. A false return means
                // the system refused the binding.
                if (!context.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE)) {
                    JsonConverter.postToMainThread {
                        callbacks.forEach {
                            it.onDisconnected("Connection failed to unknown reason.")
                        }
                    }
                } else {
                    // On a successful bind the failure telemetry below is skipped, and the outcome
                    // arrives later through onServiceConnected.
                    return
                }
            }
            // Reached only from one of the two failure branches above.
            Telemetry.instance.log(
                context, 110001, "Connection failed to unknown reason."
            )
        }
    }

    @WorkerThread
    override fun disconnect(callback: IConnectionCallback?) {
        logger?.d("[Ignite Svc Cxn API] disconnect($callback)")
        if (callback != null) {
            logger?.d("[Ignite Svc Cxn API] removing callback $callback")
            callbacks.remove(callback)
        }

        // The service is unbound only when the last callback has left and the session is
        // authenticated, so other clients keep a live binding.
        if (callbacks.isEmpty() && isConnected()) {
            Telemetry.instance.log(context, 110005, null)
            connectionHandle?.disconnect()
            context.unbindService(this)
            logger?.d("[Ignite Svc Cxn API] is disconnected")
        }
        // The departing callback is told it is disconnected even when the binding stays up for
        // others.
        JsonConverter.runOnMainThread {
            callback?.onDisconnected()
        }
    }

    /**
     * All registered callbacks are notified in a single main-thread task, after which the
     * connection is logged.
     */
    override fun onConnected() {
        JsonConverter.postToMainThread {
            callbacks.forEach {
                it.onConnected()
            }
        }
        Telemetry.instance.log(context, 110000, null)
    }

    @Suppress("SwallowedException")
    override fun onServiceConnected(className: ComponentName, service: IBinder) {
        // In the same process, queryLocalInterface returns the service object itself. Across
        // processes, Stub.asInterface builds a binder proxy instead.
        val client = service.queryLocalInterface("com.welsavel.ignite.cl.aidl.IIgniteServiceAPI").let {
            if (it !is ApiClient) {
                ApiClient.Stub.asInterface(service)
            } else {
                it
            }
        }
        // All later calls go through this wrapper rather than the raw client.
        serviceApi = SafeIgniteServiceProxy(client)

        try {
            serviceApi?.apply {
                // Inside apply, version() resolves to serviceApi's method, so the remote service's
                // version selects which client API is built.
                val clientAPI = sessionFactory.parseVersion(
                    this,
                    version(),
                    context,
                    this@IgniteServiceConnection,
                    clientId,
                    clientSecret
                )
                Telemetry.instance.log(context, 110002, null)
                // Every executor is replaced before authenticate is called, so requests made after
                // authentication use the version-specific implementations.
                logger = clientAPI.logger
                connectionHandle = clientAPI.connectionHandle
                taskExecutor = clientAPI.taskExecutor
                inventoryExecutor = clientAPI.inventoryExecutor
                bundleExecutor = clientAPI.bundleExecutor
                appListExecutor = clientAPI.appListExecutor
                appDetailsExecutor = clientAPI.appDetailsExecutor
                installationExecutor = clientAPI.installationExecutor
                actionExecutor = clientAPI.actionExecutor
                logger?.d("onServiceConnected()")
                // Authentication is started last, and isConnected() stays false until it succeeds.
                connectionHandle?.authenticate(AppConfig.AuthenticateParams.instance)
            }
        } catch (exception: Exception) {
            // If parseVersion threw before a logger was assigned, the error falls back to
            // android.util.Log.
            if (logger == null) {
                Log.e("[Ignite Svc Cxn API]", "failed to connect service", exception)
            } else {
                logger?.error(exception)
            }
            serviceApi = null
            context.unbindService(this)
            // The callbacks are copied before clearing, so the posted task still notifies everyone
            // who was waiting. Because the list is cleared, they must call connect again.
            val failedCallbacks = callbacks.toList()
            callbacks.clear()
            JsonConverter.postToMainThread {
                failedCallbacks.forEach {
                    it.onDisconnected("Connection failed to unknown reason.")
                }
            }
        }
    }

    /**
     * The system calls this when the service process is lost. Callbacks are kept registered, so
     * they are notified again if the connection returns.
     */
    override fun onServiceDisconnected(className: ComponentName) {
        logger?.d("onServiceDisconnected()")
        connectionHandle?.disconnect()
        logger = null
        serviceApi = null
        JsonConverter.postToMainThread {
            callbacks.forEach {
                // A null message separates this loss from the failures above, which carry text.
                it.onDisconnected(null)
            }
        }
    }

    @WorkerThread
    override fun version(): String? =
        JsonConverter.safeCall(null, null) {
            logger?.d("[Ignite Svc Cxn API] version()")
            // Yields null while no service is bound, because serviceApi is null then.
            serviceApi?.version()
        }

    @WorkerThread
    override fun install(
        data: List<String>,
        callback: IResponseCallback<InstallationResponse, InstallationError, InstallationProgress>?,
        metadata: Bundle,
        action: Bundle
    ) {
        // The executor current at call time handles the request, which is the default one if no
        // service has connected yet.
        val params = InstallCommand2.Params(
            callback, metadata, action, context, data
        )
        installationExecutor.execute(params)
    }

    @WorkerThread
    override fun cancelTask(packageName: String, metadata: Bundle) {
        // Cancellation travels through bundleExecutor as UninstallParams carrying only the package
        // name and metadata.
        bundleExecutor.execute(BundleExecutor.UninstallParams(packageName, metadata))
    }

    @WorkerThread
    override fun getTaskInfo(
        taskId: String,
        metadata: Bundle,
        callback: IResponseCallback<TaskInfoResponse, Error, Progress>?
    ) {
        // The task id, callback and metadata are handed over unchanged, and the result arrives
        // through the callback.
        taskExecutor.execute(ReceiverExecutor.TaskInfoParams(taskId, callback, metadata))
    }

    @WorkerThread
    override fun onError(error: Error?) {
        JsonConverter.postToMainThread {
            // The message reaches all callbacks in a second main-thread task. A null error or null
            // message gives onDisconnected(null).
            error?.message.also { message ->
                JsonConverter.postToMainThread {
                    callbacks.forEach { it.onDisconnected(message) }
                }
            }
        }
    }

    @WorkerThread
    override fun getApplicationDetails(
        data: String,
        callback: IResponseCallback<AppDetailsResponse, Error, Progress>?,
        metadata: Bundle,
        action: Bundle
    ) {
        val params = AppDetailsRequestBase.Params(
            data, callback, metadata, action, context
        )
        // Context is added to the params, which the other request types do not carry.
        appDetailsExecutor.execute(params)
    }

    @WorkerThread
    override fun getApplications(
        callback: IResponseCallback<AppListResponse, Error, Progress>?,
        metadata: Bundle,
        action: Bundle
    ) {
        // The result is delivered through the callback by whichever list executor is current.
        appListExecutor.execute(StorageExecutor.AppListParams(callback, metadata, action))
    }

    @WorkerThread
    override fun getInventory(
        callback: IResponseCallback<AppsPackagesResponse, Error, Progress>?,
        metadata: Bundle,
        action: Bundle
    ) {
        // Inventory requests carry the same callback, metadata and action triple as app lists.
        inventoryExecutor.execute(OverlayExecutor.InventoryParams(callback, metadata, action))
    }

    /**
     * False before any session exists, and true only once the handle reports authentication, not
     * merely when the service is bound.
     */
    @WorkerThread
    override fun isConnected() = connectionHandle?.isAuthenticated() ?: false

    @WorkerThread
    override fun performAction(
        packageName: String,
        actionType: String,
        metadata: Bundle,
        callback: IResponseCallback<PerformActionResponse, Error, Progress>?
    ) {
        // The package name and action type are passed through unchecked. Any validation is left to
        // the executor.
        actionExecutor.execute(
            PolicyExecutor.ActionParams(packageName, actionType, metadata, callback)
        )
    }

    companion object {
        /**
         * Empty until the first instance is constructed, and then holds the host app's package
         * name.
         */
        var currentPackageName = ""
    }
}
