/*
 * Builds a SessionResponseCallback that takes a session callback only from a Wrapper, whose
 * listener is always null.
 */
package app.install

import app.install2.BaseRequest

internal class ResponseCallbackFactory {
    fun create(params: AuthRequestParams, errorConsumer: BaseRequest.JsonConsumer?): SessionResponseCallback =
        SessionResponseCallback((params as? AuthRequestParams.Wrapper)?.callback, params.listener, errorConsumer)
}
