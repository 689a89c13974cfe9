/*
 * Turns a JSON ad response into an Ad. A DefaultAd is always built first from the common fields.
 * When the type is "web_traffic" or "mraid", that DefaultAd is wrapped in a richer type that adds
 * the type-specific fields. A malformed or missing cancellation dialog only leaves the dialog
 * null. A JSONException or RuntimeException anywhere else is logged, passed to the AdEventListener
 * and returned as ParseResult.Failure, so callers never see a thrown parse error.
 */
package ad.model

import app.analytics.AdEventListener
import app.utils.optStringOrNull
import app.utils.ParseResult
import app.utils.UrlResolver
import app.seltanex.footer.FooterConfig
import app.seltanex.header.SeltaNexHeader
import com.hyprmx.android.sdk.utility.HyprMXLog
import com.hyprmx.android.sdk.utility.HyprMXProperties
import com.hyprmx.android.sdk.utility.b
import org.json.JSONException
import org.json.JSONObject
import java.io.Serializable

/**
 * Base interface for a network-provided ad
 */
interface Ad : Serializable {
    val id: String
    val type: String
    val catalogFrameUrl: String
    val rewardToken: String?
    val showCloseButton: Boolean
    val initiationTimeout: Int
    val webviewTimeout: Int
    val allowedOrientation: AllowedOrientation
    val cancellationDialog: CancellationDialog?
    val userAgent: String?

