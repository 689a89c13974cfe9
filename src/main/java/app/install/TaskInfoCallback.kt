/*
 * Handles replies to a task-info command: failure data is logged and passed to handleErrorJson,
 * while success data is parsed into a TaskInfo by reflection and delivered. Each
 * primary-constructor parameter of TaskInfo is matched to the same-named property, whose declared
 * type picks a JSONObject getter or a JsonConverter helper. The built TaskInfoResponse goes to
 * deliverResponse with the task callback and command listener held from construction.
 */
package app.install

import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback
import com.welsavel.ignite.cl.aidl.client.models.Progress
import com.welsavel.ignite.cl.aidl.client.models.TaskInfo
import com.welsavel.ignite.cl.aidl.client.models.TaskInfoResponse
import com.welsavel.ignite.cl.aidl.client.models.error.Error
import app.config.dsl.ServiceConnection.JsonConverter
import ignite.command.CommandEvents.CommandCompleteListener
import ignite.logging.Logger2
import app.config.dsl.JsonField
import java.lang.reflect.ParameterizedType
import kotlin.reflect.full.createType
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.jvm.javaField
import kotlin.reflect.jvm.javaGetter
import kotlin.reflect.jvm.jvmErasure
import org.json.JSONException
import org.json.JSONObject

class TaskInfoCallback(
  val logger: Logger2?,
  val commandListener: CommandCompleteListener,
  val taskCallback: IResponseCallback<TaskInfoResponse, Error, Progress>?,
  hasProgress: Boolean
) :
  CommandResponseHandler(hasProgress) {

  /**
   * Null data is passed through too, and handleErrorJson receives the raw string.
   */
  override fun onFailure(data: String?) {
    logger?.debug("Get task info failed with data: $data")
    handleErrorJson(data, commandListener, taskCallback)
  }

  override fun onMessage(data: String?) {
    logger?.debug("Get task info success $data")
    // Null data is ignored: nothing is parsed, delivered or thrown.
    data?.let {
      val jsonObject = JSONObject(it)
      val constructor = TaskInfo::class.primaryConstructor
      val properties = TaskInfo::class.memberProperties

      // Each constructor parameter is read from the JSON key of the property with the same name
      val args = constructor?.parameters?.map { param ->
        val property = properties.find { it.name == param.name } ?: return@map null
        // A JsonField annotation on the backing field overrides the key; otherwise an unannotated
        // property taskId reads key taskId.
        val field = property.javaField
        val annotation = field?.getAnnotation(JsonField::class.java)
        val key = annotation?.value ?: property.name

        // Types match exactly, nullability included: non-null Int uses getInt, which throws on a
        // missing key, while Int? uses the opt helper.
        when (property.returnType) {
          Boolean::class.createType() -> jsonObject.getBoolean(key)
          Int::class.createType() -> jsonObject.getInt(key)
          String::class.createType() -> jsonObject.getString(key)
          Double::class.createType() -> jsonObject.getDouble(key)

          String::class.createType(nullable = true) -> JsonConverter.optStringOrNull(jsonObject, key)
          Int::class.createType(nullable = true) -> JsonConverter.optIntOrNull(jsonObject, key)
          Double::class.createType(nullable = true) -> JsonConverter.optDoubleOrNull(jsonObject, key)
          Boolean::class.createType(nullable = true) -> JsonConverter.optBooleanOrNull(jsonObject, key)

          else -> {
            // True when a List fits the erased property type, so List, Collection or Any
            // properties take this branch.
            if (property.returnType.jvmErasure.java.isAssignableFrom(List::class.java)) {
              val javaMethod = property.javaGetter
              val genericType = javaMethod?.genericReturnType as? ParameterizedType
                ?: return@map null
              // The list element class comes from the getter's generic return type, so List<Int>
              // is matched against the boxed Integer class.
              val listType = genericType.actualTypeArguments.first() as Class<*>
              when {
                listType.isAssignableFrom(String::class.java) -> JsonConverter.getStringList(
                  jsonObject,
                  key
                )
                listType.isAssignableFrom(Int::class.javaObjectType) -> JsonConverter.getIntList(
                  jsonObject,
                  key
                )
                else -> {
                  // A missing or non-array value gives null; each element must be a JSON object,
                  // converted by fromJson to the element class.
                  val array = jsonObject.optJSONArray(key) ?: return@map null
                  val list = arrayListOf<Any?>()
                  for (i in 0 until array.length()) {
                    list.add(JsonConverter.fromJson(array.getJSONObject(i).toString(), listType.kotlin))
                  }
                  list
                }
              }
            } else {
              // Other types are nested objects: a missing key or JSON null gives null, else
              // fromJson converts the object to the erased property type.
              return@map if (jsonObject.isNull(key)) {
                null
              } else {
                JsonConverter.fromJson(
                  jsonObject.getJSONObject(key).toString(),
                  property.returnType.jvmErasure
                )
              }
            }
          }
        }
      }?.toTypedArray()

      // Arguments follow parameter order; a null for a non-null parameter makes call throw.
      val taskInfo = constructor?.call(*(args ?: arrayOf()))

      if (taskInfo != null) {
        val taskInfoResponse =
          TaskInfoResponse(taskInfo, taskInfo.taskId, taskInfo.partnerMetadata)
        deliverResponse(taskInfoResponse, taskCallback, commandListener)
      } else {
        // Reached only when TaskInfo has no primary constructor, as call otherwise returns an
        // instance or throws.
        throw JSONException("Unable to parse json")
      }
    }
  }
}
