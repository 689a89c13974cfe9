/*
 * Response holding optional app details and summary, either of which may be null; task id and
 * partner metadata go to Response.
 */
package com.welsavel.ignite.cl.aidl.client.models

class AppDetailsResponse(
    val appDetails: ApplicationDetails?,
    val appSummary: ApplicationSummary?,
    taskId: String = "",
    partnerMetaData: String? = null,
) : Response(taskId, partnerMetaData)
