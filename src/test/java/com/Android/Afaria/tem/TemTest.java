package com.Android.Afaria.tem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PersistableBundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.Android.Afaria.AfariaSessionThread;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.core.request.TemSettings;
import com.Android.Afaria.policy.PolicyManager;
import com.Android.Afaria.policy.PolicyType;
import com.Android.Afaria.security.AfariaAes.AesStore;
import com.Android.Afaria.tem.roaming.RoamingNotificationViewer;
import com.Android.Afaria.tools.ManagementSession;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.util.ReflectionHelpers;

import standin.ManagementServerStandIn;
import unnamed.EventStore;
import unnamed.EventStoreFactory;
import unnamed.NetworkDevices;
import unnamed.NetworkEvent;

/**
 * The TEM jobs, each from the part of the program that runs it: the server's Tem:M and Tem:G
 * commands in a session with the management-server stand-in, the boot receiver, the monitor job
 * with its data, roaming and enrollment parts.
 */
@RunWith(RobolectricTestRunner.class)
public class TemTest {
    private Application app;
    private ServiceController<ConnectionMonitorJobService> monitors;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        com.Android.Afaria.tools.FreshProcess.reset();
        for (Class<?> c : new Class<?>[]{MonitorController.class, LocationMonitor.class, TelephonyHelper.class, NetworkDevices.class})
            ReflectionHelpers.setStaticField(c, "instance", null);
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(getClass().getClassLoader(), "unnamed.ConnLogDb"), "instance", null);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() {
        if (monitors != null)
            monitors.destroy();
    }

    @Test
    public void temMSavesTheServersSettingsAndStartsTheMonitors() throws Exception {
        File plist = plist("<key>Enabled</key><true/><key>CollectLocation</key><false/><key>Timestamp</key><integer>42</integer>");
        String log = session("push " + plist.getPath() + " TemSettings.plist", "exec Tem:M");

        assertTrue(log, log.contains("<- SUCCESS"));
        assertTrue(TemSettings.isEnabled(app));
        assertEquals(42, TemSettings.getTimestamp(app));
        assertEquals("afaria.intent.action.NEW_SETTINGS", pendingAction());
    }

    @Test
    public void bootStartsTheMonitorsOnlyWhenTemIsEnabled() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(pendingAction());

        settings("Enabled", "true");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("afaria.intent.action.STARTED_ON_BOOT", pendingAction());

        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("afaria.intent.action.RESTART_MONITORS", pendingAction());
    }

    @Test
    public void dataMonitorRecordsMobileDataUseEncrypted() throws Exception {
        settings("Enabled", "true");
        ShadowTrafficStats.setMobileRxBytes(1000);
        ShadowTrafficStats.setMobileTxBytes(500);
        startMonitors("afaria.intent.action.NEW_SETTINGS");
        PhoneStateListener phone = awaitDataMonitor();
        // new settings while the monitors run: a second job of the process, not a restart after a kill
        monitors.get().onStartJob(jobParameters("afaria.intent.action.NEW_SETTINGS"));
        assertEquals(0, monitors.get().getMode());

        phone.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
        ShadowTrafficStats.setMobileRxBytes(1000 + 50000);
        ShadowTrafficStats.setMobileTxBytes(500 + 20000);
        phone.onDataConnectionStateChanged(TelephonyManager.DATA_DISCONNECTED, TelephonyManager.NETWORK_TYPE_LTE);

        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("ConnLog.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT Sent, Received, Completed FROM Data", null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertFalse(c.getString(0).contains("20000"));
            assertEquals(20000, AesStore.getInstance().decryptLong(c.getString(0)));
            assertEquals(50000, AesStore.getInstance().decryptLong(c.getString(1)));
            assertEquals(1, c.getInt(2));
        } finally {
            db.close();
        }
    }

    @Test
    public void roamingNoticeAfterTheLatencyPeriod() throws Exception {
        settings("Enabled", "true", "RoamingNotifications", "true", "RoamingLatencyMillis", "60000",
                "RoamingStartText", "Roaming charges apply");
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setIsNetworkRoaming(true);
        shadowOf(tm).setNetworkOperator("23415");
        startMonitors("afaria.intent.action.NEW_SETTINGS");
        awaitDataMonitor();

        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        PendingIntent latency = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms())
            if ("afaria.intent.action.ROAMING_LATENCY_PERIOD_ALARM".equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
                latency = alarm.operation;
        assertNotNull(latency);
        latency.send();
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(1));
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(RoamingNotificationViewer.class.getName(), viewer.getComponent().getClassName());
        Robolectric.buildActivity(RoamingNotificationViewer.class, viewer).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Roaming charges apply", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void enrollmentNoticeAsksTheUserAndTheAnswerEnablesTem() throws Exception {
        settings("PromptForEnrollment", "true", "EnrollmentMessage", "May we count your data use?");
        startMonitors("afaria.intent.action.PROMPT_FOR_ENROLLMENT");
        long deadline = System.currentTimeMillis() + 5000;
        while (!PolicyManager.hasPolicyType(app, PolicyType.TEM) && System.currentTimeMillis() < deadline)
            Thread.sleep(20);

        runJob(PolicyManager.class, new Intent().putExtra("onBoot", false));
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(EnrollmentNotificationViewer.class.getName(), viewer.getComponent().getClassName());
        Robolectric.buildActivity(EnrollmentNotificationViewer.class, viewer).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("May we count your data use?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(PolicyManager.hasPolicyType(app, PolicyType.TEM));
        assertEquals("afaria.intent.action.RESPONSE_FOR_ENROLLMENT", pendingAction());
        monitors.get().onStartJob(jobParameters("afaria.intent.action.RESPONSE_FOR_ENROLLMENT"));
        assertTrue(TemSettings.isEnabled(app));
        assertFalse(TemSettings.isPromptForEnrollment(app));
        assertNotNull(awaitDataMonitor());
    }

    @Test
    public void temGWritesTheConnectionLogAndDropsTheSentRecords() throws Exception {
        settings("Enabled", "true", "Timestamp", "7");
        EventStore store = EventStoreFactory.create(app);
        NetworkEvent done = event("Carrier A", 1111, 2222);
        store.saveData(done);
        done.completed = true;
        store.updateData(done);
        store.saveData(event("Carrier B", 3333, 4444));
        store.close();

        File report = File.createTempFile("ConnLog", ".xml");
        String log = session("exec Tem:G", "pull ConnLog.xml " + report.getPath());
        assertTrue(log, log.contains("<- SUCCESS"));
        String xml = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
        assertTrue(xml, xml.contains("TemTimestamp=\"7\""));
        assertTrue(xml, xml.contains("ConnectionName=\"Carrier A\"") && xml.contains("Sent=\"1111\""));
        assertTrue(xml, xml.contains("ConnectionName=\"Carrier B\"") && xml.contains("Received=\"4444\""));

        // The finished record was sent and is gone; the open one stays for its final counts
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("ConnLog.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT ConnectionName FROM Data", null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Carrier B", AesStore.getInstance().decrypt(c.getString(0)));
        } finally {
            db.close();
        }
    }

    // ------------------------------------------------------------------ helpers

    private void settings(String... keyValues) {
        Map<String, Object> dict = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2)
            dict.put(keyValues[i], keyValues[i + 1]);
        List<Map<String, Object>> plist = new ArrayList<>();
        plist.add(dict);
        TemSettings.saveSettings(plist);
    }

    private static File plist(String dict) throws IOException {
        File f = File.createTempFile("TemSettings", ".plist");
        Files.write(f.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n<dict>\n" + dict
                + "\n</dict>\n</plist>\n").getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static NetworkEvent event(String name, long sent, long received) {
        NetworkEvent e = new NetworkEvent();
        e.connectionName = name;
        e.sent = sent;
        e.received = received;
        e.startTime.setMillis(System.currentTimeMillis());
        return e;
    }

    /** Runs one session with the management-server stand-in and returns what it printed. */
    private static String session(String... requests) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ManagementServerStandIn server = new ManagementServerStandIn(0, Arrays.asList(requests), new PrintStream(out, true));
        Thread serving = ManagementSession.serve(server);
        SessionController.executeSession(AfariaSessionThread.Reason.ManualConnection, 0);
        serving.join(10000);
        return out.toString("UTF-8");
    }

    /** The action of the pending monitor job, or null when none is scheduled. */
    private String pendingAction() {
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(2000);
        return job == null ? null : job.getExtras().getString("ACTION");
    }

    /** Runs the monitor job as the scheduler does. */
    private void startMonitors(String action) throws Exception {
        monitors = Robolectric.buildService(ConnectionMonitorJobService.class).create();
        monitors.get().onStartJob(jobParameters(action));
    }

    /** Waits until the monitor thread's data monitor listens (its Wi-Fi receiver is registered), and returns its phone listener. */
    private PhoneStateListener awaitDataMonitor() throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        while (!dataMonitorListening() && System.currentTimeMillis() < deadline)
            Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        return dataMonitorListening() ? shadowOf(tm).getListener() : null;
    }

    private boolean dataMonitorListening() {
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
            if (w.getIntentFilter().hasAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION))
                return true;
        return false;
    }

    /** JobParameters has no public constructor: the scheduler's one is called with the job's extras. */
    private static JobParameters jobParameters(String action) throws Exception {
        PersistableBundle extras = new PersistableBundle();
        extras.putString("ACTION", action);
        Constructor<?> ctor = null;
        for (Constructor<?> c : JobParameters.class.getDeclaredConstructors())
            if (c.getParameterTypes().length > 1 && (ctor == null || c.getParameterTypes().length > ctor.getParameterTypes().length))
                ctor = c;
        Class<?>[] types = ctor.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            if (types[i] == PersistableBundle.class)
                args[i] = extras;
            else if (types[i] == int.class)
                args[i] = 2000;
            else if (types[i] == boolean.class)
                args[i] = false;
            else if (types[i] == long.class)
                args[i] = 0L;
        }
        ctor.setAccessible(true);
        return (JobParameters) ctor.newInstance(args);
    }

    private static void runJob(Class<? extends android.support.v4.app.JobIntentService> service, Intent work) throws Exception {
        android.support.v4.app.JobIntentService s = Robolectric.buildService(service).create().get();
        Method m = android.support.v4.app.JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        m.setAccessible(true);
        m.invoke(s, work);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
