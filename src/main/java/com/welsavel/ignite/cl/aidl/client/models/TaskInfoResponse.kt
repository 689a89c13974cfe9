/*
 * A Response wrapping a TaskInfo; its own taskId defaults to empty whatever taskInfo.taskId holds.
 */
package com.welsavel.ignite.cl.aidl.client.models

class TaskInfoResponse internal constructor(
        val taskInfo: TaskInfo,
        taskId: String = "",
        partnerMetaData: String? = null
) : Response(taskId, partnerMetaData)
