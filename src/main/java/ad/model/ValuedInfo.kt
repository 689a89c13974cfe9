package ad.model

/**
 * Pairing of a [RequiredInfo] with the values given for that info.
 */
internal class ValuedInfo(
    val requiredInfo: RequiredInfo,
    val values: List<KeyValue>
) : RequiredInfo by requiredInfo
