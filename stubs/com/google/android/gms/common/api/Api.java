package com.google.android.gms.common.api;

/**
 * Stands in for Google Play services' Api (play-services-base 16.x, which no registry serves):
 * names a service a GoogleApiClient is built for.
 */
public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
