package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stands in for Google Analytics (play-services-analytics 16.x, which no registry serves): hands
 * out trackers that send nothing.
 */
public final class GoogleAnalytics {
    private static GoogleAnalytics sInstance;
    private int dispatchPeriodSeconds;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public void setLocalDispatchPeriod(int seconds) {
        dispatchPeriodSeconds = seconds;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
