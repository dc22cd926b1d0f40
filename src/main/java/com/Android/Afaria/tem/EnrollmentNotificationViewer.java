/*
 * Shows the TEM enrollment message in a dialog. Accept or Decline stores 1 or 0 through
 * EnrollmentManager.setEnrollmentFlag, sends RESPONSE_FOR_ENROLLMENT to the connection monitor,
 * and marks the TEM policy handled. Cancelling only closes the activity, with no response and no
 * policy change.
 */
package com.Android.Afaria.tem;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.Android.Afaria.AfariaBaseActivity;
import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.R;
import com.Android.Afaria.core.request.TemSettings;
import com.Android.Afaria.policy.PolicyManager;
import com.Android.Afaria.policy.PolicyType;

public class EnrollmentNotificationViewer extends AfariaBaseActivity {
	/**
	 * Stays -1 until a button is pressed; only 1 (accept) or 0 (decline) is ever sent.
	 */
	int choice = -1;
    AlertDialog alertDialog = null;

    /**
     * The choice must be stored before the action is sent, because the monitor applies the stored
     * flag when it handles RESPONSE_FOR_ENROLLMENT.
     */
    private void sendResponse() {
        EnrollmentManager.setEnrollmentFlag(this, choice);
        ConnectionMonitorHelper.sendMonitorAction(this, "afaria.intent.action.RESPONSE_FOR_ENROLLMENT");
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Id 1 is the only id that onCreateDialog builds a dialog for.
        showDialog(1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 1) {
            // The dialog is built and shown here directly, and kept in a field so onDestroy can
            // dismiss it. The method returns the base class result.
            alertDialog = new AlertDialog.Builder(this).create();

            alertDialog.setTitle(getString(R.string.IDS_ENROLLMENT_ALERT_TITLE));

            String message = TemSettings.getEnrollmentMessage(this);

            alertDialog.setMessage(message);

            alertDialog.setButton(getString(R.string.IDS_ACCEPT), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    choice = 1;
                    sendResponse();
                    PolicyManager.markPolicyHandled(AfariaMain.getAppContext(),
                            PolicyType.TEM);
                    finish();
                }
            });

            alertDialog.setButton2(getString(R.string.IDS_DECLINE), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    choice = 0;
                    sendResponse();
                    PolicyManager.markPolicyHandled(AfariaMain.getAppContext(),
                            PolicyType.TEM);
                    finish();
                }
            });

            // Back or an outside touch finishes the activity without sendResponse, so no answer is
            // recorded and the policy is not marked handled.
            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });

            alertDialog.setIcon(R.drawable.roamingtriangle);

            alertDialog.show();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onDestroy() {
        // Dismissing before destruction keeps the dialog window from outliving the activity.
        if (alertDialog != null)
            alertDialog.dismiss();

        super.onDestroy();
    }


}
