/*
 * Declares the client-side operations on a bound service and provides a JSON, threading and
 * error-handling helper object used alongside them. The interface extends Android's
 * ServiceConnection, so an implementation receives bind and unbind callbacks as well as exposing
 * install, cancel, task query, app query, inventory, action and version calls. JsonConverter maps
 * JSON to and from Kotlin classes by reflection: fromJson fills a primary constructor parameter by
 * parameter, and toJson walks member properties, with both recursing into nested objects and
 * lists. safeCall turns a fixed set of exceptions into a default value. runOnMainThread and
 * postToMainThread route work to the main looper, while runOnIoThread queues work on one shared
 * background thread.
 */
package app.config.dsl

import android.os.BadParcelableException
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.NetworkOnMainThreadException
import android.os.RemoteException
import android.util.Log

import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback
import com.welsavel.ignite.cl.aidl.client.models.AppDetailsResponse
import com.welsavel.ignite.cl.aidl.client.models.AppListResponse
import com.welsavel.ignite.cl.aidl.client.models.AppsPackagesResponse
import com.welsavel.ignite.cl.aidl.client.models.InstallationProgress
import com.welsavel.ignite.cl.aidl.client.models.InstallationResponse
import com.welsavel.ignite.cl.aidl.client.models.PerformActionResponse
import com.welsavel.ignite.cl.aidl.client.models.Progress
import com.welsavel.ignite.cl.aidl.client.models.TaskInfoResponse
import com.welsavel.ignite.cl.aidl.client.models.error.Error
import com.welsavel.ignite.cl.aidl.client.models.error.InstallationError
import com.welsavel.ignite.cl.aidl.exceptions.IgniteServiceSdkException

import com.welsavel.ignite.cl.aidl.internal.models.Data

import ignite.logging.Logger2 as Logger

import java.lang.reflect.ParameterizedType
import java.util.concurrent.Executors

import kotlin.reflect.KClass
import kotlin.reflect.full.createType
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.full.withNullability
import kotlin.reflect.jvm.javaField
import kotlin.reflect.jvm.javaGetter
import kotlin.reflect.jvm.jvmErasure

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

interface ServiceConnection : android.content.ServiceConnection, IgniteConnection {

    /**
     * The callback is typed with InstallationResponse, InstallationError and InstallationProgress.
     * The callback, metadata and options all have defaults, so a caller may pass only the package
     * list.
     */
    fun install(
        packages: List<String>,
        callback: IResponseCallback<InstallationResponse, InstallationError, InstallationProgress>? = null,
        metadata: Bundle = Bundle(),
        options: Bundle = Bundle(),
    )

    /**
     * Takes no callback, so this call itself reports no outcome.
     */
    fun cancelTask(taskId: String, metadata: Bundle)

    /**
     * Unlike getApplicationDetails and getApplications, this has no default arguments, so callers
     * must pass every parameter, including a possibly null callback.
     */
    fun getTaskInfo(
        taskId: String,
        extras: Bundle,
        callback: IResponseCallback<TaskInfoResponse, Error, Progress>?,
    )

    fun getApplicationDetails(
        packageName: String,
        callback: IResponseCallback<AppDetailsResponse, Error, Progress>? = null,
        extras: Bundle = Bundle(),
        options: Bundle = Bundle()
    )

    fun getApplications(
        callback: IResponseCallback<AppListResponse, Error, Progress>? = null,
        extras: Bundle = Bundle(),
        options: Bundle = Bundle()
    )

    /**
     * Also has no defaults, so extras and options must be given explicitly.
     */
    fun getInventory(
        callback: IResponseCallback<AppsPackagesResponse, Error, Progress>?,
        extras: Bundle,
        options: Bundle
    )

    fun isConnected(): Boolean

    fun performAction(
        packageName: String,
        actionName: String,
        extras: Bundle,
        callback: IResponseCallback<PerformActionResponse, Error, Progress>?
    )

    fun version(): String?

