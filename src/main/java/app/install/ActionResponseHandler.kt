/*
 * Turns JSON status strings received for a command into typed results and hands them to a response
 * callback and a command-state listener. Failure details and success messages are each unwrapped
 * from a Data envelope, and their jsonData is mapped by reflection onto the primary constructor of
 * AIDLInstallationError or Application, with keys taken from @JsonField or the property name. The
 * failure path passes the built error to the inherited handleError, which leads the listener to
 * ERROR or PERFORM_NEXT. The success path wraps the Application in a PerformActionResponse for
 * deliverResponse, while error and info strings go unparsed to startFromJson and scheduleFromJson.
 */
package app.install

import app.config.dsl.ServiceConnection.JsonConverter.fromJson
import app.config.dsl.ServiceConnection.JsonConverter.getBooleanOrNull
import app.config.dsl.ServiceConnection.JsonConverter.getDoubleOrNull
import app.config.dsl.ServiceConnection.JsonConverter.getIntArrayOrNull
import app.config.dsl.ServiceConnection.JsonConverter.getIntOrNull
import app.config.dsl.ServiceConnection.JsonConverter.getStringArrayOrNull
import app.config.dsl.ServiceConnection.JsonConverter.getStringOrNull
import app.config.dsl.ServiceConnection.JsonConverter.runOnIoThread
import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback
import com.welsavel.ignite.cl.aidl.client.models.Application
import com.welsavel.ignite.cl.aidl.client.models.PerformActionResponse
import com.welsavel.ignite.cl.aidl.client.models.Progress
import com.welsavel.ignite.cl.aidl.client.models.error.Error
import com.welsavel.ignite.cl.aidl.client.models.error.InstallationError
import com.welsavel.ignite.cl.aidl.internal.models.AIDLInstallationError
import com.welsavel.ignite.cl.aidl.internal.models.Data
import ignite.command.CommandEvents.ActionState
import ignite.command.CommandEvents.CommandCompleteListener
import app.config.dsl.JsonField
import ignite.logging.Logger2 as Logger
import org.json.JSONException
import org.json.JSONObject
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import kotlin.reflect.full.createType
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.full.withNullability
import kotlin.reflect.jvm.javaField
import kotlin.reflect.jvm.javaGetter
import kotlin.reflect.jvm.jvmErasure

/**
 * hasDisplay is only forwarded to CommandResponseHandler; callback may be null, so every delivery
 * below uses a safe call and is silently dropped when it is absent.
 */
