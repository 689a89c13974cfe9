package com.amazon.device.ads;

/** Stand-in for Amazon Publisher Services (APS, an ad bidding service, not rebuilt): how MRAID creatives are rendered. */
public enum MRAIDPolicy {
    AUTO_DETECT,
    CUSTOM
}
