/*
 * Callback a monitor makes with itself, the connection state and a Context.
 */
package unique.packagename.util.connection;

import android.content.Context;

public interface INetworkConnectionMonitorListener {

	void onNetworkConnectionStateChanged(INetworkConnectionMonitor monitor, boolean isConnected, Context context);
}
