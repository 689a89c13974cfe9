/*
 * Declares a generic task callback typed by Response, Error and Progress subtypes. onScheduled,
 * onStart and onProgress default to no-ops, while implementers must override onSuccess and
 * onError.
 */
package com.welsavel.ignite.cl.aidl.client.callbacks

import com.welsavel.ignite.cl.aidl.client.models.Progress
import com.welsavel.ignite.cl.aidl.client.models.Response
import com.welsavel.ignite.cl.aidl.client.models.TaskInfo
import com.welsavel.ignite.cl.aidl.client.models.error.Error

interface IResponseCallback<R : Response, E : Error, P : Progress> {
    fun onScheduled(taskInfo: TaskInfo) {}
    fun onStart(taskInfo: TaskInfo) {}
    fun onProgress(progress: P) {}
    fun onSuccess(result: R)
    fun onError(error: E)
}
