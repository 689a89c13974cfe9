/*
 * Turns install requests into queued command chains and reports failures through the caller's
 * callback. execute derives an authentication flag and a batch flag from the config and metadata,
 * then hands them with the params to InstallTask through the inherited execute.
 * installApplications turns each identifier into an Application with its own copy of the metadata
 * and drops those that fail validateRequest. It serializes the rest and enqueues one chain per
 * request through installApplication, then calls process on the shared ApiCommandProcessor, so all
 * queuing must finish before processing starts. ResponseHandler rebuilds the Application and
 * InstallationError models from JSON by reflection and delivers the error to the callback.
 */
package app.install3

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.Log
import ignite.command.ApiCommandProcessor
import ignite.command.CommandChain
import ignite.command.InstallStep
import ignite.command.ReAuthStep
import ignite.session.AppConfig
import app.config.dsl.ServiceConnection
import app.install2.ApplicationRequestBuilder
import app.install2.BaseRequest
import app.config.dsl.JsonField
import ignite.logging.Logger2
import com.welsavel.ignite.aidl.sdk.R
import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback
import com.welsavel.ignite.cl.aidl.client.models.Application
import com.welsavel.ignite.cl.aidl.client.models.InstallationProgress
import com.welsavel.ignite.cl.aidl.client.models.InstallationResponse
import com.welsavel.ignite.cl.aidl.client.models.error.InstallationError
import com.welsavel.ignite.cl.aidl.internal.models.Data
import ignite.client.ApiClient
import java.lang.reflect.ParameterizedType
import kotlin.reflect.full.createType
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.full.withNullability
import kotlin.reflect.jvm.javaField
import kotlin.reflect.jvm.javaGetter
import kotlin.reflect.jvm.jvmErasure
import org.json.JSONException
import org.json.JSONObject

/**
 * The API client and logger go to InstallCommand2, while config, the request builder and the
 * command processor are kept here. The processor's queue is shared by every call to
 * installApplication and installApplications on the same instance.
 */
