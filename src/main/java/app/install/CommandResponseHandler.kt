/*
 * Turns command results, given as JSON strings, into TaskInfo or Error objects and hands them to
 * an IResponseCallback through runOnMainThread, while telling a CommandCompleteListener how the
 * command queue should move on. scheduleFromJson, startFromJson and handleErrorJson share one
 * reflective mapping: each primary-constructor parameter of the target class is matched to a
 * member property by name, read from the JSON under its JsonField name or the property name, and
 * passed positionally to the constructor. handleErrorJson then routes the built Error through
 * handleError, whose choice depends on fallbackOnError and the error code. deliverResponse reports
 * FINISH before posting the success callback, and the message, warning, error and info overrides
 * do nothing.
 */
package app.install

import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback
import com.welsavel.ignite.cl.aidl.client.models.Response
import com.welsavel.ignite.cl.aidl.client.models.TaskInfo
import com.welsavel.ignite.cl.aidl.client.models.error.Error
import com.welsavel.ignite.cl.aidl.internal.models.Data
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import app.install2.ResultHolder
import ignite.command.CommandEvents.ActionState
import ignite.command.CommandEvents.CommandCompleteListener
import org.json.JSONException
import org.json.JSONObject
import app.config.dsl.JsonField
import app.config.dsl.ServiceConnection.JsonConverter.fromJson
import app.config.dsl.ServiceConnection.JsonConverter.getBooleanOrNull
import app.config.dsl.ServiceConnection.JsonConverter.getDoubleOrNull
import app.config.dsl.ServiceConnection.JsonConverter.getIntArrayOrNull
import app.config.dsl.ServiceConnection.JsonConverter.getIntOrNull
import app.config.dsl.ServiceConnection.JsonConverter.getStringArrayOrNull
import app.config.dsl.ServiceConnection.JsonConverter.getStringOrNull
import app.config.dsl.ServiceConnection.JsonConverter.runOnMainThread
import kotlin.reflect.full.createType
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.full.withNullability
import kotlin.reflect.jvm.javaField
import kotlin.reflect.jvm.javaGetter
import kotlin.reflect.jvm.jvmErasure

/**
 * Subclasses fix fallbackOnError once at construction; it is the class's only state and only
 * handleError reads it.
 */
