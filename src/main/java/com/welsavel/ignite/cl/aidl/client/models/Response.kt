/*
 * Base class for responses, with a fixed taskId and a mutable, nullable partnerMetaData.
 */
package com.welsavel.ignite.cl.aidl.client.models

open class Response(val taskId: String, var partnerMetaData: String? = null)
