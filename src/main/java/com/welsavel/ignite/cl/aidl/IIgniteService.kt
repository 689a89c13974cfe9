/*
 * Declares the client contract for the Ignite service: the connection lifecycle inherited from
 * IgniteConnection, inventory and application queries, actions, task lookup and cancellation,
 * version lookup and package installation. Request methods return nothing, so results arrive only
 * through an optional IResponseCallback typed by success, error and progress models; version is
 * the one method that returns a value, and cancelTask takes no callback. Most methods also take
 * metadata and data Bundles, and overloads drop trailing optional groups.
 */
package com.welsavel.ignite.cl.aidl

import android.os.Bundle

import com.welsavel.ignite.cl.aidl.client.callbacks.IConnectionCallback
import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback
import com.welsavel.ignite.cl.aidl.client.common.RequestConfig
import com.welsavel.ignite.cl.aidl.client.models.AppDetailsResponse
import com.welsavel.ignite.cl.aidl.client.models.AppListResponse
import com.welsavel.ignite.cl.aidl.client.models.AppsPackagesResponse
import com.welsavel.ignite.cl.aidl.client.models.InstallationProgress
import com.welsavel.ignite.cl.aidl.client.models.InstallationResponse
import com.welsavel.ignite.cl.aidl.client.models.PerformActionResponse
import com.welsavel.ignite.cl.aidl.client.models.Progress
import com.welsavel.ignite.cl.aidl.client.models.TaskInfoResponse
import com.welsavel.ignite.cl.aidl.client.models.Version
import com.welsavel.ignite.cl.aidl.client.models.error.Error
import com.welsavel.ignite.cl.aidl.client.models.error.InstallationError
import com.welsavel.ignite.cl.aidl.exceptions.IgniteServiceSdkException

import app.config.dsl.IgniteConnection

import org.json.JSONException

/**
 * AIDL interface for Ignite service.
 */
interface IIgniteService: IgniteConnection {

    override fun connect(callback: IConnectionCallback)

    /**
     * connect requires a callback, while disconnect accepts null, so a caller can disconnect
     * without waiting for any notification.
     */
    override fun disconnect(callback: IConnectionCallback?)

    fun isConnected(): Boolean

    /**
     * Every parameter has a default, so getInventory() is a valid call; each defaulted Bundle() is
     * evaluated anew on every call, so calls never share one instance.
     */
    fun getInventory(
        callback: IResponseCallback<AppsPackagesResponse, Error, Progress>? = null,
        metadata: Bundle = Bundle(),
        data: Bundle = Bundle(),
    )

    /**
     * These three overloads differ only in how many Bundles they declare; Kotlin forbids an
     * overriding function from redeclaring default values, so implementations inherit the defaults
     * written here.
     */
    fun getApplications(
        callback: IResponseCallback<AppListResponse, Error, Progress>? = null,
    )

    fun getApplications(
        callback: IResponseCallback<AppListResponse, Error, Progress>? = null,
        metadata: Bundle = Bundle(),
    )

    fun getApplications(
        callback: IResponseCallback<AppListResponse, Error, Progress>? = null,
        metadata: Bundle = Bundle(),
        data: Bundle = Bundle(),
    )

    /**
     * packageName is the only required argument and comes first, ahead of the optional callback
     * and Bundles.
     */
    fun getApplicationDetails(
        packageName: String,
        callback: IResponseCallback<AppDetailsResponse, Error, Progress>? = null,
    )

    fun getApplicationDetails(
        packageName: String,
        callback: IResponseCallback<AppDetailsResponse, Error, Progress>? = null,
        metadata: Bundle = Bundle(),
    )

    fun getApplicationDetails(
        packageName: String,
        callback: IResponseCallback<AppDetailsResponse, Error, Progress>? = null,
        metadata: Bundle = Bundle(),
        data: Bundle = Bundle(),
    )

    /**
     * The parameter order differs from the query methods: metadata precedes the callback, there is
     * no data Bundle, and actionType is a free-form String.
     */
    fun performAction(
        packageName: String,
        actionType: String,
        metadata: Bundle = Bundle(),
        callback: IResponseCallback<PerformActionResponse, Error, Progress>? = null,
    )

    fun getTaskInfo(
        taskId: String,
        callback: IResponseCallback<TaskInfoResponse, Error, Progress>? = null,
        metadata: Bundle = Bundle(),
    )

    /**
     * No callback is declared, so this interface reports no outcome for a cancellation.
     */
    fun cancelTask(
        taskId: String,
        metadata: Bundle = Bundle(),
    )

    @Throws(IgniteServiceSdkException::class, JSONException::class)
    fun version(): Version?

    @Throws(JSONException::class)
    fun install(
        callback: IResponseCallback<InstallationResponse, InstallationError, InstallationProgress>? = null,
        metadata: Bundle = Bundle(),
        data: Bundle = Bundle(),
        urls: Array<String>,
        config: RequestConfig = RequestConfig(),
    )

    /**
     * The install overloads taking a URL array repeat the same shape with fewer optional groups;
     * RequestConfig defaults to a freshly constructed instance on each call.
     */
    @Throws(JSONException::class)
    fun install(
        callback: IResponseCallback<InstallationResponse, InstallationError, InstallationProgress>? = null,
        metadata: Bundle = Bundle(),
        urls: Array<String>,
        config: RequestConfig = RequestConfig(),
    )

    @Throws(JSONException::class)
    fun install(
        callback: IResponseCallback<InstallationResponse, InstallationError, InstallationProgress>? = null,
        urls: Array<String>,
        config: RequestConfig = RequestConfig(),
    )

    /**
     * Without a callback, this overload gives the caller no way to observe installation progress,
     * success or failure.
     */
    @Throws(JSONException::class)
    fun install(
        urls: Array<String>,
        config: RequestConfig = RequestConfig(),
    )

    /**
     * The single-URL overloads mirror the array ones, with the url moved to the first position.
     */
    @Throws(JSONException::class)
    fun install(
        url: String,
        callback: IResponseCallback<InstallationResponse, InstallationError, InstallationProgress>? = null,
        metadata: Bundle = Bundle(),
        data: Bundle = Bundle(),
        config: RequestConfig = RequestConfig(),
    )

    @Throws(JSONException::class)
    fun install(
        url: String,
        callback: IResponseCallback<InstallationResponse, InstallationError, InstallationProgress>? = null,
        metadata: Bundle = Bundle(),
        config: RequestConfig = RequestConfig(),
    )

    @Throws(JSONException::class)
    fun install(
        url: String,
        callback: IResponseCallback<InstallationResponse, InstallationError, InstallationProgress>? = null,
        config: RequestConfig = RequestConfig(),
    )

    @Throws(JSONException::class)
    fun install(
        url: String,
        config: RequestConfig = RequestConfig(),
    )
}
