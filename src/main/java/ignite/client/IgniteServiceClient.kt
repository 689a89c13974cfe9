/*
 * Implements IIgniteService by forwarding each call to the wrapped ServiceConnection, which holds
 * all connection state. Install calls first serialize their RequestConfig into a JSON string and
 * store it under "requestConfig" in the metadata Bundle sent with the request. version() fetches a
 * raw payload and builds a Version from it by reflection: readArguments matches constructor
 * parameters to properties, and readValue reads each one from the JSON. If that fails, the same
 * payload is read as an Error and thrown as IgniteServiceSdkException. requestConfigJson does the
 * reverse mapping, from properties to JSON keys.
 */
package ignite.client

import android.os.Bundle
import android.util.Log
import com.welsavel.ignite.cl.aidl.IIgniteService
import com.welsavel.ignite.cl.aidl.client.callbacks.IConnectionCallback
import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback
import com.welsavel.ignite.cl.aidl.client.common.RequestConfig
import com.welsavel.ignite.cl.aidl.client.models.AppDetailsResponse
import com.welsavel.ignite.cl.aidl.client.models.AppListResponse
import com.welsavel.ignite.cl.aidl.client.models.AppsPackagesResponse
import com.welsavel.ignite.cl.aidl.client.models.InstallationProgress
import com.welsavel.ignite.cl.aidl.client.models.InstallationResponse
import com.welsavel.ignite.cl.aidl.client.models.PerformActionResponse
import com.welsavel.ignite.cl.aidl.client.models.Progress
import com.welsavel.ignite.cl.aidl.client.models.TaskInfoResponse
import com.welsavel.ignite.cl.aidl.client.models.Version
import com.welsavel.ignite.cl.aidl.client.models.error.Error
import com.welsavel.ignite.cl.aidl.client.models.error.InstallationError
import com.welsavel.ignite.cl.aidl.exceptions.IgniteServiceSdkException
import com.welsavel.ignite.cl.aidl.internal.models.Data
import java.lang.reflect.ParameterizedType
import kotlin.reflect.KClass
import kotlin.reflect.KParameter
import kotlin.reflect.KProperty1
import kotlin.reflect.full.createType
import kotlin.reflect.full.declaredMemberProperties
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.full.withNullability
import kotlin.reflect.jvm.javaField
import kotlin.reflect.jvm.javaGetter
import kotlin.reflect.jvm.jvmErasure
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import app.config.dsl.JsonField
import app.config.dsl.ServiceConnection
import app.config.dsl.ServiceConnection.JsonConverter

/**
 * The connection is exposed as a JVM field so Java callers can reach it directly; this class keeps
 * no state of its own.
 */
class IgniteServiceClient(@JvmField val connection: ServiceConnection) : IIgniteService {

    override fun cancelTask(taskId: String, metadata: Bundle) {
        connection.cancelTask(taskId, metadata)
    }

    override fun connect(callback: IConnectionCallback) {
        connection.connect(callback)
    }

    /**
     * Logs and returns false instead of throwing, so callers such as version() can return null
     * when the service is not bound.
     */
    fun checkConnected(): Boolean {
        return if (!connection.isConnected()) {
            Log.e("[Ignite Services SDK]", "Ignite Service is not connected")
            false
        } else true
    }

    override fun disconnect(callback: IConnectionCallback?) {
        connection.disconnect(callback)
    }

    override fun getApplicationDetails(
        data: String,
        callback: IResponseCallback<AppDetailsResponse, Error, Progress>?,
    ) {
        connection.getApplicationDetails(data, callback)
    }

    override fun getApplicationDetails(
        data: String,
        callback: IResponseCallback<AppDetailsResponse, Error, Progress>?,
        metadata: Bundle,
    ) {
        connection.getApplicationDetails(data, callback, metadata)
    }

    override fun getApplicationDetails(
        data: String,
        callback: IResponseCallback<AppDetailsResponse, Error, Progress>?,
        metadata: Bundle,
        action: Bundle,
    ) {
        connection.getApplicationDetails(data, callback, metadata, action)
    }

    override fun getApplications(
        callback: IResponseCallback<AppListResponse, Error, Progress>?,
    ) {
        connection.getApplications(callback)
    }

