/*
 * Describes an installation failure as an Error subclass, adding the affected application and
 * optional extra error data.
 */
package com.welsavel.ignite.cl.aidl.client.models.error

import com.welsavel.ignite.cl.aidl.client.models.Application

class InstallationError (
    code: Int,
    message: String?,
    taskId: String? = null,
    partnerMetaData: String? = null,
    var application: Application? = null,
    val errorData: ErrorData? = null
) : com.welsavel.ignite.cl.aidl.client.models.error.Error(code, message, taskId, partnerMetaData) {

    /**
     * Extra error details; invalidInputData defaults to null when not supplied.
     */
    data class ErrorData(
        val invalidInputData: String? = null
    )

}
