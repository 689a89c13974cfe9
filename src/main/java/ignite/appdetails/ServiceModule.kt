package ignite.appdetails

import android.os.Bundle
import android.util.Log
import app.install2.ApplicationRequestBuilder
import app.install2.BaseRequest
import ignite.command.ApiCommandProcessor
import ignite.command.AppDetailsRequestStep
import ignite.command.ReAuthStep
import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback
import com.welsavel.ignite.cl.aidl.client.models.AppDetailsResponse
import com.welsavel.ignite.cl.aidl.client.models.Application
import com.welsavel.ignite.cl.aidl.client.models.Progress
import com.welsavel.ignite.cl.aidl.client.models.error.Error
import ignite.client.ApiClient
import ignite.logging.Logger2
import ignite.session.AppConfig

/**
 * Implementation of AppDetailsRequestBase.
 * This class extends the BaseRequest class and provides the necessary logic to execute application details requests.
 *
 * @param store the AppConfig instance used for managing session data.
 */
internal class ServiceModule(
    apiClient: ApiClient? = null,
    logger: Logger2? = null,
    private val store: AppConfig? = null,
    private val requestDataHelper: ApplicationRequestBuilder = ApplicationRequestBuilder()
) : AppDetailsRequestBase(apiClient, logger) {
    /**
     * Session state is read once, before the execute block runs, and is passed into the connection
     * check as forceRefresh.
     */
    override fun execute(params: Params) {
        // Local Reference - Force Refresh on Session if it Exists
        val forceRefresh = store?.isAuthenticated() ?: false
        // Process request with Connection Module + Auth
        execute(Unit) {
            logger?.debug("[Ignite Svc Cxn API] getApplicationDetails(${params.data}, ${params.callback})")
            // Every later step and every error report receives this metadata, with the SDK version
            // added.
            val metadataValue = addSdkVersion(params.metadata)
            val application = requestDataHelper.createApplication(params.data, metadataValue, params.context)

            // Validate Application Details from the partner
            if (validateApplication(application, params.data, metadataValue, forceRefresh, params.callback)) {
                // validateApplication returns false whenever application is null, so the non-null
                // assertion below only runs on a built application.
                requestDataHelper.let { helper ->
                    val json = helper.toJson(application!!)
                    // All three steps share one json payload, callback, metadata and action. The
                    // two request steps differ only in the final flag, and the response parser is
                    // added between them.
                    ApiCommandProcessor()
                        .add(
                            // Request command
                            AppDetailsRequestStep(connector, logger, store,
                                AppDetailsRequestStep.Input(json, params.callback, metadataValue, params.action, true)
                            )
                        )
                        .add(
                            // JSON response parser
                            ReAuthStep(
                                store,
                                ReAuthStep.Params(
                                    BaseRequest.JsonResponseParser(
                                        params.callback,
                                    )
                                )
                            )
                        )
                        .add(
                            // Request command
                            AppDetailsRequestStep(
                                connector,
                                logger,
                                store,
                                AppDetailsRequestStep.Input(
                                    json,
                                    params.callback,
                                    metadataValue,
                                    params.action,
                                    false
                                )
                            )
                        )
                        .process()
                }
            }
        }
    }

    /**
     * Validates the provided application details.
     *
     * @param req the Application instance to be validated.
     * @param packageName the input data the application was built from
     * @param metadata the error tracking metadata associated with the application
     * @param forceRefresh whether the session should be refreshed on the connection check
     * @param callback the callback interface used to report the result of the validation process.
     * @return true if the application details are valid; otherwise, false.
     */
    private fun validateApplication(
        req: Application?,
        packageName: String,
        metadata: Bundle,
        forceRefresh: Boolean,
        callback: IResponseCallback<AppDetailsResponse, Error, Progress>?
    ): Boolean {
        // A null application means the input could not be turned into an Application. Report error
        // 24 with the partnerMetadata string, then return false so no request is built.
        return if (req == null) {
            val msg = "Input Data is not valid: $packageName"
            val error = Error(24,
                msg, null, metadata.getString("partnerMetadata")
            )
            Log.e("[Ignite Services SDK]", msg)
            // When the callback is null, the failure is only logged.
            callback?.onError(error)
            logger?.error("getApplicationDetails() $msg")
            false
        } else {
            // A built application still has to pass the connection check, which receives
            // forceRefresh.
            checkConnection(
                forceRefresh,
                metadata,
                callback,
                null,
                "getApplicationDetails():"
            )
        }
    }
}