    override fun getApplications(
        callback: IResponseCallback<AppListResponse, Error, Progress>?,
        metadata: Bundle,
    ) {
        connection.getApplications(callback, metadata)
    }

    override fun getApplications(
        callback: IResponseCallback<AppListResponse, Error, Progress>?,
        metadata: Bundle,
        action: Bundle,
    ) {
        connection.getApplications(callback, metadata, action)
    }

    override fun getInventory(
        callback: IResponseCallback<AppsPackagesResponse, Error, Progress>?,
        metadata: Bundle,
        action: Bundle,
    ) {
        connection.getInventory(callback, metadata, action)
    }

    override fun getTaskInfo(
        taskId: String,
        callback: IResponseCallback<TaskInfoResponse, Error, Progress>?,
        metadata: Bundle,
    ) {
        // ServiceConnection takes the metadata before the callback here, which is the reverse of
        // this method's parameter order.
        connection.getTaskInfo(taskId, metadata, callback)
    }

    @Throws(JSONException::class)
    override fun install(
        callback: IResponseCallback<InstallationResponse, InstallationError, InstallationProgress>?,
        metadata: Bundle,
        action: Bundle,
        data: Array<String>,
        config: RequestConfig,
    ) {
        // Writes into the caller's Bundle, replacing any existing "requestConfig" entry; it must
        // run before the call because the same Bundle is passed on.
        metadata.putString("requestConfig", requestConfigJson(config))
        connection.install(
            data.toList(),
            callback,
            metadata,
            action,
        )
    }

    @Throws(JSONException::class)
    override fun install(
        callback: IResponseCallback<InstallationResponse, InstallationError, InstallationProgress>?,
        metadata: Bundle,
        data: Array<String>,
        config: RequestConfig,
    ) {
        metadata.putString("requestConfig", requestConfigJson(config))
        connection.install(
            data.toList(),
            callback,
            metadata,
        )
    }

    @Throws(JSONException::class)
    override fun install(
        callback: IResponseCallback<InstallationResponse, InstallationError, InstallationProgress>?,
        data: Array<String>,
        config: RequestConfig,
    ) {
        // With no caller Bundle, a new one carries only the serialized config.
        connection.install(
            data.toList(),
            callback,
            Bundle().apply { putString("requestConfig", requestConfigJson(config)) },
        )
    }

    @Throws(JSONException::class)
    override fun install(
        data: String,
        callback: IResponseCallback<InstallationResponse, InstallationError, InstallationProgress>?,
        metadata: Bundle,
        action: Bundle,
        config: RequestConfig,
    ) {
        metadata.putString("requestConfig", requestConfigJson(config))
        // A single package string is wrapped in a one-element list so every overload reaches the
        // same list-based install.
        connection.install(
            listOf(data),
            callback,
            metadata,
            action,
        )
    }

    @Throws(JSONException::class)
    override fun install(
        data: String,
        callback: IResponseCallback<InstallationResponse, InstallationError, InstallationProgress>?,
        metadata: Bundle,
        config: RequestConfig,
    ) {
        metadata.putString("requestConfig", requestConfigJson(config))
        connection.install(
            listOf(data),
            callback,
            metadata,
        )
    }

    @Throws(JSONException::class)
    override fun install(
        data: String,
        callback: IResponseCallback<InstallationResponse, InstallationError, InstallationProgress>?,
        config: RequestConfig,
    ) {
        connection.install(
            listOf(data),
            callback,
            Bundle().apply { putString("requestConfig", requestConfigJson(config)) },
        )
    }

    @Throws(JSONException::class)
    override fun install(
        data: String,
        config: RequestConfig,
    ) {
        // The callback argument is skipped by naming metadata, so this install runs with the
        // callback default declared by ServiceConnection.install.
        connection.install(
            listOf(data),
            metadata = Bundle().apply { putString("requestConfig", requestConfigJson(config)) },
        )
    }

    @Throws(JSONException::class)
    override fun install(
        data: Array<String>,
        config: RequestConfig,
    ) {
        connection.install(
            data.toList(),
            metadata = Bundle().apply { putString("requestConfig", requestConfigJson(config)) },
        )
    }

    override fun isConnected(): Boolean {
        return connection.isConnected()
    }

