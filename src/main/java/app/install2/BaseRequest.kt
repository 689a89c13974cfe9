/*
 * Provides a base for requests that hold an optional ApiClient and logger, along with shared
 * helpers. checkConnection checks a metadata Bundle and a connection flag before a request goes
 * ahead, and reports a failure as an Error through an optional callback. addSdkVersion writes a
 * version extra into that Bundle. JsonResponseParser handles errors coming back: it unwraps a Data
 * envelope, builds an Error by reflection from the JSON payload, copies the envelope's task id
 * onto it and hands it to the callback. execute wraps a command in JsonConverter.safeCall together
 * with the shared logger.
 */
package app.install2

import android.os.Bundle
import android.util.Log
import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback
import com.welsavel.ignite.cl.aidl.client.models.error.Error
import com.welsavel.ignite.cl.aidl.internal.models.Data
import ignite.client.ApiClient
import ignite.logging.Logger2 as Logger
import org.json.JSONException
import org.json.JSONObject
import app.config.dsl.JsonField
import app.config.dsl.ServiceConnection.JsonConverter
import java.lang.reflect.ParameterizedType
import kotlin.reflect.full.createType
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.full.withNullability
import kotlin.reflect.jvm.javaField
import kotlin.reflect.jvm.javaGetter
import kotlin.reflect.jvm.jvmErasure

