/*
 * Outcomes of an update attempt; only UpdatedResult carries the new controller.
 */
package app.update

import app.ads.session.HyprMXController

sealed class UpdateResult {
    object SkippedResult : UpdateResult()
    object FailedResult : UpdateResult()
    class UpdatedResult(val hyprMXController: HyprMXController) : UpdateResult()
}