    object JsonConverter {
        /**
         * Builds an instance of [clazz] through its primary constructor, reading each
         * parameter from the JSON key given by [JsonField] or by the property name.
         */
        @Suppress("UNCHECKED_CAST")
        @Throws(JSONException::class)
        fun <V : Any> fromJson(json: String, clazz: KClass<V>): V {
            // Malformed text throws JSONException here, which the @Throws declaration passes on to
            // the caller.
            val jsonObject = JSONObject(json)
            val props = clazz.memberProperties
            val constructor = clazz.primaryConstructor
            val constructorValues = constructor?.parameters?.map { param ->
                val kProp = props.single { it.name == param.name }
                // The annotation is read from the backing field; a property without one, or
                // without an annotation, falls back to its own name as the key.
                val jsonField = kProp.javaField?.annotations
                    ?.filterIsInstance<JsonField>()?.singleOrNull()
                val jsonName = jsonField?.value ?: kProp.name
                // Types are matched by exact KType equality, so a Long or Float property is not
                // matched here and falls to the else branch, where it is treated as a nested
                // object.
                when (kProp.returnType) {
                    // The non-null getters throw JSONException when the key is missing or the
                    // value cannot be coerced, so the whole conversion fails.
                    Boolean::class.createType(nullable = false) -> jsonObject.getBoolean(jsonName)
                    Int::class.createType(nullable = false) -> jsonObject.getInt(jsonName)
                    String::class.createType(nullable = false) -> jsonObject.getString(jsonName)
                    Double::class.createType(nullable = false) -> jsonObject.getDouble(jsonName)
                    // isNull is true both for a missing key and for JSON null, so each nullable
                    // getter gives null in either case.
                    String::class.createType().withNullability(true) -> jsonObject.getStringOrNull(
                        jsonName
                    )
                    Int::class.createType().withNullability(true) -> jsonObject.getIntOrNull(
                        jsonName
                    )
                    Double::class.createType().withNullability(true) -> jsonObject.getDoubleOrNull(
                        jsonName
                    )
                    Boolean::class.createType().withNullability(true) -> jsonObject.getBooleanOrNull(
                        jsonName
                    )
                    else -> {
                        // This holds when the property's erased class is List or one of its
                        // supertypes, such as Collection.
                        if (kProp.returnType.jvmErasure.java.isAssignableFrom(List::class.java)) {
                            // A getter whose generic type is not parameterized yields null for the
                            // property.
                            val listJavaType = kProp.javaGetter?.genericReturnType
                            if (listJavaType is ParameterizedType) {
                                // The last type argument is taken as the element class and must be
                                // a plain class for this cast to succeed.
                                val genericClass = listJavaType.actualTypeArguments.last() as Class<*>
                                when {
                                    // This branch is checked before the Integer branch, so an
                                    // element type that is a supertype of String, such as Any, is
                                    // read as strings.
                                    genericClass.isAssignableFrom(String::class.java) -> {
                                        jsonObject.getStringArrayOrNull(jsonName)
                                    }

                                    // javaObjectType is java.lang.Integer, the boxed class that
                                    // appears in generic arguments.
                                    genericClass.isAssignableFrom(Int::class.javaObjectType) -> {
                                        jsonObject.getIntArrayOrNull(jsonName)
                                    }

                                    else -> {
                                        // Every array entry must be a JSON object, since
                                        // getJSONObject throws otherwise. Each entry is
                                        // re-serialized and converted recursively into the element
                                        // class.
                                        val list = arrayListOf<Any>()
                                        // If the key is missing or holds a non-array, optJSONArray
                                        // gives null, so the property receives null rather than an
                                        // empty list.
                                        jsonObject.optJSONArray(jsonName)?.let { array ->
                                            for (i in 0 until array.length()) {
                                                val objectString = array.getJSONObject(i).toString()
                                                val converted = fromJson(
                                                    objectString,
                                                    genericClass.kotlin
                                                )
                                                list.add(converted)
                                            }
                                            list
                                        }
                                    }
                                }
                            } else {
                                null
                            }
                        } else {
                            // A missing key or JSON null gives null. Otherwise the object is
                            // converted recursively into the erased class of the property type.
                            if (jsonObject.isNull(jsonName))
                                null
                            else
                                fromJson(
                                    jsonObject.getJSONObject(
                                        jsonName
                                    ).toString(), kProp.returnType.jvmErasure
                                )
                        }
                    }
                }
            }
            // Without a primary constructor the result is null.
            return clazz.primaryConstructor?.call(*constructorValues.orEmpty().toTypedArray()) as V
        }

