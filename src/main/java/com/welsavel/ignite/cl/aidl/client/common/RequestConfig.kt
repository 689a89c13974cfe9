/*
 * Holds per-request settings; its only setting is a retry policy, which defaults to the builder's
 * defaults.
 */
package com.welsavel.ignite.cl.aidl.client.common

data class RequestConfig(
    val retryPolicy: RetryPolicy = RetryPolicy.Builder().build(),
) {
    companion object {
        const val METADATA_REQUEST_CONFIG_KEY = "requestConfig"
    }
}
