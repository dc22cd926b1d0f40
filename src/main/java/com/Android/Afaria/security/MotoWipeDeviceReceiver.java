package com.Android.Afaria.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This class listens for the Moto wipe intent. On reception of intent,
 * it starts a service to perform the wipe.
 */
public class MotoWipeDeviceReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// The receiver only hands off to MotoWipeDeviceService, keeping onReceive short.
		Intent wipeIntent   = new  Intent(context, MotoWipeDeviceService.class);
		context.startService(wipeIntent);
	}
}
