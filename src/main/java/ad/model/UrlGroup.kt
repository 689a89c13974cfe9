package ad.model

/**
 * A visited url together with its page load scripts.
 *
 * @property url The url that was visited at some point.
 * @property onPageLoadJS A list of the scripts that were executed on page load of [url].
 */
internal class UrlGroup(
    val url: String,
    val onPageLoadJS: List<String>
)
