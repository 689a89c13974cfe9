/*
 * Wraps an id and picture url in a StorePictureEvent, usable as a two-string function.
 */
package banner.presenter

object StorePictureEventFactory : (String, String) -> BannerEvent {
	override fun invoke(id: String, url: String) =
		BannerEvent.StorePictureEvent(id, url)
}
