/*
 * A task snapshot whose fields map to JsonField keys; only taskId and status are required, and
 * application, progressValue and partnerMetadata default to null.
 */
package com.welsavel.ignite.cl.aidl.client.models

import app.config.dsl.JsonField

data class TaskInfo(
        @JsonField("taskId")
        val taskId: String,
        @JsonField("status")
        val status: Int,
        @JsonField("application")
        val application: Application? = null,
        @JsonField("progressValue")
        val progressValue: Double? = null,
        @JsonField("partnerMetadata")
        val partnerMetadata: String? = null
)
