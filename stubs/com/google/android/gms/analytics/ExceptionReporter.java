package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stands in for Google Analytics' ExceptionReporter (play-services-analytics 16.x, which no
 * registry serves): an uncaught-exception handler that reports nothing and passes the exception
 * on to the handler it replaced.
 */
public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler original;
    private ExceptionParser exceptionParser;

    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler original, Context context) {
        this.original = original;
    }

    public void setExceptionParser(ExceptionParser parser) {
        exceptionParser = parser;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        if (original != null) {
            original.uncaughtException(thread, throwable);
        }
    }
}
