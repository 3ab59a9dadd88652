package com.google.android.gms.analytics;

/**
 * Stands in for Google Analytics' ExceptionParser (play-services-analytics 16.x, which no registry
 * serves): describes an uncaught exception for a report.
 */
public interface ExceptionParser {
    String getDescription(String threadName, Throwable throwable);
}
