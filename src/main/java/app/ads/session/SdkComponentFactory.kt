/*
 * Builds an SdkSession from the caller's values, handing it the application-wide context instead
 * of whatever context, such as an activity, was passed.
 */
package app.ads.session

import android.content.Context
import com.hyprmx.android.sdk.consent.ConsentStatus

class SdkComponentFactory : SdkComponentFactoryApi {

    override fun createSession(
        context: Context,
        distributorId: String,
        userId: String,
        consentStatus: ConsentStatus
    ): SdkSession {
        return SdkSession(context.applicationContext, distributorId, userId, consentStatus)
    }

}
