/*
 * Holds the common ad fields read by Ad.AdParser; MraidAd wraps an instance and forwards every Ad
 * member to it.
 */
package ad.model

class DefaultAd(
    override val id: String,
    _title: String?,
    _description: String?,
    override val type: String,
    override val catalogFrameUrl: String,
    override val rewardToken: String?,
    override val showCloseButton: Boolean,
    override val initiationTimeout: Int,
    override val allowedOrientation: AllowedOrientation,
    override val webviewTimeout: Int,
    override val cancellationDialog: CancellationDialog?,
    override val userAgent: String?
) : Ad
