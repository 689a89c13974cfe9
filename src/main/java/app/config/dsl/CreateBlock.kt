/*
 * Builds a module-set configuration by acting as a function over ModuleSet.Config, so an instance
 * can be passed wherever such a configuration lambda is expected. The constructor captures the
 * feature list, the API client, the Android context, the connect callback and two keys. invoke
 * then writes a freshly built object into each of nine sections, and each one is handed the shared
 * client. Only the auth section also receives the context, the connect callback and both keys.
 */
package app.config.dsl

import android.content.Context
import appconfig.AppConfig
import ignite.client.ApiClient
import modules.ModuleSet
import features.SdkFeature

// Fills every section of the configuration; each level is taken from the first
// matching feature entry, or 0 when there is none.
internal class CreateBlock(
    private val owner: SdkComponentFactoryApi,
    private val states: List<SdkFeature>?,
    private val callback: ApiClient,
    private val context: Context,
    private val settings: AppConfig.ConnectCallback,
    private val primaryKey: String,
    private val secondaryKey: String
) : (ModuleSet.Config) -> Unit {
    /**
     * Each call assigns new section objects, so any values a section held before invoke are
     * replaced rather than merged.
     */
    override fun invoke(cfg: ModuleSet.Config) {
        cfg.core = ModuleSet.Config.CoreParams().apply {
            mode = 1

            // Example: if states holds an AuthStep, then a LoggingStep with value 3, then a
            // LoggingStep with value 5, the level is 3. If states is null or holds no LoggingStep,
            // the level is 0.
            loggingLevel = states
                ?.firstOrNull { it is SdkFeature.LoggingStep }
                ?.value ?: 0

            client = callback
        }

        cfg.auth = ModuleSet.Config.AuthConfig().apply {

            mode = 1

            authLevel = states
                ?.firstOrNull { it is SdkFeature.AuthStep }
                ?.value ?: 0

            // The label is needed because AuthConfig's own properties of these names are in scope
            // inside apply. Without it, each line would assign a property to itself.
            callback = this@CreateBlock.callback
            context = this@CreateBlock.context
            settings = this@CreateBlock.settings

            primaryKey = this@CreateBlock.primaryKey
            secondaryKey = this@CreateBlock.secondaryKey
        }

        cfg.receiver = ModuleSet.Config.ReceiverParams().apply {
            mode = 1

            taskLevel = states
                ?.firstOrNull { it is SdkFeature.TaskStep }
                ?.value ?: 0

            callback = this@CreateBlock.callback
        }

        cfg.inventory = ModuleSet.Config.InventoryConfig().apply {
            mode = 1

            inventoryLevel = states
                ?.firstOrNull { it is SdkFeature.InventoryStep }
                ?.value ?: 0

            callback = this@CreateBlock.callback
        }

        cfg.cancel = ModuleSet.Config.CancelConfig().apply {
            mode = 1

            cancelLevel = states
                ?.firstOrNull { it is SdkFeature.CancelStep }
                ?.value ?: 0

            callback = this@CreateBlock.callback
        }

        cfg.applications = ModuleSet.Config.ApplicationsConfig().apply {
            mode = 1

            applicationsLevel = states
                ?.firstOrNull { it is SdkFeature.ApplicationsStep }
                ?.value ?: 0

            callback = this@CreateBlock.callback
        }

        cfg.applicationDetails = ModuleSet.Config.ApplicationDetailsConfig().apply {
            mode = 1

            detailsLevel = states
                ?.firstOrNull { it is SdkFeature.DetailsStep }
                ?.value ?: 0

            callback = this@CreateBlock.callback
        }

        cfg.analytics = ModuleSet.Config.AnalyticsParams().apply {
            // Analytics is the only section given mode 2, while every other section here uses 1.
            mode = 2

            installLevel = states
                ?.firstOrNull { it is SdkFeature.InstallStep }
                ?.value ?: 0

            callback = this@CreateBlock.callback
        }

        cfg.action = ModuleSet.Config.ActionConfig().apply {
            mode = 1

            actionLevel = states
                ?.firstOrNull { it is SdkFeature.ActionStep }
                ?.value ?: 0

            callback = this@CreateBlock.callback
        }
    }
}
