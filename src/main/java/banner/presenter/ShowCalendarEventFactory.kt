/*
 * Wraps an id and raw calendar data string in a ShowCalendarEvent, unparsed.
 */
package banner.presenter

object ShowCalendarEventFactory : (String, String) -> BannerEvent {
	override fun invoke(id: String, calData: String) =
		BannerEvent.ShowCalendarEvent(id, calData)
}
