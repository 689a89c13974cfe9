package com.welsavel.ignite.cl.aidl.client.models.error

import app.config.dsl.ServiceConnection.JsonConverter

/**
 * Error reported to a callback. The property names are the JSON keys the service uses.
 */
open class Error(
    val code: Int,
    val message: String?,
    var taskId: String?,
    val partnerMetaData: String?,
) {
    /**
     * Passes the runtime class, not Error, to the converter.
     */
    fun toJson(): String = JsonConverter.toJson(this, this::class).toString()
}
