package com.Android.Afaria.samsung;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Device facts that the Samsung inventory compares with what the policy reports.
 */
public class SamsungDeviceUtils {

    /** True when the device has a camera and no device admin has disabled it. */
    public static boolean isCameraEnabled(Context context) {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            return false;
        }
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpm == null || !dpm.getCameraDisabled(null);
    }
}
