package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stands in for Firebase's FirebaseInstanceIdService (firebase-iid 17.x, which no registry
 * serves): the service Firebase tells of a new token through onTokenRefresh; here the host (a
 * test) calls it.
 */
public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
