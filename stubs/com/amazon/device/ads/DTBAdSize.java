package com.amazon.device.ads;

/** Stand-in for Amazon Publisher Services (APS, an ad bidding service, not rebuilt): a requested slot: size and slot UUID. */
public class DTBAdSize {
    public static class DTBVideo extends DTBAdSize {
        public DTBVideo(int playerWidth, int playerHeight, String slotUUID) {
            super(playerWidth, playerHeight, slotUUID, true);
        }
    }

    private final int width;
    private final int height;
    private final String slotUUID;
    private final boolean video;

    public DTBAdSize(int width, int height, String slotUUID) {
        this(width, height, slotUUID, false);
    }

    private DTBAdSize(int width, int height, String slotUUID, boolean video) {
        this.width = width;
        this.height = height;
        this.slotUUID = slotUUID;
        this.video = video;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getSlotUUID() {
        return slotUUID;
    }

    public boolean isVideo() {
        return video;
    }

    @Override
    public String toString() {
        return (video ? "video " : "display ") + width + "x" + height + " " + slotUUID;
    }
}
