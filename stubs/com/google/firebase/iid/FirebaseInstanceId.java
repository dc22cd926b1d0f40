/*
 * Stand-in for Firebase's FirebaseInstanceId (Firebase is not served by a registry): one instance
 * id per app, whose token is made on first request from the app's sender id and a random part,
 * and dropped by deleteInstanceId. No token while the push service is marked absent.
 */
package com.google.firebase.iid;

import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final Map<String, FirebaseInstanceId> instances = new HashMap<String, FirebaseInstanceId>();

    private final FirebaseApp app;
    private String token;

    private FirebaseInstanceId(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseInstanceId getInstance(FirebaseApp app) {
        FirebaseInstanceId id = instances.get(app.getName());
        if (id == null || id.app != app) {
            id = new FirebaseInstanceId(app);
            instances.put(app.getName(), id);
        }
        return id;
    }

    public synchronized String getToken() {
        if (!FirebaseApp.isServiceAvailable()) {
            return null;
        }
        if (token == null) {
            token = app.getOptions().getGcmSenderId() + ":" + UUID.randomUUID().toString().replace("-", "");
        }
        return token;
    }

    public synchronized void deleteInstanceId() throws IOException {
        if (!FirebaseApp.isServiceAvailable()) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        token = null;
    }
}
