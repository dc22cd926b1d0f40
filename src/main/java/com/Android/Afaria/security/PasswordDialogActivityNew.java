/*
 * Runs the platform screen for setting a new device password and closes once that screen returns.
 * On first creation it sends ACTION_SET_NEW_PASSWORD with the complexity read from the client
 * properties. It handles the result under request code 1. A result taken as success leads to a
 * check with PasswordPolicyEnforcer, and an expired password has its policy applied again. The
 * activity finishes after every result.
 */
package com.Android.Afaria.security;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.Android.Afaria.AfariaBaseActivity;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.tools.DebugLogger;

public class PasswordDialogActivityNew extends
		AfariaBaseActivity {
	
	private Context context;

	public void startPasswordSetup() {
		// If the "PasswordComplexity" property is absent, PASSWORD_COMPLEXITY_NONE is used, so the
		// screen asks for no minimum complexity.
		int passwordComplexity = ClientProperties.getInt("PasswordComplexity",
				DevicePolicyManager.PASSWORD_COMPLEXITY_NONE);

		Intent newPasswordIntent = new Intent(
				DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
		newPasswordIntent.putExtra(
				DevicePolicyManager.EXTRA_PASSWORD_COMPLEXITY,
				passwordComplexity);

		// Request code 1 must match the case in onActivityResult, or the result falls into the
		// default branch and is only logged.
		startActivityForResult(newPasswordIntent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		boolean passwordChanged = false;
		
		switch (requestCode) {
			case 1:
				// -1 is Activity.RESULT_OK. Any result other than -1 or 1 counts as a cancel and
				// skips the policy step.
				if (resultCode == -1) {
					DebugLogger.logInfo("Security", "Password OK pressed!");
					passwordChanged = true;
				}
				else if (resultCode == 1) {
					// Treated as OK as well, as seen on Nexus devices.
					DebugLogger.logInfo("Security", "We think this means that OK was pressed on the password dialog on Nexus devices.");					
					passwordChanged = true;
				}
				else {
					DebugLogger.logInfo("Security", "Password Canceled!");
				}
				break;

			default:
				DebugLogger.logWarning("Security", "Password dialog returned "
						+ requestCode + " which we're not aware of.");
				break;
		}

		if(passwordChanged)
		{
			PasswordPolicyEnforcer mPolicyEnforcer = new PasswordPolicyEnforcer(
					context);
	
			if (mPolicyEnforcer.isPasswordExpired()) {
				DebugLogger.logDebug("Security",
						"Password was reset and was expired, need to reset "
								+ "the expiration time.");
				// Passing true reapplies the policy so that the expiration time is reset for the
				// new password.
				mPolicyEnforcer.applyPolicy(true);
			}
		}

		super.onActivityResult(requestCode, resultCode, data);

		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A non-null saved state means the activity was recreated while the password screen was
		// open, so it is not launched a second time.
		if (savedInstanceState == null) {
			startPasswordSetup();
		}
		
		context = this;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	
}