        /**
         * Writes every member property of [obj] into a [JSONObject], using the [JsonField]
         * name when present. List properties without a resolvable element type are skipped.
         */
        @Throws(JSONException::class)
        fun <V : Any> toJson(obj: V, clazz: KClass<*>): JSONObject {
            val jsonObject = JSONObject()
            val props = clazz.memberProperties
            props.forEach {
                // Reads the property's current value by reflection.
                val value = it.call(obj)
                val jsonField = it.javaField?.annotations
                    ?.filterIsInstance<JsonField>()?.singleOrNull()
                val jsonName = jsonField?.value ?: it.name
                // This is the same exact-type set that fromJson matches, so both directions agree
                // on which values are written and read directly.
                val isPrimitive =
                    it.returnType == Boolean::class.createType(nullable = false) ||
                            it.returnType == Int::class.createType(nullable = false) ||
                            it.returnType == String::class.createType(nullable = false) ||
                            it.returnType == Double::class.createType(nullable = false) ||
                            it.returnType == Boolean::class.createType().withNullability(true) ||
                            it.returnType == String::class.createType().withNullability(true) ||
                            it.returnType == Int::class.createType().withNullability(true) ||
                            it.returnType == Double::class.createType().withNullability(true)
                // Values of these types go straight into put at the end. A nullable value holding
                // null removes the key there, and fromJson reads the missing key back as null
                // through isNull.
                if (!isPrimitive) {
                    // Lists are written as JSON arrays, with nested items converted. A property that holds
                    // null drops the key, because org.json removes a key when null is put.
                    if (it.returnType.jvmErasure.java.isAssignableFrom(List::class.java)) {
                        ((it.javaGetter?.genericReturnType) as? ParameterizedType)?.let { listJavaType ->
                            val genericClass = listJavaType.actualTypeArguments.last() as Class<*>
                            // String and Int lists are copied into a JSONArray as they are. Other
                            // lists have each non-null item converted to a JSONObject, while null
                            // items stay null in the array.
                            jsonObject.put(
                                jsonName,
                                when {
                                    genericClass.isAssignableFrom(String::class.java) ||
                                        genericClass.isAssignableFrom(Int::class.javaObjectType) -> (value as List<*>?)?.let { v -> JSONArray(v) }
                                    else -> (value as List<*>?)?.let { v ->
                                        JSONArray(v.map { item -> item?.let { i -> toJson(i, genericClass.kotlin) } })
                                    }
                                }
                            )
                        }
                    } else {
                        // Unlike the list and primitive branches, a null nested object is written
                        // as JSONObject.NULL, so the key stays present, e.g. {"child":null}.
                        jsonObject.put(
                            jsonName,
                            value?.let { v ->
                                toJson(
                                    v,
                                    it.returnType.jvmErasure
                                )
                            } ?: JSONObject.NULL
                        )
                    }
                } else
                    jsonObject.put(jsonName, value)
            }
            // Properties are visited in the order memberProperties yields them.
            return jsonObject
        }

        fun runOnMainThread(action: () -> Unit) {
            // On the main thread the action runs synchronously before this returns. On any other
            // thread it is queued and runs later.
            if (Looper.myLooper() == Looper.getMainLooper()) action()
            else postToMainThread(action)
        }

        fun postToMainThread(action: () -> Unit) {
            // A fresh Handler bound to the main looper is created on each call. The action runs on
            // a later pass of the main loop, even when the caller is already on the main thread.
            Handler(Looper.getMainLooper()).post { invokeAction(action) }
        }

        private fun invokeAction(action: () -> Unit) {
            action.invoke()
        }

