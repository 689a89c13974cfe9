package com.amazon.device.ads;

/** Stand-in for Amazon Publisher Services (APS, an ad bidding service, not rebuilt): the mediation the bids go to. */
public enum DTBAdNetwork {
    MAX
}
