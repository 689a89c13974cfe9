/*
 * Parses a JSON string into one of three RequiredInfo implementations, chosen by the "Type" field.
 * Each wraps a RequiredInfoTitle built from "Title" and "Name". The catch handles every Exception,
 * so unknown types, missing keys and bad JSON all come back as a Failure.
 */
package ad.model

import app.utils.ParseResult
import org.json.JSONObject

/**
 * Defines the minimal requirements for required information.
 *
 * @property title A label for the required information group.
 */
interface RequiredInfo {
    val title: String
    val name: String

    enum class RequiredInfoType {
        Date,
        SingleSelectSet,
        NaturalNumber
    }

    object RequiredInfoParser {
        fun parse(jsonString: String): ParseResult<RequiredInfo> {
            return try {
                val json = JSONObject(jsonString)
                // valueOf needs an exact, case-sensitive enum name; "date" or an unknown type
                // throws IllegalArgumentException, which the outer catch turns into a Failure.
                val type = RequiredInfoType.valueOf(json.getString("Type"))

                val requiredInfoResponse: RequiredInfo = when (type) {
                    RequiredInfoType.Date -> {
                        val title = json.getString("Title")
                        val name = json.getString("Name")
                        RequiredInfoWrapper(RequiredInfoTitle(title, name))
                    }

                    RequiredInfoType.SingleSelectSet -> {
                        val title = json.getString("Title")
                        val name = json.getString("Name")
                        val options: ArrayList<SelectOption> = ArrayList<SelectOption>()
                        // A missing "Values" array leaves the option list empty.
                        json.optJSONArray("Values")?.let { valuesJsonArray ->
                            if (valuesJsonArray.length() > 0) {
                                IntRange(0, valuesJsonArray.length() - 1).forEach {
                                    // Each element is converted to text and parsed again, so it
                                    // must be a JSON object; a missing "Label" or "Value" in any
                                    // one element fails the whole parse.
                                    val valueJson = valuesJsonArray.get(it).toString()
                                    val valueObj = JSONObject(valueJson)
                                    val label = valueObj.getString("Label")
                                    val value = valueObj.getString("Value")
                                    options.add(SelectOption(label, value))
                                }
                            }
                        }
                        SingleSelectRequiredInfo(RequiredInfoTitle(title, name), options)
                    }

                    RequiredInfoType.NaturalNumber -> {
                        val title = json.getString("Title")
                        val name = json.getString("Name")

                        // Note the lower-case keys here, unlike "Title" and "Name"; the defaults
                        // are "-", 0 and 199.
                        val hint = json.optString("hint", "-")
                        val minValue = json.optInt("min", 0)
                        val maxValue = json.optInt("max", 199)
                        // The default message uses the bounds already resolved, e.g. with no "min"
                        // or "max" it reads "Please enter a number between 0 and 199."
                        val invalidAnswerMsg: String =
                            json.optString(
                                "invalid_answer_message",
                                "Please enter a number between ${minValue} and ${maxValue}."
                            )

                        NumberRequiredInfo(
                            RequiredInfoTitle(title, name),
                            hint,
                            minValue,
                            maxValue,
                            invalidAnswerMsg
                        )
                    }
                }

                ParseResult.Success(requiredInfoResponse)
            } catch (e: Exception) {
                ParseResult.Failure("Exception parsing required information.", cause = e)
            }
        }
    }
}
