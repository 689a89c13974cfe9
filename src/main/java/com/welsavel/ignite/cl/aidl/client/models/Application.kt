/*
 * Identifies an app by id, uri or package name; each field is optional and defaults to null.
 */
package com.welsavel.ignite.cl.aidl.client.models

data class Application(
    val applicationId: Int? = null,
    val uri: String? = null,
    val packageName: String? = null
)
