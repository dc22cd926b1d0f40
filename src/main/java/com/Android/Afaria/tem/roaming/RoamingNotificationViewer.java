/*
 * Shows the roaming alert as a dialog and records the user's answer. OK saves roaming_response
 * true and cancelling saves false in the "RoamingMonitor" preferences; both then unregister the
 * cancel receiver, finish and clear notification 1. A cancel broadcast from RoamingMonitor, or
 * leaving the foreground, closes the dialog without recording an answer.
 */
package com.Android.Afaria.tem.roaming;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.Android.Afaria.AfariaBaseActivity;
import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.R;
import com.Android.Afaria.core.request.TemSettings;
import com.Android.Afaria.tools.StatusNotification;

/**
 * This is the dialog that pops up when the device starts roaming.
 */
public class RoamingNotificationViewer extends AfariaBaseActivity {

  AlertDialog dialog = null;
  CancelRoamingUIReceiver cancelReceiver = null;
  /**
   * Guards unregisterCancelReceiver, which several paths call, since unregistering twice throws.
   */
  boolean receiverRegistered = false;

  public class CancelRoamingUIReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent == null) {
        return;
      }

      String action = intent.getAction();
      if (action == null) {
        return;
      }
      
      if (action.equals("afaria.intent.action.CANCEL_ROAMING_UI")) {
        // The dialog is assigned in onCreate before the receiver is registered, so a delivered
        // broadcast finds it set.
        if (dialog != null) {
          dialog.dismiss ();
          unregisterCancelReceiver ();
          RoamingNotificationViewer.this.finish ();
        }
      }
    }
  }

  private void unregisterCancelReceiver () {
    if (receiverRegistered) {
      unregisterReceiver (cancelReceiver);
      receiverRegistered = false;
    }
  }

  private void saveRoamingResponse(boolean roaming) {
    SharedPreferences prefs = getSharedPreferences("RoamingMonitor", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean("roaming_response", roaming);
    editor.commit();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Title and message match the notification that RoamingMonitor posts.
    dialog = new AlertDialog.Builder(RoamingNotificationViewer.this).create();
    dialog.setTitle (getString (R.string.IDS_ROAMING_ALERT_TITLE));
    dialog.setMessage (TemSettings.getRoamingStartText (this));

    dialog.setButton (this.getString (R.string.ID_CAP_OK),
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick (DialogInterface dialog, int which) {
          saveRoamingResponse (true);
          unregisterCancelReceiver ();
          RoamingNotificationViewer.this.finish ();
          StatusNotification.cancel(AfariaMain.getAppContext(), 1);
        }
      });
    
    dialog.setOnCancelListener (
      new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel (DialogInterface dialog) {
          saveRoamingResponse (false);
          unregisterCancelReceiver ();
          RoamingNotificationViewer.this.finish ();
          StatusNotification.cancel(AfariaMain.getAppContext(), 1);
        }
      });
      
    dialog.setIcon(R.drawable.roamingtriangle);

    cancelReceiver = new CancelRoamingUIReceiver ();
    dialog.show ();
    // Registered only after show, and receiverRegistered is set so later unregister calls match.
    registerReceiver (cancelReceiver, new IntentFilter("afaria.intent.action.CANCEL_ROAMING_UI"));
    receiverRegistered = true;
  }

  @Override
  protected void onPause() {
    unregisterCancelReceiver ();
    // dismiss does not call the OnCancelListener, so pausing closes the dialog without saving a
    // response, and finish keeps the activity from coming back.
    dialog.dismiss ();
    finish ();
    super.onPause();
  }
  
}
