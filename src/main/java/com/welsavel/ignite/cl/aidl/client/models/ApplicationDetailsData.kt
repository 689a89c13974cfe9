/*
 * Wraps a single non-null ApplicationDetails as a payload object.
 */
package com.welsavel.ignite.cl.aidl.client.models

data class ApplicationDetailsData(
    val applicationDetails: ApplicationDetails
)
