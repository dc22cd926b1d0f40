package com.Android.Afaria.tem;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.Android.Afaria.core.request.TemSettings;

public class RestartServiceReceiver extends BroadcastReceiver
{

    public RestartServiceReceiver()
    {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // After a boot the monitors start in their boot mode, which closes the events the
        // shutdown left open and counts from the reset interface counters. Any other broadcast
        // delivered here restarts them.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            if (TemSettings.isEnabled(context)) {
                ConnectionMonitorHelper.sendMonitorAction(context, "afaria.intent.action.STARTED_ON_BOOT");
            }
        } else {
            ConnectionMonitorHelper.restartMonitors(context);
        }
    }
}
