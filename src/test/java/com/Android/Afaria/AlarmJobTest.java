package com.Android.Afaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.policy.PolicyManager;
import com.Android.Afaria.remediation.RemediationService;
import com.Android.Afaria.security.DeviceAdminController;
import com.Android.Afaria.tools.ManagementSession;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import standin.ManagementServerStandIn;

/** The client's alarms and system broadcasts, as OnAlarmReceiver gets them. */
@RunWith(RobolectricTestRunner.class)
public class AlarmJobTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @Before
    public void setUp() throws Exception {
        com.Android.Afaria.tools.FreshProcess.reset();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
    }

    /** The alarm of OnAlarmReceiver with the given action (null: the heartbeat's). */
    private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        ShadowAlarmManager.ScheduledAlarm found = null;
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (i.getComponent().getClassName().equals(OnAlarmReceiver.class.getName())
                    && (action == null ? i.getAction() == null && i.getExtras() == null : action.equals(i.getAction())))
                found = a;
        }
        return found;
    }

    private boolean queued(Class<?> service) {
        for (JobInfo job : ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs())
            if (job.getService().getClassName().equals(service.getName()))
                return true;
        return false;
    }

    /** Waits (a few seconds at most) for the session threads the job started to end. */
    static void awaitSessions() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            boolean running = false;
            for (Thread t : Thread.getAllStackTraces().keySet())
                running |= t instanceof AfariaSessionThread && t.isAlive();
            if (!running)
                return;
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Runs one piece of queued work as the job scheduler would (the method is protected in its package). */
    private static void handle(RemediationService service, Intent work) throws Exception {
        java.lang.reflect.Method m = RemediationService.class.getDeclaredMethod("onHandleWork", Intent.class);
        m.setAccessible(true);
        m.invoke(service, work);
    }

    /** Fires the heartbeat alarm and runs the service it starts as its worker thread would. */
    private void heartbeat() throws Exception {
        ShadowAlarmManager.ScheduledAlarm beat = alarm(null);
        assertNotNull("heartbeat alarm armed", beat);
        alarms.fireAlarm(beat);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AfariaCronService.class.getName(), started.getComponent().getClassName());
        AfariaCronService service = Robolectric.buildService(AfariaCronService.class, started).create().get();
        Thread worker = new Thread(() -> {
            Looper.prepare();
            service.onHandleIntent(started);
        });
        worker.start();
        long deadline = System.currentTimeMillis() + 20000;
        while (worker.isAlive() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            worker.join(20);
        }
        assertFalse("heartbeat still running", worker.isAlive());
    }

    @Test
    public void theHeartbeatRunsASessionOnceADayAndRetriesAfterAFailure() throws Exception {
        ClientProperties.setBoolean("cronEnabled", true);
        ClientProperties.setString("cronHeartbeatHour", "0");
        ClientProperties.setInt("cronRetries", 1);
        ClientProperties.setInt("cronRetriesLeft", 1);
        ClientProperties.setInt("cronRetriesInterval", 600000);
        AfariaCronService.startHeartbeat(app);

        // the server cannot be reached: a retry is armed at the retry interval
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ClientProperties.setEncryptedString("serverIP", "xnet://127.0.0.1:" + closed.getLocalPort());
        }
        heartbeat();
        assertEquals(0, ClientProperties.getInt("cronRetriesLeft", -1));
        assertEquals("", ClientProperties.getString("cronHeartbeatTaken", ""));
        assertEquals(600000, alarm(null).interval);

        // the server answers: the day's heartbeat is taken and the normal interval comes back
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        ManagementServerStandIn server = new ManagementServerStandIn(0, Collections.singletonList("time"), new PrintStream(log, true));
        Thread serverThread = ManagementSession.serve(server);
        heartbeat();
        serverThread.join(5000);
        assertTrue(log.toString(), log.toString().contains("<- DATE_TIME"));
        assertTrue(ClientProperties.getString("cronHeartbeatTaken", "").length() > 0);
        assertEquals(1, ClientProperties.getInt("cronRetriesLeft", -1));
        assertEquals(AfariaCronService.getInterval(), alarm(null).interval);

        // later the same day the heartbeat is current: no session is tried
        ClientProperties.setEncryptedString("serverIP", "");
        heartbeat();
        assertEquals(AfariaCronService.getInterval(), alarm(null).interval);
        assertEquals(1, ClientProperties.getInt("cronRetriesLeft", -1));
    }

    @Test
    public void theRemediationAlarmChecksComplianceAndReportsItsChanges() throws Exception {
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ClientProperties.setEncryptedString("serverIP", "xnet://127.0.0.1:" + closed.getLocalPort());
        }
        ClientProperties.setBoolean("Remediation_Policy_Processed", true);
        ClientProperties.setBoolean("Disable_Admin_Remediation", true);
        com.Android.Afaria.remediation.RemediationAlarm.startRepeating();
        ShadowAlarmManager.ScheduledAlarm remediation = alarm("com.Android.Afaria.action.REMEDIATION_SERVICE");
        assertNotNull(remediation);
        assertEquals(60 * 60 * 1000L, remediation.interval);
        alarms.fireAlarm(remediation);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(queued(RemediationService.class));

        Intent work = new Intent(app, RemediationService.class).setAction("com.Android.Afaria.action.REMEDIATION_SERVICE");
        RemediationService service = Robolectric.buildService(RemediationService.class).create().get();
        handle(service, work);
        assertFalse("no admin: out of compliance", ClientProperties.getBoolean("Device_Compliant", true));
        assertEquals("Disable_Admin_Remediation,", ClientProperties.getString("Remediation_Cause", ""));
        awaitSessions();

        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, DeviceAdminController.class));
        handle(service, work);
        assertTrue(ClientProperties.getBoolean("Device_Compliant", false));
        assertEquals("InCompliance", ClientProperties.getString("Remediation_Cause", ""));
        awaitSessions();

        // without a policy the alarm is stopped
        ClientProperties.setBoolean("Remediation_Policy_Processed", false);
        handle(service, work);
        assertEquals(null, alarm("com.Android.Afaria.action.REMEDIATION_SERVICE"));
    }

    @Test
    public void afterTheDeviceStartsThePolicyManagerRunsItsBootWork() {
        new OnAlarmReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(queued(PolicyManager.class));
    }
}
