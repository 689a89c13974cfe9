package com.amazon.device.ads;

/** Stand-in for Amazon Publisher Services (APS, an ad bidding service, not rebuilt): the winning bid for one slot. */
public class DTBAdResponse {
    private final DTBAdSize size;
    private final double bidCpm;

    DTBAdResponse(DTBAdSize size, double bidCpm) {
        this.size = size;
        this.bidCpm = bidCpm;
    }

    public String getSlotUUID() {
        return size.getSlotUUID();
    }

    /** Bid price as a CPM in USD (read by the MAX stand-in, where the real SDK decodes price points). */
    public double getBidCpm() {
        return bidCpm;
    }

    @Override
    public String toString() {
        return "DTBAdResponse{" + size + ", cpm=" + bidCpm + "}";
    }
}
