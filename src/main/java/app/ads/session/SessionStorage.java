package app.ads.session;

import da.d_2;

import z9.x_2;

/**
 * Suspend-style methods: each takes a continuation and returns either the result or a suspension
 * marker, so callers must handle both.
 */
public interface SessionStorage {
    Object isConsentGranted(String purpose, d_2<? super Boolean> continuation);

    Object getConsentString(d_2<? super String> continuation);

    Object isAdsEnabled(d_2<? super Boolean> continuation);

    Object loadConsentInfo(d_2<? super x_2> continuation);
}
