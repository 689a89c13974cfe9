/*
 * Unchecked base exception of the SDK, extended by MissingClientIdException.
 */
package com.welsavel.ignite.cl.aidl.exceptions

open class IgniteServiceSdkException(message: String?) : RuntimeException(message)
