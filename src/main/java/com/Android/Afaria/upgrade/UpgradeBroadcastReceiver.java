package com.Android.Afaria.upgrade;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.Android.Afaria.tools.DebugLogger;

/**
 * This class is notified once the client has been upgraded.
 */
public class UpgradeBroadcastReceiver extends BroadcastReceiver
{
    /**
     * Called whenever an android.intent.action.MY_PACKAGE_REPLACED message is
     * received.
     *
     * @param context
     *            the callback context
     * @param intent
     *            the received message
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d("Upgrade", "Got android.intent.action.MY_PACKAGE_REPLACED");
        DebugLogger.logInfo("Upgrade", "Upgrade of Afaria intent received");

        // Hands the work to UpgradeService on an explicit intent carrying the broadcast's action
        // and data, so the upgrade runs in the job queue rather than within onReceive.
        Intent workIntent = new Intent(context, UpgradeService.class);
        workIntent.setAction(intent.getAction());
        workIntent.setData(intent.getData());
        UpgradeService.enqueueUpgrade(context, workIntent);
    }
}
