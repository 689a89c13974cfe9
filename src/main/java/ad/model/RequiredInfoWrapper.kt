/*
 * Passes title and name through from the wrapped RequiredInfo; the parser uses it for Date
 * entries.
 */
package ad.model

class RequiredInfoWrapper(val requiredInfo: RequiredInfo) : RequiredInfo {
    override val title: String
        get() = this.requiredInfo.title

    override val name: String
        get() = this.requiredInfo.name
}
