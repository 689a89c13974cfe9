package app.install

import ignite.command.CommandEvents.CommandCompleteListener
import ignite.session.Connection

/**
 * What an authorisation reply is reported to: a command step (re-authorisation) through its
 * listener, or, with Wrapper, the session's own callback.
 */
internal open class AuthRequestParams(val listener: CommandCompleteListener? = null) {
    /**
     * A Wrapper carries no listener, so a session reply moves no command chain.
     */
    class Wrapper(val callback: Connection.AuthCallback) : AuthRequestParams()
}
