/*
 * Video download setting: a flag, or a flag with a duration.
 */
package app.utils

internal sealed class VideoDownloadResult {
    class Enabled(val enabled: Boolean = false) : VideoDownloadResult()
    class Timed(val enabled: Boolean, val durationMillis: Long) : VideoDownloadResult()
}
