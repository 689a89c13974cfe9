/*
 * A Response that carries package strings, with taskId defaulting to empty and partnerMetaData to
 * null, and only internal code can construct it.
 */
package com.welsavel.ignite.cl.aidl.client.models

class AppsPackagesResponse internal constructor(
        val packages: List<String>,
        taskId: String = "",
        partnerMetaData: String? = null
) : Response(taskId, partnerMetaData)
