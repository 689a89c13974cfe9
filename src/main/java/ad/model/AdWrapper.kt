package ad.model

import app.seltanex.header.SeltaNexHeader
import footer.Footer

/**
 * Wraps an [Ad] together with its skip, close, header and footer settings.
 */
internal class AdWrapper(
    val ad: Ad,
    val skipEnabled: Boolean,
    val closeEnabled: Boolean,
    val seltaNexHeader: SeltaNexHeader,
    val footer: Footer
) : Ad by ad
