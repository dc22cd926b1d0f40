package com.Android.Afaria.security;

import android.app.admin.DevicePolicyManager;
import android.content.Intent;

/**
 * The password change screen before Android 10, which has no password complexity extra: it asks
 * for a new password that meets the admin's policy, then handles the result as the newer screen.
 */
public class PasswordDialogActivity extends PasswordDialogActivityNew {

	@Override
	public void startPasswordSetup() {
		startActivityForResult(new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD), 1);
	}
}
