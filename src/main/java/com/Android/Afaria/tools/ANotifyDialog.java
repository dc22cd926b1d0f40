/*
 * Shows a one-button notification dialog built from the launching intent's extras, then finishes
 * the activity when the user taps OK. onCreate reads the message, the optional title and the
 * policy id, takes the non-cancelable builder from createDialogBuilder, and adds a custom header
 * of app name, subtitle and icon. The OK handler reports the stored policy id, if one was given,
 * before finishing.
 */
package com.Android.Afaria.tools;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.Android.Afaria.AfariaBaseActivity;
import com.Android.Afaria.R;
import com.Android.Afaria.policy.PolicyManager;
import com.Android.Afaria.policy.PolicyType;

public class ANotifyDialog extends AfariaBaseActivity
{
	private AlertDialog dialog = null;
	/**
	 * Policy to report on OK; -1, also the default when the extra is absent, means nothing is
	 * reported.
	 */
	private int policyId = -1;

	protected AlertDialog.Builder createDialogBuilder(Intent intent)
	{
		AlertDialog.Builder builder = null;
		String ok = getString(R.string.ID_CAP_OK);

		builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		// Back and outside taps don't dismiss the dialog, so OK is the only way to close it and
		// reach finish.
		builder.setCancelable(false);

		builder.setPositiveButton(ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int item)
			{
				if (policyId != -1)
				{
					PolicyManager.reportPolicyProcessed(getApplicationContext(), policyId, 
									PolicyType.Notification);
				}
				finish();
			}
		});

		return builder;
	}

	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		String msg = intent.getStringExtra("NotifyMsg");
		// Without a message no dialog is built or shown.
		if (msg != null)
		{			
			policyId = intent.getIntExtra("NotifyPolicyID", -1);
			
			AlertDialog.Builder alertDialogBuilder = createDialogBuilder(intent);

			String title = intent.getStringExtra("NotifyTitle");

			View layout = getLayoutInflater().inflate(R.layout.dialog_title, null);
			TextView mainTitle = (TextView) layout.findViewById(R.id.dialog_title);
			mainTitle.setText(R.string.app_name);
			// Zero for both specs means unspecified, so the view reports its natural text height
			// before any layout pass.
			mainTitle.measure(0, 0);
			int mainTitleHeight = mainTitle.getMeasuredHeight();
			TextView secondaryTitle = (TextView) layout.findViewById(R.id.dialog_sub_title);
			if (title != null)
			{
				secondaryTitle.setVisibility(View.VISIBLE);
				secondaryTitle.setText(title);
			}
			else
			{
				secondaryTitle.setVisibility(View.GONE);
			}
			secondaryTitle.measure(0, 0);
			int secondaryTitleHeight = secondaryTitle.getMeasuredHeight();
			ImageView icon = (ImageView) layout.findViewById(R.id.dialog_icon);
			// The icon is made square, with a side equal to both title heights combined, e.g. 40 +
			// 30 gives a 70 by 70 icon.
			icon.getLayoutParams().height = mainTitleHeight + secondaryTitleHeight;
			icon.getLayoutParams().width = mainTitleHeight + secondaryTitleHeight;

			alertDialogBuilder.setCustomTitle(layout);

			alertDialogBuilder.setMessage(msg);

			dialog = alertDialogBuilder.create();
			dialog.show();
		}
    }
}
