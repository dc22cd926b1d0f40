package com.Android.Afaria.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;

import com.Android.Afaria.tem.EnrollmentNotificationViewer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The local policy queue: PolicyManager, a job service, takes the queued policy of the lowest type
 * code on each run; a type that nothing acts on leaves the queue and the manager runs again for the
 * next one. The tap on its notification runs it again.
 */
@RunWith(RobolectricTestRunner.class)
public class PolicyQueueTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final JobScheduler jobs = (JobScheduler) app.getSystemService(Application.JOB_SCHEDULER_SERVICE);

    @Before
    public void setUp() throws Exception {
        PolicyFetchTest.freshProcess();
    }

    /** One run of the job the queue asked for. */
    private void runQueuedJob() {
        assertNotNull("manager job queued", jobs.getPendingJob(1029));
        jobs.cancelAll();
        Robolectric.buildService(PolicyManager.class).create().get().onHandleWork(new Intent());
    }

    @Test
    public void aHandledTypeLeavesTheQueueSoTheNextRuns() {
        PolicyManager.queuePolicy(app, new PolicyBundle(PolicyType.TEM));
        PolicyManager.queuePolicy(app, new PolicyBundle(PolicyType.Encryption));
        PolicyManager.startManager(app);

        runQueuedJob();
        assertFalse(PolicyManager.hasPolicyType(app, PolicyType.Encryption));
        assertNull(shadowOf(app).getNextStartedActivity());

        runQueuedJob();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(EnrollmentNotificationViewer.class.getName(), started.getComponent().getClassName());
        // The viewer removes it once the user has answered.
        assertTrue(PolicyManager.hasPolicyType(app, PolicyType.TEM));
    }

    @Test
    public void theNotificationTapRunsTheManagerAgain() {
        PolicyManager.queuePolicy(app, new PolicyBundle(PolicyType.TEM));
        // The notification's tap is a broadcast to this receiver (Robolectric delivers none to a
        // manifest receiver without an intent filter, so it is handed over as the system does).
        new PolicyManagerBroadcastReceiver().onReceive(app, new Intent(app, PolicyManagerBroadcastReceiver.class));

        runQueuedJob();
        assertEquals(EnrollmentNotificationViewer.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