        /**
         * Runs [command], falling back to [default] when it returns null or throws one of the
         * expected service exceptions; other exceptions are rethrown.
         */
        @Suppress("SwallowedException")
        fun <R> safeCall(default: R, logger: Logger?, command: () -> R): R = try {
            // A null result is replaced by default, so for a nullable R a caller cannot tell a
            // null result from the fallback.
            command() ?: default
        } catch (e: Throwable) {
            when {
                // Only these exception types are swallowed. Any other throwable, including Errors
                // and unrelated runtime exceptions, propagates unchanged.
                !(e is SecurityException
                            || e is BadParcelableException
                            || e is IllegalArgumentException
                            || e is NullPointerException
                            || e is IllegalStateException
                            || e is NetworkOnMainThreadException
                            || e is UnsupportedOperationException
                            || e is RemoteException) -> throw e

                // This branch is reached only by an IgniteServiceSdkException that is also one of
                // the listed types, and such an exception is rethrown rather than swallowed.
                e is IgniteServiceSdkException -> throw e
                else -> logger?.error(e) ?: Log.e("[Ignite Services SDK]", "logger exception", e)
            }
            // After a swallowed exception has been logged, to the logger when one is given and
            // otherwise to Android's Log, the default is returned.
            default
        }

        // getString throws JSONException for entries that cannot be read as strings, which aborts
        // the whole list.
        fun JSONArray.toStringList(): List<String> {
            val list = mutableListOf<String>()
            for (i in 0 until this.length()) {
                list.add(this.getString(i))
            }
            return list
        }

        // For {"a":null} or a missing "a", these getters return null. For {"a":"x"},
        // getBooleanOrNull and getIntOrNull throw, because the value cannot be coerced.
        fun JSONObject.getBooleanOrNull(key: String) =
            if (!this.isNull(key)) this.getBoolean(key) else null

        fun JSONObject.getIntOrNull(key: String) =
            if (!this.isNull(key)) this.getInt(key) else null

        fun JSONObject.getStringListOrNull(key: String) =
            if (!this.isNull(key)) this.getJSONArray(key).toStringList() else null

        fun JSONObject.getStringOrNull(key: String) =
            if (!this.isNull(key)) this.getString(key) else null

        // A key holding a non-array value throws here, because getJSONArray requires an array.
        fun JSONObject.getStringArrayOrNull(key: String) =
            if (!this.isNull(key)) this.getJSONArray(key).toStringList() else null

        fun JSONObject.getDoubleOrNull(key: String) =
            if (!this.isNull(key)) this.getDouble(key) else null

        // This goes through getIntList, which uses optJSONArray, so a non-array value gives null
        // instead of throwing as the string variant does.
        fun JSONObject.getIntArrayOrNull(key: String) = if (!this.isNull(key)) getIntList(this, key) else null

        // These plain-argument forms delegate to the extension getters and follow the same null
        // rules.
        fun optStringOrNull(json: JSONObject, key: String) = json.getStringOrNull(key)

        fun optIntOrNull(json: JSONObject, key: String) = json.getIntOrNull(key)

        fun optDoubleOrNull(json: JSONObject, key: String) = json.getDoubleOrNull(key)

        fun optBooleanOrNull(json: JSONObject, key: String) = json.getBooleanOrNull(key)

        /** The list getters give null for a missing key or a value that is not an array. */
        fun getStringList(json: JSONObject, key: String) = json.optJSONArray(key)?.toStringList()

        // The list is built eagerly, and getInt throws on any entry that cannot be read as a
        // number.
        fun getIntList(json: JSONObject, key: String) =
            json.optJSONArray(key)?.let { array -> List(array.length()) { array.getInt(it) } }

        fun getDoubleList(json: JSONObject, key: String) =
            json.optJSONArray(key)?.let { array -> List(array.length()) { array.getDouble(it) } }

        fun getBooleanList(json: JSONObject, key: String) =
            json.optJSONArray(key)?.let { array -> List(array.length()) { array.getBoolean(it) } }

        // The JVM name is changed because, without it, this extension would compile to the same
        // signature as fromJson(String, KClass).
        @JvmName("fromJsonString")
        fun <V> String.fromJson(clazz: KClass<out V & Any>): V = fromJson(this, clazz)

        /** Reads the envelope's data object as [V]. */
        inline fun <reified V : Any> Data.getDataAs(): V = fromJson(jsonData, V::class)

        // The executor is created on the first runOnIoThread call and has a single thread, so
        // queued actions run one at a time in submission order. Nothing here shuts it down.
        private val ioExecutor by lazy { Executors.newSingleThreadExecutor() }

        // Returns as soon as the action is queued, and any exception the action throws is raised
        // on the worker thread, not in the caller.
        fun runOnIoThread(action: () -> Unit) = ioExecutor.execute(action)
    }

}
