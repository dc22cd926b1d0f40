package com.Android.Afaria.power;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.tools.DebugLogger;

public class DozeMonitor extends BroadcastReceiver {
  // Definitions
  private final String TAG = "Doze";
  /**
   * The context is taken when the object is built, so the application context must already exist
   * at that point.
   */
  private Context context = AfariaMain.getAppContext().getApplicationContext();
  private final String idleAction = PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED;
  private boolean dozing = false;


  /* Checks on whether the device is in Doze mode */
  public boolean isDozing(){
    return dozing;
  }


  /**
   * This will register a DozeMonitor listener
   */
  public void register(){
    DebugLogger.logInfo(TAG, "Registering listener for Doze mode status changes.");
    // The current state is read before registering, so a device that is already idle counts as
    // dozing without waiting for a broadcast.
    dozing = DozeStatus.isDeviceIdle();
    DebugLogger.logDebug(TAG, "Device in Doze mode at registration: " + dozing);

    // Define intent filter
    IntentFilter idleFilter = new IntentFilter();
    idleFilter.addAction(idleAction);

    // Register receiver
    try {
      context.registerReceiver(this, idleFilter);
    }
    catch (Exception e){
      DebugLogger.logError(TAG, "DozeMonitor.register: Exception: ", e);
    }
  }


  /* This will unregister this listener */
  public void unregister(){
    try {
      DebugLogger.logInfo(TAG, "Unregistering listener for Doze mode status changes.");
      // Calling this when the receiver is not registered throws IllegalArgumentException, which is
      // logged and ignored here.
      context.unregisterReceiver(this);
    }
    catch (Exception e){
      DebugLogger.logError(TAG, "DozeMonitor.unRegister: Exception: ", e);
    }
  }


  /* When Doze mode changes it will detect if it is in Doze mode  */
  @Override
  public void onReceive(Context context, Intent intent) {
    DebugLogger.logDebug(TAG, "Detected change in Doze mode status.");
    // This only ever sets dozing to true, so after register isDozing reports whether idle mode was
    // seen at any point.
    if (DozeStatus.isDeviceIdle()) {
      DebugLogger.logError(TAG, "Device moved to Doze mode while connecting.");
      dozing = true;
    }
  }
}
