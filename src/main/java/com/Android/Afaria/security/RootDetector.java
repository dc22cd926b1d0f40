/*
 * Decides whether the device looks rooted and records the answer in ClientProperties under
 * device_rooted, which readRootState returns later without repeating the checks. isDeviceRooted
 * tries the cheap checks first, an installed package path containing superuser.apk and then four
 * fixed file paths, and runs an su command only when none match. Every check is skipped when the
 * network operator name is exactly "Android", and false is stored in that case.
 */
package com.Android.Afaria.security;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.Android.Afaria.core.ClientProperties;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class RootDetector
{
    private static void storeRootState(Context context, boolean isRooted)
    {
        ClientProperties.init(context);
        ClientProperties.setBoolean("device_rooted", isRooted);
    }
    
    public static boolean isOperatorAndroid(Context context)
    {
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        
        if (tm != null) {
            // Comparing from the literal side means a null operator name just counts as not equal.
            return "Android".equals(tm.getNetworkOperatorName());
        }

        return false;
    }

    private static boolean fileExists(Context context, String path)
    {
        boolean result = false;
        
        // Any error while checking the path, such as a security exception, counts as the file not
        // existing.
        try {
            File file = new File(path);
            result = file.exists();
        }
        catch (Exception e) {}
        
        return result;
    }

    public static boolean isDeviceRooted(Context context)
    {
        boolean result = false;

        // No checks are made when the network operator is reported as "Android".
        if (!isOperatorAndroid(context))
        {
            result = (hasSuperuserPackage(context, "superuser.apk") ||
                fileExists(context, "/system/xbin/su") ||
                fileExists(context, "/system/bin/su") ||
                fileExists(context, "/system/app/Superuser.apk") ||
                fileExists(context, "/data/local/tmp/psneuter"));

            if (!result)
            {
                try
                {
                    // Starting the command at all counts as rooted: the process is destroyed at
                    // once without reading its output or exit code, and only an exception from
                    // exec gives false.
                    Process process = Runtime.getRuntime().exec("su -c ls");
                    result = true;
                    process.destroy();
                }
                catch (Exception e)
                {
                    result = false;
                }
            }
        }

        storeRootState(context, result);
        return result;
    }

    private static boolean hasSuperuserPackage(Context context, String packageName)
    {
        PackageManager pm = context.getPackageManager();
        // A blank name returns false early, since an empty substring would match every package.
        if (pm == null || packageName == null || packageName.length() == 0) return false;
        String pkgname = packageName.toLowerCase(Locale.US);
        boolean found = false;

        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        for (int ii=0; ii < packages.size(); ii++)
        {
            ApplicationInfo ai = packages.get(ii);
            // Case-insensitive substring test on the APK path, so /system/app/Superuser.apk
            // matches "superuser.apk".
            if (ai.publicSourceDir.toLowerCase(Locale.US).contains(pkgname))
            {
                found = true;
                break;
            }
        }

        return found;
    }

    public static boolean readRootState(Context context)
    {
        ClientProperties.init(context);
        return ClientProperties.getBoolean("device_rooted", false);
    }
}
