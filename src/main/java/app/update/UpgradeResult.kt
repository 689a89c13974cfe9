/*
 * Outcome of a core script upgrade. Only success exposes a value.
 */
package app.update

internal sealed class UpgradeResult {
    class UpgradeSucceeded(val newCoreJS: String): UpgradeResult()
    class UpgradeFailed(error: String): UpgradeResult()
}
