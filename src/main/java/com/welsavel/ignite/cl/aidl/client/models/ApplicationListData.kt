/*
 * Wraps a list of application summaries as a payload object.
 */
package com.welsavel.ignite.cl.aidl.client.models

data class ApplicationListData(
    val applications: List<ApplicationSummary>
)
