package com.Android.Afaria.security;

import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.androidwork.AndroidWorkHelper;
import com.Android.Afaria.tools.SessionLog;

/**
 * The client's device administrator (declared in the manifest with its admin policies). It names
 * the admin component and passes the framework's admin events on.
 */
public class DeviceAdminController extends DeviceAdminReceiver
{
    private static final String CHECK_RESTRICTIONS = "com.Android.Afaria.PolicyRestrictionService.CHECK_RESTRICTIONS";

    public static ComponentName getAdminComponent()
    {
        return new ComponentName(AfariaMain.getAppContext(), DeviceAdminController.class);
    }

    public static ComponentName getComponentName()
    {
        return getAdminComponent();
    }

    @Override
    public void onProfileProvisioningComplete(Context context, Intent intent)
    {
        AndroidWorkHelper.onProfileProvisioningComplete(context, intent);
    }

    /** A new password may lift a password restriction, so the restriction check runs again. */
    @Override
    public void onPasswordChanged(Context context, Intent intent)
    {
        PolicyRestrictionService.enqueueCheck(context, new Intent(CHECK_RESTRICTIONS));
    }

    /** Status messages of the admin's configuration work, shown as the session's are. */
    public static class Controller
    {
        public static void broadcastStatusMessage(Context context, String message, int type, int extra)
        {
            SessionLog.broadcastStatus(message, type, extra);
        }
    }
}
