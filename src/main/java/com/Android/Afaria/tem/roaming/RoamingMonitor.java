/*
 * Keeps track of roaming and shows an alert only once roaming has lasted a configurable latency
 * period. Telephony callbacks and a watched test file call checkRoaming, which steps a five-state
 * machine; entering a latency period schedules a wakeup alarm, and LatencyAlarmReceiver then
 * either posts the alert or clears it. The roaming flag and change time persist in the
 * "RoamingMonitor" preferences, so start can resume after a restart.
 */
package com.Android.Afaria.tem.roaming;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.FileObserver;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.Android.Afaria.R;
import com.Android.Afaria.core.request.TemSettings;
import com.Android.Afaria.policy.schedule.Scheduler;
import com.Android.Afaria.tem.ConnectivityMonitor;
import com.Android.Afaria.tem.MonitorHost;
import com.Android.Afaria.tem.NetworkInfoHelper;
import com.Android.Afaria.tem.TelephonyHelper;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.StatusNotification;

import java.io.File;
import java.util.UUID;

/**
 * Handles changes in roaming state.
 *
 * States: 0 idle, 1 not-roaming latency period, 2 roaming latency period,
 * 3 roaming started, 4 roaming restored.
 */
public class RoamingMonitor {

  private final Service service;
  private final TelephonyManager telephonyManager;
  private final TelephonyHelper telephonyHelper;
  private final BroadcastReceiver latencyReceiver;
  /**
   * Random per instance and sent with each alarm, so the receiver ignores latency broadcasts that
   * this monitor did not schedule.
   */
  private final String latencyAlarmToken = UUID.randomUUID().toString();
  private int roamingState;
  /**
   * Wall-clock time of the last scheduled latency alarm; it is written to preferences only by
   * saveRoamingChangeTimestamp.
   */
  private long roamingChangeTime;
  RoamingFileObserver fileObserver = null;
  private ConnectivityMonitor roamingStateTracker = null;

  private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
   
    @Override
    public void onDataConnectionStateChanged(int state, int networkType) {
      if (networkType == 0) {
        return;
      }

      // Only the connecting transition re-runs the test; updates with unknown network type 0 are
      // dropped above.
      if (state == TelephonyManager.DATA_CONNECTING) {
        checkRoaming();
      }
    }
   
