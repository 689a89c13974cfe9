/*
 * Same shape as InstallationResponse: a Response carrying an Application, with required taskId and
 * partnerMetaData.
 */
package com.welsavel.ignite.cl.aidl.client.models

class PerformActionResponse internal constructor(
        taskId: String,
        val application: Application,
        partnerMetaData: String?
) : Response(taskId, partnerMetaData)
