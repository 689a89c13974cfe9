/*
 * One analytics record: a code, package name, version name with a fixed default, and optional
 * error reason.
 */
package com.welsavel.ignite.cl.aidl.internal.models

data class AnalyticsEvent(
    val code: Int,
    val packageName: String,
    val versionName: String = "1.1.0",
    val errorReason: String?
)
