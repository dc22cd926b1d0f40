/*
 * Shows a dialog that offers to retry a Knox license step or dismiss it. The intent's isKLMS
 * extra, false when absent, is read when the builder is made. On Retry it is passed to a new
 * KnoxLicenseThread, and either button then finishes the dialog.
 */
package com.Android.Afaria.samsung;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.R;
import com.Android.Afaria.samsung.knox.KnoxLicenseThread;
import com.Android.Afaria.tools.ANotifyDialog;

public class SamsungELMNotifyDialog extends ANotifyDialog
{
    public SamsungELMNotifyDialog()
    {

    }

    @Override
    public AlertDialog.Builder createDialogBuilder(Intent pIntent)
    {
        // Final so the click listener can capture the value for use when Retry is tapped.
        final boolean isKlms = pIntent.getBooleanExtra("isKLMS", false);

        final String okButton = getString(R.string.retry);
        final String cancelButton = getString(R.string.generic_dismiss_label);

        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        // Not cancelable, so the back key cannot close it and the user must choose Retry or
        // Dismiss.
        adb.setCancelable(false)
           .setPositiveButton(okButton, new DialogInterface.OnClickListener()
           {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    new KnoxLicenseThread(isKlms, AfariaMain.getAppContext()).start();
                    finish();
                }
           })
           .setNegativeButton(cancelButton, new DialogInterface.OnClickListener()
           {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    finish();
                }
           });
        return adb;
    }
}
