/*
 * A static logging front that forwards to one shared AndroidLogger. Every overload funnels into
 * log with a priority, a message and an optional throwable, and either of the last two may be
 * null. AndroidLogger prints an empty text for a null message and appends the stack trace when
 * there is one.
 */
package com.jalvatra.util;

/**
 * The application's log. Messages go to the logger set with setLogger; before one is set they
 * are dropped.
 */
public final class Log {

	/**
	 * These are Android's own priorities, so they pass unchanged to android.util.Log.println.
	 */
	public static final int VERBOSE = android.util.Log.VERBOSE;
	public static final int DEBUG = android.util.Log.DEBUG;
	public static final int INFO = android.util.Log.INFO;
	public static final int WARN = android.util.Log.WARN;
	public static final int ERROR = android.util.Log.ERROR;

	/**
	 * Volatile, so a logger set on one thread is seen by threads that log.
	 */
	private static volatile AndroidLogger sLogger;

	private Log() {
	}

	public static void setLogger(AndroidLogger logger) {
		sLogger = logger;
	}

	public static void v(String msg) {
		log(VERBOSE, msg, null);
	}

	public static void v(String msg, Throwable tr) {
		log(VERBOSE, msg, tr);
	}

	public static void v(Throwable tr) {
		log(VERBOSE, null, tr);
	}

	public static void d(String msg) {
		log(DEBUG, msg, null);
	}

	public static void d(String msg, Throwable tr) {
		log(DEBUG, msg, tr);
	}

	public static void i(String msg) {
		log(INFO, msg, null);
	}

	public static void i(String msg, Throwable tr) {
		log(INFO, msg, tr);
	}

	public static void w(String msg) {
		log(WARN, msg, null);
	}

	public static void w(String msg, Throwable tr) {
		log(WARN, msg, tr);
	}

	public static void w(Throwable tr) {
		log(WARN, null, tr);
	}

	public static void e(String msg) {
		log(ERROR, msg, null);
	}

	public static void e(String msg, Throwable tr) {
		log(ERROR, msg, tr);
	}

	public static void e(Throwable tr) {
		log(ERROR, null, tr);
	}

	private static void log(int priority, String msg, Throwable tr) {
		// Read once into a local, so a concurrent setLogger(null) between the check and the call
		// cannot cause a NullPointerException.
		AndroidLogger logger = sLogger;
		if (logger != null) {
			logger.log(priority, msg, tr);
		}
	}
}
