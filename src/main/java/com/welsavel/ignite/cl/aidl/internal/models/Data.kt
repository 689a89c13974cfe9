/*
 * Holds a JSON payload as a string with optional partner metadata and task id, built from a JSON
 * envelope by fromJson.
 */
package com.welsavel.ignite.cl.aidl.internal.models

import org.json.JSONException
import org.json.JSONObject
import app.config.dsl.ServiceConnection.JsonConverter

data class Data(
    val jsonData: String,
    val partnerMetadata: String? = null,
    val taskId: String? = null,
) {

    companion object {
        /**
         * Throws JSONException when the input is not valid JSON or has no "data" object.
         */
        @Throws(JSONException::class)
        fun fromJson(json: String): Data {
            val jsonObject = JSONObject(json)
            val partnerMetadata = JsonConverter.optStringOrNull(jsonObject, "partnerMetadata")
            // The nested object is kept re-serialized as a string, so callers must parse it again.
            val data = jsonObject.getJSONObject("data").toString()
            val pm = JsonConverter.optStringOrNull(jsonObject, "partnerMetadata")
            val taskId = JsonConverter.optStringOrNull(jsonObject, "taskId")

            return Data(data, pm, taskId)
        }
    }
}
