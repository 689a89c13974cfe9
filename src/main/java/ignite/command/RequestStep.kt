/*
 * A step reads the token only when it executes, so a request run after a re-authorisation carries
 * the renewed token. withReAuth builds a three-step chain, and the chain moves past the first
 * request only when its handler reports PERFORM_NEXT.
 */
package ignite.command

import android.os.Bundle
import app.install2.BaseRequest
import app.install2.ResultHolder
import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback
import com.welsavel.ignite.cl.aidl.client.models.error.Error
import ignite.command.CommandEvents.CommandCompleteListener
import ignite.session.AppConfig

/**
 * Sends one service call with the session token in its metadata. fallbackOnError lets the reply
 * handler turn error 14 (session expired) into PERFORM_NEXT.
 */
open class RequestStep(
    private val store: AppConfig?,
    private val metadata: Bundle,
    private val fallbackOnError: Boolean,
    private val handler: (CommandCompleteListener, Boolean) -> ResultHolder,
    private val send: (ResultHolder) -> Unit,
) : Step {
    override fun execute(listener: CommandCompleteListener) {
        // This overwrites any token already in the caller's Bundle; a null store writes a null
        // token.
        metadata.putString(SESSION_TOKEN, store?.getToken())
        // A new handler is built for each execution, around the listener of that run.
        send(handler(listener, fallbackOnError))
    }

    companion object {
        const val SESSION_TOKEN = "com.welsavel.ignite.service.extras.SESSION_TOKEN"

        /** Request, re-authorisation on error 14, then the request once more. */
        fun withReAuth(
            store: AppConfig?,
            metadata: Bundle,
            errorCallback: IResponseCallback<*, Error, *>?,
            handler: (CommandCompleteListener, Boolean) -> ResultHolder,
            send: (ResultHolder) -> Unit,
        ) {
            // Only the first request gets fallbackOnError. The renewal reports refusals through a
            // JsonResponseParser over errorCallback, and the repeat request shares the same
            // metadata Bundle, which it refreshes.
            ApiCommandProcessor()
                .add(RequestStep(store, metadata, true, handler, send))
                .add(ReAuthStep(store, ReAuthStep.Params(BaseRequest.JsonResponseParser(errorCallback))))
                .add(RequestStep(store, metadata, false, handler, send))
                .process()
        }
    }
}
