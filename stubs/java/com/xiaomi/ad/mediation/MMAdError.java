package com.xiaomi.ad.mediation;

/**
 * Stand-in for the Xiaomi mediation ad SDK: why a load failed.
 */
public class MMAdError {
    public static final int LOAD_NO_ACTIVITY = 1;
    public static final int LOAD_NO_CONTAINER = 2;

    public final int errorCode;
    public final String errorMessage;

    public MMAdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "MMAdError{code=" + errorCode + ", msg=" + errorMessage + "}";
    }
}
