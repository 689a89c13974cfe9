/*
 * Represents one named placement that forwards loading, availability checks and showing to a
 * replaceable delegate and reports outcomes to an optional listener. An INVALID type stops loadAd
 * and showAd before they reach the delegate and answers through the listener instead.
 */
package app.placement

import bidding.BidResponseLoader
import com.hyprmx.android.sdk.core.HyprMXErrors
import com.hyprmx.android.sdk.placement.Placement
import com.hyprmx.android.sdk.placement.PlacementListener
import com.hyprmx.android.sdk.placement.PlacementType
import com.hyprmx.android.sdk.utility.HyprMXLog

internal class PlacementImpl(
    var delegate: PlacementDelegate,
    private val placementId: Long,
    override var type: PlacementType,
    override val name: String

) : Placement {

    /**
     * Set only through setPlacementListener, which returns this for chaining; passing null clears
     * it.
     */
    var listener: PlacementListener? = null
        private set

    override fun isAdAvailable(): Boolean {
        return delegate.isAdAvailable(name)
    }

    override fun loadAd() {
        if (type == PlacementType.INVALID) {
            HyprMXLog.e("loadAd was called on an invalid placement!")
            listener?.onAdNotAvailable(this)
        } else {
            delegate.loadAd(name)
        }
    }

    /**
     * Unlike loadAd, the type is not checked here. For an INVALID placement with the no-op
     * delegate the result is false.
     */
    override fun loadAdWithBidResponse(bidResponse: String): Boolean {
        return delegate.loadAdWithBidResponse(name, bidResponse)
    }

    override fun setPlacementListener(placementListener: PlacementListener?): Placement {
        listener = placementListener
        return this
    }

    override fun showAd() {
        // An invalid placement fires started, display-error and then closed with false, in that
        // order, without calling the delegate.
        if (type == PlacementType.INVALID) {
            HyprMXLog.e("showAd called on an invalid placement!")
            listener?.onAdStarted(this)
            listener?.onAdDisplayError(this, HyprMXErrors.PLACEMENT_DOES_NOT_EXIST)
            listener?.onAdClosed(this, false)
        } else {
            delegate.showAd(name)
        }
    }

    interface PlacementDelegate : BidResponseLoader {
        fun loadAd(placementName: String)
        fun isAdAvailable(placementName: String): Boolean
        fun showAd(placementName: String)
    }
}