    override fun performAction(
        packageName: String,
        actionType: String,
        metadata: Bundle,
        callback: IResponseCallback<PerformActionResponse, Error, Progress>?,
    ) {
        connection.performAction(packageName, actionType, metadata, callback)
    }

    @Throws(IgniteServiceSdkException::class, JSONException::class)
    override fun version(): Version? {
        // Returns null when not connected, and also when the connection returns no payload.
        if (!checkConnected()) return null

        val version = connection.version() ?: return null
        // The raw payload is parsed into Data, and its jsonData string is what both the Version
        // and the Error parsing read.
        val data = Data.fromJson(version)

        // Any exception from buildVersion leads to the error path, whether it is a missing key, a
        // wrong JSON type or a constructor that rejects a null argument.
        return try {
            buildVersion(data)
        } catch (exception: Exception) {
            // The payload could not be read as a version, so it is read as an error and reported.
            val json = JSONObject(data.jsonData)
            // If the payload cannot be read as an Error either, that JSONException propagates
            // instead of the SDK exception.
            val error = Error::class.memberProperties
                .run {
                    val constructor = Error::class.primaryConstructor ?: throw JSONException("Unable to parse json")
                    val arguments = readArguments(json, this, constructor.parameters)
                    constructor.call(*arguments) ?: throw JSONException("Unable to parse json")
                }
            // The message joins code and message with " - "; for example, code 3 and message
            // "failed" give "3 - failed".
            throw IgniteServiceSdkException("${error.code} - ${error.message}")
        }
    }

    private fun buildVersion(data: Data): Version {
        val json = JSONObject(data.jsonData)
        // Version is built through its primary constructor, so every field must be a constructor
        // parameter to be filled.
        val constructor = Version::class.primaryConstructor ?: throw JSONException("Unable to parse json")
        val arguments = readArguments(json, Version::class.memberProperties, constructor.parameters)
        return constructor.call(*arguments) ?: throw JSONException("Unable to parse json")
    }

    /** Reads one constructor argument per parameter, null where no property of the same name exists. */
    private fun readArguments(
        json: JSONObject,
        members: Iterable<KProperty1<*, *>>,
        parameters: Iterable<KParameter>,
    ): Array<Any?> {
        // Arguments stay in parameter order. For parameters (major, minor) with matching
        // properties, the result is [value of major, value of minor]. A parameter with no property
        // of its name gets null, and constructor.call throws if that parameter is non-nullable.
        return parameters.map { parameter ->
            val member = members.find { it.name == parameter.name }
                ?: return@map null
            readValue(json, member)
        }.toTypedArray()
    }


    /** Reads the value of a property from the json, keyed by its JsonField name or else the property name. */
    private fun readValue(json: JSONObject, member: KProperty1<*, *>): Any? {
        // The annotation is looked up on the backing field. A property annotated
        // JsonField("version_name") is read from key "version_name", and an unannotated property
        // from its own name.
        val key = member.javaField?.annotations?.find { it is JsonField }?.let { (it as JsonField).value }
            ?: member.name

        // Types are compared exactly, so only the four scalar types match here. Non-null ones use
        // get*, which throws JSONException when the key is missing or has the wrong type; nullable
        // ones go through the JsonConverter opt helpers.
        return when (member.returnType) {
            Boolean::class.createType() -> json.getBoolean(key)
            Int::class.createType() -> json.getInt(key)
            String::class.createType() -> json.getString(key)
            Double::class.createType() -> json.getDouble(key)
            String::class.createType().withNullability(true) -> JsonConverter.optStringOrNull(json, key)
            Int::class.createType().withNullability(true) -> JsonConverter.optIntOrNull(json, key)
            Double::class.createType().withNullability(true) -> JsonConverter.optDoubleOrNull(json, key)
            Boolean::class.createType().withNullability(true) -> JsonConverter.optBooleanOrNull(json, key)
            else -> {
                when {
                    // This is true when the property's erased class is List or a supertype of it.
                    member.returnType.jvmErasure.java.isAssignableFrom(List::class.java) -> run {
                        // The element class comes from the Java getter's generic return type; a
                        // getter that is missing or not parameterized yields null for the
                        // property.
                        val parameterType = when (val returnType = member.javaGetter?.genericReturnType) {
                            is ParameterizedType -> returnType.actualTypeArguments.first() as Class<*>
                            else -> return@run null
                        }

                        when {
                            // A List<String> property is filled by JsonConverter.getStringList
                            // from the same key.
                            parameterType.isAssignableFrom(String::class.java) -> JsonConverter.getStringList(json, key)
                            // A List<Int> getter reports java.lang.Integer as its element, so the
                            // boxed class is matched here.
                            parameterType.isAssignableFrom(Int::class.javaObjectType) -> JsonConverter.getIntList(json, key)
                            else -> {
                                // A missing or non-array key gives null. Otherwise each element
                                // must be a JSON object, which getJSONObject enforces, and is
                                // converted to the element class.
                                val jsonArray = json.optJSONArray(key) ?: return@run null
                                val list = mutableListOf<Any?>()
                                for (index in 0 until jsonArray.length()) {
                                    list.add(extractObject(jsonArray.getJSONObject(index).toString(), parameterType.kotlin))
                                }
                                list
                            }
                        }
                    }
                    else -> {
                        // isNull is true both for an absent key and for an explicit JSON null, so
                        // either case yields null.
                        if (!json.isNull(key))
                            extractObject(json.getJSONObject(key).toString(), member.returnType.jvmErasure)
                        else
                            null
                    }
                }
            }
        }
    }


