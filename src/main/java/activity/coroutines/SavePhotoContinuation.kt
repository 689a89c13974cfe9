/*
 * Hands the photo data of a SavePhoto event to savePhoto on the controller's v.
 */
package activity.coroutines

import app.jsinterface.JsInterfaceEvent
import com.hyprmx.android.sdk.activity.HyprMXBaseViewController
import kotlinx.coroutines.CoroutineScope

class SavePhotoContinuation(private val controller: HyprMXBaseViewController, private val event: JsInterfaceEvent) :
    suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // The cast throws ClassCastException if any other kind of JsInterfaceEvent is passed in.
        val savePhotoEvent = (event as JsInterfaceEvent.SavePhoto)
        controller.v.savePhoto(savePhotoEvent.data)
    }
}
