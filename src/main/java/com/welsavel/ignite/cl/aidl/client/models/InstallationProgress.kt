/*
 * Progress for one task and Application: status defaults to StatusCode.IN_PROGRESS (0), message
 * defaults to null, and value, action and partnerMetaData override Progress.
 */
package com.welsavel.ignite.cl.aidl.client.models

data class InstallationProgress(
        val taskId: String,
        override val value: Double,
        override val action: Int,
        override val partnerMetaData: String?,
        val application: Application,
        val status: Int = StatusCode.IN_PROGRESS,
        val message: String? = null
) : Progress
