package com.Android.Afaria.security;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.Android.Afaria.AfariaBaseActivity;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.tools.DebugLogger;

/**
 * Storage encryption required by the password policy (EncryptInternalStorage): when the device
 * storage is not encrypted yet, encryption is required through the admin and this screen starts
 * the system's encryption screen.
 */
public class EncryptStorageActivity extends AfariaBaseActivity {

	public static void checkEncryptionState(Context context) {
		if (!ClientProperties.getFlag("EncryptInternalStorage", false)) {
			return;
		}
		DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName admin = new ComponentName(context, DeviceAdminController.class);
		if (dpm == null || !dpm.isAdminActive(admin)) {
			return;
		}
		if (dpm.getStorageEncryptionStatus() == DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE) {
			DebugLogger.logInfo("Security", "Storage encryption required; asking the user to encrypt.");
			dpm.setStorageEncryption(admin, true);
			Intent intent = new Intent(context, EncryptStorageActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			startActivityForResult(new Intent(DevicePolicyManager.ACTION_START_ENCRYPTION), 1);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		finish();
	}
}
