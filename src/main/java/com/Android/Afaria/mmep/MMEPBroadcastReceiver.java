package com.Android.Afaria.mmep;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.Android.Afaria.tools.DebugLogger;

/**
 * Afaria Samsung MMEP broadcast receiver.
 */
public class MMEPBroadcastReceiver extends BroadcastReceiver {

   /**
    * Forwards the received intent's action and data to MMEPReceiverService.
    */
   @Override
   public void onReceive(Context context, final Intent intent) {
      DebugLogger.logDebug("MMEP", "MMEP Broadcast Receiver called.");

      Intent theIntent = new Intent(context, MMEPReceiverService.class);
      theIntent.setAction(intent.getAction());
      theIntent.setData(intent.getData());
      // Extras are not copied, so the service reads EXTRA_DEVICE_ADMIN as false for intents
      // arriving through this receiver.
      MMEPReceiverService.enqueueMmepWork(context, theIntent);
   }
}
