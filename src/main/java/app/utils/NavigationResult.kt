package app.utils

/**
 * Outcomes of a navigation decision, each with a fixed name string; only the redirect case also
 * carries a URL.
 */
sealed class NavigationResult(val name: String) {
    object AllowedNavigation : NavigationResult("NAVIGATION_ALLOWED")
    object OpenOutsideNavigation : NavigationResult("OPEN_OUTSIDE_APPLICATION")
    object BlockedNavigation : NavigationResult("NAVIGATION_BLOCKED")
    class RedirectedNavigation(val url: String) : NavigationResult("NAVIGATION_REDIRECTED")
}
