/*
 * Builds a ModuleSet from a version response string. It unwraps the JSON payload through Data,
 * then builds an AIDLVersion by reflection: each primary-constructor argument is read from the
 * JSON, with the reader chosen by the matching property's declared Kotlin type. It then turns the
 * version's feature entries into SdkFeature objects and sets up every module block with the given
 * client, with the auth block also getting the context, callback and credentials. No state is kept
 * between calls.
 */
package app.config.dsl

import android.content.Context
import ignite.client.ApiClient
import com.welsavel.ignite.cl.aidl.internal.models.AIDLVersion
import com.welsavel.ignite.cl.aidl.internal.models.Data
import app.config.dsl.ServiceConnection.JsonConverter
import ignite.session.AppConfig.ConnectCallback
import org.json.JSONException
import org.json.JSONObject
import java.lang.reflect.ParameterizedType
import java.util.ArrayList
import kotlin.reflect.full.createType
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.full.withNullability
import kotlin.reflect.jvm.javaField
import kotlin.reflect.jvm.javaGetter
import kotlin.reflect.jvm.jvmErasure

class VersionParser {

    /**
     * Throws JSONException when the payload is not a JSON object, when a non-null scalar key is
     * missing or has the wrong type, or when AIDLVersion has no primary constructor.
     */
    fun parseVersion(
        api: ApiClient,
        versionResponseString: String,
        context: Context,
        connectCallback: ConnectCallback,
        primaryKey: String?,
        clientSecret: String,
    ): ModuleSet {
        val data = Data.fromJson(versionResponseString).jsonData
        val jsonObject = JSONObject(data)
        val properties = AIDLVersion::class.memberProperties
        val primaryConstructor = AIDLVersion::class.primaryConstructor
        // If AIDLVersion has no primary constructor, this is null, so args is null and the empty
        // array is used.
        val parameterList = primaryConstructor?.parameters
        // Each constructor parameter is read from the JSON key of the matching property
        // (its JsonField name if the backing field has one, else the property name)
        val args = parameterList?.let { params ->
            params.map { param ->
                val property =
                    properties.find { property -> property.name == param.name }
                // If no property shares the parameter's name, the let yields null and that
                // argument is passed as null.
                property?.let { prop ->
                    val jsonValue = prop.javaField?.annotations
                        ?.filterIsInstance<JsonField>()
                        ?.firstOrNull()
                        ?.value ?: prop.name
                    // The branch is chosen by KType equality, so nullable and non-null types never
                    // match each other. For example, a property typed Int? goes to the
                    // optIntOrNull branch, while Int goes to getInt, which throws when the key is
                    // absent.
                    return@map when (prop.returnType) {
                        Boolean::class.createType() -> jsonObject.getBoolean(jsonValue)
                        Int::class.createType() -> jsonObject.getInt(jsonValue)
                        String::class.createType() -> jsonObject.getString(jsonValue)
                        Double::class.createType() -> jsonObject.getDouble(jsonValue)
                        String::class.createType().withNullability(true) -> {
                            JsonConverter.optStringOrNull(jsonObject, jsonValue)
                        }

                        Int::class.createType().withNullability(true) -> {
                            JsonConverter.optIntOrNull(jsonObject, jsonValue)
                        }

                        Double::class.createType().withNullability(true) -> {
                            JsonConverter.optDoubleOrNull(jsonObject, jsonValue)
                        }

                        Boolean::class.createType().withNullability(true) -> {
                            JsonConverter.optBooleanOrNull(jsonObject, jsonValue)
                        }

                        else -> {
                            // The erased JVM class of the declared type decides between the list
                            // path and the single-object path.
                            val clazz = prop.returnType.jvmErasure.java
                            // isAssignableFrom is true for List and also for any supertype of it,
                            // such as Collection or Any, so properties of those types take the
                            // list path too.
                            if (clazz.isAssignableFrom(List::class.java)) {
                                // A list: its element type decides how the items are read
                                prop.javaGetter?.genericReturnType?.let {
                                    if (it is ParameterizedType) {
                                        // Only the first type argument is used, and it must be a
                                        // plain Class, as in List<String> or List<Int>.
                                        val classArgument = it.actualTypeArguments.first() as Class<*>
                                        if (classArgument.isAssignableFrom(String::class.java)) {
                                            JsonConverter.getStringList(jsonObject, jsonValue)
                                        } else if (classArgument.isAssignableFrom(Int::class.javaObjectType)) {
                                            JsonConverter.getIntList(jsonObject, jsonValue)
                                        } else {
                                            val model = mutableListOf<Any?>()
                                            // optJSONArray returns null when the key is missing or
                                            // is not an array, so the let gives a null argument
                                            // rather than an empty list.
                                            val arrayObject = jsonObject.optJSONArray(jsonValue)
                                            arrayObject?.let { jsonArray ->
                                                val count = jsonArray.length()
                                                if (count > 0) {
                                                    (0 until count).forEach { index ->
                                                        model.add(
                                                            JsonConverter.fromJson(
                                                                jsonArray.getJSONObject(
                                                                    index
                                                                ).toString(),
                                                                classArgument.kotlin
                                                            )
                                                        )
                                                    }
                                                }
                                                // An array with zero entries still returns the empty
                                                // list. Each element must be a JSON object, or
                                                // getJSONObject throws.
                                                model
                                            }
                                        }
                                    } else {
                                        // A getter whose return type carries no type arguments
                                        // gives a null list argument.
                                        null
                                    }
                                }
                            } else {
                                // This an individual object
                                if (jsonObject.isNull(jsonValue)) {
                                    null
                                } else {
                                    JsonConverter.fromJson(
                                        jsonObject.getJSONObject(jsonValue).toString(),
                                        prop.returnType.jvmErasure
                                    )
                                }
                            }
                        }
                    }
                }
            }.toTypedArray()
        }

        val emptyArgs = emptyArray<Any>()
        val aidlVersion: AIDLVersion? =
            AIDLVersion::class.primaryConstructor?.call(*(args ?: emptyArgs))
        // The result is null only when there is no primary constructor.
        if (aidlVersion == null) {
            throw JSONException("Unable to parse json")
        }
        // mapNotNull drops every entry whose type is not a known enum name, so the list holds only
        // built features.
        val features: List<SdkFeature?>? = aidlVersion.features?.mapNotNull {
            val featureType = try {
                // valueOf needs an exact, case-sensitive match; for example "feature_a" does not
                // match FEATURE_A and that entry is skipped.
                SdkFeatureType.valueOf(it.type)
            } catch (_: IllegalArgumentException) {
                // If an unknown feature is found, skip it
                null
            }
            if (featureType == null) {
                null
            } else {
                // The when covers every SdkFeatureType constant. Each constructor reference is
                // called with the entry's versionCode and description, so a new enum constant
                // needs its own branch here.
                when (featureType) {
                    SdkFeatureType.FEATURE_A -> ::SdkFeatureA
                    SdkFeatureType.FEATURE_B -> ::SdkFeatureB
                    SdkFeatureType.FEATURE_C -> ::SdkFeatureC
                    SdkFeatureType.FEATURE_D -> ::SdkFeatureD
                    SdkFeatureType.FEATURE_E -> ::SdkFeatureE
                    SdkFeatureType.FEATURE_F -> ::SdkFeatureF
                    SdkFeatureType.FEATURE_G -> ::SdkFeatureG
                    SdkFeatureType.FEATURE_H -> ::SdkFeatureH
                    SdkFeatureType.FEATURE_I -> ::SdkFeatureI
                }.invoke(it.versionCode, it.description)
            }
        }
        // sdkFeatures is assigned only when the version had a features list; otherwise the
        // builder's own value stays in place.
        val moduleSet = moduleSet {
            if (features != null) {
                sdkFeatures = ArrayList(features)
            }
            // The same ApiClient instance is handed to every module block below.
            service {
                this.api = api
            }
            auth {
                client = api
                this.context = context
                this.connectCallback = connectCallback
                this.primaryKey = primaryKey
                this.clientSecret = clientSecret
            }
            receiver {
                client = api
            }
            overlay {
                client = api
            }
            channel {
                client = api
            }
            storage {
                client = api
            }
            details {
                client = api
            }
            analytics {
                client = api
            }
            action {
                client = api
            }
        }
        return moduleSet
    }
}
