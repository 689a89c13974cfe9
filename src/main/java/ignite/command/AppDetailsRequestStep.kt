/*
 * The step turns an Input into RequestStep's arguments. The token goes into input.metadata,
 * fallbackOnError decides how error 14 is treated, the handler wraps the listener in an
 * AppDetailsResponseHandler, and the send lambda calls pushStringBundles with the JSON, metadata
 * and action. A null connector sends nothing.
 */
package ignite.command

import android.os.Bundle
import app.install.AppDetailsResponseHandler
import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback
import com.welsavel.ignite.cl.aidl.client.models.AppDetailsResponse
import com.welsavel.ignite.cl.aidl.client.models.Progress
import com.welsavel.ignite.cl.aidl.client.models.error.Error
import ignite.client.ApiClient
import ignite.logging.Logger2
import ignite.session.AppConfig

/** Sends an application details request (pushStringBundles). */
class AppDetailsRequestStep(connector: ApiClient?, logger: Logger2?, store: AppConfig?, input: Input) : RequestStep(
    store, input.metadata, input.fallbackOnError,
    { listener, fallback -> AppDetailsResponseHandler(logger, listener, input.callback, fallback) },
    { connector?.pushStringBundles(input.json, input.metadata, input.action, it) },
) {
    // The metadata Bundle is written to when the step runs, because the session token is put into
    // it.
    data class Input(
        val json: String,
        val callback: IResponseCallback<AppDetailsResponse, Error, Progress>?,
        val metadata: Bundle,
        val action: Bundle,
        val fallbackOnError: Boolean,
    )
}
