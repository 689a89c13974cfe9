package ignite.command

import app.install.AuthRequestParams
import app.install.ResponseCallbackFactory
import app.install2.BaseRequest
import ignite.command.CommandEvents.ActionState
import ignite.command.CommandEvents.CommandCompleteListener
import ignite.session.AppConfig

/**
 * Renews the session; a new session runs the next step, a refusal goes to the error consumer.
 */
class ReAuthStep(private val config: AppConfig?, private val params: Params) : Step {
    data class Params(val errorConsumer: BaseRequest.JsonConsumer?)

    override fun execute(listener: CommandCompleteListener) {
        /**
         * Plain params, not a Wrapper: the reply drives only this listener and the error consumer.
         */
        val callback = ResponseCallbackFactory().create(AuthRequestParams(listener), params.errorConsumer)
        /**
         * Without a config, the step reports ERROR at once and the chain stops.
         */
        config?.reAuthenticate(AppConfig.ReAuthenticateParams(callback))
            ?: listener.onStateChanged(ActionState.ERROR)
    }
}
