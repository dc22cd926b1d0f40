package com.Android.Afaria.tem;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RestartServiceReceiver extends BroadcastReceiver
{

    public RestartServiceReceiver()
    {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Restarts the monitors for any broadcast delivered here; the action is not checked.
        ConnectionMonitorHelper.restartMonitors(context);
    }
}
