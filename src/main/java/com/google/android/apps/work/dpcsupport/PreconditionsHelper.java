package com.google.android.apps.work.dpcsupport;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

/**
 * Checks what preparing a working environment needs from this package: its admin component is active
 * and its manifest requests the given permissions.
 */
class PreconditionsHelper {
    private final Context context;
    private final ComponentName adminComponent;
    private final DevicePolicyManagerHelper dpmHelper;

    PreconditionsHelper(Context context, ComponentName adminComponent, DevicePolicyManagerHelper dpmHelper) {
        this.context = context;
        this.adminComponent = adminComponent;
        this.dpmHelper = dpmHelper;
    }

    boolean checkPreconditions(String[] permissions) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (adminComponent == null || !dpm.isAdminActive(adminComponent) || !dpmHelper.isDeviceAdmin()) {
            Log.e("dpcsupport", "Admin component is not an active device admin: " + adminComponent);
            return false;
        }
        List<String> requested;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            requested = info.requestedPermissions == null ? null : Arrays.asList(info.requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            requested = null;
        }
        for (String permission : permissions) {
            if (requested == null || !requested.contains(permission)) {
                Log.e("dpcsupport", "Missing permission in manifest: " + permission);
                return false;
            }
        }
        return true;
    }
}
