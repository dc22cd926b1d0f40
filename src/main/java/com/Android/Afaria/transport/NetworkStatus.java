/*
 * Decides whether a network can be used by polling the active network and, when it is missing or
 * not connected, trying to bring Wi-Fi up with a wifi lock held; both waits use Thread.sleep and
 * can block the calling thread for tens of seconds. As a broadcast receiver it reacts to
 * connectivity changes by starting a heartbeat and a session through AfariaCronService when the
 * pending connect-on-connectivity flag and the cron setting are both on. isNetworkAvailable fills
 * the static service handles that isWifiConnected then reads.
 */
package com.Android.Afaria.transport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.Android.Afaria.AfariaCronService;
import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.CronIntentService;
import com.Android.Afaria.WakeLockHelper;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.tools.DebugLogger;

//Checks network availability, and on a connectivity change starts a session when a connect on
//connectivity is pending and the heartbeat is enabled.
public class NetworkStatus extends BroadcastReceiver {
	
	/**
	 * Reassigned on every isNetworkAvailable call; isWifiConnected relies on them having been set
	 * there first.
	 */
	private static ConnectivityManager connectivityManager;
	private static WifiManager wifiManager;
	private static Context appContext;

	public static boolean isNetworkAvailable() {
		boolean retValue = true;
		NetworkInfo ni = null;
		int attempts = 0;
		// Up to 30 polls with a 500 ms sleep before each one but the first, so the wait for an
		// active network tops out near 29 × 0.5 = 14.5 s.
		int retrys = 30;

		appContext = AfariaMain.getAppContext();
		if (appContext == null) {
			DebugLogger.logError("Session", "Afaria Context = null");
			return false;
		}

		connectivityManager = (ConnectivityManager) appContext.getSystemService( Context.CONNECTIVITY_SERVICE);
		wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);

		if (connectivityManager == null) {
			DebugLogger.logError("Session", "Connectivity Manager = null");
			return false;
		}

		do {
			DebugLogger.logDebug("Session", "Check Active Network: " + attempts);
			if (attempts > 0) // skip sleep on first iteration
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					DebugLogger.logError("Session", "InterruptedException: ", e);
				}
			attempts++;
			ni = connectivityManager.getActiveNetworkInfo();
		} while (ni == null && attempts < retrys);

		DebugLogger.logDebug("Session", "Check Active Network complete: "
				+ ((ni == null) ? "Network == NULL" : "Active Network tries = "
						+ attempts));

		if (ni != null) {
			int type = ni.getType();
			DebugLogger.logInfo("Session", "Active Connection Type: " + type);

			// A connected mobile network is accepted without touching Wi-Fi; only the fallback
			// takes the wifi lock.
			if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
				if (ni.isAvailable() && ni.isConnected())
					retValue = true;
				else {
					WakeLockHelper.acquireWifiLock(appContext);
					retValue = isWifiConnected();
				}
			} else if (type == ConnectivityManager.TYPE_WIFI) {
				// For Wi-Fi the lock is taken even when the network is already connected.
				WakeLockHelper.acquireWifiLock(appContext);
				if (ni.isAvailable() && ni.isConnected())
					retValue = true;
				else
					retValue = isWifiConnected();
			} else {
				if (ni.isAvailable() && ni.isConnected())
					retValue = true;
				else {
					WakeLockHelper.acquireWifiLock(appContext);
					retValue = isWifiConnected();
				}
			}
		} else { // (ni==null)
			DebugLogger.logInfo("Session", "No Active network (ni==null)");
			WakeLockHelper.acquireWifiLock(appContext);
			// Still no active network after all polls, so a Wi-Fi reconnect is the last attempt.
			retValue = isWifiConnected();
		}

		return retValue;
	}

	private static boolean isWifiConnected() {
		boolean retValue = false;
		DebugLogger.logInfo("Session", "Wifi Enabled: " + ((wifiManager != null) ? wifiManager.isWifiEnabled() : false));
		if (wifiManager != null && wifiManager.isWifiEnabled()) {
			NetworkInfo ni;
			// The reconnect result is only logged; the connection is judged by polling Wi-Fi
			// network info up to 30 times with a one-second sleep after each miss, so this returns
			// false after about 30 s if Wi-Fi never connects.
			boolean reconnect = wifiManager.reconnect();
			DebugLogger.logInfo("Session", "Reconnect Success: " + reconnect);
			for (int i = 0; i < 30; ++i) {
				DebugLogger.logInfo("Session", "Wait Count (" + i + ")");
				ni = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (ni != null && ni.isAvailable() && ni.isConnected()) {
					DebugLogger.logInfo("Session", "Wifi is Connectified...");
					retValue = true;
					break;
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
					DebugLogger.logError("Session", "InterruptedException: " + ie.getMessage());
				}
			}
		} else {
			DebugLogger.logInfo("Session", ((wifiManager != null) ? "Wifi Disabled" : "WifiManager = null"));
		}
		return retValue;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if ((context != null) && (intent != null)) {
			// if connect on connectivity is set
			if (ClientProperties.getBoolean("cronConnectOnConnectivity", false)) {
				// A broadcast that reports no connectivity starts nothing and leaves the flag set
				// for a later change.
				if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
					// if cron enabled, send the cron intent service
					if (ClientProperties.getBoolean("cronEnabled", false)) {
						
						// The heartbeat is started first, then the cron service with
						// startSessionExtra, and the flag is cleared last so later connectivity
						// changes do not start another session.
						AfariaCronService.startHeartbeat(context);

						Intent cron = new Intent(context, AfariaCronService.class);
						cron.putExtra("startSessionExtra", true);
						context.startService(cron);						
						
						ClientProperties.setBoolean("cronConnectOnConnectivity", false);
					}
					else {
						// The flag stays set here, so a later broadcast checks cronEnabled again.
						DebugLogger.logDebug("Session", "Heartbeat Disabled Because We Received New Schedule Policy");						
					}
				}
				else {
					//no connectivity
					DebugLogger.logDebug("Session", "Heartbeat Connect on Connectivity = True, EXTRA_NO_CONNECTIVITY = True");					
				}				
			}
			else {
				DebugLogger.logDebug("Session", "Heartbeat Connect on Connectivity = False");				
			}
		}

		// Diagnostic logging only; nothing from here on changes behaviour.
		DebugLogger.logVerbose("Session", "Extra NO CONNECTIVITY: " + intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
		NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO );
		NetworkInfo otherNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO );
		DebugLogger.logVerbose("Session", (networkInfo != null ? networkInfo.toString() : "NetworkInfo: null"));
		DebugLogger.logVerbose("Session", (otherNetworkInfo != null ? otherNetworkInfo.toString() : "NetworkInfo: null"));

	} // onReceive
	
} // class NetworkStatus
