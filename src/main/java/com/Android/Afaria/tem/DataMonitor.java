/*
 * Tracks mobile and Wi-Fi data usage by driving NetworkMonitor counters from telephony callbacks
 * and from Wi-Fi, screen and shutdown broadcasts. start() uses the host mode to decide whether to
 * flush leftover events from the EventStore or resume an uncompleted one, then registers the phone
 * listener and the Wi-Fi and shutdown receivers; stop() reverses this and flushes the store. Cell
 * and Wi-Fi each keep a connection state and an event state that choose between starting a
 * session, starting an event or only updating the count. While Wi-Fi is connected and the screen
 * is on, updateTask updates the Wi-Fi count every 30 seconds on the handler, and the screen
 * receivers pause and resume it.
 */
package com.Android.Afaria.tem;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.Android.Afaria.security.AfariaAes.AesStore;
import com.Android.Afaria.tools.DebugLogger;

import unnamed.EventStore;
import unnamed.EventStoreFactory;
import unnamed.NetworkDevices;
import unnamed.NetworkEvent;
import unnamed.NetworkMonitor;

public class DataMonitor {

	private final TelephonyManager telephonyManager;
	/**
	 * Source of the active cell and Wi-Fi counters; the refresh helpers query it again on every
	 * refresh instead of keeping a device across connections.
	 */
	private final NetworkDevices monitorFactory;
	private final Service service;
	/**
	 * Created with no looper argument, so it posts to the looper of the thread that constructs
	 * this object; updateTask runs there.
	 */
	private final Handler handler;

	/**
	 * Registration flags keep register and unregister idempotent, because unregistering a receiver
	 * that is not registered throws IllegalArgumentException.
	 */
	private boolean screenOffRegistered;
	private boolean screenOnRegistered;

	/**
	 * Counters for the current Wi-Fi and cell device; either may be null when no device was found,
	 * and every helper below tolerates that by logging.
	 */
	private NetworkMonitor wifiCounter;
	private NetworkMonitor cellCounter;
	/**
	 * Last cell data state, held as a TelephonyManager DATA_* value; DATA_SUSPENDED is also set
	 * after a disconnect has been counted.
	 */
	private int cellConnectionState;
	/**
	 * Wi-Fi supplicant progress: 0 nothing seen, 1 scanning, 2 associating, 3 completed; on
	 * COMPLETED it decides whether a fresh counter must be fetched first.
	 */
	private int wifiSupplicantState;
	/**
	 * Event states: 1 means the next session starts as a new event (passed to startSession as
	 * isEvent), 2 means a stored uncompleted event matched the device's running session and only
	 * needs resuming, 0 neither.
	 */
	private int wifiEventState;
	private int cellEventState;

	public DataMonitor(Service service, LocationMonitor locationMonitor) {
		telephonyManager = (TelephonyManager) service
				.getSystemService(Context.TELEPHONY_SERVICE);
		monitorFactory = NetworkDevices.getInstance(service, locationMonitor);
		this.service = service;
		handler = new Handler();
		screenOffRegistered = false;
		screenOnRegistered = false;
		cellCounter = null;
		cellConnectionState = 0;
		wifiSupplicantState = 0;
		// The AES store gets the service context here and again in updateTask before each periodic
		// count.
		AesStore.setContext(this.service);
	}

	/**
	 * Begins an event on the counter; a null counter is only logged, so callers may pass whatever
	 * refreshCell or refreshWifi found.
	 */
	private void startEvent(NetworkMonitor counter) {

		if (counter != null) {
			counter.startEvent();
		} else {
			DebugLogger.logDebug("TEM",
					"addEvent: No mobile data device found");
		}
	}

	private void startCount(NetworkMonitor counter, boolean isEvent) {

		String msg = "";

		if (counter != null) {
			counter.startSession(isEvent);
			msg = "startCount: start Statistics";
		} else {
			msg = "startCount: No mobile data device found";
		}

		DebugLogger.logDebug("TEM", msg);
	}

	/**
	 * isShutdownEvent is true on the disconnect and shutdown paths and false for periodic,
	 * activity and resumed-event updates.
	 */
	private void updateCount(NetworkMonitor counter, boolean isShutdownEvent) {

		if (counter != null) {
			counter.stopSession(isShutdownEvent);
		} else {
			DebugLogger.logDebug("TEM",
					"updateCount: No mobile data device found");
		}
	}

	/**
	 * Flushes any open events in the store; the flush error is caught so close() still runs.
	 */
	private void completeActiveEvents() {

		EventStore es = EventStoreFactory.create(service);

		try {
			es.flush();
		} catch (Exception e) {
			DebugLogger.logError("TEM", "completeActiveEvents"
					+ e.getMessage());
		}

		es.close();
	}