abstract class BaseRequest(
    val connector: ApiClient?,
    val logger: Logger?
) : Request {
    /**
     * Hands o, the logger and command to JsonConverter.safeCall and returns its result; o has the
     * same type R as the command's result, so whatever comes back is typed as R.
     */
    fun <R> execute(o: R, command: () -> R): R {
        return JsonConverter.safeCall(o, logger, command)
    }

    interface JsonConsumer {
        @Throws(JSONException::class)
        fun accept(value: String)
    }

    // Builds an Error through its primary constructor, reading each argument from the JSON key
    // named by @JsonField or, without it, by the property name.
    internal class JsonResponseParser(
        private val callback: IResponseCallback<*, Error, *>?
    ) : JsonConsumer {
        @Throws(JSONException::class)
        override fun accept(value: String) {
            // value is an envelope: its jsonData string holds the error body, and its taskId is
            // copied onto the result at the end.
            val data = Data.fromJson(value)
            val json = JSONObject(data.jsonData)
            val kClass = Error::class
            val properties = kClass.memberProperties

            // Arguments are built in constructor parameter order because call binds them by
            // position; a parameter with no member property of the same name gets null.
            val arguments = kClass.primaryConstructor
                ?.parameters
                ?.map { parameter ->
                    properties
                        .find { property -> property.name == parameter.name }
                        ?.let { property ->
                            val jsonField = property.javaField
                                ?.annotations
                                ?.filterIsInstance<JsonField>()
                                ?.firstOrNull()
                                ?.value
                            // A property annotated @JsonField("err_code") reads the key err_code,
                            // while an unannotated property named message reads message.
                            val key = jsonField ?: property.name
                            // Types are matched by exact equality. Non-null primitives and String
                            // use getters that throw JSONException when the key is absent, and
                            // their nullable forms use the opt…OrNull helpers.
                            when (property.returnType) {
                                Boolean::class.createType() -> json.getBoolean(key)
                                Int::class.createType() -> json.getInt(key)
                                String::class.createType() -> json.getString(key)
                                Double::class.createType() -> json.getDouble(key)
                                String::class.createType().withNullability(true) -> JsonConverter.optStringOrNull(json, key)
                                Int::class.createType().withNullability(true) -> JsonConverter.optIntOrNull(json, key)
                                Double::class.createType().withNullability(true) -> JsonConverter.optDoubleOrNull(json, key)
                                Boolean::class.createType().withNullability(true) -> JsonConverter.optBooleanOrNull(json, key)
                                else -> {
                                    // The test passes when the erased class is List or one of its
                                    // supertypes, so those properties take the list path.
                                    if (property.returnType.jvmErasure.java
                                            .isAssignableFrom(List::class.java)
                                    ) {
                                        // The getter's generic return type still carries the
                                        // element type that jvmErasure drops; if that type isn't
                                        // parameterized, the argument is null.
                                        val genericType = property.javaGetter?.genericReturnType
                                        when {
                                            genericType is ParameterizedType -> {
                                                val listType =
                                                    genericType.actualTypeArguments
                                                        .first() as Class<*>
                                                when {
                                                    // isAssignableFrom here asks whether a String fits
                                                    // the element type, so String and broader types such
                                                    // as Any both take this branch.
                                                    listType.isAssignableFrom(String::class.java) -> JsonConverter.getStringList(
                                                        json,
                                                        key
                                                    )

                                                    // Generic type arguments are boxed, so the element
                                                    // type is compared with java.lang.Integer rather
                                                    // than the primitive int.
                                                    listType.isAssignableFrom(Int::class.javaObjectType) -> JsonConverter.getIntList(
                                                        json,
                                                        key
                                                    )

                                                    else -> {
                                                        // Other element types are parsed item by item: each
                                                        // array entry is read as a JSONObject, turned back
                                                        // into text and converted into the element class.
                                                        val nestedType = listType.kotlin
                                                        val list = arrayListOf<Any>()
                                                        // When the key is missing or not an array,
                                                        // optJSONArray returns null and so does the
                                                        // argument, rather than an empty list; an empty
                                                        // array gives an empty list.
                                                        json.optJSONArray(key)
                                                            ?.let { jsonArray ->
                                                                val length = jsonArray.length()
                                                                // The guard is needed because do-while runs its body
                                                                // once before testing, so with length 0 it would ask
                                                                // for item 0 and throw. For length 3 the loop reads
                                                                // items 0, 1 and 2.
                                                                if (length > 0) {
                                                                    var index = 0
                                                                    do {
                                                                        list.add(
                                                                            JsonConverter.fromJson(
                                                                                jsonArray.getJSONObject(
                                                                                    index
                                                                                ).toString(), nestedType
                                                                            )
                                                                        )
                                                                        index++
                                                                    } while (index < length)
                                                                }
                                                                list
                                                            }
                                                    }
                                                }
                                            }

                                            else -> null
                                        }
                                    } else {
                                        // isNull is true for an absent key or a JSON null, which
                                        // gives null; otherwise the value must be a JSON object,
                                        // or getJSONObject throws.
                                        if (!json.isNull(key)) {
                                            JsonConverter.fromJson(
                                                json.getJSONObject(key).toString(),
                                                property.returnType.jvmErasure
                                            )
                                        } else null
                                    }
                                }
                            }
                        }
                }
                ?.toTypedArray()

            // arguments is null only when Error has no primary constructor, and in that case the
            // call is skipped and JSONException is thrown.
            val error = kClass.primaryConstructor
                ?.call(*(arguments ?: arrayOf()))
                ?: throw JSONException("Unable to parse json")
            // The envelope's taskId overwrites whatever taskId the payload held.
            error.taskId = data.taskId
            // With no callback, the Error is built and then dropped.
            callback?.onError(error)
        }
    }

    fun checkConnection(
        connected: Boolean,
        metadata: Bundle,
        callback: IResponseCallback<*, Error, *>? = null,
        taskId: String? = null,
        loggerDebugMessage: String = ""
    ): Boolean {
        // The metadata size test runs first, so a Bundle of six entries reports code 23 even when
        // connected is false; code 25 appears only when the metadata passes and the connection is
        // down. Both errors carry the Bundle's partnerMetadata string, or null if it is absent.
        val (logMessage, error) = when {
            metadata.size() > 5 -> "Metadata is not valid" to Error(
                23,
                "Metadata is not valid",
                taskId,
                metadata.getString("partnerMetadata")
            )

            !connected -> "Ignite Service is not connected" to Error(
                25,
                "Ignite Service is not connected",
                taskId,
                metadata.getString("partnerMetadata")
            )

            else -> null to null
        }

        // Both values are set together, so this is true exactly when one of the failure cases
        // matched.
        if (logMessage != null && error != null) {
            Log.e("[Ignite Services SDK]", logMessage)
            callback?.onError(error)
            // With the default empty prefix, the debug line starts with a space.
            logger?.debug("${loggerDebugMessage} $logMessage")
            return false
        }
        // true tells the caller it may go on with the request.
        return true
    }

    /**
     * The Bundle passed in is changed and returned, so the added key counts toward
     * checkConnection's limit: a Bundle of five entries without this key becomes six if this runs
     * first.
     */
    fun addSdkVersion(metadata: Bundle): Bundle {
        metadata.putString("com.welsavel.ignite.service.extras.SDK_VERSION_NAME", "1.1.0")
        return metadata
    }
}
