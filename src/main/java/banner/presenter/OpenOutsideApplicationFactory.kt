/*
 * Wraps an id and url in an OpenOutsideApplication event, usable as a two-string function.
 */
package banner.presenter

object OpenOutsideApplicationFactory : (String, String) -> BannerEvent {
	override fun invoke(id: String, url: String) = BannerEvent.OpenOutsideApplication(id, url)
}