	private void rescheduleUpdate() {

		// Restart the periodic update and watch for the screen turning off

		handler.removeCallbacks(updateTask);
		handler.postDelayed(updateTask, 30000L);

		// Screen-off watching lets the periodic update pause while the screen is dark.
		registerScreenOff();
	}

	private void registerScreenOff() {

		if (!screenOffRegistered) {
			service.registerReceiver(screenOffReceiver, new IntentFilter(
					"android.intent.action.SCREEN_OFF"));
		}

		// Set true even when already registered, matching the flag to the receiver's state.
		screenOffRegistered = true;
	}

	private void unregisterScreenOff() {

		if (screenOffRegistered) {
			service.unregisterReceiver(screenOffReceiver);
		}

		screenOffRegistered = false;
	}

	private void registerScreenOn() {

		if (!screenOnRegistered) {
			service.registerReceiver(screenOnReceiver, new IntentFilter(
					"android.intent.action.SCREEN_ON"));
		}

		screenOnRegistered = true;
	}

	private void unregisterScreenOn() {

		if (screenOnRegistered) {
			service.unregisterReceiver(screenOnReceiver);
		}

		screenOnRegistered = false;
	}

	/**
	 * Fetches the active cell device and starts a session, marked as a new event when
	 * cellEventState is 1.
	 */
	private void refreshCell() {
		cellCounter = monitorFactory.getActiveCellDevice();
		startCount(cellCounter, cellEventState == 1);

		// The pending state is cleared only when a counter was found, so a requested new event
		// survives a missing device until a later refresh.
		if (cellCounter != null)
			cellEventState = 0;
	}

	private void refreshWifi() {
		wifiCounter = monitorFactory.getActiveEthernetDevice();
		startCount(wifiCounter, wifiEventState == 1);

		if (wifiCounter != null)
			wifiEventState = 0;
	}

	private void unregisterScreenReceivers() {

		unregisterScreenOff();
		unregisterScreenOn();
	}

	/**
	 * Walks the store's uncompleted data events and, for each, tries the cell counter and then the
	 * Wi-Fi counter. A match needs beginEvent to succeed and the event start time to equal that
	 * counter's start timestamp; the matching side gets event state 2 and the walk stops. Both
	 * counters are reassigned on every pass, match or not, and store errors are logged before
	 * close().
	 */
	private void restoreDataEvent() {

		EventStore es = EventStoreFactory.create(service);

		try {
			NetworkEvent event = new NetworkEvent();

			if (es.readFirstUncompletedData(event)) {
				do {
					DebugLogger.logDebug("TEM",
							"Active data event: " + event.eventId);

					cellCounter = monitorFactory.getActiveCellDevice();

					if (cellCounter != null && cellCounter.beginEvent(event)) {
						if (event.startTime.isSameAs(cellCounter.getStartTimestamp())) {
							DebugLogger.logDebug("TEM",
									"Active data cell MATCH ");
							cellEventState = 2;
							break;
						}
					}

					wifiCounter = monitorFactory.getActiveEthernetDevice();

					if (wifiCounter != null && wifiCounter.beginEvent(event)) {
						if (event.startTime.isSameAs(wifiCounter.getStartTimestamp())) {
							DebugLogger.logDebug("TEM",
									"Active data wifi MATCH ");
							wifiEventState = 2;
							break;
						}
					}

					if (!es.readNextData(event)) {
						break;
					}
				} while (true);
			}
		} catch (Exception e) {
			DebugLogger.logError("TEM", "restoreDataEvent "
					+ e.getMessage());
		}

		es.close();
	}

	public void start() {
		final String msg = "DataMonitor start thread id: "
				+ Thread.currentThread().getId();

		DebugLogger.logDebug("TEM", msg);

		cellCounter = null;
		// Starting as DATA_DISCONNECTED makes the first DATA_CONNECTED take the refreshCell path.
		cellConnectionState = TelephonyManager.DATA_DISCONNECTED;
		wifiSupplicantState = 0;
		wifiEventState = 0;
		cellEventState = 0;

		// Mode 1 flags both sides for a new event and falls into default to flush the store; mode
		// 2 restores a matching event; any other mode only flushes. For example, in mode 1 the
		// first DATA_CONNECTED calls refreshCell, which calls startSession(true).
		switch (((MonitorHost) service).getMode()) {
		case 1:
			wifiEventState = 1;
			cellEventState = 1;
			/*
			 * No break; after case here to enter the default case as well
			 */
		default:
			completeActiveEvents();
			break;

		case 2:
			restoreDataEvent();
			break;
		}

		DebugLogger.logDebug("TEM", "DataMonitor: start mode cell: "
				+ cellEventState + " wifi: " + wifiEventState);

		telephonyManager.listen(phoneStateListener,
				PhoneStateListener.LISTEN_DATA_ACTIVITY
						| PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
						| PhoneStateListener.LISTEN_SERVICE_STATE);

		IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
		filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);

