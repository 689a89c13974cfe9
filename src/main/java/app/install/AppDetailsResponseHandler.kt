/*
 * Turns the command service's callbacks for an application-details request into log lines and
 * calls on a response callback and a completion listener. A success message is unwrapped from a
 * Data envelope. Its inner JSON is mapped onto ApplicationSummaryData by reflecting over that
 * class's primary constructor. The summary and the envelope's partner metadata then go out as an
 * AppDetailsResponse. Failure, error and info callbacks log first and then pass the raw string to
 * handleErrorJson, startFromJson or scheduleFromJson. The handler holds no mutable state, only the
 * injected logger, listener and callback.
 */
package app.install

import app.config.dsl.ServiceConnection.JsonConverter
import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback
import com.welsavel.ignite.cl.aidl.client.models.AppDetailsResponse
import com.welsavel.ignite.cl.aidl.client.models.ApplicationSummaryData
import com.welsavel.ignite.cl.aidl.client.models.Progress
import com.welsavel.ignite.cl.aidl.client.models.error.Error
import com.welsavel.ignite.cl.aidl.internal.models.Data
import ignite.command.CommandEvents
import org.json.JSONException
import org.json.JSONObject
import ignite.logging.Logger2 as Logger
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
 * The callback field is a Logger and is used only for log lines; responseCallback is nullable;
 * actionRequest is only forwarded to CommandResponseHandler.
 */
internal class AppDetailsResponseHandler(
    private val callback: Logger?,
    private val completeListener: CommandEvents.CommandCompleteListener,
    private val responseCallback: IResponseCallback<AppDetailsResponse, Error, Progress>?,
    actionRequest: Boolean
) : CommandResponseHandler(actionRequest) {
    /**
     * The raw failure string goes to handleErrorJson unparsed, together with both listeners.
     */
    override fun onFailure(data: String?) {
        callback?.log("Get application details failed with data: $data")
        handleErrorJson(data, completeListener, responseCallback)
    }

    override fun onMessage(msg: String?) {
        callback?.log("Get application details success $msg")
        // A null message logs but delivers nothing, so neither responseCallback nor
        // completeListener is called.
        msg?.let {
            // The envelope carries the inner payload as a JSON string in jsonData, plus
            // partnerMetadata, which is read at the end.
            Data.fromJson(msg).let { data ->
                val json = JSONObject(data.jsonData)
                val kClass = ApplicationSummaryData::class
                val properties = kClass.memberProperties
                // Each constructor parameter takes the value of the member property with the same name
                val args = kClass.primaryConstructor?.parameters?.map { parameter ->
                    val property = properties.firstOrNull { it.name == parameter.name }
                    // A constructor parameter with no same-named property gets a null argument,
                    // because call() needs one value per parameter.
                    if (property == null) {
                        null
                    } else {
                        // The JSON key is the JsonField annotation's value, else the property name
                        val name =
                            property.javaField?.annotations?.filterIsInstance<JsonField>()
                                ?.firstOrNull()?.value ?: property.name
                        // Types are compared exactly: createType() yields the non-null form, so
                        // Int matches only Int, and Int? is caught by the nullable branches below.
                        when (property.returnType) {
                            // The non-null getters throw JSONException when the key is missing,
                            // which aborts the whole parse.
                            Boolean::class.createType() -> json.getBoolean(name)
                            Int::class.createType() -> json.getInt(name)
                            String::class.createType() -> json.getString(name)
                            Double::class.createType() -> json.getDouble(name)
                            // isNull is true for both an absent key and an explicit JSON null, so
                            // either gives a null argument.
                            String::class.createType().withNullability(true) -> if (json.isNull(name)) null else json.getString(name)
                            Int::class.createType().withNullability(true) -> if (json.isNull(name)) null else json.getInt(name)
                            Double::class.createType().withNullability(true) -> if (json.isNull(name)) null else json.getDouble(name)
                            Boolean::class.createType().withNullability(true) -> if (json.isNull(name)) null else json.getBoolean(name)
                            else -> {
                                // The test passes when the erased property class is List or a
                                // supertype of it; any other class falls through to the
                                // nested-object branch.
                                if (property.returnType.jvmErasure.java.isAssignableFrom(List::class.java)) {
                                    val genericType = property.javaGetter?.genericReturnType
                                    if (genericType is ParameterizedType) {
                                        val typeParameterClass =
                                            genericType.actualTypeArguments
                                                .first() as Class<*>
                                        when {
                                            // The String check runs before the Int check, so a
                                            // List<Any> element type matches here and is read as a
                                            // string list.
                                            typeParameterClass.isAssignableFrom(String::class.java) -> {
                                                JsonConverter.getStringList(json, name)
                                            }

                                            // javaObjectType is java.lang.Integer, so List<Int>
                                            // (and List<Number>) elements are read through
                                            // getIntList.
                                            typeParameterClass.isAssignableFrom(Int::class.javaObjectType) -> {
                                                JsonConverter.getIntList(json, name)
                                            }

                                            else -> {
                                                val rtn = mutableListOf<Any?>()
                                                // When the key is missing or is not an array, let is
                                                // skipped and the argument becomes null, not an
                                                // empty list.
                                                json.optJSONArray(name)?.let { jsonArray ->
                                                    for (i in 0 until jsonArray.length()) {
                                                        // Each array element must be a JSON object; it is
                                                        // re-serialised and converted to the element class
                                                        // one at a time.
                                                        rtn.add(
                                                            JsonConverter.fromJson(
                                                                json = jsonArray.getJSONObject(i)
                                                                    .toString(),
                                                                clazz = typeParameterClass.kotlin
                                                            )
                                                        )
                                                    }
                                                    rtn
                                                }
                                            }
                                        }
                                    } else {
                                        null
                                    }
                                } else if (!json.isNull(name)) {
                                    // getJSONObject throws if the value is present but not an
                                    // object.
                                    val value = json.getJSONObject(name).toString()
                                    JsonConverter.fromJson(
                                        json = value,
                                        clazz = property.returnType.jvmErasure
                                    )
                                } else {
                                    null
                                }
                            }
                        }
                    }
                }?.toTypedArray()
                // call() passes every argument by position, so constructor defaults never apply. A
                // class without a primary constructor leaves the call null, which ends in the
                // JSONException.
                val obj =
                    kClass.primaryConstructor?.call(*(args ?: emptyArray()))
                        ?: throw JSONException("Unable to parse json")
                // Only applicationSummary is taken from the parsed object; the first argument is
                // null.
                val response = AppDetailsResponse(null, obj.applicationSummary)
                // Partner metadata comes from the outer envelope, not from the inner JSON.
                response.partnerMetaData = data.partnerMetadata

                // The response is delivered through deliverResponse, together with both the
                // response callback and the completion listener.
                deliverResponse(response, responseCallback, completeListener)
            }
        }
    }

    /**
     * The log text says start, and the payload is handed to startFromJson.
     */
    override fun onError(data: String?) {
        callback?.log("Get application details start $data")
        startFromJson(data, responseCallback)
    }

    /**
     * An info callback is treated as a scheduling notice, and its data is passed to
     * scheduleFromJson.
     */
    override fun onInfo(data: String?) {
        callback?.log("Get applications details scheduled")
        scheduleFromJson(data, responseCallback)
    }
}
