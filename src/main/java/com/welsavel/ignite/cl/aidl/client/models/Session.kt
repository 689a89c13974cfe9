package com.welsavel.ignite.cl.aidl.client.models

/**
 * Session granted by the service on authorisation; the token goes with every later request.
 */
data class Session(val token: String)
