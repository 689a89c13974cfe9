/*
 * Closed set of presentation states, each mapped to the status string reported outward.
 */
package presentation

internal sealed class AdState(open val presentationStatus: String) {

    object Started : AdState("started")
    object Finished : AdState("finished")
    object Proscenium : AdState("proscenium")
    object NotPresenting : AdState("not_presenting")
}
