/*
 * Ad wrapper that adds a preload player URL and delegates all Ad members to the wrapped ad.
 */
package ad.model

class MraidAd(
    private val ad: Ad,
    preloadedMraidPageReadyTimeout: Int,
    var preloadPlayerUrl: String
) : Ad by ad
