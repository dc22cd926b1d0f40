package com.google.android.apps.work.dpcsupport;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

/**
 * Proxy used by Play Store to apply managed configs to DPCs.
 * <p>
 * Messages are handled by {@link ManagedConfigurationsProxyHandler}.
 */
public class ManagedConfigurationsProxy extends Service {
    private Messenger messenger;

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onCreate() {
        messenger = new Messenger(new ManagedConfigurationsProxyHandler(getApplicationContext()));
    }

}
