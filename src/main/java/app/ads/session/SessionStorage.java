/*
 * Consent and ads-enabled queries in Kotlin suspend form: each takes a Continuation and returns
 * Object.
 */
package app.ads.session;

import kotlin.coroutines.Continuation;

import kotlin.Unit;

public interface SessionStorage {
    Object isConsentGranted(String purpose, Continuation<? super Boolean> continuation);

    Object getConsentString(Continuation<? super String> continuation);

    Object isAdsEnabled(Continuation<? super Boolean> continuation);

    Object loadConsentInfo(Continuation<? super Unit> continuation);
}
