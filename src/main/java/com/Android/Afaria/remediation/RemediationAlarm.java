/*
 * Schedules an hourly wakeup broadcast to OnAlarmReceiver carrying the remediation action. The
 * existence check and the scheduling both build the PendingIntent from the same context, request
 * code and intent, so they refer to the same system record. startRepeating and cancelRepeating
 * check isActive first, so repeated calls do nothing.
 */
package com.Android.Afaria.remediation;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.OnAlarmReceiver;
import com.Android.Afaria.tools.DebugLogger;

public class RemediationAlarm {


  /**
   * A single static intent, so every PendingIntent lookup matches on the same action and
   * component.
   */
  private static final Intent alarmIntent = new Intent(AfariaMain.getAppContext(), OnAlarmReceiver.class).setAction("com.Android.Afaria.action.REMEDIATION_SERVICE");
  /**
   * 60 * 60 * 1000 = 3,600,000 ms.
   */
  private static final Long repeatInterval = (long) (60 * 60 * 1000); // 1h


  /*
   Starts a repeating alarm if there isn't already one active
   */
  synchronized public static void startRepeating(){
    if (isActive()){ return; }

    AlarmManager alarmManager = (AlarmManager) AfariaMain.getAppContext().getSystemService(Context.ALARM_SERVICE);
    // The first trigger is the current elapsed time, so the alarm fires at once. The
    // elapsed-realtime clock ignores wall-clock changes, and WAKEUP wakes the device.
    alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), repeatInterval, buildPendingIntent());
    DebugLogger.logInfo("Alarm", "RemediationAlarm.startRepeating: Alarm started.");
  }


  /*
   Cancels any existing (and previously started) alarm.
  */
  public static void cancelRepeating(){
    if (!isActive()){
      return;
    }

    PendingIntent pendingIntent = buildPendingIntent();
    AlarmManager alarmManager = (AlarmManager) AfariaMain.getAppContext().getSystemService(Context.ALARM_SERVICE);
    alarmManager.cancel(pendingIntent);
    // Cancelling the PendingIntent as well removes it, so later FLAG_NO_CREATE lookups return null
    // and isActive reports false.
    pendingIntent.cancel();
    DebugLogger.logInfo("Alarm", "RemediationAlarm.cancelRepeating: Alarm cancelled.");
  }


  /*
    Returns true if there is an alarm already active
   */
  static boolean isActive() {
    // FLAG_NO_CREATE returns null instead of creating the intent, so this check has no side
    // effect.
    boolean alarmActive = (PendingIntent.getBroadcast(AfariaMain.getAppContext(), 25000, alarmIntent, PendingIntent.FLAG_NO_CREATE) != null);
    DebugLogger.logInfo("Alarm", "RemediationAlarm.isActive: alarmActive=" +  alarmActive);
    return alarmActive;
  }


  static PendingIntent buildPendingIntent(){
    // With flags 0, this returns the existing matching PendingIntent or creates a new one.
    return PendingIntent.getBroadcast(AfariaMain.getAppContext(), 25000, alarmIntent, 0);
  }
}
