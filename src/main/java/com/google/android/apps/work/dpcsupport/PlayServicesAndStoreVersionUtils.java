package com.google.android.apps.work.dpcsupport;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Utility methods to check whether the Google Play Services app or the Google Play Store app
 * installed on the device need to be updated.
 */
class PlayServicesAndStoreVersionUtils {
    private PackageManager packageManager;

    PlayServicesAndStoreVersionUtils(Context context) {
        packageManager = context.getPackageManager();
    }

    /**
     * Whether the PlayStore app installed on the device has at least version 80711100. Throws
     * {@link PackageManager.NameNotFoundException} if the Play Store is not installed.
     */
    boolean isPlayStoreUpToDate() throws PackageManager.NameNotFoundException {
        int playStoreVersionCode = packageManager.getPackageInfo("com.android.vending",
                        0).versionCode;
        String template = "Play Store required version %d, actual version %d.";
        Object[] formatArgs = new Object[]{80711100, playStoreVersionCode};
        String format = String.format(template, formatArgs);
        if (playStoreVersionCode >= 80711100) {
            String message = String.valueOf(format);
            Log.d("dpcsupport", message.length() != 0 ? message.concat(" Does not need update.")
                    : new String(format.concat(" Does not need update.")));
            return true;
        }
        String message = String.valueOf(format);
        Log.d("dpcsupport", message.length() != 0 ? message.concat(" Needs update.")
                : new String(format.concat(" Needs update.")));
        return false;
    }

    /**
     * Whether the Play Services app installed on the device has at least the larger of version
     * 10200000 and the client library's version. Throws
     * {@link PackageManager.NameNotFoundException} if Play Services is not installed.
     */
    boolean isPlayServicesUpToDate() throws PackageManager.NameNotFoundException {

        int playServicesVersionCode = packageManager
                .getPackageInfo("com.google.android.gms", 0).versionCode;
        int maxVersion = Math.max(10200000,
                GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        String template = "Play Services required version %d, actual version %d.";
        Object[] formatArgs = new Object[]{maxVersion, playServicesVersionCode};
        String format = String.format(template, formatArgs);
        if (playServicesVersionCode >= maxVersion) {
            String message = String.valueOf(format);
            Log.d("dpcsupport", message.length() != 0 ? message.concat(" Does not need update.")
                    : new String(format.concat(" Does not need update.")));
            return true;
        }
        String message = String.valueOf(format);
        Log.d("dpcsupport", message.length() != 0 ? message.concat(" Needs update.")
                : new String(format.concat(" Needs update.")));
        return false;

    }
}
