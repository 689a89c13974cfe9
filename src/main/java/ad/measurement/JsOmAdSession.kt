/*
 * Builds a web-view measurement session from a JSON string. startSession parses sessionData,
 * creates the session object with its configuration, then registers the view and calls the
 * session's a(). Video events are never reported from this class.
 */
package ad.measurement

import android.view.View
import android.webkit.WebView
import app.utils.JsonUtils
import com.hyprmx.android.sdk.utility.HyprMXLog
import com.iab.omid.library.jungroup.adsession.b_2
import com.iab.omid.library.jungroup.adsession.c_2
import com.iab.omid.library.jungroup.adsession.d_2
import com.iab.omid.library.jungroup.adsession.e_2
import com.iab.omid.library.jungroup.adsession.f_2
import com.iab.omid.library.jungroup.adsession.h_2
import com.iab.omid.library.jungroup.adsession.i_2
import com.iab.omid.library.jungroup.adsession.j_2
import org.json.JSONException
import org.json.JSONObject
import video.VideoEventListener

class JsOmAdSession(private val omPartner: j_2, private val sessionData: String) :
    OmSession {
    /**
     * Stays null if creation fails; the shared OmSession defaults then treat every call as a
     * no-op.
     */
    private var session: b_2? = null

    override fun getVideoEvents(videoDuration: Float): VideoEventListener {
        return NoOpVideoEventListener()
    }

    @Throws(JSONException::class)
    override fun startSession(adView: View) {
        // forVideo is required, and getBoolean throws JSONException if it is missing, which
        // reaches the caller; customData is optional.
        val adObject = JSONObject(sessionData)
        val forVideo: Boolean = adObject.getBoolean("forVideo")
        val customData: String? = JsonUtils.getStringOrNull(adObject, "customData")
        val videoEventsOwner: i_2 =
            if (forVideo) i_2.JAVASCRIPT else i_2.NONE
        // The view passed in must be a WebView; any other View fails this cast.
        val webView = adView as WebView
        try {
            com.iab.omid.library.jungroup.d.c_2.a(omPartner, "Partner is null")
            com.iab.omid.library.jungroup.d.c_2.a(webView, "WebView is null")
            // A customData of 257 characters throws here, is caught below, and leaves session
            // null.
            if (customData != null && customData.length > 256) {
                throw IllegalArgumentException("CustomReferenceData is greater than 256 characters")
            }
            val context = d_2(
                omPartner, webView,
                null, null, null, customData, e_2.HTML
            )
            val info = c_2.a(
                f_2.DEFINED_BY_JAVASCRIPT,
                h_2.DEFINED_BY_JAVASCRIPT,
                i_2.JAVASCRIPT,
                videoEventsOwner,
                false
            )
            session = b_2.a(info, context)
        } catch (e: IllegalArgumentException) {
            HyprMXLog.e("Error creating or configuring open measurement ad session: ${e.localizedMessage}")
        }
        // These run even after a caught failure; with session null, registerAdView does nothing
        // and a() is skipped.
        registerAdView(adView)
        session?.a()
    }

    override fun getSession(): b_2? {
        return session
    }

    override fun setSession(value: b_2?) {
        session = null
    }
}
