/*
 * Logs receipt of a page-ready signal and passes the controller's page identifier to its
 * page-ready handler.
 */
package activity.coroutines

import com.hyprmx.android.sdk.activity.HyprMXBaseViewController
import com.hyprmx.android.sdk.utility.HyprMXLog

internal fun pageReadyJob(viewController: HyprMXBaseViewController){
    HyprMXLog.d("pageReady received")
    viewController.pageReadyHandler.onPageReady(viewController.pageIdentifier)
}