    @Override
    public void onServiceStateChanged(ServiceState serviceState) { 
    	
      super.onServiceStateChanged(serviceState);

      DebugLogger.logDebug( "TEM","RoamingMonitor onServiceStateChanged state: " + serviceState.getState() + " network: " + serviceState.getOperatorAlphaShort());
    	
      if (serviceState.getState() == ServiceState.STATE_IN_SERVICE) {
        checkRoaming();
      }
    }
  };

  /**
   * Any create, delete or move on the watched test path forces a roaming re-check.
   */
  private class RoamingFileObserver extends FileObserver  { 
    public RoamingFileObserver (String path, int mask) {
      super (path, mask);
    }
  
    @Override
    public void onEvent (int event, String path) {
      DebugLogger.logDebug( "TEM","RoamingTestObserver event = "+event);
      checkRoaming ();
    }
  }

  /**
   * The host must be a Service or the cast fails; the observer only starts watching in start.
   */
  public RoamingMonitor(MonitorHost host) {
    this.service = (Service) host;
    this.telephonyManager = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
    this.telephonyHelper = TelephonyHelper.getInstance(service);
    this.latencyReceiver = new LatencyAlarmReceiver();
    this.roamingState = 0; // idle
    roamingStateTracker = new ConnectivityMonitor (service);
    roamingChangeTime = 0;
    File dir = Environment.getExternalStorageDirectory ();
    if (dir != null) {
      String testFilePath = dir.getAbsolutePath ()+"/AfariaTest";
      fileObserver = new RoamingFileObserver (testFilePath,FileObserver.CREATE|FileObserver.DELETE|FileObserver.MOVED_TO|FileObserver.MOVED_FROM);
    }
  }

  public static long getRoamingChangeTimestamp (Context context) {
    SharedPreferences prefs = context.getSharedPreferences("RoamingMonitor", Context.MODE_PRIVATE);
    return prefs.getLong("roaming_change_timestamp", 0L);
  }
  
  private void saveRoamingFlag(boolean roaming) {
    SharedPreferences prefs = service.getSharedPreferences("RoamingMonitor", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean("roaming_flag", roaming);
    editor.commit();
  }

  /**
   * Roaming means TelephonyHelper confirms it by comparing the network and IMSI MCC countries, or
   * hasFakeNetworkFile is true; the result only feeds the state machine.
   */
  private void checkRoaming () {
      if (telephonyHelper.isDeviceRoaming() || NetworkInfoHelper.hasFakeNetworkFile()) {
      handleRoaming();
    } else {
      handleNotRoaming();
    }
  }

  /**
   * From idle, roaming opens a latency period (state 2). During the not-roaming latency period
   * (1), roaming again means the return home never held, so the alarm is cancelled and the state
   * becomes 4 with no new alert. States 2, 3 and 4 already reflect roaming.
   */
  private void handleRoaming() {
    DebugLogger.logDebug("TEM","handleRoaming() state: " + roamingState);

    switch (roamingState) {
      case 0: // idle
        scheduleLatencyAlarm();
        roamingState = 2; // roaming latency period
        break;
      case 1: // not-roaming latency period
        roamingState = 4; // roaming restored
        AlarmManager am = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
        am.cancel(getLatencyAlarmIntent());
        break;
      default:
        // nothing
    }
  }

  /**
   * If roaming ends within its latency period (2), the alarm is cancelled and no alert is ever
   * shown. For example, if roaming is seen and the home network returns before the alarm, the
   * state goes 0 to 2 to 0. From 3 or 4, a not-roaming latency period (1) starts instead.
   */
  private void handleNotRoaming() {
    DebugLogger.logDebug("TEM","handleNotRoaming() state: " + roamingState);

    switch (roamingState) {
      case 2: // roaming latency period
        roamingState = 0; // idle
        AlarmManager am = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
        am.cancel(getLatencyAlarmIntent());
        break;
      case 3: // roaming started
        // fall through
      case 4: // roaming restored
        scheduleLatencyAlarm();
        roamingState = 1; // not-roaming latency period
        break;
      default:
        // nothing
    }
  }

  private boolean loadRoamingFlag() {
    SharedPreferences prefs = service.getSharedPreferences("RoamingMonitor", Context.MODE_PRIVATE);
    return prefs.getBoolean("roaming_flag", false);
  }

  private void saveRoamingChangeTimestamp() {
	    SharedPreferences prefs = service.getSharedPreferences("RoamingMonitor", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putLong("roaming_change_timestamp", roamingChangeTime);
	    editor.commit();
	  }

  /**
   * The action and package never change, and extras are ignored when matching, so each call yields
   * the same PendingIntent; that is why cancel removes an alarm scheduled earlier.
   */
  private PendingIntent getLatencyAlarmIntent() {
    Intent intent = new Intent("afaria.intent.action.ROAMING_LATENCY_PERIOD_ALARM");
    intent.setPackage(service.getPackageName());
    intent.putExtra("latency_alarm_token", latencyAlarmToken);
    return PendingIntent.getBroadcast(service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  /**
   * Elapsed realtime with wakeup counts sleep time and fires while the device is asleep; with a
   * 60000 ms latency, the alarm is due one minute after this call.
   */
  private void scheduleLatencyAlarm() {
    Scheduler.setAlarm((AlarmManager) service.getSystemService(Context.ALARM_SERVICE),
        AlarmManager.ELAPSED_REALTIME_WAKEUP,
        SystemClock.elapsedRealtime() + TemSettings.getRoamingLatencyMillis(service),
        getLatencyAlarmIntent());
    roamingChangeTime = System.currentTimeMillis();
  }

  private volatile boolean started = false;

  public void start() {
    // Repeated calls are ignored so the listener and receiver are not registered twice.
    if (started) {
      return;
    }

    started = true;

    DebugLogger.logDebug( "TEM","RoamingMonitor start" + " thread id:" + Thread. currentThread().getId());
 
    roamingState = 0; // idle
    // A flag saved by an earlier alert resumes state 4, so a later not-roaming check still runs a
    // latency period that clears the alert.
    boolean roaming = loadRoamingFlag();

    if (roaming) {
      roamingState = 4; // roaming restored
    }

    long roamingChangeTimestamp = getRoamingChangeTimestamp (service);
    if (roamingChangeTimestamp == 0L) {
      roamingChangeTime = System.currentTimeMillis();
      saveRoamingChangeTimestamp ();
    }
     
    telephonyManager.listen(phoneStateListener,
        PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_SERVICE_STATE);

    service.registerReceiver(latencyReceiver, new IntentFilter("afaria.intent.action.ROAMING_LATENCY_PERIOD_ALARM"));

    if (fileObserver != null) {
      DebugLogger.logDebug( "TEM","RoamingMonitor watching for fake roaming file");
      fileObserver.startWatching (); 
    }
  
    // In host mode 1 no check runs now; the first callback or file event does it.
    if (((MonitorHost) service).getMode() != 1)
      checkRoaming();
  }

  public void stop() {
    DebugLogger.logDebug( "TEM","RoamingMonitor stop" + " thread id: " + Thread. currentThread().getId());
    if (fileObserver != null)
      fileObserver.stopWatching ();
    telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    saveRoamingFlag (false);
    roamingState = 0; // idle
    // unregisterReceiver throws for a receiver that was never registered, hence the started check.
    if (started) {
      service.unregisterReceiver(latencyReceiver);
    }
    started = false;
  }
  
  /**
   * Acts only on alarms carrying this monitor's token. An alarm in state 2 posts notification 1,
   * opens the dialog and moves to state 3; in any other state it clears both and returns to idle.
   */
  public class LatencyAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent == null) {
        return;
      }

      String action = intent.getAction();
      if (action == null) {
        return;
      }
      
      if (action.equals("afaria.intent.action.ROAMING_LATENCY_PERIOD_ALARM")) {
        if (!latencyAlarmToken.equals(intent.getStringExtra("latency_alarm_token"))) {
          return;
        }
        DebugLogger.logDebug( "TEM","Roaming LatencyTimer run" + " state: " + roamingState );
        if (roamingState == 2) { // roaming latency period
          // post notification

          new StatusNotification.NotificationBuilder (service, 1)
              .setActivityClass (RoamingNotificationViewer.class)
              .setTitle (service.getString (R.string.IDS_ROAMING_ALERT_TITLE))
              .setTicker (service.getString (R.string.IDS_ROAMING_ALERT_TITLE)) 
              .setText (TemSettings.getRoamingStartText(service))
              .setLargeIcon(R.drawable.roamingtriangle)
              .setSmallIcon (R.drawable.roamingtriangle)
              .build () .show ();

          // launch activity
          Intent newIntent = new Intent(service, RoamingNotificationViewer.class);
          // Needed because the activity is started from a Service, which has no task.
          newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          service.startActivity(newIntent);

          // update state
          roamingState = 3; // roaming started
          saveRoamingFlag(true);
        } else {  // not roaming        
          try{
            StatusNotification.cancel (service, 1);
            // send cancel intent to activity
            Intent cancelIntent = new Intent("afaria.intent.action.CANCEL_ROAMING_UI");
            cancelIntent.setPackage(service.getPackageName());
            // Closes an open RoamingNotificationViewer through its CancelRoamingUIReceiver;
            // setPackage limits delivery to this app.
            PendingIntent.getBroadcast(service, 0, cancelIntent, 0).send();
          } catch (PendingIntent.CanceledException ex) {
            DebugLogger.logError("TEM","Exception: ",ex);
          }
          roamingState = 0; // idle
          saveRoamingFlag(false);
        }
        // Saves the time set by the scheduleLatencyAlarm call that opened this period.
        saveRoamingChangeTimestamp ();
        roamingStateTracker.checkConnectivity ();
      }
    }
  }
}