abstract class CommandResponseHandler(
    @JvmField val fallbackOnError: Boolean
) : ResultHolder.Stub() {

    /**
     * Reports FINISH to the listener on the calling thread, then hands onSuccess to
     * runOnMainThread, so the listener always hears first; a null callback still produces FINISH
     * but delivers nothing.
     */
    fun <R : Response, E : Error> deliverResponse(
        response: R,
        callback: IResponseCallback<R, E, *>?,
        commandCompleteListener: CommandCompleteListener
    ) {

        // Notify listener that the command has finished
        commandCompleteListener.onStateChanged(ActionState.FINISH)

        // Deliver response result on main thread
        runOnMainThread { callback?.onSuccess(response) }
    }

    /**
     * Messages reaching this handler are dropped; onWarning, onError and onInfo below behave the
     * same way.
     */
    override fun onMessage(message: String?) {}

    fun handleError(
        error: Error,
        usualAction: () -> Unit,
        handledAction: () -> Unit
    ) {
        // Both conditions must hold: with fallbackOnError false an error with code 14 still runs
        // usualAction, and with it true any code other than 14 does too. Exactly one lambda runs,
        // synchronously on the caller's thread.
        if (fallbackOnError && error.code == 14) {
            handledAction()
        } else {
            usualAction()
        }
    }

    override fun onWarning(warning: String?) {}

    override fun onError(errorMessage: String?) {}

    /**
     * Builds a TaskInfo from json and passes it to onScheduled; a null json returns with no
     * callback at all, and malformed JSON makes the JSONObject constructor throw JSONException to
     * the caller.
     */
    fun <E : Error> scheduleFromJson(
        json: String?,
        callback: IResponseCallback<*, E, *>?
    ) {
        if (json == null)
            return

        val config = JSONObject(json)
        // The mapping below is repeated in handleErrorJson and startFromJson, so any change to how
        // a type is read must be made in all three.
        val resp = TaskInfo::class
        val properties = resp.memberProperties
        val constructorParameters = resp.primaryConstructor?.parameters

        // map keeps the constructor's parameter order, which the positional call at resultTaskInfo
        // depends on; a parameter with no property of the same name gets null.
        val params = constructorParameters?.map { parameter ->
            val property = properties.find { it.name == parameter.name }

            if (property == null) {
                null
            } else {
                val javaField = property.javaField
                // The key comes from the JsonField annotation on the backing field; a property
                // without a backing field or without the annotation uses its own name, so a
                // property name annotated @JsonField("title") is read from key "title".
                val jsonFieldName = javaField?.annotations?.filterIsInstance<JsonField>()
                    ?.firstOrNull()?.value
                    ?: property.name

                // KType equality separates nullable from non-null types: a non-null Int uses
                // getInt, which throws JSONException when the key is missing or not numeric, while
                // Int? uses getIntOrNull.
                when (property.returnType) {
                    Boolean::class.createType() -> config.getBoolean(jsonFieldName)
                    Int::class.createType() -> config.getInt(jsonFieldName)
                    String::class.createType() -> config.getString(jsonFieldName)
                    Double::class.createType() -> config.getDouble(jsonFieldName)
                    String::class.createType().withNullability(true) -> config.getStringOrNull(
                        jsonFieldName
                    )
                    Int::class.createType().withNullability(true) -> config.getIntOrNull(
                        jsonFieldName
                    )
                    Double::class.createType().withNullability(true) -> config.getDoubleOrNull(
                        jsonFieldName
                    )
                    Boolean::class.createType().withNullability(true) -> config.getBooleanOrNull(
                        jsonFieldName
                    )
                    else -> if (property.returnType.jvmErasure.java.isAssignableFrom(List::class.java)) {
                        // Reached only when the erased property class is List or a supertype of
                        // it, so a MutableList property qualifies but an ArrayList property falls
                        // to the nested-object branch instead.
                        val getter = property.javaGetter
                        // The element type is read from the Java getter's generic signature; a
                        // property without a getter leaves this null.
                        val genericType: Type? = getter?.genericReturnType

                        if (genericType is ParameterizedType) {
                            // Only the first type argument is used, and it must be a plain Class
                            // for this cast to succeed; List<String> gives java.lang.String here.
                            val listComponent = genericType.actualTypeArguments.first() as Class<*>

                            when {
                                // isAssignableFrom also matches supertypes, and String is tested
                                // first: a List<Any> element type takes this branch and reads a
                                // string array, while List<Number> reaches the Int branch because
                                // Number accepts java.lang.Integer.
                                listComponent.isAssignableFrom(String::class.java) ->
                                    config.getStringArrayOrNull(jsonFieldName)
                                listComponent.isAssignableFrom(Int::class.javaObjectType) ->
                                    config.getIntArrayOrNull(jsonFieldName)
                                else -> {
                                    // Retrieving array of complex objects (only collection specified)
                                    val arrayJsonObject = config.optJSONArray(jsonFieldName)
                                    // optJSONArray gives null both for a missing key and for a
                                    // value that is not an array, so either case yields a null
                                    // list.
                                    if (arrayJsonObject != null) {
                                        val arraySize = arrayJsonObject.length()
                                        // An empty JSON array yields a fresh empty list rather
                                        // than null, keeping a present-but-empty field distinct
                                        // from an absent one.
                                        if (arraySize > 0) {
                                            val items = mutableListOf<Any?>()

                                            // Parsing items, creating instances and adding them to list
                                            (0 until arraySize).forEach { index ->
                                                val itemJson =
                                                    arrayJsonObject.getJSONObject(index).toString()

                                                // getJSONObject throws JSONException if an element
                                                // is not an object; each element is re-serialized
                                                // and handed to fromJson with the element class.
                                                items.add(
                                                    itemJson.fromJson<Any?>(
                                                        listComponent.kotlin
                                                    )
                                                )
                                            }
                                            items
                                        } else {
                                            // Empty list
                                            mutableListOf<Any?>()
                                        }
                                    } else {
                                        null
                                    }
                                }
                            }
                        } else {
                            // A return type without type arguments gives no element class, so the
                            // property receives null.
                            null
                        }
                    } else {
                        // Only the eight types above get scalar reads; any other non-list type,
                        // Long included, is read as a nested JSON object. isNull is true for both
                        // an absent key and JSON null, and either gives null.
                        if (!config.isNull(jsonFieldName)) {
                            val jsonVal = config.getJSONObject(jsonFieldName)
                            // fromJson receives only the erased class, so the property's own type
                            // arguments are not passed on.
                            jsonVal.toString().fromJson(property.returnType.jvmErasure)
                        } else {
                            null
                        }
                    }
                }
            }
        }?.toTypedArray()

        // With no primary constructor params is null and the call is skipped, leaving null;
        // otherwise the array is spread in constructor order.
        val resultTaskInfo =
            resp.primaryConstructor?.call(*(params ?: emptyArray()))

        // Null here only when TaskInfo has no primary constructor; the JSONException then reaches
        // the caller and onScheduled is never called.
        if (resultTaskInfo == null) {
            throw JSONException("Unable to parse json")
        }

        // The object is built on the caller's thread and only the callback goes through
        // runOnMainThread; a null callback makes this a no-op.
        runOnMainThread {
            callback?.onScheduled(resultTaskInfo)
        }
    }

    override fun onInfo(message: String?) {}

    /**
     * Parses an error envelope: json is first decoded by Data.fromJson, whose jsonData holds the
     * Error fields and whose taskId is copied onto the result. Unlike deliverResponse, this path
     * never reports FINISH.
     */
    fun handleErrorJson(
        json: String?,
        commandCompleteListener: CommandCompleteListener,
        callback: IResponseCallback<*, Error, *>?
    ) {
        if (json == null)
            return

        // Two parsing layers: a failure in Data.fromJson or in building the JSONObject from
        // jsonData escapes as an exception before any callback or listener is reached.
        val data = Data.fromJson(json)
        val jsonData = data.jsonData
        val config = JSONObject(jsonData)
        // Same reflective mapping as scheduleFromJson, aimed at Error, so the Error constructor's
        // parameters follow the same type rules.
        val resp = Error::class
        val properties = resp.memberProperties
        val constructorParameters = resp.primaryConstructor?.parameters

        val params = constructorParameters?.map { parameter ->
            val property = properties.find { it.name == parameter.name }

            if (property == null) {
                null
            } else {
                val javaField = property.javaField
                val jsonFieldName = javaField?.annotations?.filterIsInstance<JsonField>()
                    ?.firstOrNull()?.value
                    ?: property.name

                when (property.returnType) {
                    Boolean::class.createType() -> config.getBoolean(jsonFieldName)
                    Int::class.createType() -> config.getInt(jsonFieldName)
                    String::class.createType() -> config.getString(jsonFieldName)
                    Double::class.createType() -> config.getDouble(jsonFieldName)
                    String::class.createType().withNullability(true) -> config.getStringOrNull(
                        jsonFieldName
                    )
                    Int::class.createType().withNullability(true) -> config.getIntOrNull(
                        jsonFieldName
                    )
                    Double::class.createType().withNullability(true) -> config.getDoubleOrNull(
                        jsonFieldName
                    )
                    Boolean::class.createType().withNullability(true) -> config.getBooleanOrNull(
                        jsonFieldName
                    )
                    else -> if (property.returnType.jvmErasure.java.isAssignableFrom(List::class.java)) {
                        val getter = property.javaGetter
                        val genericType: Type? = getter?.genericReturnType

                        if (genericType is ParameterizedType) {
                            val listComponent = genericType.actualTypeArguments.first() as Class<*>

                            when {
                                listComponent.isAssignableFrom(String::class.java) ->
                                    config.getStringArrayOrNull(jsonFieldName)
                                listComponent.isAssignableFrom(Int::class.javaObjectType) ->
                                    config.getIntArrayOrNull(jsonFieldName)
                                else -> {
                                    // Retrieving array of complex objects (only collection specified)
                                    val arrayJsonObject = config.optJSONArray(jsonFieldName)
                                    if (arrayJsonObject != null) {
                                        val arraySize = arrayJsonObject.length()
                                        if (arraySize > 0) {
                                            val items = mutableListOf<Any?>()

                                            // Parsing items, creating instances and adding them to list
                                            (0 until arraySize).forEach { index ->
                                                val itemJson =
                                                    arrayJsonObject.getJSONObject(index).toString()

                                                items.add(
                                                    itemJson.fromJson<Any?>(
                                                        listComponent.kotlin
                                                    )
                                                )
                                            }
                                            items
                                        } else {
                                            // Empty list
                                            mutableListOf<Any?>()
                                        }
                                    } else {
                                        null
                                    }
                                }
                            }
                        } else {
                            null
                        }
                    } else {
                        if (!config.isNull(jsonFieldName)) {
                            val jsonVal = config.getJSONObject(jsonFieldName)
                            jsonVal.toString().fromJson(property.returnType.jvmErasure)
                        } else {
                            null
                        }
                    }
                }
            }
        }?.toTypedArray()

        val resultError =
            resp.primaryConstructor?.call(*(params ?: emptyArray()))

        // Null only when Error has no primary constructor, in which case neither the callback nor
        // the listener is told anything.
        if (resultError == null) {
            throw JSONException("Unable to parse json")
        }

        // Set after construction, so the envelope's taskId replaces whatever the inner Error JSON
        // supplied for that property.
        resultError.taskId = data.taskId

        // With fallbackOnError true and code 14 the listener gets PERFORM_NEXT and the callback
        // sees nothing; in every other case the callback gets the error and the listener receives
        // no state change from this method.
        handleError(
            resultError,
            {
                // Delivering error
                callback?.let {
                    // ErrorReporter is handed to runOnMainThread as the task to run, built from
                    // the non-null callback and the parsed error.
                    runOnMainThread(ErrorReporter(it, resultError))
                }
            },
            {
                // Proceeding to next command in queue
                commandCompleteListener.onStateChanged(ActionState.PERFORM_NEXT)
            }
        )
    }

    /**
     * Builds a TaskInfo exactly as scheduleFromJson does and differs only in calling onStart, so
     * the same null-input, exception and threading rules apply.
     */
    fun <E : Error> startFromJson(
        json: String?,
        callback: IResponseCallback<*, E, *>?
    ) {
        if (json == null)
            return

        val config = JSONObject(json)
        val resp = TaskInfo::class
        val properties = resp.memberProperties
        val constructorParameters = resp.primaryConstructor?.parameters

        val params = constructorParameters?.map { parameter ->
            val property = properties.find { it.name == parameter.name }

            if (property == null) {
                null
            } else {
                val javaField = property.javaField
                val jsonFieldName = javaField?.annotations?.filterIsInstance<JsonField>()
                    ?.firstOrNull()?.value
                    ?: property.name

                when (property.returnType) {
                    Boolean::class.createType() -> config.getBoolean(jsonFieldName)
                    Int::class.createType() -> config.getInt(jsonFieldName)
                    String::class.createType() -> config.getString(jsonFieldName)
                    Double::class.createType() -> config.getDouble(jsonFieldName)
                    String::class.createType().withNullability(true) -> config.getStringOrNull(
                        jsonFieldName
                    )
                    Int::class.createType().withNullability(true) -> config.getIntOrNull(
                        jsonFieldName
                    )
                    Double::class.createType().withNullability(true) -> config.getDoubleOrNull(
                        jsonFieldName
                    )
                    Boolean::class.createType().withNullability(true) -> config.getBooleanOrNull(
                        jsonFieldName
                    )
                    else -> if (property.returnType.jvmErasure.java.isAssignableFrom(List::class.java)) {
                        val getter = property.javaGetter
                        val genericType: Type? = getter?.genericReturnType

                        if (genericType is ParameterizedType) {
                            val listComponent = genericType.actualTypeArguments.first() as Class<*>

                            when {
                                listComponent.isAssignableFrom(String::class.java) ->
                                    config.getStringArrayOrNull(jsonFieldName)
                                listComponent.isAssignableFrom(Int::class.javaObjectType) ->
                                    config.getIntArrayOrNull(jsonFieldName)
                                else -> {
                                    // Retrieving array of complex objects (only collection specified)
                                    val arrayJsonObject = config.optJSONArray(jsonFieldName)
                                    if (arrayJsonObject != null) {
                                        val arraySize = arrayJsonObject.length()
                                        if (arraySize > 0) {
                                            val items = mutableListOf<Any?>()

                                            // Parsing items, creating instances and adding them to list
                                            (0 until arraySize).forEach { index ->
                                                val itemJson =
                                                    arrayJsonObject.getJSONObject(index).toString()

                                                items.add(
                                                    itemJson.fromJson<Any?>(
                                                        listComponent.kotlin
                                                    )
                                                )
                                            }
                                            items
                                        } else {
                                            // Empty list
                                            mutableListOf<Any?>()
                                        }
                                    } else {
                                        null
                                    }
                                }
                            }
                        } else {
                            null
                        }
                    } else {
                        if (!config.isNull(jsonFieldName)) {
                            val jsonVal = config.getJSONObject(jsonFieldName)
                            jsonVal.toString().fromJson(property.returnType.jvmErasure)
                        } else {
                            null
                        }
                    }
                }
            }
        }?.toTypedArray()

        val resultTaskInfo =
            resp.primaryConstructor?.call(*(params ?: emptyArray()))

        // As in scheduleFromJson, null means TaskInfo has no primary constructor and ends in
        // JSONException instead of onStart.
        if (resultTaskInfo == null) {
            throw JSONException("Unable to parse json")
        }

        // onStart runs through runOnMainThread; no CommandCompleteListener is involved on this
        // path, so queue progress is left to other callers.
        runOnMainThread {
            callback?.onStart(resultTaskInfo)
        }
    }
}
