package com.google.android.apps.work.dpcsupport;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Lets work accounts ("com.google.work") be added: as device or profile owner, lifts this admin's
 * ban on managing that account type, then checks that Play Services provides its authenticator.
 */
class WorkAccountAuthenticatorEnabler {
    static final String WORK_ACCOUNT_TYPE = "com.google.work";

    private final Context context;
    private final ComponentName adminComponent;
    private final DevicePolicyManagerHelper dpmHelper;

    WorkAccountAuthenticatorEnabler(Context context, ComponentName adminComponent, DevicePolicyManagerHelper dpmHelper) {
        this.context = context;
        this.adminComponent = adminComponent;
        this.dpmHelper = dpmHelper;
    }

    /** Returns null when work accounts can be added, else the reason they cannot. */
    WorkingEnvironmentCallback.Error enable() {
        if (!dpmHelper.isDeviceOrProfileOwner()) {
            Log.e("dpcsupport", "Must be Device Owner or Profile Owner to enable the work account authenticator.");
            return WorkingEnvironmentCallback.Error.FAILED_PRECONDITION;
        }
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        dpm.setAccountManagementDisabled(adminComponent, WORK_ACCOUNT_TYPE, false);

        for (AuthenticatorDescription authenticator : AccountManager.get(context).getAuthenticatorTypes()) {
            if (WORK_ACCOUNT_TYPE.equals(authenticator.type)) {
                return null;
            }
        }
        Log.e("dpcsupport", "No authenticator for work accounts.");
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return WorkingEnvironmentCallback.Error.PLAY_SERVICES_OUTDATED;
        } catch (PackageManager.NameNotFoundException e) {
            return WorkingEnvironmentCallback.Error.PLAY_SERVICES_NOT_FOUND;
        }
    }
}
