/*
 * Supplies an action that does nothing, which is AuthCallback's default success step.
 */
package ignite.session

import app.functions.Action

internal object NoOpAction : Action {
    override fun invoke() {
    }
}
