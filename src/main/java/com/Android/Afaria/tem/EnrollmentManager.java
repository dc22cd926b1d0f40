/*
 * Applies a stored enrollment flag to the TEM setting and the host's enable or disable hook, and
 * on a background thread requests the TEM policy when prompting for enrollment is configured. As
 * the ConnectivityMonitor's session listener, it stops the monitors whenever a session message
 * finds TEM disabled. The host is cast to Service and Context throughout, so it must be a Service.
 */
package com.Android.Afaria.tem;

import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;

import com.Android.Afaria.core.request.TemSettings;
import com.Android.Afaria.policy.PolicyManager;
import com.Android.Afaria.policy.PolicyType;
import com.Android.Afaria.tools.DebugLogger;

public class EnrollmentManager implements SessionListener, Runnable {

	private ConnectivityMonitor worker = null;
	private final MonitorHost host;

	EnrollmentManager(MonitorHost host) {
		this.host = host;
		this.worker = new ConnectivityMonitor((Service) host);
	}

	/**
	 * Returns -1 when the flag was never stored; applyEnrollment acts only on 1 and 0, so -1
	 * leaves settings unchanged.
	 */
	public static int getEnrollmentFlag(Context context) {
		return context.getSharedPreferences("Enrollment", Context.MODE_PRIVATE)
				.getInt("enrollment_flag", -1);
	}

	public static void setEnrollmentFlag(Context context, int flag) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				"Enrollment", Context.MODE_PRIVATE).edit();

		editor.putInt("enrollment_flag", flag);
		// apply() writes asynchronously, so a read right after may come from memory before the
		// file is saved.
		editor.apply();
	}

	void startThread() {
		Thread thread = new Thread(this);
		thread.start();
	}

	@Override
	public void onSessionMessage(Message msg) {

		// Each session message rechecks the setting, so disabling TEM stops monitoring at the next
		// message.
		boolean incomplete = !TemSettings.isEnabled((Service) host);

		if (incomplete) {
			ConnectionMonitorHelper.stopMonitors((Context) host);
		}
	}

	void applyEnrollment() {
		int enrollment = getEnrollmentFlag((Service) host);

		if (enrollment == 1) {
			TemSettings.setEnabled((Service) host, true);
			host.onEnable();
		} else if (enrollment == 0) {
			TemSettings.setEnabled((Service) host, false);
			host.onDisable();
		}

		// The listener is attached after the flag is applied, so session messages see the updated
		// setting.
		worker.setListener(this);
	}

	@Override
	public void run() {
		// Policy request errors are logged, so the thread ends quietly.
		try {
			if (TemSettings.isPromptForEnrollment((Service) host)) {
				PolicyManager.requestPolicy((Service) host, PolicyType.TEM);
			}
		} catch (Exception ex) {
			DebugLogger.logError("TEM",
					"EnrollmentManager exception: " + ex.getMessage());
		}
	}
}
