/*
 * Numeric required-info entry with a hint, bounds and error text; title and name are read through
 * from the wrapped RequiredInfo.
 */
package ad.model

class NumberRequiredInfo(
    val requiredInfo: RequiredInfo,
    val hint: String,
    val minValue: Int,
    val maxValue: Int,
    val invalidAnswerMsg: String
) : RequiredInfo {
    override val title: String
        get() {
            return requiredInfo.title
        }

    override val name: String
        get() {
            return requiredInfo.name
        }
}
