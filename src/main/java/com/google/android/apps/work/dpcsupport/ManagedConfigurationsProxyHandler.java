/*
 * Applies the application restrictions that arrive in messages, but only after an admin component
 * has been stored in shared preferences and only when the sender's uid maps to the Play Store
 * package signed with one of two known signatures. handleMessage first reads the stored admin
 * component, then checks the caller, then hands the message's packageName and
 * applicationRestrictions bundle to DevicePolicyManager. Messages from any other sender are
 * dropped, after a warning from the signature check.
 */
package com.google.android.apps.work.dpcsupport;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Arrays;

/**
 * Handler for Messages sent by the Play Store.
 * <p>
 * Exposed by the {@link ManagedConfigurationsProxy}, applies the Application Restrictions
 * specified by managed configurations in the Play Store.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class ManagedConfigurationsProxyHandler extends Handler {
    private final Context context;

    ManagedConfigurationsProxyHandler(Context context) {
        this.context = context;
    }

    @Override
    public void handleMessage(Message message) {
        ComponentName adminComponent = getAdminComponent();
        // A null component means no admin component was ever stored, or that unflattenFromString
        // could not parse the stored string, so every message is ignored.
        if (adminComponent == null) {
            Log.w("dpcsupport", "Application restrictions proxy is disabled.");
            return;
        } else if (isCallerPlayStore(message.sendingUid)){
            // Missing extras come back as null from getData(), which makes applyRestrictions throw
            // IllegalArgumentException on this handler's thread.
            applyRestrictions(adminComponent, message.getData().getString("packageName"), message.getData().getBundle("applicationRestrictions"));
        } else {
            return;
        }
    }

    /**
     * Applies Application Restrictions to the specified package.
     * <p>
     * The restrictions bundle is applied as a whole. Throws if the package name or the bundle is
     * missing.
     */
    private void applyRestrictions(ComponentName adminComponent, String packageName, Bundle applicationRestrictions) {
        if (packageName == null) {
            throw new IllegalArgumentException("packageName cannot be null.");
        } else if (applicationRestrictions == null) {
            throw new IllegalArgumentException("applicationRestrictions bundle cannot be null.");
        } else {
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            // The bundle replaces the package's whole restriction set; its keys are not merged
            // with existing restrictions.
            devicePolicyManager.setApplicationRestrictions(adminComponent, packageName, applicationRestrictions);
            String packageNameText = String.valueOf(packageName);
            Log.d("dpcsupport", packageNameText.length() != 0 ? "Application restrictions set for package ".concat(packageNameText)
                    : new String("Application restrictions set for package "));
        }
    }

    /**
     * Verifies that the sender with the given uid is the Google Play Store.
     */
    private boolean isCallerPlayStore(int uid) {
        PackageManager packageManager = context.getPackageManager();
        // This can return null for an unknown uid. Several packages can share one uid, so a match
        // on any of them counts.
        String[] packages = packageManager.getPackagesForUid(uid);
        boolean isPlayStore = false;
        if (packages != null) {
            for (String packageName : packages) {
                if (packageName.equals("com.android.vending")) {
                    isPlayStore = true;
                }
            }
        } else {
            isPlayStore = false;
        }
        if (!isPlayStore) {
            // Arrays.toString turns a null array into "null", so the warning still logs.
            String packageList = Arrays.toString(packages);
            StringBuilder stringBuilder = new StringBuilder(32 + String.valueOf(packageList).length());
            stringBuilder.append("Proxy caller ");
            stringBuilder.append(packageList);
            stringBuilder.append(" is not Play Store.");
            Log.w("dpcsupport", stringBuilder.toString());
            return false;
        }
        Signature[] signatures;
        try {
            // This reads the signatures of the installed Play Store package rather than the
            // caller's, because the uid check above already tied the caller to that package name.
            signatures = packageManager.getPackageInfo("com.android.vending", PackageManager.GET_SIGNATURES).signatures;
        } catch (PackageManager.NameNotFoundException e) {
            // The exception is thrown rather than returning false, so a missing package ends
            // handleMessage with an exception.
            throw new IllegalStateException("Play Store signature not found.");
        }
        int i = 0;
        // The check accepts on the first signature that equals either known constant. An empty
        // array, or one with no match, falls through to the warning and false.
        while (i < signatures.length) {
            if (!signatures[i].equals(Constants.PLAY_STORE_ALTERNATE_SIGNATURE)) {
                if (signatures[i].equals(Constants.PLAY_STORE_SIGNATURE)) {
                    return true;
                }
                i++;
            } else {
                return true;
            }

        }
        Log.w("dpcsupport", "Play Store signature doesn't match.");
        return false;
    }

    private ComponentName getAdminComponent() {
        // This is the same preferences file and key that ManagedConfigurationsSupport writes. The
        // default null marks the proxy as disabled.
        String flattenedAdminName = context.getSharedPreferences("com.google.android.apps.work.dpcsupport.ManagedConfigurationsProxyHandler", Context.MODE_PRIVATE).getString("managed_configurations_admin_component", null);
        if (flattenedAdminName != null) {
            return ComponentName.unflattenFromString(flattenedAdminName);
        }
        return null;
    }
}
