/*
 * Turns an optional JSON string into an AdUnitSpec that holds the no-ad message and the user info
 * form settings, using fixed defaults wherever input is missing or malformed. A null string, or
 * any JSONException from the outer parse, gives the all-default spec. That includes invalid JSON
 * and a key whose value is not an object. Otherwise each section is read on its own, and each
 * field falls back through optString and optInt defaults.
 */
package ad.model

import com.hyprmx.android.sdk.utility.HyprMXLog
import footer.Footer
import org.json.JSONException
import org.json.JSONObject

/**
 * The parsed configuration of the no-ad message and the user info form.
 */
internal class AdUnitSpec internal constructor(
    val noAd: TitleConfig,
    val userInfoForm: UserInfoForm
) {

    internal companion object PARSER {
        fun parse(json: String?): AdUnitSpec {
            // Null input skips parsing and returns the same defaults as the error path below.
            if (json == null) {
                return AdUnitSpec(
                    TitleConfig("This ad is not available based on your response. Tap close or the back key to continue.", "#282828", 18),
                    UserInfoForm("", "FFFFFF", 16, Footer.DEFAULT)
                )
            }
            val userInfoForm: UserInfoForm
            val noAd: TitleConfig

            try {
                val response = JSONObject(json)
                // A missing key gives the default form. If the key exists but is not an object,
                // getJSONObject throws outside the inner try, and the outer catch replaces both
                // sections with defaults.
                userInfoForm = if (response.has("user_info_form")) {
                    val uiForm = response.getJSONObject("user_info_form")
                    try {
                        // Missing fields take their own defaults: for example, {"title":"Hi"}
                        // yields title Hi, color FFFFFF, size 16 and whatever Footer.parse returns
                        // for a null object.
                        UserInfoForm(
                            uiForm.optString("title", ""),
                            uiForm.optString("title_color", "FFFFFF"),
                            uiForm.optInt("title_size", 16),
                            Footer.parse(uiForm.optJSONObject("footer"))
                        )
                    } catch (e: Exception) {
                        // Any exception while building the form, including one from Footer.parse,
                        // falls back to the whole default form.
                        UserInfoForm("", "FFFFFF", 16, Footer.DEFAULT)
                    }
                } else {
                    UserInfoForm("", "FFFFFF", 16, Footer.DEFAULT)
                }

                noAd = if (response.has("no_ad")) {
                    val noAdObj = response.getJSONObject("no_ad")
                    try {
                        // For example, {"title_size":20} keeps the default message and color
                        // #282828 but uses size 20.
                        TitleConfig(
                            noAdObj.optString(
                                "title",
                                "This ad is not available based on your response. Tap close or the back key to continue."
                            ),
                            noAdObj.optString("title_color", "#282828"),
                            noAdObj.optInt("title_size", 18)
                        )
                    } catch (e: JSONException) {
                        TitleConfig("This ad is not available based on your response. Tap close or the back key to continue.", "#282828", 18)
                    }
                } else {
                    TitleConfig("This ad is not available based on your response. Tap close or the back key to continue.", "#282828", 18)
                }
            } catch (e: JSONException) {
                // Both sections are discarded here, even if one of them parsed before the failure.
                HyprMXLog.e("Exception parsing UI Components")
                return AdUnitSpec(
                    TitleConfig("This ad is not available based on your response. Tap close or the back key to continue.", "#282828", 18),
                    UserInfoForm("", "FFFFFF", 16, Footer.DEFAULT)
                )
            }

            return AdUnitSpec(noAd, userInfoForm)
        }
    }
}
