/*
 * Singleton that runs DataMonitor on its own looper thread alongside location and roaming
 * monitors. start() syncs roaming and location from TemSettings on every call, but starts location
 * updates and the thread only while running is false. run() prepares a looper, starts DataMonitor,
 * loops until a message quits the looper, then stops the monitor. A failed monitor start raises
 * retryCount and asks the host handler, with message 1, to try again, while stop() requests quit,
 * waits up to 10 seconds for the thread and stops the other monitors.
 */
package com.Android.Afaria.tem;

import android.app.Service;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.Android.Afaria.core.request.TemSettings;
import com.Android.Afaria.tem.roaming.RoamingMonitor;
import com.Android.Afaria.tools.DebugLogger;

public class MonitorController implements Runnable {

	private static MonitorController instance = null;
	private MonitorHost host;
	private Thread thread;
	private final LocationMonitor locationMonitor;
	private boolean running = false;
	private final RoamingMonitor roamingMonitor;
	/**
	 * Volatile because the worker thread writes these and stop() reads them from the caller's
	 * thread.
	 */
	private volatile Handler handler;
	private volatile int retryCount;
	private volatile boolean quitRequested;

	private MonitorController(MonitorHost host) {
		this.host = host;
		locationMonitor = LocationMonitor.getInstance((Service) host);

		roamingMonitor = new RoamingMonitor(host);
		retryCount = 0;
	}

	public static MonitorController getInstance(MonitorHost host) {

		if (instance == null) {
			// The host given on later calls is ignored here; start() may replace it.
			instance = new MonitorController(host);
		}

		return instance;
	}

	private void syncLocation() {

		if (TemSettings.isCollectLocation((Service) host)) {
			locationMonitor.setFrequentUpdates(true);
		} else {
			locationMonitor.setFrequentUpdates(false);
		}
	}

	private void syncRoaming() {

		if (TemSettings.isRoamingNotificationsEnabled((Service) host)) {
			// Enable monitor
			roamingMonitor.start();
		} else {
			// Disable monitor
			roamingMonitor.stop();
		}
	}

	public void stop() {
		if (running) {
			// The flag covers stop() running before run() has created the handler; run() checks it
			// right after creating one and quits at once.
			quitRequested = true;
			if (handler != null) {
				// stop looper and exit by looper.quit
				handler.sendEmptyMessage(1);
			}

			try {
				if (thread != null) {
					// The wait is bounded, so stop() continues even if the thread has not ended.
					thread.join(10000L);
				}
			} catch (InterruptedException ie) {
				DebugLogger.logError("TEM",
						"MonitorController.stopMonitors thread join error: "
								+ ie.getMessage());
			}

			if (roamingMonitor != null) {
				roamingMonitor.stop();
			}

			if (locationMonitor != null) {
				locationMonitor.stop();
			}

			running = false;
		}
	}

	public void startThread() {
		quitRequested = false;
		thread = new Thread(this);
		thread.start();
	}

	public void start(MonitorHost host) throws Exception {
		// Ensure the monitors are receiving
		// enabled/frequency settings for preferences

		syncRoaming();
		syncLocation();

		if (!running) {
			if (host == null) {
				throw new Exception("MonitorController(Context null)");
			}

			this.host = host;

			locationMonitor.start();
			startThread();

			running = true;
		}
	}

	@Override
	public void run() {
		final String msg = "MonitorController thread start id: "
				+ Thread.currentThread().getId();

		DebugLogger.logDebug("TEM", msg);

		Looper.prepare();

		// Built after Looper.prepare so DataMonitor's Handler attaches to this thread's looper,
		// where updateTask runs.
		final DataMonitor monitor = new DataMonitor((Service) host,
				locationMonitor);

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				DebugLogger.logDebug("TEM",
						"MonitorController looper quit");
				// Any message quits the looper, which makes Looper.loop() return below.
				Looper.myLooper().quit();
			}
		};

		if (quitRequested) {
			handler.sendEmptyMessage(1);
		}

		try {
			monitor.start();
			// Reset after a successful start, so only consecutive failures count toward the limit.
			retryCount = 0;

			Looper.loop();
		} catch (Exception e) {
			DebugLogger.logError("TEM",
					"MonitorController thread error: " + e.getMessage());

			retryCount++;
		}

		// Runs after a normal quit and after a failed start alike.
		monitor.stop();

		// Attempt a retry if the initialization failed

		if (retryCount > 0 && retryCount < 4) {
			final String errorMsg = "MonitorController retry count: "
					+ retryCount;
			DebugLogger.logError("TEM", errorMsg);

			host.getHandler().sendEmptyMessage(1);
		}

		final String doneMsg = "MonitorController thread done id: "
				+ Thread.currentThread().getId();
		DebugLogger.logDebug("TEM", doneMsg);
	}
}
