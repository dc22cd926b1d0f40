package com.Android.Afaria.security;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.Android.Afaria.tools.DebugLogger;

import java.io.File;

/**
 * Started by MotoWipeDeviceReceiver once the Motorola EDM has wiped the SD card. When the flag file
 * MotorolaController.WipeSD wrote is there, the wipe was requested by this app: the flag is removed
 * and the device is wiped.
 */
public class MotoWipeDeviceService extends IntentService {
	private static final String TAG = "Motorola";

	public MotoWipeDeviceService() {
		super("MotoWipeDeviceService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		File flag = getFileStreamPath("MOTOWIPEDEVICE.dat");
		if (!flag.exists()) {
			DebugLogger.logDebug(TAG, "SD card wipe not requested by this client.");
			return;
		}
		flag.delete();

		DevicePolicyHelper devicePolicy = new DevicePolicyHelper(getSystemService(Context.DEVICE_POLICY_SERVICE));
		if (devicePolicy.isManagerAvailable()) {
			DebugLogger.logDebug(TAG, "Wiping device after the SD card wipe...");
			devicePolicy.wipeData(0);
		}
	}
}
