/*
 * Builds a HyprMXController from a context, session token, session id and consent status.
 */
package app.ads.session;

import android.content.Context;

import com.hyprmx.android.sdk.consent.ConsentStatus;

public interface AdSessionFactory {
    HyprMXController createSession(
            Context context,
            String sessionToken,
            String sessionId,
            ConsentStatus consentStatus
    );
}
