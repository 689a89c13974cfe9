/*
 * Handles the JSON messages of an inventory command and turns successful ones into
 * AppsPackagesResponse results. onMessage unwraps the payload with Data.fromJson, builds an
 * ApplicationPackageListData reflectively from its primary-constructor parameters and their
 * same-named properties, and reduces its packages to their package names before calling
 * deliverResponse. The start, failure and schedule paths parse nothing themselves and forward the
 * raw message to helpers inherited from CommandResponseHandler. The same listener and response
 * callback are passed along on every path that takes them.
 */
package app.install

import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback
import com.welsavel.ignite.cl.aidl.client.models.ApplicationPackageListData
import com.welsavel.ignite.cl.aidl.client.models.AppsPackagesResponse
import com.welsavel.ignite.cl.aidl.client.models.Progress
import com.welsavel.ignite.cl.aidl.client.models.error.Error
import com.welsavel.ignite.cl.aidl.internal.models.Data
import ignite.command.CommandEvents.CommandCompleteListener
import app.config.dsl.ServiceConnection.JsonConverter
import ignite.logging.Logger2 as Logger
import org.json.JSONException
import org.json.JSONObject
import app.config.dsl.JsonField
import java.lang.reflect.ParameterizedType
import kotlin.reflect.full.createType
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.full.withNullability
import kotlin.reflect.jvm.javaField
import kotlin.reflect.jvm.javaGetter
import kotlin.reflect.jvm.jvmErasure

/**
 * Internal to the module; enableOOPLogging goes straight to the CommandResponseHandler constructor
 * and is not stored here.
 */
