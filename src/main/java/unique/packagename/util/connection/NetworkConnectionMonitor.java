/*
 * Tracks whether the device has an active network and tells registered listeners when a connection
 * is established, lost, or switches network type or local IPv4 address. init() takes a snapshot of
 * the active NetworkInfo and local address, registers a connectivity broadcast receiver and starts
 * a CpuAwakenExecutor; release() unregisters the receiver and destroys the executor. Each
 * broadcast compares the new state with the stored snapshot and then replaces it. Notifications
 * are posted to the executor rather than called directly, and the query methods answer from the
 * snapshot left by init or the last broadcast.
 */
package unique.packagename.util.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.concurrent.CopyOnWriteArraySet;

import unique.packagename.util.executor.CpuAwakenExecutor;

public class NetworkConnectionMonitor implements INetworkConnectionMonitor {

    public static final String TAG = "NetworkConnection"; 

    private Context mContext;
    private CpuAwakenExecutor mExecutor;
    private ConnectionReceiver mReceiver = new ConnectionReceiver();
    /**
     * A copy-on-write set lets listeners be added or removed while a posted task iterates over it,
     * and it ignores a listener that is added twice.
     */
    private CopyOnWriteArraySet<INetworkConnectionMonitorListener> mListeners = new CopyOnWriteArraySet<INetworkConnectionMonitorListener>(); 
    /**
     * Snapshot from init or the last broadcast; null means no active network was reported.
     */
    private NetworkInfo mPreviousNetworkInfo;
    private String mPreviousLocalIpAddress;
 
    /**
     * Guards init and release so that repeated calls do nothing until the opposite call is made.
     */
    private boolean mInited;

    public NetworkConnectionMonitor(Context context) {
        mContext = context;
    }
    
    @Override
    public void addListener(INetworkConnectionMonitorListener listener) {
        mListeners.add(listener);
    }
    
    @Override
    public void removeListener(INetworkConnectionMonitorListener listener) {
        mListeners.remove(listener);
    }
    
    /**
     * The snapshot is taken before the receiver is registered, so the first broadcast is compared
     * against the real starting state instead of a null one.
     */
    public synchronized void init() {
        if (!mInited) {
            initWithCurrentNetworkInfo();
            registerReceiver(mContext);
            initExecutor();
            mInited = true;
        }
    }

