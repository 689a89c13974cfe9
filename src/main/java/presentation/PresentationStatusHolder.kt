/*
 * Holds the current AdState, which starts at NotPresenting, logs each change and reports the
 * state's status string.
 */
package presentation

import com.hyprmx.android.sdk.utility.HyprMXLog

internal class PresentationStatusHolder : AdRequestConfig {

    private var adState: AdState = AdState.NotPresenting

    override fun setAdState(adState: AdState) {
        this.adState = adState
        HyprMXLog.d("Ad State set to:  ${adState.presentationStatus}")
    }

    override fun getPresentationStatus(): String = adState.presentationStatus
}
