/*
 * Each function checks a JSON object for one top-level key and, when it is present, passes that
 * entry's fields and the identifier to the supplied constructor. A missing key gives null, so a
 * caller can try the parsers in turn until one matches. Once the key is present, a missing or
 * mistyped nested field makes org.json throw JSONException instead of returning null.
 */
package app.data

import org.json.JSONObject

/**
 * Only the key's presence matters and its value is never read, so {"captureImage": false} still
 * builds an event.
 */
fun <T> parseCaptureImage(
    identifier: String,
    jsonObject: JSONObject,
    constructor: (String) -> T
): T? {
    return if (jsonObject.has("captureImage")) {
        constructor(identifier)
    } else {
        null
    }
}

fun <T> parseCreateCalendarEvent(
    identifier: String,
    jsonObject: JSONObject,
    constructor: (String, String) -> T
): T? {
    return if (jsonObject.has("createCalendarEvent")) {
        // Example: {"createCalendarEvent":{"data":"abc"}} yields constructor(identifier, "abc").
        constructor(
            identifier,
            jsonObject.getJSONObject("createCalendarEvent").getString("data")
        )
    } else {
        null
    }
}

fun <T> parseAppJsEvent(
    identifier: String,
    jsonObject: JSONObject,
    constructor: (String, String, String) -> T
): T? {
    return if (jsonObject.has("appJSEvent")) {
        constructor(
            identifier,
            jsonObject.getJSONObject("appJSEvent").getString("method"),
            jsonObject.getJSONObject("appJSEvent").optString("body", "")
        )
    } else {
        null
    }
}

fun <T> parseDisplayError(
    identifier: String,
    jsonObject: JSONObject,
    constructor: (String, String) -> T
): T? {
    return if (jsonObject.has("onDisplayError")) {
        constructor(
            identifier,
            jsonObject.getJSONObject("onDisplayError").getString("errorMessage")
        )
    } else {
        null
    }
}

fun <T> parsePermissionRequest(
    identifier: String,
    jsonObject: JSONObject,
    constructor: (String, List<String>, Int) -> T
): T? {
    return if (jsonObject.has("permissionRequest")) {
        val permissionsArray = jsonObject
            .getJSONObject("permissionRequest")
            .getJSONArray("permissions")
        val permissions = ArrayList<String>()
        // Copies the elements into a plain list in array order; an empty array gives an empty
        // list.
        for (i in 0 until permissionsArray.length()) {
            permissions.add(permissionsArray.getString(i))
        }
        constructor(
            identifier,
            permissions,
            jsonObject.getJSONObject("permissionRequest").getInt("permissionId")
        )
    } else {
        null
    }
}

fun <T> parseShowHyprMxBrowser(
    identifier: String,
    jsonObject: JSONObject,
    constructor: (String, String) -> T
): T? {
    return if (jsonObject.has("showHyprMXBrowser")) {
        constructor(
            identifier,
            jsonObject.getJSONObject("showHyprMXBrowser").getString("instanceId")
        )
    } else {
        null
    }
}

fun <T> parseShowNativeBrowser(
    identifier: String,
    jsonObject: JSONObject,
    constructor: (String, String) -> T
): T? {
    // Same shape as the next two parsers: only the url string is passed on.
    return if (jsonObject.has("showNativeBrowser")) {
        constructor(
            identifier,
            jsonObject.getJSONObject("showNativeBrowser").getString("url")
        )
    } else {
        null
    }
}

fun <T> parseOpenOutsideApplication(
    identifier: String,
    jsonObject: JSONObject,
    constructor: (String, String) -> T
): T? {
    return if (jsonObject.has("openOutsideApplication")) {
        constructor(
            identifier,
            jsonObject.getJSONObject("openOutsideApplication").getString("url")
        )
    } else {
        null
    }
}

fun <T> parseStorePicture(
    identifier: String,
    jsonObject: JSONObject,
    constructor: (String, String) -> T
): T? {
    return if (jsonObject.has("storePicture")) {
        constructor(
            identifier,
            jsonObject.getJSONObject("storePicture").getString("url")
        )
    } else {
        null
    }
}
