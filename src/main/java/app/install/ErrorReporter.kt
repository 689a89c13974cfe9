/*
 * Function object that, when invoked, passes its stored error to the callback's onError.
 */
package app.install

import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback
import com.welsavel.ignite.cl.aidl.client.models.error.Error

internal class ErrorReporter(
  private val callback: IResponseCallback<*, Error, *>,
  private val error: Error
) : () -> Unit {
  override fun invoke() {
    callback.onError(error)
  }
}
