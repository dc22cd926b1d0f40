package com.Android.Afaria.security;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.Android.Afaria.tools.DebugLogger;

/**
 * Runs the device-admin commands sent with action DEVICE_ADMIN and the int extra "function":
 * 1 lock (extra "password": an encrypted new password, or none to lock only), 2 unlock,
 * 4 wipe, 9 force a password change.
 */
public class DeviceAdminControllerService extends JobIntentService
{
    private static final int JOB_ID = 1030;

    public static void start(Context context, Intent intent)
    {
        enqueueWork(context, DeviceAdminControllerService.class, JOB_ID, intent);
    }

    public static void enqueueProvisioningIntent(Context context, Intent intent)
    {
        start(context, intent);
    }

    @Override
    protected void onHandleWork(Intent intent)
    {
        if (intent == null || !"DEVICE_ADMIN".equals(intent.getAction()))
        {
            return;
        }
        Context context = getApplicationContext();
        DeviceLockManager lockManager = new DeviceLockManager(context);
        int function = intent.getIntExtra("function", 0);
        switch (function)
        {
            case 1:
                lockManager.lockDevice(intent.getStringExtra("password"));
                break;
            case 2:
                lockManager.unlockAdministrator();
                break;
            case 4:
                lockManager.clearExternalStorage(context);
                break;
            case 9:
                lockManager.enforcePasswordChange(context);
                break;
            default:
                DebugLogger.logWarning("Security", "DeviceAdminControllerService: unknown function " + function);
                break;
        }
    }
}
