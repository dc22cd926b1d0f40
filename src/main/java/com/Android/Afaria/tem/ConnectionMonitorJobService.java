/*
 * Runs the connection monitors as a JobScheduler job. startJob and scheduleJob post a persisted
 * job under one fixed id, with an action string in its extras. onStartJob reads that action to
 * either handle an enrollment step or start the MonitorController, passing this service as its
 * MonitorHost. The controller can later read startMode through getMode and use restartHandler
 * through getHandler. A static running flag and a "started" boolean in the
 * "ConnectionMonitorService" preferences together tell a fresh start from a restart after the
 * process was killed. onDestroy and the shutdown broadcast clear that preference.
 */
package com.Android.Afaria.tem;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.core.request.TemSettings;
import com.Android.Afaria.tools.DebugLogger;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ConnectionMonitorJobService extends JobService implements MonitorHost {
    /**
     * Fixed id used by both scheduleJob and cancelJob, so scheduling again replaces any pending
     * job of this service rather than adding a second one.
     */
    private final static int JOB_ID = 2000;
    /**
     * Set only in onStartJob, so onDisable, onDestroy and restartHandler rely on a job having
     * started first.
     */
    private MonitorController monitorController;
    /**
     * Static, so it outlives service instances but not the process; startJob reads it to skip
     * scheduling while the monitors already run here.
     */
    private static volatile boolean running = false;

    /**
     * Clears the persisted flag on a normal power-off, so the next start is not counted as a
     * restart after a kill.
     */
    final BroadcastReceiver shutdownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLogger.logDebug("TEM", "Service Shutdown event");
            saveStarted(false);
        }
    };

    // 0 = normal start, 1 = started on boot, 2 = restarted after being killed
    private volatile int startMode = 0;

    /**
     * Bound to the looper of the thread that constructs the service. Each message resets the mode
     * to a normal start and restarts the controller's thread.
     */
    private Handler restartHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            DebugLogger.logDebug("TEM", "ConnectionMonitorJobService restart handleMessage");
            startMode = 0;
            monitorController.startThread();
        }
    };

    /**
     * Schedules nothing when the monitors already run in this process or TEM is disabled.
     */
    public static void startJob(Context context, String action) {
        if (!ConnectionMonitorJobService.isRunning() && TemSettings.isEnabled(context)) {
            scheduleJob(context, action);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void cancelJob() {
        // Uses the application context, so it can be called without a service instance. A null
        // scheduler is caught and logged instead of thrown.
        try {
            JobScheduler jobScheduler =
                    (JobScheduler) AfariaMain.getAppContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.cancel(JOB_ID);
        } catch (NullPointerException e) {
            DebugLogger.logException("TEM", "ConnectionMonitorJobService failed to stop itself.", e);
        }
    }

    /**
     * The flag is written to preferences so it survives process death. apply() commits it
     * asynchronously.
     */
    private void saveStarted(boolean started) {
        SharedPreferences prefs = getSharedPreferences("ConnectionMonitorService", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("started", started);
        editor.apply();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void scheduleJob(Context appContext, String action) {
        PersistableBundle bundle = new PersistableBundle();
        bundle.putString("ACTION", action);
        ComponentName componentName = new ComponentName(appContext, ConnectionMonitorJobService.class);
        // An override deadline of 0 makes the job due at once, whatever other conditions apply.
        // setPersisted keeps it scheduled across reboots.
        JobInfo job = new JobInfo.Builder(JOB_ID, componentName)
                .setPersisted(true)
                .setExtras(bundle)
                .setOverrideDeadline(0)
                .build();

        JobScheduler jobScheduler = null;
        try {
            jobScheduler = (JobScheduler) appContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);

            // A failed schedule is only logged as a warning, and no retry is made here.
            int result = jobScheduler.schedule(job);
            if (result == JobScheduler.RESULT_SUCCESS) {
                DebugLogger.logInfo("TEM", "ConnectionMonitorJobService successfully started.");
            }
            else {
                DebugLogger.logWarning("TEM", "ConnectionMonitorJobService did not successfully start!  Tem data may not be collected.");
            }

        } catch (NullPointerException e) {
            DebugLogger.logException("TEM", "ConnectionMonitorJobService failed to start itself.", e);
        }
    }

    public static boolean isRunning() {
        return running;
    }

    /**
     * Defaults to false when the flag has never been written.
     */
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

    /**
     * Called through MonitorHost to resume the monitors. Any exception is logged and not rethrown.
     */
    @Override
    public void onEnable() {
        try
        {
            startMode = 0;

            DebugLogger.logDebug("TEM", "ConnectionMonitorJobService startMonitors");
            monitorController.start(this);
        }
        catch(Exception ex)
        {
            DebugLogger.logError("TEM", "ConnectionMonitorJobService::startMonitors : Exception " + ex.getMessage());
        }
    }

    @Override
    public void onDisable() {
        monitorController.stop();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Called for its side effect only; the returned instance is discarded.
        TelephonyHelper.getInstance(this);

        IntentFilter shutdownFilter = new IntentFilter(Intent.ACTION_SHUTDOWN);
        // Must stay paired with the unregisterReceiver in onDestroy.
        this.registerReceiver(shutdownReceiver, shutdownFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        DebugLogger.logDebug("TEM", "ConnectionMonitorJobService::onDestroy");

        // Both the in-memory and the persisted flag are cleared last, so the next start in a new
        // process is treated as normal (mode 0).
        this.unregisterReceiver(shutdownReceiver);

        monitorController.stop();

        stopForeground(true);

        running = false;
        saveStarted(false);

    }

    @Override
    public void onLowMemory() {
        DebugLogger.logDebug("TEM", "ConnectionMonitorJobService::onLowMemory");
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onStartJob(JobParameters params) {

        // running stays set while the process lives, so the block below runs only on the first job
        // start of a process; a true "started" preference then marks the previous run as killed.
        monitorController = MonitorController.getInstance(this);

        DebugLogger.logDebug("TEM", "ConnectionMonitorJobService::onCreate");

        EnrollmentManager enrollmentController = new EnrollmentManager(this);

        String commandAction = null;

        // Jobs posted by scheduleJob always carry ACTION in their extras. A missing key yields
        // null, which skips the action handling below.
        PersistableBundle bundle = params.getExtras();
        commandAction = bundle.getString("ACTION");

        try {
            // The mode is reset on every job start, so only the checks below can raise it to 1 or
            // 2.
            startMode = 0;

            if (!running) {
                DebugLogger.init(getApplicationContext());

                if (isStarted()!=running) {
                    DebugLogger.logDebug("TEM", "ConnectionMonitorJobService::onStartCommand was KILLED ");

                    startMode = 2;
                }

                // Persisting true now means that if the process dies before onDestroy, the next
                // first start finds a true preference.
                running = true;
                saveStarted(running);
            }

            DebugLogger.logDebug("TEM", "ConnectionMonitorJobService::onStartCommand: Thread id: " + Thread.currentThread().getId());

            if (commandAction != null) {
                DebugLogger.logDebug("TEM", "ConnectionMonitorJobService Action: " + commandAction);

                // The enrollment prompt runs on its own, and the monitors are stopped instead of
                // started. The early return skips the start below.
                if (commandAction.equals("afaria.intent.action.PROMPT_FOR_ENROLLMENT")) {
                    enrollmentController.startThread();

                    onDisable();
                    // A true result tells JobScheduler the job is still running after this call
                    // returns.
                    return running;
                }
                else if (commandAction.equals("afaria.intent.action.RESPONSE_FOR_ENROLLMENT")) {
                    // Applies the user's answer without touching the monitors.
                    enrollmentController.applyEnrollment();
                    return running;
                }
                else if (commandAction.equals("afaria.intent.action.NEW_SETTINGS") ||
                        commandAction.equals("afaria.intent.action.STARTED_ON_BOOT")) {
                    enrollmentController.startThread();
                }

                // Overrides a kill mode set above. For example, a boot action in a new process
                // with a stale true flag first gets mode 2, then 1.
                if (commandAction.equals("afaria.intent.action.STARTED_ON_BOOT")) {
                    startMode = 1;
                }
            }

            DebugLogger.logDebug("TEM", "ConnectionMonitorJobService mMonitorController.startMonitors");
            monitorController.start(this);
        }
        catch(Exception ex) {
            // Errors are only logged, and the method still returns running.
            DebugLogger.logError("TEM", "ConnectionMonitorJobService.onStartCommand exception: " + ex.getMessage());
        }


        return running;
    }

    /**
     * Returning true asks JobScheduler to reschedule the stopped job, so it comes back only while
     * TEM is enabled.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        return TemSettings.isEnabled(this);
    }
}
