package com.applovin.mediation;

/** Stand-in for the AppLovin MAX SDK (an ad service, not rebuilt): a load or display error. */
public class MaxError {
    public static final int NO_FILL = 204;
    public static final int AD_NOT_READY = -24;

    private final int code;
    private final String message;
    private final MaxAdWaterfallInfo waterfall;

    MaxError(int code, String message, MaxAdWaterfallInfo waterfall) {
        this.code = code;
        this.message = message;
        this.waterfall = waterfall;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public MaxAdWaterfallInfo getWaterfall() {
        return waterfall;
    }

    // The game keeps at most the first 50 characters of this text.
    @Override
    public String toString() {
        return "MaxError{code=" + code + ", message='" + message + "', waterfall='" + waterfall.getName() + "'}";
    }
}
