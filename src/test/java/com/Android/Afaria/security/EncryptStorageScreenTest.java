package com.Android.Afaria.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.Android.Afaria.core.SessionController;

import java.io.File;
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

/** A password policy that asks for storage encryption: the admin requires it and the encryption screen opens. */
@RunWith(RobolectricTestRunner.class)
public class EncryptStorageScreenTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void anUnencryptedDeviceIsAskedToEncryptItsStorage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(app, DeviceAdminController.class);
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE);
        File config = tmp.newFile("policy.cfg");
        Files.write(config.toPath(), "Version:1.00\r\nPasswordSecurity.StorageEncrypt:1\r\nPasswordSecurity.EnableRequired:1\r\n"
                .getBytes(StandardCharsets.UTF_16));

        SessionController.queueConfigFile(config.getPath());
        SessionController.processConfigFiles();

        assertTrue(dpm.getStorageEncryption(admin));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(EncryptStorageActivity.class.getName(), opened.getComponent().getClassName());

        ActivityController<EncryptStorageActivity> screen = Robolectric.buildActivity(EncryptStorageActivity.class, opened).setup();
        Intent encryption = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_START_ENCRYPTION, encryption.getAction());
        shadowOf(screen.get()).receiveResult(encryption, Activity.RESULT_OK, null);
        assertTrue(screen.get().isFinishing());
    }
}
