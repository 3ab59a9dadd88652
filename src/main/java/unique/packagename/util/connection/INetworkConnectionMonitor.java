/*
 * Contract for tracking network connectivity: listeners register here, hear of changes, and the
 * current state and local address can be asked for directly.
 */
package unique.packagename.util.connection;

import android.content.Context;

public interface INetworkConnectionMonitor {

	void addListener(INetworkConnectionMonitorListener listener);

	void removeListener(INetworkConnectionMonitorListener listener);

	String getLocalIpAddress();

	/**
	 * Answers the listener alone with the current state.
	 */
	void requestNetworkConnectionStateInfo(INetworkConnectionMonitorListener listener, Context context);

	boolean isInternetConnectionActive();

	boolean isWifiConnectionActive();
}
