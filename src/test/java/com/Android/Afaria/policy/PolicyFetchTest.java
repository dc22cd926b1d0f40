package com.Android.Afaria.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.Android.Afaria.AfariaCronService;
import com.Android.Afaria.AfariaSessionThread;
import com.Android.Afaria.OnAlarmReceiver;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.enrollment.callback.CallbackAgent;
import com.Android.Afaria.security.DeviceAdminController;
import com.Android.Afaria.tools.ManagementSession;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.HttpStandIn;
import standin.ManagementServerStandIn;
import unnamed.AppBlockList;

/**
 * Server policies as the enrollment callback chain fetches them: the callback names the policy agent,
 * which posts to policy/android/getPolicies on the stand-in server; the schedule policy arms the
 * schedule alarm, the inventory policy is kept for the inventory agent; a later reply without them
 * clears both. The schedule drops the heartbeat, which the server's heartbeat config arms again. A
 * work profile's client also gets the configurations of its apps. A server without callbacks is asked
 * for the policies after each session.
 */
@RunWith(RobolectricTestRunner.class)
public class PolicyFetchTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpStandIn server;
    private File policies;

    /** A daily schedule on every day at the given time, indented as a server may send it. */
    static String schedule(String time, int retries) {
        return schedule(time, retries, "TTTTTTT", "<Repeat enabled=\"false\"/>");
    }

    /** A daily schedule on the days of the mask (Sunday first), with the given Repeat element. */
    static String schedule(String time, int retries, String daysMask, String repeat) {
        return "<Schedule>\n"
                + "  <Action>\n"
                + "    <Channel waitForCompletion=\"false\" origChannelId=\"0\" origTransmitterId=\"T1\"/>\n"
                + "    <Criteria>\n"
                + "      <Connection type=\"Any\"/>\n"
                + "    </Criteria>\n"
                + "    <ErrorRetries count=\"" + retries + "\" intervalMinutes=\"10\"/>\n"
                + "  </Action>\n"
                + "  <Trigger>\n"
                + "    <HoursOfOperation enabled=\"false\"/>\n"
                + "    <Schedule type=\"Daily\" runIfMissed=\"false\"/>\n"
                + "    <DailySched cycleDays=\"0\" daysMask=\"" + daysMask + "\" time=\"" + time + "\"/>\n"
                + "    " + repeat + "\n"
                + "    <RandomizeStart minutes=\"0\" displayUnits=\"Minutes\"/>\n"
                + "    <Active always=\"true\"/>\n"
                + "  </Trigger>\n"
                + "</Schedule>\n";
    }

    static void freshProcess() throws Exception {
        com.Android.Afaria.tools.FreshProcess.reset();
    }

    /** Starts the stand-in enrollment server and points the client's settings at it. */
    static HttpStandIn startServer(File data) throws Exception {
        HttpStandIn server = new HttpStandIn(0, data).start();
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        server.addKey(key);
        ClientProperties.setEncryptedString("SecurityKey", Base64.encodeToString(key, Base64.NO_WRAP));
        ClientProperties.setEncryptedString("Enrollment_Url", server.getBaseUrl() + "es/");
        return server;
    }

    /** The enrollment server's callback that names the policy agent, run as the program runs it. */
    static boolean fetchPolicies(Context ctx) {
        return CallbackAgent.readCallback(ctx, "<Callback agent=\"PolicyAgent\">policy/android/getPolicies</Callback>").execute();
    }

    /** The armed schedule alarm (extra name=onSchedule), or null. */
    static ShadowAlarmManager.ScheduledAlarm scheduleAlarm(Context ctx) {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if ("onSchedule".equals(i.getStringExtra("name")))
                return a;
        }
        return null;
    }

    @Before
    public void setUp() throws Exception {
        freshProcess();
        policies = tmp.newFolder("policies");
        server = startServer(tmp.getRoot());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void fetchedScheduleArmsTheAlarmAndInventoryIsKept_thenAnEmptyReplyClearsThem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocalDateTime passed = LocalDateTime.now().minusMinutes(1).withMillisOfSecond(0);
        Files.write(new File(policies, "1-schedule.xml").toPath(), schedule(passed.toString("HH:mm:ss"), 0).getBytes(StandardCharsets.UTF_8));
        Files.write(new File(policies, "2-inventory.xml").toPath(),
                "<Inventory><PolicyID>7</PolicyID><Policy>Software</Policy></Inventory>".getBytes(StandardCharsets.UTF_8));

        assertTrue(fetchPolicies(app));

        HttpStandIn.Request sent = server.getReceived().get(server.getReceived().size() - 1);
        assertEquals("/es/policy/android/getPolicies", sent.path);
        assertEquals("1.0", sent.header("Version"));
        assertEquals("Software", ClientProperties.getString("InventoryPolicy", null));
        assertEquals("7", ClientProperties.getString("InventoryPolicyID", null));
        ShadowAlarmManager.ScheduledAlarm alarm = scheduleAlarm(app);
        assertNotNull("schedule alarm armed", alarm);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(OnAlarmReceiver.class.getName(), fired.getComponent().getClassName());
        // Every day at a time that passed a minute ago: the next run is a day after it.
        assertEquals(passed.plusDays(1).toDateTime().getMillis(), alarm.triggerAtTime);
        assertEquals(passed.plusDays(1).toString("yyyy-MM-dd HH:mm:ss.SSS"), ClientProperties.getString("NextEventTime", null));

        // The next reply carries neither policy: both are cleared.
        new File(policies, "1-schedule.xml").delete();
        new File(policies, "2-inventory.xml").delete();
        assertTrue(fetchPolicies(app));
        assertNull(ClientProperties.getString("InventoryPolicy", null));
        assertNull(scheduleAlarm(app));
    }

    @Test
    public void aHeartbeatConfigArmsTheHeartbeatAgainAfterAScheduleDroppedIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AfariaCronService.startHeartbeat(app);
        Files.write(new File(policies, "1-schedule.xml").toPath(), schedule("12:00:00", 0).getBytes(StandardCharsets.UTF_8));
        assertTrue(fetchPolicies(app));
        assertNull("the schedule drops the heartbeat", heartbeatAlarm(app));

        // the server's heartbeat config, which a device admin applies
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(new ComponentName(app, DeviceAdminController.class));
        File config = tmp.newFile("heartbeat.cfg");
        Files.write(config.toPath(), "Version:1.00\r\nHeartbeat.HeartbeatHour:2:00 am\r\n".getBytes(StandardCharsets.UTF_16));
        SessionController.queueConfigFile(config.getPath());
        SessionController.processConfigFiles();
        assertTrue(ClientProperties.getBoolean("cronEnabled", false));
        assertNotNull("the heartbeat is armed again", heartbeatAlarm(app));
    }

    /** The armed heartbeat alarm (no extras), or null. */
    private static ShadowAlarmManager.ScheduledAlarm heartbeatAlarm(Context ctx) {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            if (shadowOf(a.operation).getSavedIntent().getExtras() == null)
                return a;
        return null;
    }

    @Test
    public void aWorkProfileAppliesAppConfigurationsAndBlocksRequiredApps() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(app, DeviceAdminController.class);
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setProfileOwner(admin);
        File config = new File(policies, "apps.xml");
        Files.write(config.toPath(), ("<AppConfiguration>\n"
                + "  <Package PackageName=\"com.example.mail\" Required=\"1\">\n"
                + "    <Configuration Id=\"server\" Type=\"String\">mail.example.com</Configuration>\n"
                + "    <Configuration Id=\"port\" Type=\"Integer\">993</Configuration>\n"
                + "    <Configuration Id=\"ssl\" Type=\"Bool\">true</Configuration>\n"
                + "  </Package>\n"
                + "</AppConfiguration>").getBytes(StandardCharsets.UTF_8));

        assertTrue(fetchPolicies(app));

        assertEquals("1", server.getReceived().get(server.getReceived().size() - 1).header("IsAfwDevice"));
        Bundle restrictions = dpm.getApplicationRestrictions(admin, "com.example.mail");
        assertEquals("mail.example.com", restrictions.getString("server"));
        assertEquals(993, restrictions.getInt("port"));
        assertTrue(restrictions.getBoolean("ssl"));
        assertTrue(new AppBlockList().getApps().contains("com.example.mail"));
        assertTrue(dpm.isUninstallBlocked(admin, "com.example.mail"));

        // The package is no longer configured: it may be uninstalled again.
        Files.write(config.toPath(), "<AppConfiguration></AppConfiguration>".getBytes(StandardCharsets.UTF_8));
        assertTrue(fetchPolicies(app));
        assertTrue(new AppBlockList().getApps().isEmpty());
        assertTrue(!dpm.isUninstallBlocked(admin, "com.example.mail"));
    }

    @Test
    public void theInventoryAgentUploadsTheScanThePolicyAsksFor() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Files.write(new File(policies, "inventory.xml").toPath(),
                "<Inventory><PolicyID>8</PolicyID><Policy>Hardware</Policy></Inventory>".getBytes(StandardCharsets.UTF_8));
        assertTrue(fetchPolicies(app));

        assertTrue(CallbackAgent.readCallback(app, "<Callback agent=\"InventoryAgent\">inventory</Callback>").execute());

        HttpStandIn.Request sent = server.getReceived().get(server.getReceived().size() - 1);
        assertEquals("/es/inventory", sent.path);
        assertEquals("Inventory", sent.header("Operation"));
        assertTrue("scan data posted", sent.body.length > 0);
    }

    @Test
    public void afterASessionAServerWithoutCallbacksIsAskedForThePolicies() throws Exception {
        Files.write(new File(policies, "inventory.xml").toPath(),
                "<Inventory><PolicyID>9</PolicyID><Policy>Hardware</Policy></Inventory>".getBytes(StandardCharsets.UTF_8));
        ClientProperties.setBoolean("IS_FIRST_SESSION_COMPLETE", true);
        ManagementServerStandIn management = new ManagementServerStandIn(0, Collections.singletonList("time"), new PrintStream(new ByteArrayOutputStream()));
        Thread serverThread = ManagementSession.serve(management);

        // A session runs on its own thread, as AfariaSessionThread runs it.
        AtomicInteger status = new AtomicInteger(-1);
        Thread session = new Thread(() -> {
            Looper.prepare();
            status.set(SessionController.executeSession(AfariaSessionThread.Reason.Schedule, 0));
        });
        session.start();
        long deadline = System.currentTimeMillis() + 15000;
        while (session.isAlive() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            session.join(20);
        }

        assertEquals(1, status.get());
        assertEquals("/es/policy/android/getPolicies", server.getReceived().get(server.getReceived().size() - 1).path);
        assertEquals("9", ClientProperties.getString("InventoryPolicyID", null));
    }
}
