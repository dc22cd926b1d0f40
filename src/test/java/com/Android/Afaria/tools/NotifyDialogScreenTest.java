package com.Android.Afaria.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.Android.Afaria.R;
import com.Android.Afaria.policy.PolicyBundle;
import com.Android.Afaria.policy.PolicyManager;
import com.Android.Afaria.policy.PolicyType;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The notification dialog as the program opens it most: a queued Notification policy (certificate
 * rejections, check-in and authentication messages) that the policy manager's run hands to it.
 */
@RunWith(RobolectricTestRunner.class)
public class NotifyDialogScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        FreshProcess.reset();
    }

    @Test
    public void aNotificationPolicyIsShownAndItsOkReportsItProcessed() throws Exception {
        PolicyBundle policy = new PolicyBundle(4711, PolicyType.Notification);
        policy.putString("NotifyTitle", "Certificates");
        policy.putString("NotifyMsg", "The certificate request was rejected.");
        PolicyManager.queuePolicy(app, policy);
        PolicyManager.startManager(app);
        JobScheduler jobs = (JobScheduler) app.getSystemService(Application.JOB_SCHEDULER_SERVICE);
        assertNotNull("manager job queued", jobs.getPendingJob(1029));
        jobs.cancelAll();
        // The job's work, run as the job scheduler's engine runs it (the method is protected).
        Method work = PolicyManager.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(Robolectric.buildService(PolicyManager.class).create().get(), new Intent());

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ANotifyDialog.class.getName(), started.getComponent().getClassName());
        ActivityController<ANotifyDialog> screen = Robolectric.buildActivity(ANotifyDialog.class, started).setup();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("The certificate request was rejected.", shadowOf(dialog).getMessage().toString());
        TextView title = (TextView) shadowOf(dialog).getCustomTitleView().findViewById(R.id.dialog_sub_title);
        assertEquals("Certificates", title.getText().toString());
        // The policy stays queued until the user has read it.
        assertTrue(PolicyManager.hasPolicy(app, 4711, PolicyType.Notification));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PolicyManager.hasPolicy(app, 4711, PolicyType.Notification));
        assertTrue(screen.get().isFinishing());
    }
}
