package com.google.android.gms.common.api;

/**
 * Stands in for Google Play services' Status (play-services-base 16.x, which no registry serves).
 */
public final class Status {
    /** The code Play services give when they can't reach their server. */
    public static final int NETWORK_ERROR = 7;
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }
}