    /**
     * Converts a nested JSON object string to an instance of kClass through JsonConverter.
     */
    private fun extractObject(string: String, kClass: KClass<*>) = JsonConverter.fromJson(string, kClass)


    /** Serializes the declared properties of the config, keyed by their JsonField name or else the property name. */
    private fun requestConfigJson(config: RequestConfig): String {
        return JSONObject().apply {
            // Only properties declared in RequestConfig itself are written; inherited ones are
            // not, and the getter is invoked reflectively on the given config.
            RequestConfig::class.declaredMemberProperties.forEach { declaredProperty ->
                var value: Any? = declaredProperty.call(config)
                val key = declaredProperty.javaField?.annotations?.find { it is JsonField }
                    ?.let { (it as JsonField).value } ?: declaredProperty.name

                // The eight scalar types are written as their plain value. A null scalar reaches
                // put as null, which removes the key rather than writing JSON null.
                when (declaredProperty.returnType) {
                    Boolean::class.createType(),
                    Int::class.createType(),
                    String::class.createType(),
                    Double::class.createType(),
                    Boolean::class.createType().withNullability(true),
                    String::class.createType().withNullability(true),
                    Int::class.createType().withNullability(true),
                    Double::class.createType().withNullability(true),
                    -> Unit
                    else -> {
                        if (declaredProperty.returnType.jvmErasure.java.isAssignableFrom(List::class.java)) {
                            val parameterType = when (val returnType = declaredProperty.javaGetter?.genericReturnType) {
                                is ParameterizedType -> returnType.actualTypeArguments.first() as Class<*>
                                else -> return@forEach
                            }
                            // Lists whose element class is neither String nor Integer are written
                            // as an array with each element converted by JsonConverter.toJson;
                            // null elements become JSONObject.NULL.
                            if (!parameterType.isAssignableFrom(String::class.java) &&
                                !parameterType.isAssignableFrom(Int::class.javaObjectType)
                            ) {
                                // Other lists are written as a JSON array of converted elements.
                                // A null list makes put remove the key.
                                value = (value as List<*>?)?.let { list ->
                                    JSONArray(list.map { element ->
                                        element?.let { JsonConverter.toJson(it, parameterType.kotlin) } ?: JSONObject.NULL
                                    })
                                }
                            } else {
                                // String and Int lists are written as a JSON array as they are.
                                value = (value as List<*>?)?.let { JSONArray(it) }
                            }
                        } else {
                            // Other object types become JSONObject.NULL when null, so their key is
                            // kept with an explicit null, unlike null scalars and lists.
                            value = if (value == null) JSONObject.NULL
                            else JsonConverter.toJson(value, declaredProperty.returnType.jvmErasure)
                        }
                    }
                }

                // The key comes from the JsonField annotation or else the property name, mirroring
                // readValue, so the service reads the same names that version parsing uses.
                put(key, value)
            }
        }.toString()
    }
}
