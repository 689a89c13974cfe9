/*
 * Wraps an id and error message in a DisplayErrorEvent, usable anywhere a two-string function is
 * expected.
 */
package banner.presenter

object DisplayErrorEventFactory : (String, String) -> BannerEvent {
	override fun invoke(id: String, errorMessage: String) =
		BannerEvent.DisplayErrorEvent(id, errorMessage)
}
