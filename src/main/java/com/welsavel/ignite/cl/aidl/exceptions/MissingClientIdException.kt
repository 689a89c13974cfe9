package com.welsavel.ignite.cl.aidl.exceptions

/**
 * Thrown when the app's manifest has no com.welsavel.ignite.aidl.CLIENT_ID meta-data.
 */
class MissingClientIdException(message: String?) : IgniteServiceSdkException(message)
