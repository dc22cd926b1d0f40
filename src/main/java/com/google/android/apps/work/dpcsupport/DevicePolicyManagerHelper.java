package com.google.android.apps.work.dpcsupport;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import java.util.List;

/**
 * Tells which management role this package holds, and shows or hides the contacts sync adapter while
 * the working environment is prepared.
 */
class DevicePolicyManagerHelper {
    private static final String CONTACTS_SYNC_ADAPTER = "com.google.android.syncadapters.contacts";

    private final Context context;
    private final DevicePolicyManager devicePolicyManager;

    DevicePolicyManagerHelper(Context context) {
        this.context = context;
        this.devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    boolean isDeviceOwner() {
        return devicePolicyManager.isDeviceOwnerApp(context.getPackageName());
    }

    boolean isProfileOwner() {
        return devicePolicyManager.isProfileOwnerApp(context.getPackageName());
    }

    boolean isDeviceOrProfileOwner() {
        return isDeviceOwner() || isProfileOwner();
    }

    /** True when one of this package's components is an active device admin. */
    boolean isDeviceAdmin() {
        List<ComponentName> admins = devicePolicyManager.getActiveAdmins();
        if (admins != null) {
            for (ComponentName admin : admins) {
                if (context.getPackageName().equals(admin.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }

    void enableContactsSyncAdapter(ComponentName adminComponent) {
        setContactsSyncAdapterHidden(adminComponent, false);
    }

    void disableContactsSyncAdapter(ComponentName adminComponent) {
        setContactsSyncAdapterHidden(adminComponent, true);
    }

    private void setContactsSyncAdapterHidden(ComponentName adminComponent, boolean hidden) {
        try {
            devicePolicyManager.setApplicationHidden(adminComponent, CONTACTS_SYNC_ADAPTER, hidden);
        } catch (SecurityException e) {
            Log.w("dpcsupport", "Cannot change the contacts sync adapter.", e);
        }
    }
}
