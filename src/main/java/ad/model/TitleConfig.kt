package ad.model

/**
 * Holds onto data for a Title with defined configuration.
 *
 * @property title Contains text portion of the title.
 */
class TitleConfig(
    val title: String,
    val titleColor: String,
    val titleSize: Int
)
