/*
 * Keeps at most one measurement session, for either a native ad view or a web view, plus the
 * script that native sessions need. initialize() loads that script in the background from a cache
 * file or, failing that, from the network, and stores it in omSdkJs. Start, end and obstruction
 * calls assert the main thread and all act on the single adSession field: a start fills it and
 * endSession clears it. With no live session, callers get no-op behaviour rather than errors.
 */
package ad.measurement

import android.content.Context
import android.view.View
import android.webkit.WebView
import app.network.NetworkController
import app.network.NetworkResponse
import com.hyprmx.android.sdk.assert_.ThreadAssert
import com.hyprmx.android.sdk.utility.HyprMXLog
import com.iab.omid.library.jungroup.adsession.g_2
import com.iab.omid.library.jungroup.adsession.j_2
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import vast.VastAd
import video.VideoEventListener

class DefaultOpenMeasurementController(
    private val omPartner: j_2,
    private val networkController: NetworkController,
    private val assert: ThreadAssert,
    private val omSdkUrl: String,
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val ioDispatcher: CoroutineDispatcher
) : CoroutineScope by coroutineScope, AdRenderer {

    /**
     * Holds at most one session; both start methods refuse while it is non-null, so endSession
     * must run before the next ad.
     */
    private var adSession: OmSession? = null
    /**
     * Null until the background load finishes, and stays null if both the cache read and the
     * download fail.
     */
    private var omSdkJs: String? = null

    /**
     * Returns at once because the load runs on the injected scope, so a native start called before
     * it completes returns false.
     */
    fun initialize() {
        launch {
            omSdkJs = fetchOmSdkJSLibrary(context, omSdkUrl)
        }
    }

    // Returns the OM SDK script from the cache directory, downloading and caching it when missing.
    private suspend fun fetchOmSdkJSLibrary(applicationContext: Context, downloadUrl: String): String? =
        withContext(ioDispatcher) {
            // Only the last path segment becomes the cache file name, e.g. "lib/v2/omsdk.js" gives
            // "omsdk.js".
            val fileUrl = downloadUrl.substringAfterLast("/")
            val readFile = openFile(applicationContext, fileUrl)
            // A cache hit skips the network entirely.
            if (readFile.exists()) {
                return@withContext readFile.readText()
            }
            var jsFile: String? = null
            val networkResponse = networkController.get(downloadUrl)
            when (networkResponse) {
                is NetworkResponse.NetworkSuccess -> {
                    jsFile = networkResponse.body
                    putFileToDisk(applicationContext, fileUrl, jsFile as String)
                }
                else -> {
                    // On failure nothing is written and null is returned, so a later initialize()
                    // will try the download again.
                    HyprMXLog.e("Error with network call to fetch OM SDK js library. $downloadUrl")
                }
            }
            jsFile
        }

    private suspend fun openFile(applicationContext: Context, fileUrl: String): File =
        withContext(ioDispatcher) {
            val cacheUrl = "${applicationContext.cacheDir.absolutePath}/hyprmx_omsdk/$fileUrl"
            File(cacheUrl)
        }

    private suspend fun putFileToDisk(applicationContext: Context, fileUrl: String, jsFile: String) =
        withContext(ioDispatcher) {
            val dir = File("${applicationContext.cacheDir.absolutePath}/hyprmx_omsdk/")
            // The whole directory is wiped before writing, so only the most recently downloaded
            // script file is kept.
            if (dir.exists()) {
                HyprMXLog.d("Cleaning cache directory successful = ${dir.deleteRecursively()}")
            }
            dir.mkdir()
            File(dir, fileUrl).writeText(jsFile)
        }

    override fun startNativeSession(adView: View, vastAd: VastAd, customData: String): Boolean {
        assert.runningOnMainThread()
        // Returns false with no side effects when a session is already live or the script is
        // missing or empty.
        if (adSession != null) {
            HyprMXLog.d("Existing Ad Session already exists.")
            return false
        }
        if (omSdkJs.isNullOrEmpty()) {
            HyprMXLog.d("OM JS does not exist or is empty")
            return false
        }

        try {
            // If the constructor succeeds but startSession throws, adSession stays set, so further
            // starts return false until endSession clears it.
            adSession = OmAdSession(omPartner, omSdkJs!!, vastAd, customData, assert)
            adSession?.startSession(adView)
        } catch (e: JSONException) {
            HyprMXLog.d("Error starting native om ad session - ${e.localizedMessage}")
            return false
        }

        return true
    }

    /**
     * Unlike the native path this does not need omSdkJs; errors are only logged, and the caller
     * gets no result.
     */
    override fun startJsSession(sessionData: String, webView: WebView) {
        assert.runningOnMainThread()
        if (adSession != null) {
            HyprMXLog.d("Existing Ad Session already exists.")
            return
        }

        try {
            adSession = JsOmAdSession(omPartner, sessionData)
            adSession?.startSession(webView)
        } catch (e: JSONException) {
            HyprMXLog.d("Error starting js om ad session - ${e.localizedMessage}")
        }
    }

    override fun getVideoEvents(videoDuration: Float): VideoEventListener {
        // Falls back to an empty listener so video code can report events whether or not a session
        // exists; unlike the other session calls, this one has no main-thread check.
        return adSession?.getVideoEvents(videoDuration) ?: NoOpOmSession()
    }

    override fun endSession() {
        assert.runningOnMainThread()
        adSession?.endSession()
        // Cleared even when no session existed, which lets the next start call proceed.
        adSession = null
    }

    override fun removeFriendlyObstruction(friendlyObstruction: View) {
        assert.runningOnMainThread()
        // With no live session this is a no-op; an IllegalArgumentException is logged instead of
        // being thrown to the caller.
        try {
            adSession?.removeFriendlyObstruction(friendlyObstruction)
        } catch (e: IllegalArgumentException) {
            HyprMXLog.e("Error removing registered obstruction with error msg - ${e.localizedMessage}")
        }
    }

    override fun addFriendlyObstruction(friendlyObstruction: View, purpose: g_2, reason: String?) {
        assert.runningOnMainThread()
        // Same no-op and logging rule as removeFriendlyObstruction.
        try {
            adSession?.addFriendlyObstruction(friendlyObstruction, purpose, reason)
        } catch (e: IllegalArgumentException) {
            HyprMXLog.e("Error registering obstruction with error msg - ${e.localizedMessage}")
        }
    }

    override fun removeAllObstructions() {
        assert.runningOnMainThread()
        // Same no-op and logging rule as removeFriendlyObstruction.
        try {
            adSession?.removeAllObstructions()
        } catch (e: IllegalArgumentException) {
            HyprMXLog.e("Error removing all friendly obstruction with error msg - ${e.localizedMessage}")
        }
    }

    /**
     * Every callback is empty, so reporting through it has no effect.
     */
    class NoOpOmSession : VideoEventListener {
        override suspend fun onLoaded() {}

        override suspend fun onStarted() {}

        override suspend fun onFirstQuartile() {}

        override suspend fun onMidpoint() {}

        override suspend fun onThirdQuartile() {}

        override suspend fun onComplete() {}

        override suspend fun onPause() {}

        override suspend fun onResume() {}

        override suspend fun onBufferStart() {}

        override suspend fun onBufferFinish() {}

        override suspend fun onSkipped() {}

        override suspend fun onVolumeChanged() {}

        override suspend fun onPlayerStateChanged() {}

        override suspend fun onAdUserInteraction() {}

        override suspend fun reportDuration(duration: Long) {}
    }
}