		service.registerReceiver(wifiReceiver, filter);

		filter = new IntentFilter("android.intent.action.ACTION_SHUTDOWN");
		service.registerReceiver(shutdownReceiver, filter);
	}

	public void stop() {
		final String msg = "DataMonitor stop thread id: "
				+ Thread.currentThread().getId();

		DebugLogger.logDebug("TEM", msg);

		telephonyManager.listen(phoneStateListener,
				PhoneStateListener.LISTEN_NONE);

		// If unregistering wifiReceiver throws, the next line is skipped as well.
		try {
			service.unregisterReceiver(wifiReceiver);
			service.unregisterReceiver(shutdownReceiver);
		} catch (IllegalArgumentException e) {
			DebugLogger
					.logWarning(
							"TEM",
							"Error when attempting to unregister wifi/shutdown receiver.  Already unregistered.  Ignoring error...",
							e);
		}

		// Periodic updates and screen receivers are removed before the final flush, so no update
		// runs after it.
		handler.removeCallbacks(updateTask);
		unregisterScreenReceivers();
		completeActiveEvents();
	}

	private final PhoneStateListener phoneStateListener = new PhoneStateListener() {

		@Override
		public void onServiceStateChanged(ServiceState serviceState) {
			super.onServiceStateChanged(serviceState);
		}

		@Override
		public void onDataConnectionStateChanged(int state, int networkType) {

			// Updates with network type 0 (unknown) are ignored.
			if (networkType == 0)
				return;

			switch (state) {
			case TelephonyManager.DATA_CONNECTED:
				final String msg = "DATA_CONNECTED network: " + networkType
						+ "mCellConnectionState: " + cellConnectionState;
				DebugLogger.logDebug("TEM", msg);

				// A restored cell event needs only a count update, not a new session or event.
				if (cellEventState == 2) {
					// Active cell event found for a restart state
					updateCount(cellCounter, false);
					cellEventState = 0;
				}

				else if (cellConnectionState == TelephonyManager.DATA_DISCONNECTED
						|| cellConnectionState == TelephonyManager.DATA_SUSPENDED
						|| cellCounter == null) {
					// Starting an event and cell data count
					refreshCell();
					startEvent(cellCounter);
				}

				else {
					// From CONNECTING the session was already started by refreshCell, so only the
					// event begins; a repeated CONNECTED just updates the count.
					switch (cellConnectionState) {
					case TelephonyManager.DATA_CONNECTING:
						startEvent(cellCounter);
						break;

					case TelephonyManager.DATA_CONNECTED:
						updateCount(cellCounter, false);
						break;
					}
				}

				// Recorded last so the branches above see the previous state.
				cellConnectionState = TelephonyManager.DATA_CONNECTED;
				break;

			case TelephonyManager.DATA_CONNECTING:
				cellConnectionState = TelephonyManager.DATA_CONNECTING;
				DebugLogger.logDebug("TEM", "DATA_CONNECTING network: "
						+ networkType);

				// The session starts as soon as data is connecting; the matching event begins when
				// CONNECTED arrives.
				refreshCell();
				break;

			case TelephonyManager.DATA_DISCONNECTED:
				final String msg0 = "DATA_DISCONNECTED network: " + networkType
						+ "Thread id: " + Thread.currentThread().getId();
				DebugLogger.logDebug("TEM", msg0);

				// Counting only happens if data was connected or an event was restored;
				// DATA_SUSPENDED then sends the next CONNECTED through a full refresh.
				if (cellConnectionState == TelephonyManager.DATA_CONNECTED
						|| cellEventState == 2) {
					updateCount(cellCounter, true);
					cellConnectionState = TelephonyManager.DATA_SUSPENDED;
					cellEventState = 0;
				}
				break;
			}
		}

		@Override
		public void onDataActivity(int direction) {

			// Each in, out or in-and-out report updates the cell count on a new thread, off the
			// looper thread; other activity values are ignored.
			switch (direction) {
			case TelephonyManager.DATA_ACTIVITY_IN:
			case TelephonyManager.DATA_ACTIVITY_INOUT:
			case TelephonyManager.DATA_ACTIVITY_OUT:
				new Thread() {
					@Override
					public void run() {
						updateCount(cellCounter, false);
					}
				}.start();
				break;
			}
		}
	};

	/**
	 * Reposts itself every 30 seconds; the chain ends only when removeCallbacks runs on screen
	 * off, Wi-Fi disconnect, stop or rescheduleUpdate.
	 */
	private final Runnable updateTask = new Runnable() {
		@Override
		public void run() {
			final String msg1 = "Wifi update";

			DebugLogger.logDebug("TEM", msg1);

			AesStore.setContext(service);

			updateCount(wifiCounter, false);
			handler.postDelayed(updateTask, 30000L);
		}
	};

	final BroadcastReceiver shutdownReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String msg = "Shutdown event";

			DebugLogger.logDebug("TEM", msg);

			// Only the Wi-Fi session is closed as a shutdown here; the cell counter is not
			// touched.
			updateCount(wifiCounter, true);
		}
	};

	final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String msg = "Screen off event";

			DebugLogger.logDebug("TEM", msg);

			// Updates pause while the screen is off, and this receiver swaps itself for the
			// screen-on one.
			handler.removeCallbacks(updateTask);
			unregisterScreenOff();
			registerScreenOn();
		}
	};

	final BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String msg = "Screen on event";

			DebugLogger.logDebug("TEM", msg);

			unregisterScreenOn();
			registerScreenOff();
			// Updates resume one second after the screen turns on, and the receivers swap back.
			handler.postDelayed(updateTask, 1000L);
		}
	};

	final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}

			boolean disconnected = false;
			// Only WIFI_STATE_CHANGED carries this extra; the other actions fall back to
			// WIFI_STATE_UNKNOWN.
			int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
					WifiManager.WIFI_STATE_UNKNOWN);

			final String action = intent.getAction();
			final String msg = "WiFi action: " + action + " state: " + state;
			DebugLogger.logDebug("TEM", msg);

			// Wi-Fi being switched on marks the next Wi-Fi session as a new event.
			if (state == WifiManager.WIFI_STATE_ENABLING) {
				wifiEventState = 1;
			}

			if (action != null) {
				if (action
						.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {

					// Handle a connection change event

					boolean connected = intent.getBooleanExtra(
							WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
					disconnected = !connected;
				}

				else if (action
						.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {

					SupplicantState newState = (SupplicantState) intent
							.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);

					String dbg = "Wifi sup state: " + newState;
					DebugLogger.logDebug("TEM", dbg);

					if (newState == SupplicantState.DISCONNECTED
							|| newState == SupplicantState.DORMANT) {
						disconnected = true;
					}

					else {
						// Typical sequence: SCANNING refreshes and sets 1, ASSOCIATING skips the
						// refresh because scanning came first and sets 2, and COMPLETED then only
						// starts the event. A COMPLETED with state 0, or with no counter,
						// refreshes before starting the event.
						if (newState == SupplicantState.SCANNING) {
							refreshWifi();

							// Event starts a count session
							wifiSupplicantState = 1;
						} else if (newState == SupplicantState.ASSOCIATING) {
							if (wifiSupplicantState != 1) {
								refreshWifi();
							}

							wifiSupplicantState = 2;
						} else if (newState == SupplicantState.COMPLETED) {
							// Supported cases are scanning/associating
							// and broadcast being restarted
							if (wifiEventState == 2) {
								updateCount(wifiCounter, false);
								if (wifiCounter != null) {
									rescheduleUpdate();
								}
								wifiEventState = 0;
							} else if (wifiSupplicantState == 0
									|| wifiCounter == null) {
								refreshWifi();
								startEvent(wifiCounter);
								if (wifiCounter != null) {
									rescheduleUpdate();
								}
							} else if (wifiSupplicantState == 1
									|| wifiSupplicantState == 2) {
								startEvent(wifiCounter);
								if (wifiCounter != null) {
									rescheduleUpdate();
								}
							}

							// With state 3 and a counter present, a later COMPLETED matches no
							// branch above and does nothing.
							wifiSupplicantState = 3;
						}
					}
				}
			}

			// A disconnect stops periodic updates, closes the session as a shutdown and drops both
			// screen receivers.
			if (disconnected) {
				final String msg2 = "Wifi not connected";

				DebugLogger.logDebug("TEM", msg2);

				handler.removeCallbacks(updateTask);
				updateCount(wifiCounter, true);
				unregisterScreenReceivers();
			}
		}
	};
}
