/*
 * Either the callback or the listener may be null, and each one present is notified. A null
 * message or null data returns before anyone is told, so a waiting step listener then hears
 * nothing.
 */
package app.install

import app.config.dsl.ServiceConnection.JsonConverter
import app.install2.BaseRequest
import app.install2.ResultHolder
import com.welsavel.ignite.cl.aidl.client.models.Session
import com.welsavel.ignite.cl.aidl.client.models.error.Error
import com.welsavel.ignite.cl.aidl.internal.models.Data
import ignite.command.CommandEvents.ActionState
import ignite.command.CommandEvents.CommandCompleteListener
import ignite.session.Connection

/**
 * Reply to an authorisation: onMessage carries {"data":{"token":…}}, onFailure an error
 * envelope. The session callback stores the session; a step listener moves its chain on.
 */
internal class SessionResponseCallback(
    private var callback: Connection.AuthCallback?,
    private val listener: CommandCompleteListener?,
    private val errorConsumer: BaseRequest.JsonConsumer?,
) : ResultHolder.Stub() {

    /**
     * This replaces the session callback after construction, for example when the factory was
     * given no Wrapper and so passed null.
     */
    fun setCallback(callback: Connection.AuthCallback) {
        this.callback = callback
    }

    override fun onMessage(message: String?) {
        val data = Data.fromJson(message ?: return)
        callback?.onSessionUpdated(JsonConverter.fromJson(data.jsonData, Session::class))
        listener?.onStateChanged(ActionState.PERFORM_NEXT)
    }

    override fun onFailure(data: String?) {
        val envelope = Data.fromJson(data ?: return)
        val error = JsonConverter.fromJson(envelope.jsonData, Error::class)
        // The taskId comes from the envelope and overwrites whatever the inner error JSON held.
        error.taskId = envelope.taskId
        callback?.onError(error)
        // The consumer receives the raw envelope string, not the parsed Error, and it runs before
        // the listener is told ERROR.
        errorConsumer?.accept(data)
        listener?.onStateChanged(ActionState.ERROR)
    }
}