    private void initWithCurrentNetworkInfo() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        mPreviousNetworkInfo = connectivityManager.getActiveNetworkInfo();
        mPreviousLocalIpAddress = getLocalIpAddress();
    }

    private void initExecutor() {
        if (mExecutor == null) {
            mExecutor = new CpuAwakenExecutor(mContext);
            mExecutor.init();
        }
    }

    /**
     * Listeners and the snapshot are kept, so a later init re-reads the current state and reuses
     * the same listener set.
     */
    public synchronized void release() {
        if (mInited) {
            unregisterReceiver(mContext);
            releaseExecutor();
            mInited = false;
        }
    }
    
    private void releaseExecutor() {
        if (mExecutor != null) {
            mExecutor.destroy();
            mExecutor = null;
        }
    }
    
    /**
     * Posts one task that calls every listener in turn. An exception from one listener is logged
     * and the remaining listeners still run. If posting fails, for example because the executor is
     * null after release or was not inited, the failure is logged and this notification is
     * dropped.
     */
    private synchronized void postNetworkConnectionStateChanged(final boolean isConnected, 
            final Context context) {
        try {
            mExecutor.post(new Runnable() {
                @Override
                public void run() {
                    for (INetworkConnectionMonitorListener listener : mListeners) {
                        try {
                            listener.onNetworkConnectionStateChanged(NetworkConnectionMonitor.this, isConnected, context);
                        } catch (Exception e) {
                            Log.e(TAG, "NetworkConnectionMonitor error in event handler", e);
                        }
                    }
                }
            });
        } catch (Throwable th) {
            Log.w(TAG, "NetworkConnectionMonitor error submiting notification: " + th);
        }
    }

    /**
     * Same as the broadcast variant, but it reaches only the given listener, which is used to
     * replay the current state to a single caller.
     */
    private synchronized void postNetworkConnectionStateChanged(final boolean isConnected,
            final INetworkConnectionMonitorListener listener, final Context context) {
        try {
            mExecutor.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.onNetworkConnectionStateChanged(NetworkConnectionMonitor.this, isConnected, context);
                    } catch (Exception e) {
                        Log.e(TAG, "NetworkConnectionMonitor error in event handler", e);
                    }
                }
            });
        } catch (Throwable th) {
            Log.w(TAG, "NetworkConnectionMonitor error submiting notification: " + th);
        }
    }

    private void registerReceiver(Context context) {
        try {
            IntentFilter intentFilter = new IntentFilter(
                    ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(mReceiver, intentFilter);
        } catch (Exception e) {
            Log.w(TAG, "SipRegistrationMonitor error register receiver: " + e);
        }
    }

    private void unregisterReceiver(Context context) {
        try {
            context.unregisterReceiver(mReceiver);
        } catch (Exception e) {
            Log.w(TAG, "SipRegistrationMonitor error unregister receiver: " + e);
        }
    }
    
    /**
     * Only State.CONNECTED counts as connected; a null info, or states such as CONNECTING, count
     * as disconnected.
     */
    private boolean isConnected(NetworkInfo networkInfo) {
        return networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED;
    }

    private synchronized void handleNetworkConnectionStateChanged(boolean isConnected, Context context) {
        if (isConnected) {
            Log.i(TAG, "NetworkConnectionMonitor network connection established!");
        }
        else {
            Log.w(TAG, "NetworkConnectionMonitor network connection lost!");
        }
        postNetworkConnectionStateChanged(isConnected, context);
    }

    @Override
    public String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        String addressString = inetAddress.getHostAddress();
                        if (addressString.matches("\\b(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\b")) {
                           return addressString; 
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
        return null;
    }

    /**
     * Answers from the stored snapshot without querying the system, and delivers the answer
     * asynchronously through the executor.
     */
    @Override
    public synchronized void requestNetworkConnectionStateInfo(INetworkConnectionMonitorListener listener, Context context) {
        postNetworkConnectionStateChanged(isConnected(mPreviousNetworkInfo), listener, context);
    }
    
    @Override
    public boolean isInternetConnectionActive() {
        // Relies on NetworkInfo.isConnected(); a null snapshot means not connected.
        return mPreviousNetworkInfo != null ? mPreviousNetworkInfo.isConnected() : false;
    }
    
    @Override
    public boolean isWifiConnectionActive() {
        // Checks only the network type, so a Wi-Fi snapshot counts here even if its state is not
        // CONNECTED.
        return mPreviousNetworkInfo != null && mPreviousNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }
    
    private class ConnectionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, 
                    false);
            String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
            boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, 
                    false);
            
            ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo currentNetworkInfo = connectivityManager.getActiveNetworkInfo();
            NetworkInfo otherNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
            String localIpAddress = getLocalIpAddress();
            
            String.format("ConnectionReceiver CURRENT  %s ip:%s noConnectivity=%b failover:%b reason:%s other:%s", 
                    currentNetworkInfo,
                    localIpAddress,
                    noConnectivity, 
                    isFailover, 
                    reason, 
                    otherNetworkInfo);

            String.format("ConnectionReceiver PREVIOUS %s ip:%s", 
                    mPreviousNetworkInfo, 
                    mPreviousLocalIpAddress); 
            
            try {
                // When connected, listeners are notified only if there was no previous network or
                // hasNetworkChanged reports a change. Every disconnected broadcast notifies, so
                // repeated loss broadcasts produce repeated false notifications.
                if (isConnected(currentNetworkInfo)) {
                    boolean toNotify = mPreviousNetworkInfo == null || 
                            hasNetworkChanged(currentNetworkInfo, localIpAddress);
                    if (toNotify) {
                        handleNetworkConnectionStateChanged(true, context);
                    }
                }
                else {
                    handleNetworkConnectionStateChanged(false, context);
                }
            } catch (Exception ex) {
                Log.e(TAG, "ConnectionReceiver Error while handling connectivity state change", ex);
            }
            // The snapshot is updated even if handling threw, so the next broadcast is compared
            // with this one.
            mPreviousNetworkInfo = currentNetworkInfo;
            mPreviousLocalIpAddress = localIpAddress;
        }

        boolean hasNetworkChanged(NetworkInfo currentNetworkInfo, String localIpAddress) {
            return mPreviousNetworkInfo == null || 
                    currentNetworkInfo != null && (mPreviousNetworkInfo.getType() != currentNetworkInfo.getType() 
                        || (mPreviousNetworkInfo.getType() == currentNetworkInfo.getType()
                            && !(localIpAddress == null ? mPreviousLocalIpAddress == null
                                    : localIpAddress.equals(mPreviousLocalIpAddress))));
        }
        
        private boolean localIpAddressHasChanged(String localIpAddress) {
            return localIpAddress != null && !localIpAddress.equals(mPreviousLocalIpAddress);
        }
    }
}
