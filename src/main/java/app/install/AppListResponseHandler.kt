/*
 * Turns the JSON messages of an application-list command into callbacks: onMessage parses a
 * payload and delivers a result, while the failure, error and info paths hand the raw message to
 * helpers inherited from CommandResponseHandler. onMessage unwraps the message with Data.fromJson,
 * then builds an ApplicationListData by reflection, reading one JSON value per primary-constructor
 * parameter according to the declared type of the property with the same name. Only that
 * instance's applications and the outer Data's partner metadata go into the AppListResponse handed
 * to deliverResponse. The same listener and response callback are passed along on every path that
 * takes them.
 */
package app.install

import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback
import com.welsavel.ignite.cl.aidl.client.models.AppListResponse
import com.welsavel.ignite.cl.aidl.client.models.ApplicationListData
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
 * Holds the listener and callback used by the paths below; enableOOPLogging is passed straight to
 * the CommandResponseHandler constructor and not kept here.
 */
class AppListResponseHandler(
    private val logger: Logger?,

    private val commandCompleteListener: CommandCompleteListener,
    private val responseCallback: IResponseCallback<AppListResponse, Error, Progress>,
    enableOOPLogging: Boolean
) : CommandResponseHandler(enableOOPLogging) {

    /**
     * Failure text is not parsed here; handleErrorJson receives it together with both the listener
     * and the callback, as deliverResponse does on success.
     */
    override fun onFailure(message: String?) {
        logger?.error("Get Applications failed for with error: $message")
        handleErrorJson(message, commandCompleteListener, responseCallback)
    }

    override fun onMessage(message: String?) {
        logger?.debug("Get applications success $message")
        // A null message returns silently, so neither the callback nor the listener is reached.
        if (message == null) {
            return
        }
        // The outer Data supplies the inner payload as a string in jsonData plus partnerMetadata;
        // if jsonData is not a JSON object string, the JSONObject constructor throws JSONException
        // out of this method.
        val data = Data.fromJson(message)
        val jsonObject = JSONObject(data.jsonData)

        val memberProperties = ApplicationListData::class.memberProperties
        val constructor = ApplicationListData::class.primaryConstructor
        // Arguments are built in primary-constructor parameter order, each from the member
        // property of the same name; a parameter without such a property gets a null argument.
        val args = constructor?.parameters?.map { constructorParam ->
            val memberProperty =
                memberProperties.firstOrNull { it.name == constructorParam.name }
            memberProperty?.let { property ->
                val jsonFieldName =
                    property.javaField?.getAnnotations()?.firstOrNull { it is JsonField }?.let {
                        it as JsonField
                    }?.value ?: property.name
                // Branch order matters: exact non-null Boolean, Int, String and Double first, then
                // their nullable forms, then lists, then any other object; the non-null getters
                // throw JSONException when the key is missing, while the nullable types go through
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
                    // The element type comes from the Java getter's generic return type, because
                    // the erased Kotlin class alone does not carry it; without a parameterized
                    // type the argument is null.
                    property.returnType.jvmErasure.java
                        .isAssignableFrom(List::class.java) -> {
                        //TODO: This is handled based on run time Type.Is there a better way?
                        val genericType = property.javaGetter?.genericReturnType
                        if (genericType is ParameterizedType) {
                            // Only the first type argument is used, so List<String> takes the
                            // getStringList branch and List<Int> is compared against the boxed
                            // Integer class.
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
                                    // Each array element must be a JSON object and is
                                    // re-serialized and converted to the element class; an array
                                    // of two objects gives a two-item list, while a missing or
                                    // non-array key gives null rather than an empty list.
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
                    // isNull is true for both a missing key and an explicit JSON null, so either
                    // gives null; otherwise the value must be a JSON object, converted by
                    // JsonConverter.fromJson to the property's erased class.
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
        // call passes the arguments positionally, so their order must match the constructor;
        // without a constructor an empty argument array is used.
        val instance = ApplicationListData::class.primaryConstructor?.call(*(args?.toTypedArray()
            ?: arrayOf()))
        // A null instance ends the method with JSONException("Unable to parse json") before
        // anything is delivered.
        requireNotNull(instance) {
            throw JSONException("Unable to parse json")
        }
        val serverResponse =
            AppListResponse(
                appList = instance.applications
            )
        // Partner metadata comes from the outer Data, not from the parsed payload.
        serverResponse.partnerMetaData = data.partnerMetadata
        deliverResponse(serverResponse, responseCallback, commandCompleteListener)
    }

    /**
     * The message goes to startFromJson with the response callback only; the completion listener
     * is not passed on this path.
     */
    override fun onError(message: String?) {
        logger?.debug("Get applications start $message")
        startFromJson(message, responseCallback)
    }

    /**
     * Info messages go to scheduleFromJson without the listener; this log line omits the message
     * text.
     */
    override fun onInfo(message: String?) {
        logger?.debug("Get applications scheduled")
        scheduleFromJson(message, responseCallback)
    }
}
