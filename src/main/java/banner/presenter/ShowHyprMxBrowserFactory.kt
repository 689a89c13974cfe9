/*
 * Wraps an id and base ad id in the browser-showing event, usable as a two-string function.
 */
package banner.presenter

object ShowHyprMxBrowserFactory : (String, String) -> BannerEvent {
	override fun invoke(id: String, baseAdId: String) = BannerEvent.ShowHyprMXBrowser(id, baseAdId)
}
