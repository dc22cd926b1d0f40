package com.Android.Afaria.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.policy.PolicyManager;
import com.Android.Afaria.tools.FreshProcess;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * A password change that the server's policy asks for: the policy manager hands it to the admin
 * service, whose lock manager opens the password screen; a new password set there while the old one
 * had expired pushes the expiration timeout again.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordScreenTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void theServersPasswordChangeOpensThePasswordScreen() throws Exception {
        FreshProcess.reset();
        Application app = RuntimeEnvironment.getApplication();
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(app, DeviceAdminController.class);
        shadowOf(dpm).setActiveAdmin(admin);
        File config = tmp.newFile("policy.cfg");
        Files.write(config.toPath(), ("Version:1.00\r\nPasswordSecurity.EnableRequired:1\r\nPasswordSecurity.PasswordComplexity:Medium\r\n"
                + "PasswordSecurity.PasswordExpirationTimout:30\r\n").getBytes(StandardCharsets.UTF_16));
        SessionController.queueConfigFile(config.getPath());
        SessionController.processConfigFiles();

        // The policy manager runs the queued Password policy on the admin service.
        Method run = PolicyManager.class.getDeclaredMethod("onHandleWork", Intent.class);
        run.setAccessible(true);
        run.invoke(Robolectric.buildService(PolicyManager.class).create().get(), new Intent());
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNotNull("admin service job queued", jobs.getPendingJob(1030));
        Robolectric.buildService(DeviceAdminControllerService.class).create().get()
                .onHandleWork(new Intent("DEVICE_ADMIN").putExtra("function", 9));

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(PasswordDialogActivityNew.class.getName(), opened.getComponent().getClassName());
        ActivityController<PasswordDialogActivityNew> screen = Robolectric.buildActivity(PasswordDialogActivityNew.class, opened).setup();
        Intent setPassword = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, setPassword.getAction());
        assertEquals(DevicePolicyManager.PASSWORD_COMPLEXITY_MEDIUM, setPassword.getIntExtra(DevicePolicyManager.EXTRA_PASSWORD_COMPLEXITY, -1));

        // The old password had expired: once the user sets a new one, the timeout is pushed again.
        shadowOf(dpm).setPasswordExpiration(admin, System.currentTimeMillis() - 1000);
        dpm.setPasswordExpirationTimeout(admin, 0);
        shadowOf(screen.get()).receiveResult(setPassword, Activity.RESULT_OK, null);
        assertEquals(30 * 86400000L, dpm.getPasswordExpirationTimeout(admin));
        assertTrue(screen.get().isFinishing());
    }
}
