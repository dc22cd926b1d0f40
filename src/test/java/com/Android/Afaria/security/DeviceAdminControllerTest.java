package com.Android.Afaria.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;

import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.security.AfariaAes.AesStore;

import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDevicePolicyManager;

/** The device administrator: the framework's admin events and the admin commands it runs. */
@RunWith(RobolectricTestRunner.class)
public class DeviceAdminControllerTest {
    private Application app;
    private ShadowDevicePolicyManager dpm;

    @Before
    public void activateAdmin() {
        app = RuntimeEnvironment.getApplication();
        dpm = shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE));
        dpm.setActiveAdmin(new ComponentName(app, DeviceAdminController.class));
    }

    private static Intent command(int function) {
        return new Intent("DEVICE_ADMIN").putExtra("function", function);
    }

    @Test
    public void lockUnlockWipeAndPasswordChangeReachTheDevicePolicyManager() {
        DeviceAdminControllerService service = Robolectric.buildService(DeviceAdminControllerService.class).create().get();

        // The server's lock command carries an encrypted random password; its first 14 characters lock the device.
        String password = UUID.randomUUID().toString();
        service.onHandleWork(command(1).putExtra("password", AesStore.getInstance().encryptString(password)));
        assertEquals(password.substring(0, 14), dpm.getLastSetPassword());
        assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());

        service.onHandleWork(command(2));
        assertEquals("", dpm.getLastSetPassword());
        assertTrue(ClientProperties.getBoolean("AdminUnlockFlag", false));

        service.onHandleWork(command(4));
        assertEquals(1, dpm.getWipeCalledTimes());

        service.onHandleWork(command(9));
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(PasswordDialogActivityNew.class.getName(), dialog.getComponent().getClassName());
    }

    @Test
    public void profileProvisioningAndPasswordChangeEventsAreHandedOn() {
        PersistableBundle flags = new PersistableBundle();
        flags.putInt("ProvisionedFlagFromBundle", 1);
        PersistableBundle properties = new PersistableBundle();
        properties.putPersistableBundle("BooleanSettings", flags);
        PersistableBundle extras = new PersistableBundle();
        extras.putPersistableBundle("ClientProperties", properties);
        new DeviceAdminController().onReceive(app, new Intent(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE)
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras));
        assertTrue(ClientProperties.getBoolean("ProvisionedFlagFromBundle", false));

        new DeviceAdminController().onReceive(app, new Intent(DeviceAdminReceiver.ACTION_PASSWORD_CHANGED));
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertTrue(String.valueOf(jobs.getAllPendingJobs()), jobs.getPendingJob(1026) != null);
    }
}
