/*
 * moduleSet runs its block over a fresh Config, whose nine section functions each configure one
 * fixed section object, and then builds a ModuleSet from that Config. The constructor makes one
 * Connection from the auth section. It hands that same handle and the logger to every executor,
 * and each executor is bound to the client of its own section. It also sets the shared Telemetry
 * client, so the ModuleSet built last decides where telemetry is forwarded. The auth block must
 * set context and connectCallback, because reading an unset lateinit property throws.
 */
package app.config.dsl

import android.content.Context
import app.install3.InstallCommand
import app.install3.InstallCommand2
import ignite.appdetails.AppDetailsRequestBase
import ignite.appdetails.ServiceModule
import ignite.applist.StorageExecutor
import ignite.applist.StorageModule
import ignite.client.ApiClient
import ignite.inventory.OverlayExecutor
import ignite.inventory.OverlayModule
import ignite.logging.Logger2
import ignite.performaction.PolicyExecutor
import ignite.performaction.PolicyModule
import ignite.session.AppConfig
import ignite.session.Connection
import ignite.taskinfo.ReceiverExecutor
import ignite.taskinfo.ReceiverModule
import ignite.uninstall.BundleExecutor
import ignite.uninstall.ChannelModule
import java.lang.ref.WeakReference

/**
 * The executors of one service connection, built from the sections of [moduleSet]: service
 * (telemetry), auth (session), receiver (task info), overlay (inventory), channel (cancel),
 * storage (application list), details, analytics (install) and action.
 */
class ModuleSet internal constructor(config: Config) {
    val sdkFeatures: List<SdkFeature?> = config.sdkFeatures
    /**
     * A Logger2 is made only when some entry is an SdkFeatureA. Null entries fail the is check, so
     * [null, SdkFeatureA(...)] gives a logger and an empty list gives null.
     */
    val logger: Logger2? = if (sdkFeatures.any { it is SdkFeatureA }) Logger2() else null
    val connectionHandle: AppConfig = config.auth.run {
        // The context and the connect callback are held only through weak references, so the
        // caller must keep them alive for as long as the connection needs them.
        Connection(logger, client, WeakReference(context), WeakReference(connectCallback), primaryKey, clientSecret)
    }
    val taskExecutor: ReceiverExecutor = ReceiverModule(config.receiver.client, logger, connectionHandle)
    val inventoryExecutor: OverlayExecutor = OverlayModule(config.overlay.client, logger, connectionHandle)
    val bundleExecutor: BundleExecutor = ChannelModule(config.channel.client, logger, connectionHandle)
    val appListExecutor: StorageExecutor = StorageModule(config.storage.client, logger, connectionHandle)
    internal val appDetailsExecutor: AppDetailsRequestBase = ServiceModule(config.details.client, logger, connectionHandle)
    val installationExecutor: InstallCommand2 = InstallCommand(config.analytics.client, logger, connectionHandle)
    val actionExecutor: PolicyExecutor = PolicyModule(config.action.client, logger, connectionHandle)

    init {
        // This runs after the property initialisers above. A service section that was never
        // configured leaves Telemetry with a null client, so events are then only logged.
        Telemetry.instance.client = config.service.client
    }

    open class Section {
        var client: ApiClient? = null
        /**
         * api is delegated to client, so setting either one sets both, and the last assignment
         * wins.
         */
        var api: ApiClient? by this::client
    }

    class AuthSection : Section() {
        lateinit var context: Context
        lateinit var connectCallback: AppConfig.ConnectCallback
        var primaryKey: String? = null
        var clientSecret: String = ""
    }

    class Config {
        var sdkFeatures: List<SdkFeature?> = emptyList()
        internal val service = Section()
        internal val auth = AuthSection()
        internal val receiver = Section()
        internal val overlay = Section()
        internal val channel = Section()
        internal val storage = Section()
        internal val details = Section()
        internal val analytics = Section()
        internal val action = Section()

        /**
         * Calling a section function more than once runs each block on the same section object.
         */
        fun service(init: Section.() -> Unit) = service.init()
        fun auth(init: AuthSection.() -> Unit) = auth.init()
        fun receiver(init: Section.() -> Unit) = receiver.init()
        fun overlay(init: Section.() -> Unit) = overlay.init()
        fun channel(init: Section.() -> Unit) = channel.init()
        fun storage(init: Section.() -> Unit) = storage.init()
        fun details(init: Section.() -> Unit) = details.init()
        fun analytics(init: Section.() -> Unit) = analytics.init()
        fun action(init: Section.() -> Unit) = action.init()
    }
}

fun moduleSet(init: ModuleSet.Config.() -> Unit): ModuleSet = ModuleSet(ModuleSet.Config().apply(init))
