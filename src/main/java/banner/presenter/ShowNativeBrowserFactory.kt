/*
 * Wraps an id and url in a ShowNativeBrowser event, usable as a two-string function.
 */
package banner.presenter

object ShowNativeBrowserFactory : (String, String) -> BannerEvent {
	override fun invoke(id: String, url: String) = BannerEvent.ShowNativeBrowser(id, url)
}
