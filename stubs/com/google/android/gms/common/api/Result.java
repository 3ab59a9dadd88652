package com.google.android.gms.common.api;

/**
 * Stands in for Google Play services' Result (play-services-base 16.x, which no registry serves).
 */
public interface Result {
    Status getStatus();
}
