/*
 * Saves the photo at an OpenExternalEvent's url through the presenter's view, if present.
 */
package overlay.presenter

internal class SavePhotoLambda(
    private val presenter: HyprMXBrowserPresenter,
    private val event: BrowserEvent,
) {
    suspend operator fun invoke() {
        presenter.view?.savePhoto((event as BrowserEvent.OpenExternalEvent).url)
    }

}
