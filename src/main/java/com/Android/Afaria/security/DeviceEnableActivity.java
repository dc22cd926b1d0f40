/*
 * Asks the user, through the system dialog, to make this app a device administrator, then starts
 * follow-up work once that is granted. onCreate sends the request only on first creation.
 * onActivityResult handles request code 1: on success it activates the admin policy, then either
 * starts Knox licensing or launches an auto-connect session. It finishes the activity after any
 * result.
 */
package com.Android.Afaria.security;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.Android.Afaria.AfariaBaseActivity;
import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.AfariaSessionThread;
import com.Android.Afaria.R;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.core.xecInfo;
import com.Android.Afaria.mmep.MmepManager;
import com.Android.Afaria.policy.PolicyManager;
import com.Android.Afaria.policy.PolicyType;
import com.Android.Afaria.tools.DebugLogger;

public class DeviceEnableActivity extends AfariaBaseActivity {

	private void requestDeviceAdmin() {

		Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
				new ComponentName(this, DeviceAdminController.class));
		intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
				getString(R.string.DeviceAdmin_activation_message));
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// Request code 1 must match the check in onActivityResult, or the result is ignored.
		startActivityForResult(intent, 1);
	}
	
	/**
	 * Returns true only when MMEP is absent or flagged for deletion, the maker is Samsung, the API
	 * level is above Jelly Bean MR1, the ELM flag is unset and the Samsung API is available.
	 */
	private boolean shouldActivateKnox() {
		if (!MmepManager.isMmepInstalled(AfariaMain.getAppContext()) ||
				(MmepManager.isMmepInstalled(AfariaMain.getAppContext()) 
						&& ClientProperties.getBoolean("DeleteTheMmep", false))) {
			if (android.os.Build.MANUFACTURER.toLowerCase().contains("samsung")) {
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
					if (!ClientProperties.getBoolean("SamsungElmActivated", false)) {
						if (SessionController.isSamsungApiAvailable()) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				DebugLogger.logInfo("MobSec", "Admin enabled!");
				PolicyManager.activatePolicy(getApplicationContext(), PolicyType.AfariaAdmin);
				// Knox licensing takes the place of the auto-connect session; the two never both
				// run.
				if(shouldActivateKnox()) {
					ClientProperties.setBoolean("KnoxStandardElmActivation", true);
					SessionController.startKnoxLicense();
				} else {
					// normal processing
					xecInfo xi = SessionController.getCurrentXecInfo();
					AfariaSessionThread ast = new AfariaSessionThread(AfariaMain.getAppContext(), AfariaSessionThread.Reason.AutoConnect, xi); 
					ast.start();	
				}				
			} else {
				DebugLogger.logInfo("MobSec", "Admin enable FAILED!");
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
		// Runs for every request code and result, so the activity closes whether admin was granted
		// or refused.
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Skipped when restoring saved state, so a recreated activity does not open a second admin
		// prompt.
		if (savedInstanceState == null) {
			requestDeviceAdmin();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
