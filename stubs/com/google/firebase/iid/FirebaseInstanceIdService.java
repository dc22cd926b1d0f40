/*
 * Stand-in for Firebase's FirebaseInstanceIdService (Firebase is not served by a registry): a
 * service that tells its subclass, through onTokenRefresh, when it is started with the token
 * event.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    public static final String ACTION_INSTANCE_ID_EVENT = "com.google.firebase.INSTANCE_ID_EVENT";

    /** Called when the token of the instance id changed; subclasses store the new one. */
    public void onTokenRefresh() {
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_INSTANCE_ID_EVENT.equals(intent.getAction())) {
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
