/*
 * Singleton function object whose invoke does nothing, for steps needing no action.
 */
package app.install

internal object NoOpAction : () -> Unit {
  override fun invoke() {
  }
}
