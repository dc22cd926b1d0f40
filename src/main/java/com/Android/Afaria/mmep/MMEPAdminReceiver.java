/*
 * Receives device admin broadcasts and hands them to MMEPReceiverService as queued work, copying
 * the action, the data and the device admin boolean extra into a new intent aimed at that service.
 */
package com.Android.Afaria.mmep;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.Android.Afaria.tools.DebugLogger;

/**
 * Afaria Samsung MMEP admin receiver.
 */
public class MMEPAdminReceiver extends BroadcastReceiver {

   /**
    * Forwards the received intent, including the device admin extra, to MMEPReceiverService.
    */
   @Override
   public void onReceive(Context context, final Intent intent) {
      DebugLogger.logDebug("MMEP", "MMEP Admin Receiver called.");

      Intent theIntent = new Intent(context, MMEPReceiverService.class);
      theIntent.setAction(intent.getAction());
      theIntent.setData(intent.getData());
      // A missing extra is copied as false; the service reads this flag when it handles the
      // admin-active action.
      theIntent.putExtra(android.app.admin.DevicePolicyManager.EXTRA_DEVICE_ADMIN, intent.getBooleanExtra(android.app.admin.DevicePolicyManager.EXTRA_DEVICE_ADMIN, false));
      // The receiver does none of the work itself; the service handles it on its own background
      // thread.
      MMEPReceiverService.enqueueMmepWork(context, theIntent);
   }
}
