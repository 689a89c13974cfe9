/*
 * Builds and drives one Open Measurement ad session for a VAST ad. startAdSession turns the ad's
 * verifications into script resources and wraps them, with the partner, JS content and reference
 * data, into a native context. It then creates the session, derives ad and media event objects
 * from it and reports the load with VAST properties. The three nullable fields are filled in that
 * order and stay null if an earlier step fails, so every later step uses safe calls.
 * createVideoEvents reads mediaEvents, so it yields real tracking only when called after
 * startAdSession has succeeded.
 */
package ad.measurement

import android.view.View
import com.hyprmx.android.sdk.assert_.ThreadAssert
import com.hyprmx.android.sdk.utility.HyprMXLog
import com.iab.omid.library.jungroup.adsession.AdEvents
import com.iab.omid.library.jungroup.adsession.AdSession
import com.iab.omid.library.jungroup.adsession.AdSessionConfiguration
import com.iab.omid.library.jungroup.adsession.AdSessionContext
import com.iab.omid.library.jungroup.adsession.AdSessionContextType
import com.iab.omid.library.jungroup.adsession.CreativeType
import com.iab.omid.library.jungroup.adsession.FriendlyObstructionPurpose
import com.iab.omid.library.jungroup.adsession.ImpressionType
import com.iab.omid.library.jungroup.adsession.Owner
import com.iab.omid.library.jungroup.adsession.Partner
import com.iab.omid.library.jungroup.adsession.VerificationScriptResource
import com.iab.omid.library.jungroup.adsession.media.MediaEvents
import com.iab.omid.library.jungroup.adsession.media.Position
import com.iab.omid.library.jungroup.adsession.media.VastProperties
import com.iab.omid.library.jungroup.d.c_2
import java.net.URL
import tracking.VideoEventListener
import vast.VastAd
import vast.VastVerification

