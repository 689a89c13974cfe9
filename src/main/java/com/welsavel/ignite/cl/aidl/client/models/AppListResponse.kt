/*
 * Response wrapping a list of app summaries, with task id and partner metadata passed on to
 * Response.
 */
package com.welsavel.ignite.cl.aidl.client.models

class AppListResponse(
    val appList: List<ApplicationSummary>,
    taskId: String = "",
    partnerMetaData: String? = null,
) : Response(taskId, partnerMetaData)
