/*
 * Holds one partial wake lock and one wifi lock for the process in static fields, building each
 * lazily from a Context. Neither lock is reference counted, so several acquire calls are undone by
 * a single release. Acquire logs and swallows any exception, while release checks isHeld first and
 * then drops the field so the next call builds a fresh lock. Every method is static synchronized
 * on the class, so acquire, release and lazy creation never interleave across threads.
 */
package com.Android.Afaria;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;

import com.Android.Afaria.tools.DebugLogger;

public final class WakeLockHelper {

    /**
     * Null until the first get and again after each release.
     */
    private static PowerManager.WakeLock mWakeStaticLOCK;
    private static WifiManager.WifiLock mWifiStaticLOCK;

    public static synchronized void acquireWakeLock(Context context) {
        try{
        	DebugLogger.logInfo("MobSec", "Acquiring Wake Lock: com.Android.Afaria.AFARIAWakeStaticLOCK");
        	// Acquired with no timeout, so it stays held until releaseWakeLock.
        	getWakeLock(context).acquire();
        	DebugLogger.logInfo("MobSec", "Wake lock acquired");
    	} catch (Exception e) {
        	DebugLogger.logError("MobSec", "Exception: " + e.getMessage());
        }
    }

    public static synchronized void acquireWifiLock(Context context) {
    	try{
    		DebugLogger.logInfo("MobSec", "Acquiring Wifi Lock: com.Android.Afaria.AFARIAWifiStaticLOCK");
            getWifiLock(context).acquire();
            DebugLogger.logInfo("MobSec", "Wifi lock acquired");
    	} catch (Exception e) {
        	DebugLogger.logError("MobSec", "Exception: " + e.getMessage());
        }
	}
    
    public static synchronized void releaseWakeLock(Context context) {
        // When nothing is held this does nothing, apart from creating a lock object if none
        // exists.
        if(getWakeLock(context).isHeld()){
        	DebugLogger.logInfo("MobSec", "Releasing Wake Lock: com.Android.Afaria.AFARIAWakeStaticLOCK");
            getWakeLock(context).release();
            // Dropping the field means the next acquire works on a new lock object.
            mWakeStaticLOCK = null;
            DebugLogger.logInfo("MobSec", "Wake lock released");
        }
    }
    
    public static synchronized void releaseWifiLock(Context context) {
    	if(getWifiLock(context).isHeld()){
	    	DebugLogger.logInfo("MobSec", "Releasing Wifi Lock: com.Android.Afaria.AFARIAWifiStaticLOCK");
	        getWifiLock(context).release();
	        mWifiStaticLOCK = null;
	        DebugLogger.logInfo("MobSec", "Wifi lock released");
    	}
	}

    synchronized private static PowerManager.WakeLock getWakeLock(Context context) {
        if (mWakeStaticLOCK == null) {
            PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            int wakeType = PowerManager.PARTIAL_WAKE_LOCK;
            // A partial wake lock keeps the CPU running while the screen may turn off.
            mWakeStaticLOCK = pm.newWakeLock(wakeType, "com.Android.Afaria.AFARIAWakeStaticLOCK");
            // Without reference counting, three acquire calls followed by one release leave the
            // lock free.
            mWakeStaticLOCK.setReferenceCounted(false);
        }
        return(mWakeStaticLOCK);
    }
    
    synchronized private static WifiManager.WifiLock getWifiLock(Context context) {
		if (mWifiStaticLOCK == null) {
			int wifiMode = WifiManager.WIFI_MODE_FULL;			
			if(Build.VERSION.SDK_INT >= 12){ // Build.VERSION_CODES.HONEYCOMB_MR1 is Android 3.1
				wifiMode = 3; // 3 is WIFI_MODE_FULL_HIGH_PERF in Android 3.1
			}
			WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			mWifiStaticLOCK = wm.createWifiLock(wifiMode, "com.Android.Afaria.AFARIAWifiStaticLOCK");
			// As with the wake lock, one release frees it however many times it was acquired.
			mWifiStaticLOCK.setReferenceCounted(false);
		}
		return(mWifiStaticLOCK);
	}
}
