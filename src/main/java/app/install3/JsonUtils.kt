/*
 * Turns each object of a JSONArray into an ApplicationRequestData by reflection and emits the
 * results as a cold Flow, so nothing is parsed until the flow is collected. For every item, the
 * primary constructor's parameters are matched by name to member properties. The local valueOf
 * reads each property from the JSON under its JsonField name or its property name. Scalars are
 * chosen by exact declared type, lists are read element by element, and other types are handed to
 * JsonConverter.fromJson.
 */
package app.install3

import app.config.dsl.JsonField
import com.welsavel.ignite.cl.aidl.client.models.ApplicationRequestData
import java.lang.reflect.ParameterizedType
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1
import kotlin.reflect.full.createType
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.full.withNullability
import kotlin.reflect.jvm.javaField
import kotlin.reflect.jvm.javaGetter
import kotlin.reflect.jvm.jvmErasure
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import app.config.dsl.ServiceConnection.JsonConverter

/**
 * Parses [ApplicationRequestData] objects from the items of this [JSONArray]
 */
internal fun JSONArray.fromJsonArray(): Flow<ApplicationRequestData> =
    flow {
        val common = this@fromJsonArray
        val length = common.length()
        // An empty array emits nothing and completes.
        if (length > 0) {
            fun valueOf(json: JSONObject, member: KProperty1<ApplicationRequestData, *>): Any? {
                // The JSON key comes from a JsonField annotation on the backing field; properties
                // without one, or without a backing field, use their Kotlin name.
                val jsonName = member.javaField
                    ?.annotations
                    ?.filterIsInstance<JsonField>()
                    ?.firstOrNull()
                    ?.value
                    ?: member.name
                // Matching is on the exact KType. Non-null String, Int, Double and Boolean use the
                // strict getters, which throw JSONException when the key is missing or the value
                // cannot be coerced; the nullable variants go through the opt helpers instead.
                return when (member.returnType) {
                    Boolean::class.createType() -> json.getBoolean(jsonName)
                    Int::class.createType() -> json.getInt(jsonName)
                    String::class.createType() -> json.getString(jsonName)
                    Double::class.createType() -> json.getDouble(jsonName)
                    String::class.createType().withNullability(
                        true
                    ) -> JsonConverter.optStringOrNull(json, jsonName)

                    Int::class.createType().withNullability(
                        true
                    ) -> JsonConverter.optIntOrNull(json, jsonName)

                    Double::class.createType().withNullability(
                        true
                    ) -> JsonConverter.optDoubleOrNull(json, jsonName)

                    Boolean::class.createType().withNullability(
                        true
                    ) -> JsonConverter.optBooleanOrNull(json, jsonName)

                    else -> {
                        when {
                            // True for List and also for its supertypes, so a Collection<String>
                            // property is read as a list too.
                            member.returnType.jvmErasure.java
                                .isAssignableFrom(List::class.java) -> {
                                val member1 = member.javaGetter?.genericReturnType
                                if (member1 is ParameterizedType) {
                                    // Only the first type argument is used, and it must be a plain
                                    // class, as in List<String>.
                                    val subType = member1.actualTypeArguments.first() as Class<*>
                                    when {
                                        // isAssignableFrom also accepts supertypes of String here,
                                        // such as CharSequence.
                                        subType.isAssignableFrom(String::class.java) ->
                                            JsonConverter.getStringList(json, jsonName)

                                        // Int list elements are matched against the boxed Integer
                                        // class.
                                        subType.isAssignableFrom(Int::class.javaObjectType) ->
                                            JsonConverter.getIntList(json, jsonName)

                                        else -> {
                                            val list = ArrayList<Any>()
                                            // A missing key or a non-array value gives null from
                                            // optJSONArray, so the property is passed as null
                                            // rather than an empty list.
                                            val data = json.optJSONArray(jsonName)
                                            data?.let {
                                                for (i in 0 until data.length()) {
                                                    fun <C : Any> typeCast(klass: KClass<C>): C {
                                                        // Each element must be a JSON object; it is turned
                                                        // back into text and converted to the element class
                                                        // by JsonConverter.
                                                        val json1 = JsonConverter.fromJson(
                                                            data.getJSONObject(i).toString(),
                                                            klass
                                                        )
                                                        @Suppress("UNCHECKED_CAST")
                                                        return json1 as C
                                                    }

                                                    list.add(typeCast(subType.kotlin))
                                                }
                                                list
                                            }
                                        }
                                    }
                                } else {
                                    null
                                }
                            }

                            else -> {
                                // isNull is true both for an absent key and for JSON null, and
                                // either gives null. Any other value must be a JSON object, so a
                                // type not matched above, such as Long read from a number, throws
                                // JSONException.
                                if (!json.isNull(jsonName)) {
                                    JsonConverter.fromJson(
                                        json.getJSONObject(jsonName).toString(),
                                        member.returnType.jvmErasure
                                    )
                                } else {
                                    null
                                }
                            }
                        }
                    }
                }
            }

            for (i in 0 until length) {
                // Copying the item through its text gives valueOf a separate JSONObject to read
                // from.
                val json = JSONObject(common.getJSONObject(i).toString())
                val props =
                    ApplicationRequestData::class.memberProperties
                val constructor =
                    ApplicationRequestData::class.primaryConstructor
                val params = constructor?.parameters?.map {
                    // A constructor parameter with no same-named property becomes a null argument.
                    val property = props
                        .firstOrNull { prop -> prop.name == it.name }
                    property?.let { prop ->
                        valueOf(json, prop)
                    }
                }
                // Arguments are passed by position in parameter order. A class without a primary
                // constructor throws JSONException here, while a wrong type or a null for a
                // non-null parameter fails inside call.
                val result = constructor?.call(
                    *(params?.toTypedArray() ?: arrayOf())
                ) ?: throw JSONException("Unable to parse json")
                // Each object is emitted as soon as it is built, so an exception on a later item
                // stops the flow after the earlier items were delivered.
                emit(result)
            }
        }
    }
