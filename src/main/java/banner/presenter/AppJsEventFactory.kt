/*
 * Builds an AppJSEvent from id, body and args; body becomes its method field.
 */
package banner.presenter

object AppJsEventFactory : (String, String, String) -> BannerEvent {
	override fun invoke(id: String, body: String, args: String) =
		BannerEvent.AppJSEvent(id, body, args)
}
