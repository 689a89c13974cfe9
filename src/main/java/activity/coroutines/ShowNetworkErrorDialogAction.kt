/*
 * When invoked, launches in the controller's scope on the main dispatcher, records an
 * ERROR_DIALOG_OK close and then calls the controller's dismissal handler.
 */
package activity.coroutines

import com.hyprmx.android.sdk.activity.HyprMXBaseViewController
import app.functions.Action
import app.analytics.AdClosedEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ShowNetworkErrorDialogAction(private val controller: HyprMXBaseViewController) :
    Action {
    override fun invoke() {
        controller.launch(Dispatchers.Main) {
            controller.adProgressTracking.trackClosed(AdClosedEvent.ERROR_DIALOG_OK)
            controller.onErrorDialogDismissed()
        }
    }
}