class OmAdSession(
    private val omPartner: Partner,
    private val omJSContent: String,
    private val vastAd: VastAd,
    private val customReferenceData: String,
    private val assert: ThreadAssert
) : AdSessionApi {
    /**
     * Set by startAdSession and nulled by clearAdSession. It stays null when omJSContent is empty
     * or when building the session threw.
     */
    private var adSession: AdSession? = null
    /**
     * These two stay null unless a session exists and creating the event objects did not throw.
     */
    private var adEvents: AdEvents? = null
    private var mediaEvents: MediaEvents? = null

    override fun createVideoEvents(videoDuration: Float): VideoEventListener {
        // Captured in a local so that the null check and the constructor argument see the same
        // value.
        val vastVideoEvents = mediaEvents

        return if (vastVideoEvents != null) {
            OmVideoEvents(
                mediaEvents = vastVideoEvents,
                videoDuration = videoDuration
            )
        } else {
            // Reached when startAdSession has not run yet or produced no media events, so callers
            // get tracking that records nothing.
            NoOpVideoEvents()
        }
    }

    override fun startAdSession(adView: View) {
        // The configuration is fixed: a video creative whose impression and video events are both
        // owned natively, with the impression counted when rendering begins and no external
        // wrapper.
        val creativeType = CreativeType.VIDEO
        val impressionOwner = Owner.NATIVE
        val videoEventsOwner = Owner.NATIVE
        val needsExternalWrapper = false
        val impressionType = ImpressionType.BEGIN_TO_RENDER

        val verifications = vastAd.verifications
        // createSessionContext returns null when omJSContent is empty, which is only logged. It
        // throws IllegalArgumentException when customReferenceData is longer than 256 characters;
        // that is caught below, so adSession stays null and the method carries on.
        try {
            createSessionContext(
                verifications = verifications
            )?.let { adSessionContext ->
                adSession = AdSession.createAdSession(
                    AdSessionConfiguration.createAdSessionConfiguration(
                        creativeType,
                        impressionType,
                        impressionOwner,
                        videoEventsOwner,
                        needsExternalWrapper
                    ),
                    adSessionContext
                )
            }?: HyprMXLog.e("OM AdSessionContext is null.")
        } catch (e: IllegalArgumentException) {
            HyprMXLog.e("Error creating or configuring open measurement ad session: ${e.localizedMessage}")
        }

        // Runs whether or not a session was created.
        super.startAdSession(adView)
        adSession?.let { homeAdSession ->
            try {
                // Ad events are created before media events. If the first call throws, mediaEvents
                // is never set and createVideoEvents falls back to no-op tracking.
                adEvents = AdEvents.createAdEvents(homeAdSession)
                mediaEvents = MediaEvents.createMediaEvents(homeAdSession)
            } catch (e: IllegalArgumentException) {
                HyprMXLog.e("Error creating ad or video events with error msg - ${e.localizedMessage}")
            } catch (e: IllegalStateException) {
                HyprMXLog.e("Error creating ad or video events with error msg - ${e.localizedMessage}")
            }
        }
        // Goes through getAdSession, so the call is skipped when no session exists or it has been
        // cleared.
        getAdSession()?.a()

        try {
            // Each signal has its own try block, so a failed load report does not stop the next
            // call on adEvents. This block catches any Exception.
            adEvents?.loaded(buildMediaConfig())
        } catch (e: Exception) {
            HyprMXLog.e("Error signaling ad load event with error msg - ${e.localizedMessage}")
        }

        try {
            adEvents?.a()
        } catch (e: IllegalArgumentException) {
            HyprMXLog.e("Error signaling impression with error msg - ${e.localizedMessage}")
        } catch (e: IllegalStateException) {
            HyprMXLog.e("Error signaling impression with error msg - ${e.localizedMessage}")
        }
    }

    /**
     * Returns null without building anything when omJSContent is empty. Otherwise each resource of
     * each verification becomes one VerificationScriptResource, so a verification with two
     * resources yields two entries that share its vendor key and parameters.
     */
    private fun createSessionContext(verifications: List<VastVerification>) =
        if (omJSContent.isNotEmpty()) {
            val scriptResources = ArrayList<VerificationScriptResource>()
            verifications.forEach { vastAdVerification ->
                vastAdVerification.resources.forEach { externalResource ->
                    try {
                        // When verificationParameters is present, the vendor key and the
                        // parameters are attached. When it is absent, the resource carries only
                        // its URL, with a null vendor key and null parameters.
                        val scriptResource =
                            vastAdVerification.verificationParameters?.let { params ->
                                val vendorKey = vastAdVerification.vendorKey
                                val resourceUrl = URL(externalResource.url)
                                c_2.a(vendorKey, "VendorKey is null or empty")
                                c_2.a(resourceUrl, "ResourceURL is null")
                                c_2.a(params, "VerificationParameters is null or empty")
                                VerificationScriptResource(
                                    vendorKey,
                                    resourceUrl,
                                    params
                                )
                            } ?: URL(externalResource.url).let { resourceUrl ->
                                c_2.a(resourceUrl, "ResourceURL is null")
                                VerificationScriptResource(
                                    null,
                                    resourceUrl,
                                    null
                                )
                            }
                        scriptResources.add(
                            scriptResource
                        )
                    } catch (e: Exception) {
                        // A malformed URL or any other failure drops only this resource, and the
                        // loop moves on to the next one.
                        HyprMXLog.e(
                            "Error converting vast AdVerification to OM VerificationScriptResource - ${e.localizedMessage}"
                        )
                    }
                }
            }

            c_2.a(omPartner, "Partner is null")
            c_2.a(omJSContent as Any, "OM SDK JS script content is null")
            c_2.a(scriptResources, "VerificationScriptResources is null")
            // The limit is on String length: 256 characters passes and 257 throws.
            if (customReferenceData.length > 256) {
                throw IllegalArgumentException("CustomReferenceData is greater than 256 characters")
            }
            // scriptResources may be empty, when there were no verifications or every conversion
            // failed; the context is built anyway.
            AdSessionContext(
                omPartner,
                null,
                omJSContent,
                scriptResources,
                null,
                customReferenceData,
                AdSessionContextType.NATIVE
            )
        } else {
            null
        }

    /**
     * For video ads the videoConfig duration is divided by 1000 and converted to Float, so 30000
     * gives 30.0. Non-video ads pass false and a null duration instead. Both branches pass true as
     * the third argument and a standalone position.
     */
    private fun buildMediaConfig() =
        if (vastAd.isVideo) {
            val videoConfig = vastAd.videoConfig
            VastProperties(
                true,
                (videoConfig.duration / 1000).toFloat(),
                true,
                Position.STANDALONE
            )
        } else {
            VastProperties(
                false,
                null,
                true,
                Position.STANDALONE
            )
        }

    override fun notifyAdLoaded() {
        super.notifyAdLoaded()
    }

    override fun registerAdView(view: View) {
        super.registerAdView(view)
    }

    override fun registerObstruction(
        view: View,
        friendlyObstructionType: FriendlyObstructionPurpose,
        reason: String?
    ) {
        super.registerObstruction(view, friendlyObstructionType)
    }

    override fun endAdSession() {
        super.endAdSession()
    }

    /**
     * The parameter is ignored and the stored session is dropped, so getAdSession returns null
     * afterwards.
     */
    override fun clearAdSession(session: AdSession) {
        adSession = null
    }

    override fun getAdSession() = adSession
}
