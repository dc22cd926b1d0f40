/*
 * Runs the connection monitors in a sticky started Service. It routes intent actions the same way
 * ConnectionMonitorJobService routes job extras, and shares its "ConnectionMonitorService"
 * preference flag. onCreate builds the MonitorController and EnrollmentManager and clears the
 * static running flag. If the persisted flag is still true, onCreate sends itself a
 * RESTART_MONITORS intent. onStartCommand then spots the kill, sets startMode to 2, and starts the
 * controller with this service as its MonitorHost.
 */
package com.Android.Afaria.tem;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.core.request.TemSettings;
import com.Android.Afaria.tools.DebugLogger;

/**
 * Only one of this class and ConnectionMonitorJobService should run at a time, since both write
 * the same preference flag.
 */
public class ConnectionMonitorService extends Service implements MonitorHost {
    private MonitorController monitorController;
    private EnrollmentManager enrollmentController;
    private static volatile boolean running = false;

    final BroadcastReceiver shutdownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLogger.logDebug("TEM", "Service Shutdown event");
            saveStarted(false);
        }
    };

    // 0 = normal start, 1 = started on boot, 2 = restarted after being killed
    private volatile int startMode = 0;

    private Handler restartHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            DebugLogger.logDebug("TEM", "ConnectionMonitorService restart handleMessage");
            startMode = 0;
            monitorController.startThread();
        }
    };



    /**
     * Sends RESTART_MONITORS only when not already running in this process and TEM is enabled.
     * That action matches no branch in onStartCommand, so it just starts the monitors.
     */
    public static void startIfAllowed(Context context) {
        if (!ConnectionMonitorService.isRunning() && TemSettings.isEnabled(context)) {
            Intent sendIntent = new Intent(context, ConnectionMonitorService.class);
            sendIntent.setAction("afaria.intent.action.RESTART_MONITORS");
            context.startService(sendIntent);
        }
    }

    /**
     * Persists across process death, so a true value on a later start means the service ended
     * without onDestroy or a shutdown broadcast.
     */
    private void saveStarted(boolean started) {
        SharedPreferences prefs = getSharedPreferences("ConnectionMonitorService", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("started", started);
        editor.apply();
    }

    public static boolean isRunning() {
        return running;
    }

    private boolean isStarted() {
        SharedPreferences prefs = getSharedPreferences("ConnectionMonitorService", Context.MODE_PRIVATE);
        return prefs.getBoolean("started", false);
    }

    @Override
    public int getMode() {
        return startMode;
    }

    @Override
    public Handler getHandler() {
        return restartHandler;
    }

    @Override
    public void onEnable() {
        try
        {
            startMode = 0;

            DebugLogger.logDebug("TEM", "ConnectionMonitorService startMonitors");
            monitorController.start(this);
        }
        catch(Exception ex)
        {
            DebugLogger.logError("TEM", "ConnectionMonitorService::startMonitors : Exception " + ex.getMessage());
        }
    }

    @Override
    public void onDisable() {
        monitorController.stop();
    }


    /**
     * Returning null makes the service start-only; clients cannot bind to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        TelephonyHelper.getInstance(this);
        monitorController = MonitorController.getInstance(this);
        // The static flag is reset on each creation, so the first onStartCommand of this instance
        // re-runs the kill check.
        running = false;

        DebugLogger.logDebug("TEM", "ConnectionMonitorService::onCreate");

        enrollmentController = new EnrollmentManager(this);

        IntentFilter shutdownFilter = new IntentFilter(Intent.ACTION_SHUTDOWN);
        this.registerReceiver(shutdownReceiver, shutdownFilter);

        // With running just cleared, this holds only when the persisted flag is true. For example,
        // after a kill the flag is still true, so the service restarts itself. onStartCommand then
        // sets mode 2.
        if (isStarted()!=running)
            startIfAllowed(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        DebugLogger.logDebug("TEM", "ConnectionMonitorService::onDestroy");

        this.unregisterReceiver(shutdownReceiver);

        monitorController.stop();

        // Also removes the LocationMonitorLbsFlag client property, which the job service's
        // onDestroy does not do.
        ClientProperties.removeKey("LocationMonitorLbsFlag");

        stopForeground(true);

        running = false;
        saveStarted(false);
    }

    @Override
    public void onLowMemory() {
        DebugLogger.logDebug("TEM", "ConnectionMonitorService::onLowMemory");
    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String commandAction = null;

        try {
            startMode = 0;

            // Runs only for the first command after onCreate, since running then stays true until
            // onDestroy.
            if (!running) {
                DebugLogger.init(getApplicationContext());

                if (isStarted()!=running) {
                    DebugLogger.logDebug("TEM", "ConnectionMonitorService::onStartCommand was KILLED ");

                    startMode = 2;
                }

                running = true;
                saveStarted(running);
            }

            DebugLogger.logDebug("TEM", "ConnectionMonitorService::onStartCommand: Thread id: " + Thread.currentThread().getId());

            if (intent != null) {
                commandAction = intent.getAction();

                if (commandAction != null) {
                    if (commandAction.equals("afaria.intent.action.PROMPT_FOR_ENROLLMENT")) {
                        // The prompt runs on its own, and the monitors are stopped instead of
                        // started. The early return skips the start below.
                        enrollmentController.startThread();

                        onDisable();
                        return START_STICKY;
                    }
                    else if (commandAction.equals("afaria.intent.action.RESPONSE_FOR_ENROLLMENT")) {
                        // Applies the stored answer without restarting the monitors.
                        enrollmentController.applyEnrollment();
                        return START_STICKY;
                    }
                    else if (commandAction.equals("afaria.intent.action.NEW_SETTINGS") ||
                            commandAction.equals("afaria.intent.action.STARTED_ON_BOOT")) {
                        enrollmentController.startThread();
                    }

                    // Boot overrides a kill mode set above; otherwise the mode stays 0 or 2.
                    if (commandAction.equals("afaria.intent.action.STARTED_ON_BOOT")) {
                        startMode = 1;
                    }

                }
            }

            DebugLogger.logDebug("TEM", "ConnectionMonitorService mMonitorController.startMonitors");
            monitorController.start(this);
        }
        catch(Exception ex) {
            DebugLogger.logError("TEM", "ConnectionMonitorService.onStartCommand exception: " + ex.getMessage());
        }


        return START_STICKY;
    }

}
