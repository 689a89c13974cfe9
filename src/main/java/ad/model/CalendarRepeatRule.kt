/*
 * Parses a JSON string into a CalendarRepeatRule. Numbers are cut to Short: first truncated to
 * Int, then narrowed to 16 bits. Missing scalar fields become null, or 0 for the interval, and
 * missing day, week and month lists become empty arrays, so only null input or malformed JSON
 * yields a Failure.
 */
package ad.model

import app.utils.optStringOrNull
import app.utils.ParseResult
import com.hyprmx.android.sdk.utility.HyprMXLog
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds onto the data for a single calendar recurrence rule.
 */
class CalendarRepeatRule(
    val frequency: String?,
    val interval: Short,
    val expires: String?,
    val exceptionDates: String?,
    val daysInWeek: ShortArray,
    val daysInMonth: ShortArray,
    val daysInYear: ShortArray,
    val weeksInMonth: ShortArray,
    val monthsInYear: ShortArray
) {
    companion object {
        /**
         * A [CalendarRepeatRuleParser] implementation which allows for the parsing of a [String] to a
         * [CalendarRepeatRule] representation.
         */
        val parser: CalendarRepeatRuleParser = CalendarRepeatRuleParser
    }

    object CalendarRepeatRuleParser {
        fun parse(jsonString: String?): ParseResult<CalendarRepeatRule> {
            // Null input is rejected before any parsing starts.
            if (jsonString == null) { return ParseResult.Failure("Calendar repeat rule JSON is null") }

            try {
                // Malformed JSON throws here and is returned as a Failure by the catch below.
                val repeatRule = JSONObject(jsonString)
                val frequency = repeatRule.optStringOrNull("frequency")
                // optDouble gives NaN for a missing value, and NaN.toInt() is 0; 2.7 becomes 2.
                val interval = repeatRule.optDouble("interval").toInt()
                val expires = repeatRule.optStringOrNull("expires")
                val exceptionDates = repeatRule.optStringOrNull("exceptionDates")
                val daysInWeek = parseShortArray(repeatRule.optJSONArray("daysInWeek"))
                val daysInMonth = parseShortArray(repeatRule.optJSONArray("daysInMonth"))
                val daysInYear = parseShortArray(repeatRule.optJSONArray("daysInYear"))
                val weeksInMonth = parseShortArray(repeatRule.optJSONArray("weeksInMonth"))
                val monthsInYear = parseShortArray(repeatRule.optJSONArray("monthsInYear"))

                // toShort keeps only the low 16 bits, so an interval of 70000 becomes 4464.
                return ParseResult.Success(CalendarRepeatRule(
                    frequency,
                    interval.toShort(),
                    expires,
                    exceptionDates,
                    daysInWeek,
                    daysInMonth,
                    daysInYear,
                    weeksInMonth,
                    monthsInYear
                ))
            } catch (e: JSONException) {
                return ParseResult.Failure("Exception parsing calendar repeat rule.", cause = e)
            }
        }

        /**
         * Turns a JSON array of numbers into a ShortArray, each value cut to Int and then to
         * Short, so 3.9 becomes 3. A null array gives an empty result.
         */
        fun parseShortArray(array: JSONArray?) =
                try {
                    array?.let { jsonArray ->
                        ShortArray(jsonArray.length()).apply {
                            if (this.isNotEmpty()) {
                                IntRange(0, this.size - 1).forEach { this[it] = jsonArray.getDouble(it).toInt().toShort() }
                            }
                        }
                    } ?: ShortArray(0)

                } catch (e: JSONException) {
                    // A single non-numeric element makes the whole array empty instead of failing
                    // the rule.
                    HyprMXLog.e("Exception parsing JSON array")
                    ShortArray(0)
                }
    }
}
