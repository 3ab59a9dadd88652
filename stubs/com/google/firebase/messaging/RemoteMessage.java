package com.google.firebase.messaging;

import java.util.Map;

/**
 * Stands in for Firebase's RemoteMessage (firebase-messaging 17.x, which no registry serves): a
 * push message's data.
 */
public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