internal class InventoryResponseHandler(
    private val logger: Logger?,
    private val commandCompleteListener: CommandCompleteListener,
    private val responseCallback: IResponseCallback<AppsPackagesResponse, Error, Progress>,
    enableOOPLogging: Boolean
) : CommandResponseHandler(enableOOPLogging) {

    /**
     * startFromJson receives only the message and the callback; the completion listener stays out
     * of this path.
     */
    override fun onError(message: String?) {
        logger?.debug("Get inventory started $message")
        startFromJson(message, responseCallback)
    }

    /**
     * Failures are logged at debug level and forwarded unparsed; handleErrorJson gets both the
     * listener and the callback, as deliverResponse does on success.
     */
    override fun onFailure(message: String?) {
        logger?.debug("Get inventory error $message")
        handleErrorJson(
            message,
            commandCompleteListener,
            responseCallback
        )
    }

    /**
     * Scheduling notices pass to scheduleFromJson without the listener.
     */
    override fun onInfo(message: String?) {
        logger?.debug("Get inventory scheduled $message")
        scheduleFromJson(message, responseCallback)
    }

    override fun onMessage(message: String?) {
        logger?.debug("Get inventory succeeded $message")
        // A null message returns silently, so nothing is delivered and the listener is not called.
        if (message == null) {
            return
        }
        val data = Data.fromJson(message)
        // jsonData must hold a JSON object string; otherwise the JSONObject constructor throws
        // JSONException, which propagates to the caller.
        val jsonObject = JSONObject(data.jsonData)

        val memberProperties = ApplicationPackageListData::class.memberProperties
        val constructor = ApplicationPackageListData::class.primaryConstructor
        // Each primary-constructor parameter is resolved through the member property with the same
        // name, keeping parameter order for the call below; unmatched parameters become null
        // arguments.
        val args = constructor?.parameters?.map { constructorParam ->
            val memberProperty =
                memberProperties.firstOrNull { it.name == constructorParam.name }
            memberProperty?.let { property ->
                val jsonFieldName =
                    property.javaField?.getAnnotations()?.firstOrNull { it is JsonField }?.let {
                        it as JsonField
                    }?.value ?: property.name
                // Branch order matters: exact non-null Boolean, Int, String and Double first, then
                // their nullable forms, then lists, then nested objects; the non-null getters
                // throw JSONException when the key is missing, the nullable ones use
                // JsonConverter's opt helpers.
                when {
                    property.returnType == Boolean::class.createType() -> {
                        jsonObject.getBoolean(jsonFieldName)
                    }
                    property.returnType == Int::class.createType() -> {
                        jsonObject.getInt(jsonFieldName)
                    }
                    property.returnType == String::class.createType() -> {
                        jsonObject.getString(jsonFieldName)
                    }
                    property.returnType == Double::class.createType() -> {
                        jsonObject.getDouble(jsonFieldName)
                    }
                    property.returnType == String::class.createType().withNullability(true) -> {
                        JsonConverter.optStringOrNull(jsonObject, jsonFieldName)
                    }
                    property.returnType == Int::class.createType().withNullability(true) -> {
                        JsonConverter.optIntOrNull(jsonObject, jsonFieldName)
                    }
                    property.returnType == Double::class.createType().withNullability(true) -> {
                        JsonConverter.optDoubleOrNull(jsonObject, jsonFieldName)
                    }
                    property.returnType == Boolean::class.createType().withNullability(true) -> {
                        JsonConverter.optBooleanOrNull(jsonObject, jsonFieldName)
                    }
                    property.returnType.jvmErasure.java
                        .isAssignableFrom(List::class.java) -> {
                        //TODO: This is handled based on run time Type.Is there a better way?
                        val genericType = property.javaGetter?.genericReturnType
                        // The element class is taken from the Java getter's generic return type,
                        // since the erased Kotlin class does not carry it; a non-parameterized
                        // getter type yields a null argument.
                        if (genericType is ParameterizedType) {
                            // Only the first type argument is used; List<String> goes to
                            // getStringList and List<Int> is matched through the boxed Integer
                            // class.
                            val clazz = genericType.actualTypeArguments.first() as Class<*>
                            when {
                                clazz.isAssignableFrom(String::class.java) -> {
                                    JsonConverter.getStringList(jsonObject, jsonFieldName)
                                }
                                clazz.isAssignableFrom(Int::class.javaObjectType) -> {
                                    JsonConverter.getIntList(jsonObject, jsonFieldName)
                                }
                                else -> {
                                    //Process List<Custom>
                                    val list = arrayListOf<Any>()
                                    // Every array element must be a JSON object and is converted
                                    // through its string form to the element class; three objects
                                    // give a three-item list, while a missing or non-array key
                                    // gives null, not an empty list.
                                    jsonObject.optJSONArray(jsonFieldName)?.let { array ->
                                        for (i in 0 until array.length()) {
                                            val jsonLevel2 = array.getJSONObject(i).toString()
                                            list.add(
                                                JsonConverter.fromJson(jsonLevel2, clazz.kotlin)
                                            )
                                        }
                                        list
                                    }
                                }
                            }
                        } else {
                            null
                        }
                    }
                    // isNull is true for a missing key and for an explicit JSON null alike, both
                    // leading to null; any other value must be a JSON object, converted to the
                    // property's erased class.
                    !jsonObject.isNull(jsonFieldName) -> {
                        val jsonLevel2 = jsonObject.getJSONObject(jsonFieldName).toString()
                        JsonConverter.fromJson(
                            jsonLevel2, property.returnType.jvmErasure
                        )
                    }
                    else -> null
                }
            }
        }
        // The arguments are passed positionally, so their order must match the constructor
        // parameters; without a constructor an empty array is passed.
        val instance =
            ApplicationPackageListData::class.primaryConstructor?.call(*(args?.toTypedArray()
                ?: arrayOf()))
        // A null instance ends the method with JSONException("Unable to parse json") before
        // delivery.
        requireNotNull(instance) {
            throw JSONException("Unable to parse json")
        }
        // A null taskId in the outer Data becomes an empty string, and partner metadata is taken
        // from Data rather than from the parsed payload.
        val serverResponse =
            AppsPackagesResponse(
                packages = instance.packages.map {
                    it.packageName
                },
                taskId = data.taskId ?: "",
                partnerMetaData = data.partnerMetadata
            )
        deliverResponse(serverResponse, responseCallback, commandCompleteListener)
    }
}
