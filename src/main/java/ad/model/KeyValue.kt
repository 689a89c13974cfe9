package ad.model

/**
 * Pairing of a label and the value associated with that label.
 */
internal class KeyValue(
    val label: String,
    val value: String
)
