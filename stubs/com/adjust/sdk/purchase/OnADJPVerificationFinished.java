package com.adjust.sdk.purchase;

/** Stand-in for the Adjust purchase SDK's verification callback. */
public interface OnADJPVerificationFinished {
    void onVerificationFinished(ADJPVerificationInfo info);
}
