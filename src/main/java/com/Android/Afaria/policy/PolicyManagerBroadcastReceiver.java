/*
 * Forwards any intent it receives, such as a tap on the policy notification, to PolicyManager as
 * queued work.
 */
package com.Android.Afaria.policy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.Android.Afaria.tools.DebugLogger;

public class PolicyManagerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLogger.logDebug("Core", "PolicyManagerBroadcastReceiver hit");
        // Retargeting keeps the extras; an intent without onBoot is processed for every type.
        intent.setClass(context, PolicyManager.class);
        PolicyManager.enqueueIntent(context, intent);

    }
}
