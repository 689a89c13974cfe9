/*
 * Gives the thank-you page eight seconds to load. If loading has not finished by then, it reports
 * an error and exits the ad.
 */
package activity.coroutines

import com.hyprmx.android.sdk.activity.HyprMXVastViewController
import com.hyprmx.android.sdk.utility.ErrorType
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun HyprMXVastViewController.tryLoadingThankYourUrl() {
    delay(8000L)
    // Only progress 100 counts as loaded, so a page at 80 triggers the report and the exit.
    if (currentCoroutineContext().isActive && progressBar.progress != 100) {
        errorReporter.reportError(
            ErrorType.HYPRErrorExitingAd,
            "Error loading the thank you page for vast.",
            2
        )
        exitAdWithError()
    }
}
