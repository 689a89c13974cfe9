package ad.model

import java.io.Serializable

/**
 * Holds onto the data for producing a cancellation dialog.
 *
 * @property message [String] is the primary message that will be revealed.
 * @property exitText [String] is the exit message for an exit button.
 * @property continueText [String] is the continue message for the cancel button of a cancellation dialog.
 */
class CancellationDialog(
    val message: String,
    val exitText: String,
    val continueText: String
) : Serializable
