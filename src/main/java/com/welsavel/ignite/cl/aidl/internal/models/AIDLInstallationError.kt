/*
 * Holds an installation error that can name one application or a whole list, and converts it to
 * InstallationError.
 */
package com.welsavel.ignite.cl.aidl.internal.models

import com.welsavel.ignite.cl.aidl.client.models.Application
import com.welsavel.ignite.cl.aidl.client.models.error.InstallationError

class AIDLInstallationError(
    code: Int,
    message: String?,
    taskId: String? = null,
    partnerMetaData: String? = null,
    var application: Application? = null,
    val applicationsList: List<Application>? = null
) : com.welsavel.ignite.cl.aidl.client.models.error.Error(code, message, taskId, partnerMetaData) {


    /**
     * Copies the shared fields and the single application only; applicationsList is not carried
     * over and errorData stays null.
     */
    fun toInstallationError() =
        InstallationError(code, message, taskId, partnerMetaData, application)



}
