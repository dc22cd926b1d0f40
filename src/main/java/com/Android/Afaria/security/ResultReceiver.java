package com.Android.Afaria.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.Android.Afaria.tools.DebugLogger;

import java.util.ArrayList;

/**
 * Receives the VPN profiles the Motorola EDM reports in answer to getVpnById and keeps them, one per
 * id, so MotorolaController configures only profiles that are new or changed.
 */
public class ResultReceiver extends BroadcastReceiver {
	private static final String TAG = "Motorola";
	private static final ArrayList<MotoVPN> vpns = new ArrayList<MotoVPN>();

	public static class MotoVPN {
		public String Id;
		public String Name;
		public String Server;
		public String EncryptionEnabled;
		public String SecretEnabled;
		public String Secret;
		public String Domain;
		public String CACert;
		public String UserCert;
		public String PreSharedKey;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		MotoVPN vpn = new MotoVPN();
		vpn.Id = extra(intent, "Id");
		vpn.Name = extra(intent, "Name");
		vpn.Server = extra(intent, "Server");
		vpn.EncryptionEnabled = extra(intent, "EncryptionEnabled");
		vpn.SecretEnabled = extra(intent, "SecretEnabled");
		vpn.Secret = extra(intent, "Secret");
		vpn.Domain = extra(intent, "Domain");
		vpn.CACert = extra(intent, "CACert");
		vpn.UserCert = extra(intent, "UserCert");
		vpn.PreSharedKey = extra(intent, "PreSharedKey");
		DebugLogger.logInfo(TAG, "VPN info received for ID=" + vpn.Id);

		synchronized (vpns) {
			MotoVPN known = findVPNById(vpn.Id);
			if (known != null) {
				vpns.remove(known);
			}
			vpns.add(vpn);
		}
	}

	private static String extra(Intent intent, String name) {
		String value = intent.getStringExtra(name);
		return value == null ? "" : value;
	}

	public static MotoVPN findVPNById(String id) {
		synchronized (vpns) {
			for (MotoVPN vpn : vpns) {
				if (vpn.Id.equals(id)) {
					return vpn;
				}
			}
		}
		return null;
	}

	public static int getVPNCount() {
		synchronized (vpns) {
			return vpns.size();
		}
	}
}
