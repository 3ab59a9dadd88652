/*
 * Creates one ContactsSyncAdapter per process, shared by every service instance, and returns its
 * binder when the sync manager binds.
 */
package unique.packagename.contacts.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the contacts sync adapter to the system sync manager (action android.content.SyncAdapter).
 */
public class ContactsSyncService extends Service {

    private static final Object sSyncAdapterLock = new Object();
    private static ContactsSyncAdapter sSyncAdapter = null;

    @Override
    public void onCreate() {
        // The lock keeps two concurrent onCreate calls from building two adapters.
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new ContactsSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
