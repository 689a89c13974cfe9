/*
 * A Response that carries an Application, with taskId and partnerMetaData required and
 * construction internal only.
 */
package com.welsavel.ignite.cl.aidl.client.models

class InstallationResponse internal constructor(
        taskId: String,
        val application: Application,
        partnerMetaData: String?
) : Response(taskId, partnerMetaData)
