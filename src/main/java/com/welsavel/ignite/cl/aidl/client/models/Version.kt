/*
 * Holds sdkVersion and igniteVersion as plain strings, compared by value.
 */
package com.welsavel.ignite.cl.aidl.client.models

data class Version(
        val sdkVersion: String,
        val igniteVersion: String
)
