/*
 * Defines the closed set of banner events. Each one hands its id to BaseEvent and carries string
 * payloads. The factory objects in this package build them behind plain function types.
 */
package banner.presenter

import app.data.BaseEvent

/**
 * Because the class is sealed, a when-expression over these events can cover every case without an
 * else branch.
 */
sealed class BannerEvent(id: String) : BaseEvent(id) {

	data class ShowHyprMXBrowser(val id: String, val baseAdId: String) : BannerEvent(id)

	data class HyprMXBrowserClosed(val id: String) : BannerEvent(id)

	data class ShowNativeBrowser(val id: String, val url: String) : BannerEvent(id)

	data class OpenOutsideApplication(val id: String, val url: String) : BannerEvent(id)

	data class AdClicked(val id: String) : BannerEvent(id)

	data class LoadAdFailure(val id: String, val error: String) : BannerEvent(id)

	data class LoadAdSuccess(val id: String) : BannerEvent(id)

	data class AppJSEvent(val id: String, val method: String, val args: String) : BannerEvent(id)

	data class ShowCalendarEvent(val id: String, val data: String) : BannerEvent(id)

	data class StorePictureEvent(val id: String, val url: String) : BannerEvent(id)

	data class DisplayErrorEvent(val id: String, val message: String) : BannerEvent(id)

	/**
	 * This is one shared instance with no payload. As an object it compares by identity, while the
	 * data classes compare by field values.
	 */
	object EmptyEvent : BannerEvent("")
}
