package com.Android.Afaria.power;

import android.content.Context;
import android.os.PowerManager;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.ReflectionHelper;

import java.lang.reflect.Method;

/*
  This class is designed to be able detect if the device is in Doze mode.
 */

public class DozeStatus {
  /**
   * Both fields are set when the class loads, so the application context must exist before first
   * use.
   */
  private static Context context = AfariaMain.getAppContext();
  private static PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

  /* This will check to see if the device is in Doze mode. */
  public static boolean isDeviceIdle() {
    boolean result = false;

    // The method is found by reflection so this class still loads and runs on API levels below 23,
    // where isDeviceIdleMode does not exist.
    Method originalIsDeviceIdleMethod = ReflectionHelper.findMethod(PowerManager.class, "isDeviceIdleMode", new Class[0]);

    try {
      result = (Boolean) ReflectionHelper.invokeMethod(powerManager, originalIsDeviceIdleMethod);
    }
    catch (NullPointerException npe) {
      DebugLogger.logDebug("Doze", "Doze method not found. This is expected when the device API level is less than 23.");
    }
    catch (Exception ex) {
      DebugLogger.logError("Doze", "Exception: " + ex.getMessage());
    }

    // Any failure yields false, which callers cannot tell apart from "not idle".
    return result;
  }
}
