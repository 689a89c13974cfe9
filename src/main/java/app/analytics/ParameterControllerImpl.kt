/*
 * Builds ad request parameters as JSON for a JavaScript engine, which reaches this object through
 * the name it is registered under at construction. Some methods return their JSON string directly.
 * Others launch a coroutine and hand back the result by passing a callback expression string to
 * observeValue. Values come from three BaseParameters sources, a per-ad VAST cache, the session
 * mediation config, display metrics, power-save state and connection type.
 */
package app.analytics

import android.annotation.SuppressLint
import android.content.Context
import app.ads.AdRequestHandler
import app.ads.session.DefaultSessionConfig
import app.utils.ConnectionTypeSource
import app.utils.DisplayUtils
import com.hyprmx.android.sdk.annotation.RetainMethodSignature
import data.store.DataStore
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import org.json.JSONObject
import brinotra.BaseParameters
import brinotra.PreloadedVastData
import brinotra.merge

/**
 * Coroutines launched here run in the supplied scope, named for logging, so they are cancelled
 * when that scope is cancelled.
 */
@SuppressLint("AddJavascriptInterface")
class ParameterControllerImpl(
        private val context: Context,
        private val jsEngine: DataStore,
        private val baseParameters: BaseParameters,
        private val vastParameters: BaseParameters,
        private val preloadedMraidParameters: BaseParameters,
        private val preloadedVastCache: PreloadedVastData,
        private val powerSaveModeListener: AdRequestHandler,
        private val connectionInfo: ConnectionTypeSource,
        scope: CoroutineScope
) : ParameterController, CoroutineScope by scope + CoroutineName("ParameterControllerImpl") {

    init {
        // Exposes this controller to the JS engine under the listener name.
        jsEngine.putValue(this, "HYPRRequestParamListener")
    }

    @RetainMethodSignature
    suspend fun getMediationParams(): String {
        // If sessionId, placementId and tokenValue are all null, no "mediator" key is added and
        // the method returns "{}".
        val mediation = JSONObject()
        with(DefaultSessionConfig.DEFAULT_CONFIG.mediation) {
            if (sessionId != null || placementId != null || tokenValue != null) {
                JSONObject().apply {
                    sessionId?.let { put("name", it) }
                    placementId?.let { put("sdk_version", it) }
                    tokenValue?.let { put("adapter_version", it) }
                }.let {
                    mediation.put("mediator", it)
                }
            }
        }
        return mediation.toString()
    }

    @RetainMethodSignature
    suspend fun getUnityParams(): String {
        val mediation = JSONObject()

        with (DefaultSessionConfig.DEFAULT_CONFIG.mediation) {
            // A null clientId leaves the object empty, so the result is "{}".
            clientId?.let { mediation.put("unity_version", it) }
        }

        return mediation.toString()
    }

    @RetainMethodSignature
    suspend fun getBannerParams(adId: String): String {
        // Power-save state and connection type are written into the object returned by
        // getParameters before it is serialized.
        val baseParams = baseParameters.getParameters()
        baseParams.put("low_power_enabled", getIsLowPowerEnabled())
        baseParams.put("connection_type", getConnectionType())

        return baseParams.toString()
    }

    @RetainMethodSignature
    fun getCacheParams(context: String, adId: String?, callback: String) {
        // The caller gets no return value; the result arrives later as "callback('context',
        // {...})", with context inside single quotes and the merged JSON as a bare object literal.
        launch {
            val params = JSONObject()

            val vastParams = getBrinoTra(adId)
            val mraidParams = getMraidParams()

            // VAST parameters are merged first and MRAID parameters second, into one fresh object.
            params.merge(vastParams)
            params.merge(mraidParams)

            println(vastParams.toString())
            println(mraidParams.toString())

            jsEngine.observeValue("$callback('$context', $params)")
        }
    }

    @RetainMethodSignature
    suspend fun getCatalogFrameParams(adId: String) = baseParameters.getParameters().toString()

    @RetainMethodSignature
    fun getConnectionType() = connectionInfo.getConnectionType()

    @RetainMethodSignature
    fun getErrorParams(errorAsString: String, callback: String) {
        launch {
            // JSONObject.quote wraps the error text in double quotes and escapes it, so it reaches
            // the callback as one string literal.
            jsEngine.observeValue("$callback(${JSONObject.quote(errorAsString)}, ${baseParameters.getParameters()})")
        }
    }

    @RetainMethodSignature
    fun getInventoryCheckParams(callback: String, info: String) {
        launch {
            val parameters = baseParameters.getParameters()
            // A null adId makes getBrinoTra return the general VAST parameters, not cached per-ad
            // ones.
            parameters.merge(getBrinoTra(null))
            parameters.merge(getMraidParams())

            "$callback($parameters, $info)".let {
                println(it)
                jsEngine.observeValue(it)
            }
        }
    }

    @RetainMethodSignature
    fun getIsLowPowerEnabled(): Boolean {
        return powerSaveModeListener.isLowPowerEnabled()
    }

    @RetainMethodSignature
    suspend fun getMaxFrameSize(): String {
        val metrics = context.resources.displayMetrics

        // Both sides are converted from pixels to dp, so the frame size is reported in
        // density-independent units.
        val width = DisplayUtils.pxToDp(metrics.widthPixels, context)
        val height = DisplayUtils.pxToDp(metrics.heightPixels, context)

        return JSONObject().apply {
            put("width", width)
            put("height", height)
        }.toString()
    }

    @RetainMethodSignature
    suspend fun getMraidParams(): JSONObject {
        return preloadedMraidParameters.getParameters()
    }

    @RetainMethodSignature
    suspend fun getMraidSupportsString(): String =
        "{\"sms\":true,\"storePicture\":true,\"inlineVideo\":true,\"calendar\":true,\"tel\":true}"

    @RetainMethodSignature
    suspend fun getScreenSize(): String = getMaxFrameSize()

    @RetainMethodSignature
    suspend fun getTrackingParams(): String {
        return baseParameters.getParameters().toString()
    }

    @RetainMethodSignature
    suspend fun getBrinoTra(adId: String?): JSONObject {
        // Both null and "" choose the general VAST parameters; any other adId, such as "abc", is
        // looked up in the preloaded VAST cache.
        return if (adId.isNullOrEmpty()) vastParameters.getParameters()
        else preloadedVastCache.getParametersForAdId(adId)
    }
}
