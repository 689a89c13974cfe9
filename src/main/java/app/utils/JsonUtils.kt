package app.utils

import org.json.JSONException
import org.json.JSONObject

/**
 * Utility function that will look up a key like [JSONObject.getString] but return null
 * instead of throwing if the value is null.
 *
 * @param key A key string to look for in this object.
 * @return A string which corresponds to [key] if not null, otherwise returns null.
 * @throws JSONException Any field other than `null` that exists and cannot be coerced to [String]
 */
@Throws(JSONException::class)
internal fun JSONObject.getStringOrNull(key: String): String? {
    // isNull is true for a missing key as well as for JSON null, so neither case throws. For
    // example, {"a":null} gives null for "a".
    return if (isNull(key)) {
        null
    } else {
        getString(key)
    }
}
