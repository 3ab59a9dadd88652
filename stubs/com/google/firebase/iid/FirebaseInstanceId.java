package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stands in for Firebase's FirebaseInstanceId (firebase-iid 17.x, which no registry serves): the
 * push token this app instance got, made once per process since there is no Firebase server here.
 */
public class FirebaseInstanceId {
    private static FirebaseInstanceId sInstance;
    private final String token = UUID.randomUUID().toString();

    public static synchronized FirebaseInstanceId getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseInstanceId();
        }
        return sInstance;
    }

    public String getToken() {
        return token;
    }
}