class ActionResponseHandler(
    private val logger: Logger?,
    private val commandCompleteListener: CommandCompleteListener,
    private val callback: IResponseCallback<PerformActionResponse, Error, Progress>?,
    hasDisplay: Boolean
) :
    CommandResponseHandler(hasDisplay) {
    override fun onInstallFailed(statusDetails: String?) {
        logger?.warn("Installation failed for with error: $statusDetails")
        // A null statusDetails does nothing at all: no error is built and the listener gets no
        // state change.
        statusDetails?.let { data ->
            val parsedData = Data.fromJson(data)
            // org.json throws JSONException here when jsonData is not a JSON object, so a
            // malformed payload aborts before any callback runs.
            val jsonObject = JSONObject(parsedData.jsonData)
            // Maps each primary constructor parameter to the JSON value of the matching property
            val arguments = AIDLInstallationError::class.primaryConstructor?.parameters?.map { parameter ->
                val property = AIDLInstallationError::class.memberProperties.find { prop ->
                    prop.name == parameter.name
                }
                // A parameter with no same-named property gets null, which is passed to the
                // constructor as it is.
                if (property == null) {
                    null
                } else {
                    val jsonFieldAnnotation =
                        property.javaField?.annotations?.filterIsInstance<JsonField>()
                            ?.firstOrNull()
                    // The annotation wins over the name: a property named taskId annotated
                    // @JsonField("task_id") is read from "task_id".
                    val key = jsonFieldAnnotation?.value ?: property.name
                    // KType equality only matches these exact types; the non-null getters throw
                    // JSONException when the key is missing or cannot be converted, while nullable
                    // types go to the JsonConverter OrNull helpers instead, and any other type
                    // such as Long falls to the else branch.
                    when (property.returnType) {
                        Boolean::class.createType() -> jsonObject.getBoolean(key)
                        Int::class.createType() -> jsonObject.getInt(key)
                        String::class.createType() -> jsonObject.getString(key)
                        Double::class.createType() -> jsonObject.getDouble(key)
                        String::class.createType().withNullability(true) -> jsonObject.getStringOrNull(key)
                        Int::class.createType().withNullability(true) -> jsonObject.getIntOrNull(key)
                        Double::class.createType().withNullability(true) -> jsonObject.getDoubleOrNull(key)
                        Boolean::class.createType().withNullability(true) -> jsonObject.getBooleanOrNull(key)

                        else -> {
                            // True when the erased property class is List or a supertype of it
                            // such as Collection; a MutableList also erases to java.util.List and
                            // lands here.
                            if (property.returnType.jvmErasure.java
                                    .isAssignableFrom(List::class.java)
                            ) {
                                val method = property.javaGetter

                                // The element type comes from the Java getter's generic signature
                                // because the erased KClass loses it: for List<String> the first
                                // type argument is String.
                                val genericType = method?.genericReturnType
                                if (genericType is ParameterizedType) {
                                    val actualTypeArguments = genericType.actualTypeArguments
                                    val firstType: Type = actualTypeArguments.first()

                                    // The cast holds only when the element type appears as a plain
                                    // class, as with List<String> or List<Int>.
                                    val kClass = firstType as Class<*>
                                    when {
                                        kClass.isAssignableFrom(String::class.java) -> jsonObject.getStringArrayOrNull(
                                            key
                                        )

                                        // javaObjectType is java.lang.Integer, the boxed type that
                                        // List<Int> elements have; the primitive int class would
                                        // never match.
                                        kClass.isAssignableFrom(Int::class.javaObjectType) -> jsonObject.getIntArrayOrNull(
                                            key
                                        )

                                        else ->
                                            jsonObject.optJSONArray(key)?.let { array ->
                                                List<Any?>(array.length()) { i ->
                                                    val jsonObject = array.getJSONObject(i)
                                                    // Every array element must be a JSON object, since
                                                    // getJSONObject throws otherwise; each one is
                                                    // re-serialized and parsed into the element class,
                                                    // and a missing or non-array key yields null through
                                                    // optJSONArray.
                                                    jsonObject.toString().fromJson(kClass.kotlin)
                                                }
                                            }
                                    }
                                } else {
                                    // A getter without a parameterized return type yields null for
                                    // the list.
                                    null
                                }
                            } else {
                                // isNull is true both for an absent key and for JSON null; any
                                // other value must be an object, or getJSONObject throws.
                                if (!jsonObject.isNull(key)) {
                                    val obj = jsonObject.getJSONObject(key).toString()
                                        .fromJson(property.returnType.jvmErasure)
                                    obj
                                } else {
                                    null
                                }
                            }
                        }
                    }
                }
            }?.toTypedArray()
            // Despite its name, this holds the built error instance; arguments are spread in
            // primary-constructor parameter order, and a class with no primary constructor ends in
            // JSONException.
            val constructor = (AIDLInstallationError::class.primaryConstructor?.call(*(arguments ?: arrayOf()))
                ?: throw JSONException("Unable to parse json")).let {
                // taskId comes from the Data envelope rather than the JSON body, overwriting
                // whatever the constructor set, before the value is cast back to
                // AIDLInstallationError.
                val error = it as Error
                error.taskId = parsedData.taskId
                it
            } as AIDLInstallationError
            // handleError decides which lambda runs: usualAction sets ERROR on the calling thread
            // and then sends the callback errors through runOnIoThread, while handledAction only
            // moves the listener to PERFORM_NEXT and sends no callback.
            handleError(error = constructor, usualAction = {
                commandCompleteListener.onStateChanged(ActionState.ERROR)
                runOnIoThread {
                    // When the error lists applications, one InstallationError is sent per
                    // application and the fallback is not sent; the fallback runs only when
                    // applicationsList is null or empty.
                    constructor.applicationsList?.takeIf { it.isNotEmpty() }?.forEach { application ->
                        callback?.onError(
                            InstallationError(
                                constructor.code,
                                constructor.message,
                                constructor.taskId,
                                constructor.partnerMetaData,
                                application
                            )
                        )
                    } ?: callback?.onError(constructor.toInstallationError())
                }

            }, handledAction = {
                commandCompleteListener.onStateChanged(ActionState.PERFORM_NEXT)
            })
        }

    }

    /**
     * The success path uses the same reflective mapping as onInstallFailed, this time building an
     * Application from the envelope's jsonData.
     */
    override fun onMessage(message: String?) {
        logger?.info("Launch successful for $message")
        // A null message is ignored, so neither the callback nor the listener hears about it.
        message?.let { data ->
            val parsedData = Data.fromJson(data)
            val jsonObject = JSONObject(parsedData.jsonData)
            // Maps each primary constructor parameter to the JSON value of the matching property
            val arguments = Application::class.primaryConstructor?.parameters?.map { parameter ->
                val property = Application::class.memberProperties.find { prop ->
                    prop.name == parameter.name
                }
                if (property == null) {
                    null
                } else {
                    val jsonFieldAnnotation =
                        property.javaField?.annotations?.filterIsInstance<JsonField>()
                            ?.firstOrNull()
                    // Key choice follows the same @JsonField-over-name rule as for the error.
                    val key = jsonFieldAnnotation?.value ?: property.name
                    when (property.returnType) {
                        Boolean::class.createType() -> jsonObject.getBoolean(key)
                        Int::class.createType() -> jsonObject.getInt(key)
                        String::class.createType() -> jsonObject.getString(key)
                        Double::class.createType() -> jsonObject.getDouble(key)
                        String::class.createType().withNullability(true) -> jsonObject.getStringOrNull(key)
                        Int::class.createType().withNullability(true) -> jsonObject.getIntOrNull(key)
                        Double::class.createType().withNullability(true) -> jsonObject.getDoubleOrNull(key)
                        Boolean::class.createType().withNullability(true) -> jsonObject.getBooleanOrNull(key)

                        else -> {
                            // List properties take the same element-type route as in
                            // onInstallFailed: String and Int elements use the array helpers, and
                            // anything else is parsed object by object.
                            if (property.returnType.jvmErasure.java.isAssignableFrom(List::class.java)) {
                                val method = property.javaGetter

                                val genericType = method?.genericReturnType
                                if (genericType is ParameterizedType) {
                                    val actualTypeArguments = genericType.actualTypeArguments
                                    val firstType: Type = actualTypeArguments.first()

                                    val kClass = firstType as Class<*>
                                    when {
                                        kClass.isAssignableFrom(String::class.java) -> jsonObject.getStringArrayOrNull(key)
                                        kClass.isAssignableFrom(Int::class.javaObjectType) -> jsonObject.getIntArrayOrNull(key)

                                        else ->
                                            jsonObject.optJSONArray(key)?.let { array ->
                                               List<Any?>(array.length()) { i ->
                                                   val jsonObject = array.getJSONObject(i)
                                                   // A non-object array element throws here as well,
                                                   // failing the whole message.
                                                   jsonObject.toString().fromJson(kClass.kotlin)
                                               }
                                            }
                                    }
                                }
                                else null
                            } else {
                                // Nested object properties are parsed only when present and
                                // non-null, as on the error path.
                                if (!jsonObject.isNull(key)) {
                                    val obj = jsonObject.getJSONObject(key).toString()
                                        .fromJson(property.returnType.jvmErasure)
                                    obj
                                } else {
                                    null
                                }
                            }
                        }
                    }
                }
            }?.toTypedArray()
            // Unlike the error path, the Application gets no taskId; the envelope's taskId travels
            // in the response instead.
            val application =
                Application::class.primaryConstructor?.call(*(arguments ?: arrayOf()))
                    ?: throw JSONException("Unable to parse json")
            // The !! throws NullPointerException when the envelope carries no taskId, so a message
            // without one never reaches deliverResponse.
            deliverResponse(
                PerformActionResponse(
                    parsedData.taskId!!, application,
                    parsedData.partnerMetadata
                ), callback, commandCompleteListener
            )
        }
    }

    override fun onError(statusDetails: String?) {
        logger?.info("Installation started for $statusDetails")
        // No parsing happens here; the raw statusDetails, null included, is handed to
        // startFromJson with the callback.
        startFromJson(statusDetails, callback)
    }

    override fun onInfo(status: String?) {
        // The status string is forwarded as it is to scheduleFromJson; unlike the other handlers,
        // nothing is logged.
        scheduleFromJson(status, callback)
    }
}
