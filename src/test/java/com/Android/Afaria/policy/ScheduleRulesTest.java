package com.Android.Afaria.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Application;



import org.joda.time.LocalDateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The rules the schedule alarm rests on: the days of the mask, the repeat slots, and a repeat
 * interval of 0; each schedule is handed to the policy handler as the server's reply would be.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalDateTime now;

    @Before
    public void setUp() throws Exception {
        PolicyFetchTest.freshProcess();
        now = LocalDateTime.now().withMillisOfSecond(0);
    }

    /** Applies the schedule (on a thread, within a deadline) and returns the time its alarm is set for. */
    private LocalDateTime apply(LocalDateTime time, String daysMask, String repeat) throws Exception {
        String xml = "<Afaria Version=\"1.0\" Policies=\"1\">"
                + PolicyFetchTest.schedule(time.toString("HH:mm:ss"), 0, daysMask, repeat) + "</Afaria>";
        Thread t = new Thread(() -> PolicyHandler.processPolicies(xml));
        t.setDaemon(true);
        t.start();
        t.join(10000);
        assertFalse("the schedule is still being computed", t.isAlive());
        ShadowAlarmManager.ScheduledAlarm alarm = PolicyFetchTest.scheduleAlarm(app);
        assertNotNull("schedule alarm armed", alarm);
        return new LocalDateTime(alarm.triggerAtTime);
    }

    @Test
    public void theNextRunFallsOnADayOfTheMask() throws Exception {
        LocalDateTime time = now.minusMinutes(1);
        LocalDateTime day = time.plusDays(3);
        char[] mask = "FFFFFFF".toCharArray();
        mask[day.getDayOfWeek() % 7] = 'T';   // Sunday first
        assertEquals(day, apply(time, new String(mask), "<Repeat enabled=\"false\"/>"));
    }

    @Test
    public void aRepeatRunsEveryIntervalWithinItsWindow() throws Exception {
        LocalDateTime start = now.minusMinutes(40);
        String repeat = "<Repeat enabled=\"true\">\n"
                + "      <Interval minutes=\"30\" displayUnits=\"Minutes\"/>\n"
                + "      <Until absolute=\"false\" minutes=\"2\" displayUnits=\"Hours\"/>\n"
                + "    </Repeat>";
        assertEquals(start.plusMinutes(60), apply(start, "TTTTTTT", repeat));
    }

    @Test
    public void aRepeatIntervalOfZeroRunsOncePerDay() throws Exception {
        LocalDateTime start = now.minusMinutes(40);
        String repeat = "<Repeat enabled=\"true\"><Interval minutes=\"0\" displayUnits=\"Minutes\"/>"
                + "<Until absolute=\"false\" minutes=\"120\" displayUnits=\"Minutes\"/></Repeat>";
        assertEquals(start.plusDays(1), apply(start, "TTTTTTT", repeat));
    }
}
