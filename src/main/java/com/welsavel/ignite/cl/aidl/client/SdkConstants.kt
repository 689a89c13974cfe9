/*
 * Holds one compile-time string constant, PARTNER_METADATA_KEY, for shared use across the client
 * package.
 */
package com.welsavel.ignite.cl.aidl.client

object SdkConstants {
    const val PARTNER_METADATA_KEY = "partnerMetadata"
}
