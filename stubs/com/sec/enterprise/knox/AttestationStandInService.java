package com.sec.enterprise.knox;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.samsung.android.knox.SamsungDeviceStandIn;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the Samsung device's Knox attestation service (part of the device, not served by any
 * registry): the service behind the action com.sec.enterprise.knox.intent.action.BIND_KNOX_ATTESTATION_SERVICE.
 * It is not the app's own component: a test binds it in where the device would. Absent device (the
 * default): binding throws. Plain: the blob it makes holds the nonce it is given (there is no trust
 * zone to sign it), and it comes back in the KNOX_ATTESTATION_RESULT broadcast with result 0.
 */
public class AttestationStandInService extends Service
{
	private final IAttestationM.Stub binder = new IAttestationM.Stub()
	{
		@Override
		public void startAttestation_nonce(String nonce)
		{
			byte[] blob = ("KnoxAttestation nonce=" + nonce).getBytes(StandardCharsets.UTF_8);
			sendBroadcast(new Intent("com.sec.enterprise.knox.intent.action.KNOX_ATTESTATION_RESULT")
					.putExtra("com.sec.enterprise.knox.intent.extra.RESULT", 0)
					.putExtra("com.sec.enterprise.knox.intent.extra.ATTESTATION_DATA", blob));
		}
	};

	@Override
	public IBinder onBind(Intent intent)
	{
		SamsungDeviceStandIn.require();
		return binder;
	}
}
