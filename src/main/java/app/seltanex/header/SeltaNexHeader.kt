/*
 * Builds the header's display settings from a JSON object. `parse` reads each field with strict
 * `org.json` getters, so a missing key or a wrong type throws instead of falling back. Only the
 * spinner tint is read through an optional helper and may end up null. When the whole object is
 * null, `parse` returns a fixed set of defaults instead, including HTML-styled text and colour
 * strings with no leading '#'. The resulting value is Serializable, and the presenter turns its
 * colour strings into colours and its sizes into view constraints.
 */
package app.seltanex.header

import app.utils.JsonUtils
import org.json.JSONObject
import java.io.Serializable

/**
 * Contains all the parameters for a [SeltaNexHeaderView].
 */
data class SeltaNexHeader(
    val bgColor: String,
    val titleText: String,
    val nextButtonText: String,
    val finishButtonText: String,
    val countDownText: String,
    val finishButtonMinWidth: Int,
    val finishButtonMinHeight: Int,
    val nextButtonMinWidth: Int,
    val nextButtonMinHeight: Int,
    val nextButtonColor: String,
    val finishButtonColor: String,
    val pageIndicatorColor: String,
    val pageIndicatorSelectedColor: String,
    val minimumHeaderHeight: Int,
    val closeButtonColor: String,
    val chevronColor: String,
    val spinnerColor: String? // Nullable because it might not exist in a placement.
) : Serializable {

    /**
     * Because the companion is named Parser, callers can reach `parse` as `SeltaNexHeader.parse`
     * or as `SeltaNexHeader.Parser.parse`.
     */
    companion object Parser {
        fun parse(headerJSON: JSONObject?): SeltaNexHeader {
            // The `let` block runs only for a non-null object and always produces a header, so the
            // elvis fallback below is reached only when the argument itself is null.
            return headerJSON?.let {
                val bgColor = headerJSON.getString("header_background_color")
                val titleText = headerJSON.getString("title_text")
                val nextButtonText = headerJSON.getString("next_button_text")
                val finishButtonText = headerJSON.getString("finish_button_text")
                val countDownText = headerJSON.getString("countdown_text")
                // Each size comes from a nested minimum-size object. `getJSONObject` throws if
                // that object is absent, and `getInt` throws if a field cannot be read as a
                // number.
                val finishButtonMinWidth = headerJSON.getJSONObject("finish_button_minimum_size").getInt("width")
                val finishButtonMinHeight = headerJSON.getJSONObject("finish_button_minimum_size").getInt("height")
                val nextButtonMinWidth = headerJSON.getJSONObject("next_button_minimum_size").getInt("width")
                val nextButtonMinHeight = headerJSON.getJSONObject("next_button_minimum_size").getInt("height")
                val nextButtonColor = headerJSON.getString("next_button_color")
                val finishButtonColor = headerJSON.getString("finish_button_color")
                val pageIndicatorColor = headerJSON.getString("page_indicator_color")
                val pageIndicatorSelectedColor = headerJSON.getString("page_indicator_color_selected")
                // No range check is applied here, and the presenter passes this value to the view
                // unchanged.
                val minimumHeaderHeight = headerJSON.getInt("minimum_header_height")
                val closeButtonColor = headerJSON.getString("close_button_color")
                val chevronColor = headerJSON.getString("chevron_color")
                // Only the spinner tint goes through the optional helper, so a missing key does
                // not abort parsing. When the result is null, the presenter uses the view's
                // default spinner.
                val spinnerColor = JsonUtils.getOptionalString(headerJSON, "spinner_tint_color")

                // Arguments are positional and must follow the constructor order exactly. Swapping
                // two adjacent String or Int values would still compile but would fill the wrong
                // fields.
                SeltaNexHeader(
                    bgColor,
                    titleText,
                    nextButtonText,
                    finishButtonText,
                    countDownText,
                    finishButtonMinWidth,
                    finishButtonMinHeight,
                    nextButtonMinWidth,
                    nextButtonMinHeight,
                    nextButtonColor,
                    finishButtonColor,
                    pageIndicatorColor,
                    pageIndicatorSelectedColor,
                    minimumHeaderHeight,
                    closeButtonColor,
                    chevronColor,
                    spinnerColor
                )
            } ?: SeltaNexHeader(
                bgColor = "D9D9D9",
                titleText = "<font color='#3a3a3a'>Some websites</font>",
                nextButtonText = "<font color='#ffffff'>Next</font>",
                finishButtonText = "<font color='#ffffff'>Finish</font>",
                countDownText = "<font color='#5D5D5D'><b>%s</b></font>",
                finishButtonMinWidth = 60,
                finishButtonMinHeight = 20,
                nextButtonMinWidth = 60,
                nextButtonMinHeight = 20,
                nextButtonColor = "527FBD",
                finishButtonColor = "527FBD",
                pageIndicatorColor = "AAAAAA",
                pageIndicatorSelectedColor = "527FBD",
                minimumHeaderHeight = 55,
                closeButtonColor = "5D5D5D",
                chevronColor = "ffffff",
                spinnerColor = "737373")
        }
    }
}
