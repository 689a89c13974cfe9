/*
 * Builds install requests from a list of app strings, validates each one, and sends the valid ones
 * together as a single JSON array install command, then flushes the command processor. The handler
 * extends InstallCommand and adds a feature version code to the resource flags.
 * JsonResponseListener receives the JSON response, parses the original request array again, and
 * reports one InstallationError per sent application to the callback on the main thread. Both the
 * listener and createError look up InstallByFileInfo JSON in the metadata under an application's
 * uri, so that errors carry the initial file URI and package name.
 */
package app.install3

import android.content.Context
import android.os.Bundle
import app.config.dsl.JsonConverter
import app.install2.ApplicationRequestBuilder
import app.install2.BaseRequest
import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback
import com.welsavel.ignite.cl.aidl.client.models.Application
import com.welsavel.ignite.cl.aidl.client.models.ApplicationRequestData
import com.welsavel.ignite.cl.aidl.client.models.InstallationProgress
import com.welsavel.ignite.cl.aidl.client.models.InstallationResponse
import com.welsavel.ignite.cl.aidl.client.models.error.InstallationError
import com.welsavel.ignite.cl.aidl.internal.models.Data
import com.welsavel.ignite.cl.aidl.internal.models.InstallByFileInfo
import ignite.client.ApiClient
import ignite.session.AppConfig
import logging.Logger
import org.json.JSONArray

class InstallRequestHandler(
    apiClient: ApiClient?,
    logger: Logger?,
    appConfig: AppConfig?
) : InstallCommand(apiClient, logger, appConfig) {

    private val sdkFeatureVersionCode = 2

    override fun addResourceFlags(context: Context?, metadata: Bundle): Bundle {
        val resourceFlagBundle = super.addResourceFlags(context, metadata)
        // The version code is written into the bundle the parent returned, on top of whatever
        // flags the parent already set.
        resourceFlagBundle.putInt("sdkFeatureVersionCode", sdkFeatureVersionCode)
        return resourceFlagBundle
    }

    override fun installApplications(
        appsList: List<String>,
        metadata: Bundle,
        extras: InstallRequest.InstallParams,
        shouldVerifyHash: Boolean,
        shouldVerifySignature: Boolean
    ) {

        val applicationRequestData: MutableList<String> =
            ArrayList()
        appsList.forEach {

            val application = requestDataHelper.buildApplication(
                it,
                metadata,
                extras.context,
                ApplicationRequestBuilder.TransferMode.DATA_CONTAINER
            )
            val validRequest =
                validateRequest(shouldVerifyHash, shouldVerifySignature, application,
                    metadata, it, extras.callback)

            //Validation successful. Add request to the list
            val jsonApplicationRequest = if(!validRequest){ null }
            else {
                // The !! throws if validation passed but buildApplication returned null.
                requestDataHelper.toJson(application!!)
            }
            jsonApplicationRequest?.let {
                applicationRequestData.add(jsonApplicationRequest)
            }
        }
        // If every app failed validation, nothing is sent and flush is not called.
        if(applicationRequestData.isEmpty()) {
            return
        }

        // A list's toString joins its elements with ", " inside brackets, so two JSON object
        // strings become "[{...}, {...}]", a valid JSON array that JsonResponseListener later
        // parses with JSONArray.
        val jsonApplicationRequestData = applicationRequestData.toString()
        installApplication(jsonApplicationRequestData, extras.callback, metadata,
            extras.action, JsonResponseListener(
                extras.callback, jsonApplicationRequestData, metadata
            )
        )
        // Runs after the command is queued, so the queued install is processed together with
        // anything else pending.
        apiCommandProcessor.flush()
    }

    class JsonResponseListener(
        private val callback: IResponseCallback<InstallationResponse, InstallationError, InstallationProgress>?,
        private val applicationsRequestData: String,
        private val metadata: Bundle,
    ) : BaseRequest.JsonConsumer {
        override fun accept(jsonResponse: String) {
            // Recover the applications that were sent with the request
            val applicationsData =
                try {
                    // Any failure while parsing the stored request array makes applicationsData
                    // null, and then no error callback fires at all.
                    val array = JSONArray(applicationsRequestData)
                    sequence {
                        for (i in 0 until array.length()) {
                            yield(
                                JsonConverter.fromJson(
                                    array.getJSONObject(i).toString(),
                                    ApplicationRequestData::class
                                )
                            )
                        }
                    }.toList().map { it.data }
                } catch (e: Exception) {
                    //Ignore
                    null
                }

            // The same response is decoded again for each recovered application, so every
            // application gets its own InstallationError carrying the response's taskId.
            applicationsData?.forEach {
                val error: InstallationError
                // For a file-based request, the metadata entry keyed by the uri restores the
                // initial file URI and package name; a missing or malformed entry leaves both
                // fields null.
                if (it.uri != null) {
                    val installByFileInfo: InstallByFileInfo? =
                        metadata.getString(it.uri)?.let { it1 ->
                            try {
                                JsonConverter.fromJson(it1, InstallByFileInfo::class)
                            } catch (e: Exception) {
                                null
                            }
                        }

                    val data = Data.fromJson(jsonResponse)
                    error = JsonConverter.fromJson<InstallationError>(data.jsonData).apply {
                        this.taskId = data.taskId
                        application = Application(
                            fileUri = installByFileInfo?.initialFileUri,
                            packageName = installByFileInfo?.packageName
                        )
                    }

                } else {
                    // Without a uri, the application data recovered from the request is attached
                    // to the error unchanged.
                    val data = Data.fromJson(jsonResponse)
                    error = JsonConverter.fromJson<InstallationError>(data.jsonData).apply {
                        this.taskId = data.taskId
                        application  = it
                    }

                }
                // The error is posted to the main thread, and a null callback silently drops it.
                JsonConverter.runOnMainThread {
                    callback?.onError(error)
                }
            }
        }
    }
    override fun createError(errorCode: Int,
                             exception: String,
                             metadata: Bundle,
                             application: Application?,
                             errorData: InstallationError.ErrorData?): InstallationError? {
        // The lookup yields null when there is no application, no uri entry in the metadata, or
        // the entry is missing.
        val installByFileInfo: InstallByFileInfo? =
            metadata.getString(application?.uri)?.let {
                JsonConverter.fromJson<InstallByFileInfo>(it)
            }
        // Only when file info is found is a file-based error built, with partnerMetadata read from
        // the metadata; otherwise the parent's error is returned.
        return ((installByFileInfo?.let {
            InstallationError(
                code = errorCode,
                exceptionMessage = exception,
                partnerMetadata = metadata.getString("partnerMetadata"),
                application = Application(
                    fileUri = it.initialFileUri,
                    packageName = it.packageName
                )
            )
        }) ?: super.createError(errorCode, exception, metadata, application, errorData))
    }
}