open class InstallCommand(
    val apiClient: ApiClient? = null,
    logger: Logger2? = null,
    private val config: AppConfig? = null,
    internal val requestDataHelper: ApplicationRequestBuilder = ApplicationRequestBuilder(),
    internal val apiCommandProcessor: ApiCommandProcessor = ApiCommandProcessor()
) : InstallCommand2(apiClient, logger) {

    /**
     * Nothing is installed here; InstallTask receives this instance, the params and the two flags
     * computed below, and runs through the inherited execute.
     */
    override fun execute(params: InstallCommand2.Params) {
        // A missing config counts as not authenticated, so force is false.
        val force = config?.isAuthenticated() ?: false

        val size = params.metadata.size()
        // Six or more metadata entries mark the request as a batch update, so a size of 6 gives
        // true and a size of 5 gives false.
        val isBatchUpdates = size > 5

        execute(
            Unit,
            InstallTask(this, params, force, isBatchUpdates)
        )
    }

    /**
     * Enqueues, without running, a three-step chain for one serialized request. The first step is
     * an install step with isBatchInstall true, then comes a ReAuthStep that gets the response
     * handler as its error adapter, then a second install step with isBatchInstall false. Both
     * install steps share the same request data, callback, metadata and action. Nothing runs until
     * apiCommandProcessor.process is called.
     */
    internal fun installApplication(
        applicationRequestData: String,
        callback: IResponseCallback<InstallationResponse, InstallationError, InstallationProgress>?,
        metadata: Bundle,
        action: Bundle,
        reAuthErrorAdapter: BaseRequest.JsonConsumer
    ) {

        apiCommandProcessor.enqueue(
            CommandChain(apiClient, logger)
                .then(
                    InstallStep(
                        apiClient = apiClient,
                        logger = logger,
                        config = config,
                        params = InstallStep.Params(
                            applicationRequestData,
                            callback,
                            metadata,
                            action,
                            isBatchInstall = true
                        )
                    )
                ).then(ReAuthStep(config, ReAuthStep.Params(reAuthErrorAdapter)))
                .then(
                    InstallStep(
                        apiClient = apiClient,
                        logger = logger,
                        config = config,
                        params = InstallStep.Params(
                            applicationRequestData,
                            callback,
                            metadata,
                            action,
                            isBatchInstall = false
                        )
                    )
                )
        )
    }

    /**
     * Entries that fail validation are reported through the callback and skipped, and the others
     * are queued. With an empty list, or when every entry fails, nothing is queued before process
     * is called.
     */
    open fun installApplications(
        data: List<String>,
        metadata: Bundle,
        params: InstallCommand2.Params,
        force: Boolean,
        isBatchInstall: Boolean
    ) {
        data.mapNotNull {
            // Each identifier gets its own metadata copy, so changes made while building or
            // installing one application stay out of the others and out of the caller's bundle.
            val metaDataToBeUsed: Bundle =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // deepCopy, available from API 26, also copies nested containers; on older
                    // versions the copy constructor copies the top-level mappings.
                    metadata.deepCopy()
                } else {
                    Bundle(metadata)
                }

            // A null result means the identifier could not be turned into an Application, which
            // validateRequest reports as code 24.
            val application = requestDataHelper.createApplication(
                it,
                metaDataToBeUsed,
                params.context
            )
            // force is passed as the service-connected flag and isBatchInstall as the batch flag.
            // A non-null application therefore still fails here when isBatchInstall is true or
            // force is false.
            if (!validateRequest(
                    force, isBatchInstall, application, metaDataToBeUsed, it,
                    params.callback
                )
            ) {
                // The non-null assertion holds because validateRequest returns false whenever
                // application is null.
                null
            } else requestDataHelper.toJson(application!!) to metaDataToBeUsed
        }.forEach {
            // The handler is built with the serialized request and the original metadata, not the
            // per-item copy, so the uri it reports is the caller's initialFileUri.
            installApplication(
                it.first,
                params.callback,
                it.second,
                params.action,
                ResponseHandler(params.callback, it.first, metadata)
            )
        }
        // Called once after the whole list is queued, so all chains from this call are in the
        // processor before it starts.
        apiCommandProcessor.process()
    }

    /**
     * Checks run in a fixed order, and only the first match is reported: null application (24),
     * then batch request (23), then service not connected (25). It returns true when none match.
     * Otherwise it logs, calls onError once if the callback is non-null, and returns false.
     */
    internal fun validateRequest(
        isValidIgniteService: Boolean,
        isBatchRequest: Boolean,
        application: Application?,
        metadata: Bundle,
        appIdentifier: String,
        callback: IResponseCallback<InstallationResponse, InstallationError, InstallationProgress>?
    ): Boolean {
        // The first component is the message text and the second is the InstallationError,
        // whatever the names suggest; both are null only in the passing case.
        val (error, errorCode) = when {
            application == null -> {
                val detail = "Input Data is not valid: $appIdentifier"
                // Only this case attaches ErrorData, which carries the raw identifier because
                // there is no Application to describe it.
                detail to createError(
                    24,
                    detail,
                    metadata,
                    application,
                    InstallationError.ErrorData(appIdentifier)
                )
            }

            isBatchRequest -> {
                val detail = "Metadata is not valid"
                detail to createError(
                    23,
                    detail,
                    metadata,
                    application
                )
            }

            !isValidIgniteService -> {
                val detail = "Ignite Service is not connected"
                detail to createError(
                    25,
                    detail,
                    metadata,
                    application
                )
            }

            else -> null to null
        }

        if (error != null && errorCode != null) {
            Log.e("[Ignite Services SDK]", error)
            callback?.onError(errorCode)
            logger?.log("install(): $error")
            return false
        }
        return true
    }

    /**
     * Builds the error's Application from whatever is known: the application's id, the
     * initialFileUri from metadata, and the package name from the application or else from
     * metadata. partnerMetadata is also copied from metadata.
     */
    open fun createError(
        code: Int,
        message: String,
        metadata: Bundle,
        application: Application?,
        data: InstallationError.ErrorData? = null
    ): InstallationError {
        val appId = application?.applicationId
        val uri = metadata.getString("initialFileUri")
        val packageName = application?.packageName
            ?: metadata.getString("application_to_install_package_name")

        // When none of the three values is known, the error carries no application at all rather
        // than an Application with every field null.
        val app = if (appId != null || uri != null || packageName != null) {
            Application(appId, uri, packageName)
        } else {
            null
        }

        return InstallationError(
            code,
            message,
            partnerMetaData = metadata.getString("partnerMetadata"),
            application = app,
            errorData = data
        )
    }

    /**
     * Starts from the result of addSdkVersion and, when a context is present, adds the attribution
     * flag and the flow type read from resources. With a null context, only the result of
     * addSdkVersion is returned.
     */
    internal open fun addResourceFlags(context: Context?, metadata: Bundle): Bundle {
        val data = addSdkVersion(metadata)
        context?.resources?.apply {
            data.putBoolean("attributionRequired", getBoolean(R.bool.attribution_required))
            data.putInt("sdkFlowTypeKey", getInteger(R.integer.sdk_flow_type))
        }
        return data
    }

    /**
     * Consumes the JSON string of a failed response for one request. It pairs that string with the
     * request's serialized data and metadata, so the reported error names the application.
     */
    internal class ResponseHandler(
        private val callback: IResponseCallback<InstallationResponse, InstallationError, InstallationProgress>?,
        private val applicationRequestData: String,
        private val metadata: Bundle
    ) : BaseRequest.JsonConsumer {
        /**
         * JSONException comes from JSONObject parsing of malformed input, from the get calls on
         * missing keys, and from the explicit throws below.
         */
        @Throws(JSONException::class)
        override fun accept(value: String) {
            // Builds the model through its primary constructor, reading each parameter from the JSON key
            // given by @JsonField on the backing field, or else by the property name
            val applicationJson = JSONObject(Data.fromJson(applicationRequestData).jsonData)
            val applicationProperties = Application::class.memberProperties
            // Parameters are matched to member properties by name, and a parameter with no
            // matching property is passed null. Non-null scalar types use get calls, which throw
            // JSONException when the key is missing. Nullable ones use the opt helpers and become
            // null instead. For example, a String? property named packageName with no @JsonField
            // is read from the key packageName through optStringOrNull.
            val applicationArgs = Application::class.primaryConstructor?.parameters?.map { parameter ->
                val property = applicationProperties.firstOrNull { it.name == parameter.name }
                if (property != null) {
                    val name = property.javaField?.annotations?.filterIsInstance<JsonField>()?.firstOrNull()?.value
                        ?: property.name
                    when (property.returnType) {
                        Boolean::class.createType() -> applicationJson.getBoolean(name)
                        Int::class.createType() -> applicationJson.getInt(name)
                        String::class.createType() -> applicationJson.getString(name)
                        Double::class.createType() -> applicationJson.getDouble(name)
                        String::class.createType().withNullability(true) ->
                            ServiceConnection.JsonConverter.optStringOrNull(applicationJson, name)
                        Int::class.createType().withNullability(true) ->
                            ServiceConnection.JsonConverter.optIntOrNull(applicationJson, name)
                        Double::class.createType().withNullability(true) ->
                            ServiceConnection.JsonConverter.optDoubleOrNull(applicationJson, name)
                        Boolean::class.createType().withNullability(true) ->
                            ServiceConnection.JsonConverter.optBooleanOrNull(applicationJson, name)
                        else -> if (property.returnType.jvmErasure.java.isAssignableFrom(List::class.java)) {
                            // For list properties, the element type comes from the getter's
                            // generic return type. String and Int lists use dedicated helpers,
                            // other element types convert each array object through fromJson, and
                            // a missing array gives null.
                            val genericType = property.javaGetter?.genericReturnType
                            if (genericType is ParameterizedType) {
                                val elementClass = genericType.actualTypeArguments.first() as Class<*>
                                if (elementClass.isAssignableFrom(String::class.java)) {
                                    ServiceConnection.JsonConverter.getStringList(applicationJson, name)
                                } else if (elementClass.isAssignableFrom(Int::class.javaObjectType)) {
                                    ServiceConnection.JsonConverter.getIntList(applicationJson, name)
                                } else {
                                    val list = ArrayList<Any?>()
                                    val array = applicationJson.optJSONArray(name)
                                    if (array != null) {
                                        for (i in 0 until array.length()) {
                                            list.add(
                                                ServiceConnection.JsonConverter.fromJson(
                                                    array.getJSONObject(i).toString(),
                                                    elementClass.kotlin
                                                )
                                            )
                                        }
                                        list
                                    } else {
                                        null
                                    }
                                }
                            } else {
                                null
                            }
                        } else if (!applicationJson.isNull(name)) {
                            // Any other type is treated as a nested object and converted from its
                            // JSON object; an absent key or a JSON null gives null.
                            ServiceConnection.JsonConverter.fromJson(
                                applicationJson.getJSONObject(name).toString(),
                                property.returnType.jvmErasure
                            )
                        } else {
                            null
                        }
                    }
                } else {
                    null
                }
            }?.toTypedArray()
            // If Application has no primary constructor, both lookups yield null and the call ends
            // with JSONException.
            val appData = Application::class.primaryConstructor?.call(*(applicationArgs ?: emptyArray()))
                ?: throw JSONException("Unable to parse json")

            // The response string is unwrapped the same way, and its jsonData is mapped onto the
            // constructor of InstallationError with the same type rules used for Application
            // above.
            val data = Data.fromJson(value)
            val errorJson = JSONObject(data.jsonData)
            val errorProperties = InstallationError::class.memberProperties
            val errorArgs = InstallationError::class.primaryConstructor?.parameters?.map { parameter ->
                val property = errorProperties.firstOrNull { it.name == parameter.name }
                if (property != null) {
                    val name = property.javaField?.annotations?.filterIsInstance<JsonField>()?.firstOrNull()?.value
                        ?: property.name
                    when (property.returnType) {
                        Boolean::class.createType() -> errorJson.getBoolean(name)
                        Int::class.createType() -> errorJson.getInt(name)
                        String::class.createType() -> errorJson.getString(name)
                        Double::class.createType() -> errorJson.getDouble(name)
                        String::class.createType().withNullability(true) ->
                            ServiceConnection.JsonConverter.optStringOrNull(errorJson, name)
                        Int::class.createType().withNullability(true) ->
                            ServiceConnection.JsonConverter.optIntOrNull(errorJson, name)
                        Double::class.createType().withNullability(true) ->
                            ServiceConnection.JsonConverter.optDoubleOrNull(errorJson, name)
                        Boolean::class.createType().withNullability(true) ->
                            ServiceConnection.JsonConverter.optBooleanOrNull(errorJson, name)
                        else -> if (property.returnType.jvmErasure.java.isAssignableFrom(List::class.java)) {
                            val genericType = property.javaGetter?.genericReturnType
                            if (genericType is ParameterizedType) {
                                val elementClass = genericType.actualTypeArguments.first() as Class<*>
                                if (elementClass.isAssignableFrom(String::class.java)) {
                                    ServiceConnection.JsonConverter.getStringList(errorJson, name)
                                } else if (elementClass.isAssignableFrom(Int::class.javaObjectType)) {
                                    ServiceConnection.JsonConverter.getIntList(errorJson, name)
                                } else {
                                    val list = ArrayList<Any?>()
                                    val array = errorJson.optJSONArray(name)
                                    if (array != null) {
                                        for (i in 0 until array.length()) {
                                            list.add(
                                                ServiceConnection.JsonConverter.fromJson(
                                                    array.getJSONObject(i).toString(),
                                                    elementClass.kotlin
                                                )
                                            )
                                        }
                                        list
                                    } else {
                                        null
                                    }
                                }
                            } else {
                                null
                            }
                        } else if (!errorJson.isNull(name)) {
                            ServiceConnection.JsonConverter.fromJson(
                                errorJson.getJSONObject(name).toString(),
                                property.returnType.jvmErasure
                            )
                        } else {
                            null
                        }
                    }
                } else {
                    null
                }
            }?.toTypedArray()
            val responseError = InstallationError::class.primaryConstructor?.call(*(errorArgs ?: emptyArray()))
                ?: throw JSONException("Unable to parse json")
            // taskId comes from the outer Data wrapper, not from the error JSON.
            responseError.taskId = data.taskId
            // Replaces any application the response carried with one built from the request's id
            // and package name and the metadata's initialFileUri.
            responseError.application = Application(
                appData.applicationId,
                metadata.getString("initialFileUri"),
                appData.packageName
            )
            // The callback is invoked inside the block handed to postToMainThread, not directly in
            // accept; a null callback makes the block do nothing.
            ServiceConnection.JsonConverter.postToMainThread {
                callback?.onError(responseError)
            }
        }
    }
}
