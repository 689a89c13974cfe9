package ad.model

/**
 * Data class containing the completion data of a trampoline ad.
 *
 * @property completionUrl The completion url.
 * @property viewingId The viewing id of the trampoline ad.
 * @property visitLength The number of seconds that should be spent at each url.
 * @property maxPageLoadWaitSeconds The max number of seconds to wait for each page load.
 * @property urls A list of the visited [UrlGroup]s.
 */
internal class CompletionConfig(
    val completionUrl: String,
    val viewingId: String,
    val visitLength: Int,
    val maxPageLoadWaitSeconds: Int,
    val urls: List<UrlGroup>
)
