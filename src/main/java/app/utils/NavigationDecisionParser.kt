package app.utils

import org.json.JSONException
import org.json.JSONObject

internal object NavigationDecisionParser {
    /**
     * Parses the navigation decision result from the JS
     * @param navigationDecisionResult - The result object as a String
     * @return NavigationResult a result based on the navigation decision
     */
    fun parse(navigationDecisionResult: String): NavigationResult {
        return try {
            val decisionJsonObject = JSONObject(navigationDecisionResult)
            val decision = decisionJsonObject.getString("decision")
            val redirectUrl = decisionJsonObject.getStringOrNull("url")

            return when(decision) {
                "NAVIGATION_BLOCKED" -> NavigationResult.BlockedNavigation
                "NAVIGATION_ALLOWED" -> NavigationResult.AllowedNavigation
                "NAVIGATION_REDIRECTED" -> {
                    if (redirectUrl != null) {
                        NavigationResult.RedirectedNavigation(redirectUrl)
                    } else NavigationResult.AllowedNavigation
                }
                "OPEN_OUTSIDE_APPLICATION" -> NavigationResult.OpenOutsideNavigation
                else -> NavigationResult.AllowedNavigation
            }
        } catch (e: JSONException) {
            NavigationResult.AllowedNavigation
        }
    }
}
