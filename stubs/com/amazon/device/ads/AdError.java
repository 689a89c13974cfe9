package com.amazon.device.ads;

/** Stand-in for Amazon Publisher Services (APS, an ad bidding service, not rebuilt): why a bid request failed. */
public class AdError {
    public enum ErrorCode {
        NO_FILL,
        REQUEST_ERROR,
        INTERNAL_ERROR
    }

    private final ErrorCode code;
    private final String message;

    AdError(ErrorCode code, String message) {
        this.code = code;
        this.message = message;
    }

    public ErrorCode getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "AdError{" + code + ": " + message + "}";
    }
}
