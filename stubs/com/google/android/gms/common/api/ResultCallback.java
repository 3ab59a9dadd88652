package com.google.android.gms.common.api;

/**
 * Stands in for Google Play services' ResultCallback (play-services-base 16.x, which no registry
 * serves).
 */
public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
