/*
 * Two static Context helpers: a check for a connected network and a receiver registration that
 * picks the call suited to the running API level.
 */
package unique.packagename.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

public final class Utils {

	private Utils() {
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// With no default network the manager gives null, which counts as unavailable.
		return info != null && info.isConnected();
	}

	/**
	 * Registers a receiver for the app's own broadcasts: from API 33 other apps can't reach it.
	 */
	public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// The RECEIVER_NOT_EXPORTED flag exists only from API 33, so older devices use the
			// two-argument overload.
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}
}
