/*
 * Routes each monitor command by platform level: on Lollipop (API 21) and later it goes through
 * the job service's static calls, and on older releases through explicit intents to the background
 * service, so callers never check the version themselves.
 */
package com.Android.Afaria.tem;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class ConnectionMonitorHelper {
    
    public static void stopMonitors (Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectionMonitorJobService.cancelJob ();
        }
        else {
            Intent intent = new Intent(ctx, ConnectionMonitorService.class);
            ctx.stopService(intent);
        }
    }
    
    public static void sendMonitorAction (Context ctx, String action) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The action string travels with the scheduled job, just as the older branch sets it
            // on the service intent.
            ConnectionMonitorJobService.scheduleJob (ctx, action);
        }
        else {
            Intent intent = new Intent (ctx, ConnectionMonitorService.class);
            intent.setAction (action);
            ctx.startService (intent);
        }
    }
    
    public static void restartMonitors (Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectionMonitorJobService.startJob (ctx, "afaria.intent.action.RESTART_MONITORS");
        }
        else {
            ConnectionMonitorService.startIfAllowed (ctx);
        }
    }
}
