package com.amazon.device.ads;

/** Stand-in for Amazon Publisher Services (APS, an ad bidding service, not rebuilt): the result of a bid request. */
public interface DTBAdCallback {
    void onFailure(AdError adError);

    void onSuccess(DTBAdResponse dtbAdResponse);
}
