package com.jalvatra.util;

/**
 * Writes Log messages to the Android system log under one tag.
 */
public class AndroidLogger {

	private static final String TAG = "Vippie";

	public void log(int priority, String msg, Throwable tr) {
		String text = msg != null ? msg : "";
		if (tr != null) {
			text = text + '\n' + android.util.Log.getStackTraceString(tr);
		}
		android.util.Log.println(priority, TAG, text);
	}
}
