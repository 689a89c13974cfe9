/*
 * Supplies an error handler that ignores its error, which is AuthCallback's default failure step.
 */
package ignite.session

import com.welsavel.ignite.cl.aidl.client.models.error.Error

internal object NoOpErrorAction : (Error) -> Unit {
    override fun invoke(error: Error) {
    }
}
