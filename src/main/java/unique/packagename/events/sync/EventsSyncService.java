/*
 * Runs the events sync from an ordinary started service instead of the sync framework. Each start
 * queues a message delayed by MSG_SYNC_EVENTS_DELAY on a background HandlerThread; when it
 * arrives, the one shared EventsSyncAdapter runs a full sync for the app account with a fresh
 * SyncResult. A network monitor starts the service again whenever the connection comes back, and
 * startService records an isSync flag in private preferences before starting.
 */
package unique.packagename.events.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.util.connection.INetworkConnectionMonitor;
import unique.packagename.util.connection.INetworkConnectionMonitorListener;
import unique.packagename.util.connection.NetworkConnectionMonitor;

public class EventsSyncService extends Service {

    static final String TAG = "EventsSyncService";

    /**
     * Guards the lazy creation of the static adapter, which every instance of this service shares.
     */
    private static final Object sSyncAdapterLock = new Object();
    private ServiceHandler mServiceHandler;


    private static EventsSyncAdapter sSyncAdapter = null;

    private NetworkConnectionMonitor mNetworkConnectionMonitor;
    /**
     * Static, so the listener holds no service instance; on reconnect it calls startService with
     * isSync false.
     */
    private static final INetworkConnectionMonitorListener mNetworkConnectionMonitorListener = new INetworkConnectionMonitorListener() {

        @Override
        public final void onNetworkConnectionStateChanged(INetworkConnectionMonitor monitor, boolean connected, Context context) {
            if (connected) {
                EventsSyncService.startService(context, false);
            }
        }
    };
    /**
     * Delay in milliseconds before each queued sync. Every start queues its own message, so close
     * starts run one after another on the handler thread.
     */
    private static final int MSG_SYNC_EVENTS_DELAY = 3000;

    public static void startService(Context context, boolean isSync){
        context.getSharedPreferences("qweqwe", Context.MODE_PRIVATE).edit().putBoolean("isSync", isSync).apply();
        context.startService(new Intent(context, EventsSyncService.class));
    }
    @Override
    public void onCreate() {
        HandlerThread serviceThread = new HandlerThread(TAG, android.os.Process.THREAD_PRIORITY_DEFAULT);
        serviceThread.start();
        // Syncs run on this thread's looper, off the main thread.
        mServiceHandler = new ServiceHandler(serviceThread.getLooper());
        mNetworkConnectionMonitor = new NetworkConnectionMonitor(this);
        mNetworkConnectionMonitor.init();
        mNetworkConnectionMonitor.addListener(mNetworkConnectionMonitorListener);

        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new EventsSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mNetworkConnectionMonitor.release();
        mNetworkConnectionMonitor = null;
        // Quitting the looper ends the background thread, and sync messages still pending are
        // dropped.
        mServiceHandler.getLooper().quit();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        mServiceHandler.sendMessageDelayed(msg, MSG_SYNC_EVENTS_DELAY);
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {

            // Each run gets a new SyncResult, so errors from earlier runs never carry over; the
            // result is not read afterwards.
            sSyncAdapter.onPerformSync(Authenticator.getAccount(EventsSyncService.this), null, null, null, new SyncResult());
        }

    }
}