    object AdParser {
        /**
         * Creates an [Ad] from a JSON string.
         *
         * @param jsonString The network response string used to create the [Ad] object
         *
         * @return A [ParseResult] holding the generated [Ad] on success, or a failure if parsing failed.
         */
        fun parse(
            jsonString: String,
            validateUrls: Boolean,
            clientErrorController: AdEventListener
        ): ParseResult<Ad> {
            // One try wraps the whole parse, so any failure in a required read ends in one of the
            // two catch branches below and no partial Ad is returned.
            try {
                val jsonAd = JSONObject(jsonString)

                // getString throws JSONException when "id" or "type" is missing, which makes the
                // whole ad fail.
                val adId = jsonAd.getString("id")
                val title = jsonAd.optStringOrNull("title")
                val description = jsonAd.optStringOrNull("description")
                val type = jsonAd.getString("type")
                // UrlResolver receives the embedded player path under HyprMXProperties.baseUrl as
                // its fallback, along with the validateUrls flag and the listener.
                val catalogFrameUrl = UrlResolver.resolveUrl(
                    jsonAd,
                    "catalog_frame_url",
                    "${HyprMXProperties.baseUrl}/embedded_offers/player",
                    validateUrls,
                    clientErrorController
                )
                val rewardToken = jsonAd.optStringOrNull("reward_token")
                // optBoolean yields false when the key is absent.
                val showCloseButton = jsonAd.optBoolean("show_close_button")
                // Falls back to 8 when the key is missing or not numeric; the mraid branch reuses
                // this value as its own default.
                val initiationTimeout = jsonAd.optInt("offer_initiation_timeout_in_seconds", 8)
                // Matching is exact and case-sensitive: a missing key maps to "", and "Portrait"
                // or any other text also becomes ANY.
                val allowedOrientation = when (jsonAd.optString("allowed_orientation", "")) {
                    "portrait" -> AllowedOrientation.PORTRAIT
                    "landscape" -> AllowedOrientation.LANDSCAPE
                    else -> AllowedOrientation.ANY
                }
                // Falls back to 1200 when the key is absent or not numeric.
                val webviewTimeout = jsonAd.optInt("webview_timeout", 1200)

                // The dialog arrives as a JSON document encoded inside a string field, so it is
                // parsed on its own below.
                val cancellationDialogJson = jsonAd.optStringOrNull("cancellation_dialog")
                val cancellationDialogResult: ParseResult<CancellationDialog> =
                    if (cancellationDialogJson.isNullOrEmpty()) {
                        ParseResult.Failure("String is null or empty")
                    } else {
                        // This inner try catches the dialog's JSONException itself, so a bad
                        // dialog such as one missing "exit" drops only the dialog, not the ad.
                        try {
                            val dialogJson = JSONObject(cancellationDialogJson)
                            val messageText = dialogJson.getString("message")
                            val exitText = dialogJson.getString("exit")
                            val continueText = dialogJson.getString("continue")
                            ParseResult.Success(CancellationDialog(messageText, exitText, continueText))
                        } catch (e: JSONException) {
                            ParseResult.Failure("Exception parsing cancellation dialog", cause = e)
                        }
                    }
                // Both Failure cases, a null/empty string or a parse error, become a null dialog.
                val cancellationDialog =
                    (cancellationDialogResult as? ParseResult.Success)?.value
                val userAgent = jsonAd.optStringOrNull("user_agent")

                // Declared var because the type branches below may replace it with a wrapper
                // around this base ad.
                var ad: Ad = DefaultAd(
                    adId,
                    title,
                    description,
                    type,
                    catalogFrameUrl,
                    rewardToken,
                    showCloseButton,
                    initiationTimeout,
                    allowedOrientation,
                    webviewTimeout,
                    cancellationDialog,
                    userAgent
                )

                // Type comparison is exact; every other type value returns the plain DefaultAd.
                if (type == "web_traffic") {
                    // Parse web traffic fields
                    val skipProscenium = jsonAd.optBoolean("skip_proscenium")
                    val skipThankYouScreen = jsonAd.optBoolean("skip_thank_you_screen")

                    val header = SeltaNexHeader.parser.parse(
                        jsonAd.optJSONObject("web_traffic_header")
                    )

                    val footer = FooterConfig.parser.parse(
                        jsonAd.optJSONObject("footer")
                    )
                    // This runs only after both header and footer are parsed: an enabled footer
                    // takes the header's bgColor, and a disabled footer keeps what its parser set.
                    if (footer.enabled) {
                        footer.backgroundColor = header.bgColor
                    }

                    ad = SeltaNexAd(
                        ad,
                        skipProscenium,
                        skipThankYouScreen,
                        header,
                        footer
                    )
                } else if (type == "mraid") {
                    // For mraid, the preload URL falls back to "about:blank" instead of the player
                    // path used for the catalog frame.
                    val preloadPlayerUrl = UrlResolver.resolveUrl(
                        jsonAd,
                        "preload_player_url",
                        "about:blank",
                        validateUrls,
                        clientErrorController
                    )
                    // MRAID timeout defaults to the initiation timeout
                    val preloadedMraidPageReadyTimeout =
                        jsonAd.optInt("preloaded_mraid_page_ready_timeout", initiationTimeout)

                    ad = MraidAd(
                        ad,
                        preloadedMraidPageReadyTimeout,
                        preloadPlayerUrl
                    )
                }

                return ParseResult.Success(ad)
            } catch (e: JSONException) {
                HyprMXLog.e("Exception was thrown parsing Ad: ", e)
                // The error goes to the listener as a JSON parsing failure type, with 2 as the
                // third argument, before the Failure is returned.
                clientErrorController.reportError(
                    ignite.client.HYPRErrorTypeJSONParsingFailure,
                    e.message!!,
                    2
                )
                return ParseResult.Failure("JSON Exception thrown while parsing ad", cause = e)
            } catch (e: RuntimeException) {
                // Any other RuntimeException raised during parsing is also turned into a Failure;
                // its message falls back to toString() when it is null.
                HyprMXLog.e("Exception was thrown parsing Ad: ", e)
                clientErrorController.reportError(
                    ignite.client.HYPRErrorTypeJSONParsingFailure,
                    e.message ?: e.toString(),
                    2
                )
                return ParseResult.Failure("Runtime exception thrown while parsing ad", cause = e)
            }
        }
    }
}
