/*
 * App summary whose properties each carry a JsonField key name. The ids, package name and
 * application name are required, while the description, icon URL and installed flag may be null
 * and default to null.
 */
package com.welsavel.ignite.cl.aidl.client.models

import app.config.dsl.JsonField

data class ApplicationSummary(
    @JsonField("ApplicationId") val applicationId: Int,
    @JsonField("ID") val id: Int,
    @JsonField("APKPackageName") val packageName: String,
    @JsonField("ApplicationName") val applicationName: String,
    @JsonField("ApplicationShortDescription") val applicationShortDescription: String? = null,
    @JsonField("IconUrl") val iconUrl: String? = null,
    @JsonField("IsAppInstalled") val isAppInstalled: Boolean? = null,
)
