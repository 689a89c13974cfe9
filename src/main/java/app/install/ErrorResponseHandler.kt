/*
 * Handles a failed command by rebuilding an Error from the JSON carried in a Data envelope and
 * passing it to handleError. The reflection step walks Error's primary constructor and reads a
 * value of the matching type from the inner JSON for each parameter. It then calls the constructor
 * with those values in order. Afterwards the envelope's taskId is written onto the Error, the
 * message is logged to Logcat, and handleError gets NoOpAction plus a lambda that moves the
 * completion listener on to the next action.
 */
package app.install

import android.util.Log
import app.config.dsl.ServiceConnection.JsonConverter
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
 * The callback field is a Logger used only for the first log line; actionRequest is only forwarded
 * to the superclass.
 */
internal class ErrorResponseHandler(
    private val callback: Logger?,
    private val completeListener: CommandEvents.CommandCompleteListener,
    actionRequest: Boolean
) : CommandResponseHandler(actionRequest) {
    /**
     * This is the only callback this handler overrides.
     */
    override fun onFailure(data: String?) {
        callback?.log("Cancellation failed with error: $data")
        // Null data is logged and then dropped, with no handleError call and no listener event.
        data?.let {
            Data.fromJson(data).let { commandData ->
                val json = JSONObject(commandData.jsonData)
                // The same reflective mapping is applied to Error, so every Error constructor
                // parameter needs a same-named property.
                val kClass = Error::class
                val properties = kClass.memberProperties
                // Each constructor parameter takes the value of the member property with the same name
                val args = kClass.primaryConstructor?.parameters?.map { parameter ->
                    val property = properties.firstOrNull { it.name == parameter.name }
                    // A parameter with no matching property is passed as null.
                    if (property == null) {
                        null
                    } else {
                        // The JSON key is the JsonField annotation's value, else the property name
                        val name =
                            property.javaField?.annotations?.filterIsInstance<JsonField>()
                                ?.firstOrNull()?.value ?: property.name
                        // Matching is by exact KType, so a nullable Boolean? skips the first row
                        // and lands in its nullable row below.
                        when (property.returnType) {
                            // A missing key under a non-null type throws JSONException out of
                            // onFailure.
                            Boolean::class.createType() -> json.getBoolean(name)
                            Int::class.createType() -> json.getInt(name)
                            String::class.createType() -> json.getString(name)
                            Double::class.createType() -> json.getDouble(name)
                            // A missing key or a JSON null both produce null here.
                            String::class.createType().withNullability(true) -> if (json.isNull(name)) null else json.getString(name)
                            Int::class.createType().withNullability(true) -> if (json.isNull(name)) null else json.getInt(name)
                            Double::class.createType().withNullability(true) -> if (json.isNull(name)) null else json.getDouble(name)
                            Boolean::class.createType().withNullability(true) -> if (json.isNull(name)) null else json.getBoolean(name)
                            else -> {
                                // Only a List class or one of its supertypes reaches the list
                                // handling; everything else is treated as a single nested object.
                                if (property.returnType.jvmErasure.java.isAssignableFrom(List::class.java)) {
                                    val genericType = property.javaGetter?.genericReturnType
                                    if (genericType is ParameterizedType) {
                                        val typeParameterClass =
                                            genericType.actualTypeArguments
                                                .first() as Class<*>
                                        when {
                                            // The String test comes first, so an element type of
                                            // Any or CharSequence is read as strings.
                                            typeParameterClass.isAssignableFrom(String::class.java) -> {
                                                JsonConverter.getStringList(json, name)
                                            }

                                            // Integer and its supertype Number elements go through
                                            // getIntList.
                                            typeParameterClass.isAssignableFrom(Int::class.javaObjectType) -> {
                                                JsonConverter.getIntList(json, name)
                                            }

                                            else -> {
                                                val rtn = mutableListOf<Any?>()
                                                // An absent or non-array key skips let and yields
                                                // null rather than an empty list.
                                                json.optJSONArray(name)?.let { jsonArray ->
                                                    for (i in 0 until jsonArray.length()) {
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
                                    val value = json.getJSONObject(name).toString()
                                    // The nested object is passed as a string and converted to the
                                    // property's erased class.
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
                // The collected values are passed by position, so none of Error's defaults are
                // used.
                val obj =
                    kClass.primaryConstructor?.call(*(args ?: emptyArray()))
                        ?: throw JSONException("Unable to parse json")

                obj.apply {
                    // taskId comes from the envelope and is assigned after construction,
                    // overwriting whatever the constructor set.
                    taskId = commandData.taskId
                    // A null message is logged as the text "null".
                    Log.e("[Ignite Svc Cxn API]", obj.message.toString())
                }
                // The rebuilt Error is paired with NoOpAction; the trailing lambda is the only
                // place this handler touches completeListener.
                handleError(
                    obj, NoOpAction
                ) {
                    // Runs for error 14 while fallbackOnError is set, and moves the command flow on
                    // to the next action (re-authorisation, then the request again).
                    completeListener.onStateChanged(CommandEvents.ActionState.PERFORM_NEXT)
                }
            }
        }
    }

}
