package com.google.android.gms.analytics;

/**
 * Stands in for Google Analytics' Tracker (play-services-analytics 16.x, which no registry
 * serves): keeps its settings and sends nothing.
 */
public class Tracker {
    private final String trackingId;
    private boolean advertisingIdCollection;
    private boolean autoActivityTracking;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        advertisingIdCollection = enabled;
    }

    public void enableAutoActivityTracking(boolean enabled) {
        autoActivityTracking = enabled;
    }
}
