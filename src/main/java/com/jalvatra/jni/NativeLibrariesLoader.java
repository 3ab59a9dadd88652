package com.jalvatra.jni;

import android.content.Context;

import com.jalvatra.util.Log;

/**
 * Loads the native libraries the application ships, once per process. This build ships none: the
 * SIP and media engine behind PJSIPWrapper is a Java stand-in, so LIBRARIES is empty.
 */
public final class NativeLibrariesLoader {

	private static final String[] LIBRARIES = {};
	private static boolean sLoaded;

	private NativeLibrariesLoader() {
	}

	public static synchronized void loadLibraries(Context context) {
		if (sLoaded) {
			return;
		}
		for (String library : LIBRARIES) {
			try {
				System.loadLibrary(library);
			} catch (UnsatisfiedLinkError e) {
				Log.e("Cannot load native library " + library, e);
			}
		}
		sLoaded = true;
	}
}
