package com.adjust.sdk.purchase;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Adjust purchase-verification SDK (a server check, not rebuilt): each request is
 * recorded and answered later on the main looper with the state set by setNextState
 * (ADJPVerificationStateNotVerified unless a test chooses another).
 */
public class AdjustPurchase {
    /** Each request as {sku, purchaseToken, developerPayload}. */
    public static final List<String[]> requests = new ArrayList<>();
    private static ADJPVerificationState nextState = ADJPVerificationState.ADJPVerificationStateNotVerified;

    /** Test hook: the state the following verifications answer with. */
    public static void setNextState(ADJPVerificationState state) {
        nextState = state;
    }

    public static void verifyPurchase(String sku, String purchaseToken, String developerPayload,
                                      OnADJPVerificationFinished callback) {
        requests.add(new String[] {sku, purchaseToken, developerPayload});
        ADJPVerificationInfo info = new ADJPVerificationInfo(nextState);
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onVerificationFinished(info));
        }
    }
}
