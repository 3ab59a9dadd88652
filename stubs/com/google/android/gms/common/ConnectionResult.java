package com.google.android.gms.common;

/**
 * Stands in for Google Play services' ConnectionResult (play-services-base 16.x, which no registry
 * serves): the outcome of reaching Play services.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
}
