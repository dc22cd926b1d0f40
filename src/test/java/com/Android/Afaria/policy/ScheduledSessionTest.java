package com.Android.Afaria.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.policy.schedule.Scheduler;
import com.Android.Afaria.tools.ManagementSession;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.Collections;

import org.joda.time.LocalDateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.ManagementServerStandIn;

/**
 * The schedule alarm as the system delivers it: it reaches OnAlarmReceiver, which runs a session with
 * the management server named by the setting serverIP, then arms the next event, or a retry when
 * the session failed. After a boot or a clock change, a missed event runs at once.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduledSessionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalDateTime passed;

    @Before
    public void setUp() throws Exception {
        PolicyFetchTest.freshProcess();
        // A daily schedule whose time passed a minute ago, two retries ten minutes apart.
        passed = LocalDateTime.now().minusMinutes(1).withMillisOfSecond(0);
        PolicyHandler.processPolicies("<Afaria Version=\"1.0\" Policies=\"1\" UnchangedPolicies=\"0\">"
                + PolicyFetchTest.schedule(passed.toString("HH:mm:ss"), 2) + "</Afaria>");
    }

    /** Fires the armed schedule alarm and waits (a few seconds at most) for the next one it arms. */
    private ShadowAlarmManager.ScheduledAlarm fireAndAwaitNext() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm armed = PolicyFetchTest.scheduleAlarm(app);
        assertNotNull("schedule alarm armed", armed);
        alarms.fireAlarm(armed);
        return awaitAlarm();
    }

    /** Waits (a few seconds at most) for a schedule alarm to be armed. */
    private ShadowAlarmManager.ScheduledAlarm awaitAlarm() throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowAlarmManager.ScheduledAlarm next = PolicyFetchTest.scheduleAlarm(app);
            if (next != null)
                return next;
            Thread.sleep(20);
        }
        return null;
    }

    @Test
    public void aSessionThatEndsWellArmsTheNextEvent() throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        ManagementServerStandIn server = new ManagementServerStandIn(0, Collections.singletonList("time"), new PrintStream(log, true));
        Thread serverThread = ManagementSession.serve(server);

        ShadowAlarmManager.ScheduledAlarm next = fireAndAwaitNext();

        serverThread.join(5000);
        assertTrue(log.toString(), log.toString().contains("<- DATE_TIME"));
        assertNotNull("next event armed", next);
        assertEquals(passed.plusDays(1).toDateTime().getMillis(), next.triggerAtTime);
    }

    @Test
    public void aFailedSessionArmsARetry() throws Exception {
        int closedPort;
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = s.getLocalPort();
        }
        ClientProperties.setEncryptedString("serverIP", "xnet://127.0.0.1:" + closedPort);

        ShadowAlarmManager.ScheduledAlarm next = fireAndAwaitNext();

        assertNotNull("retry armed", next);
        assertEquals("Retry", shadowOf(next.operation).getSavedIntent().getStringExtra("cause"));
        assertEquals(passed.plusMinutes(10).toDateTime().getMillis(), next.triggerAtTime);
        assertEquals(1, ClientProperties.getInt("ScheduleRetryCount", 0));
    }

    @Test
    public void retriesWithoutAnIntervalEndAtThePolicysCount() throws Exception {
        PolicyHandler.processPolicies("<Afaria Version=\"1.0\" Policies=\"1\">" + PolicyFetchTest.schedule(
                passed.toString("HH:mm:ss"), 2).replace("intervalMinutes=\"10\"", "intervalMinutes=\"0\"") + "</Afaria>");
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            ClientProperties.setEncryptedString("serverIP", "xnet://127.0.0.1:" + s.getLocalPort());
        }
        ClientProperties.setInt("ScheduleRetryCount", 2);   // both retries failed already

        ShadowAlarmManager.ScheduledAlarm next = fireAndAwaitNext();

        assertNotNull("next event armed", next);
        assertEquals(passed.plusDays(1).toDateTime().getMillis(), next.triggerAtTime);
    }

    @Test
    public void aMissedEventRunsNowAfterABootWithRunIfMissedOrAZoneChange() throws Exception {
        PolicyHandler.processPolicies("<Afaria Version=\"1.0\" Policies=\"1\">" + PolicyFetchTest.schedule(
                passed.toString("HH:mm:ss"), 0).replace("runIfMissed=\"false\"", "runIfMissed=\"true\"") + "</Afaria>");
        String[][] cases = {{Intent.ACTION_BOOT_COMPLETED, "Run if Missed"}, {Intent.ACTION_TIMEZONE_CHANGED, "Event"}};
        for (String[] c : cases) {
            String action = c[0];
            // The device was off (its alarms are gone) or the clock moved past the next event.
            Scheduler.cancelSchedule();
            ClientProperties.setString("NextEventTime", Scheduler.timestampFormatter.print(LocalDateTime.now().minusMinutes(5)));
            long sent = System.currentTimeMillis();
            app.sendBroadcast(new Intent(action));

            ShadowAlarmManager.ScheduledAlarm now = awaitAlarm();
            assertNotNull(action, now);
            assertEquals(c[1], shadowOf(now.operation).getSavedIntent().getStringExtra("cause"));
            assertTrue(action, now.triggerAtTime >= sent && now.triggerAtTime <= System.currentTimeMillis());
        }
    }
}
