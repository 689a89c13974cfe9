/*
 * Does nothing when asked to load or show an ad, and always reports false for availability and
 * bid-response loads.
 */
package app.placement

internal class NoOpPlacementDelegate : PlacementImpl.PlacementDelegate {

    override fun loadAd(placementName: String) {
        // no-op
    }

    override fun loadAdWithBidResponse(placementName: String, bidResponseData: String) = false

    override fun isAdAvailable(placementName: String) = false

    override fun showAd(placementName: String) {
        // no-op
    }
}
