package com.Android.Afaria.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.policy.PolicyManager;
import com.Android.Afaria.policy.PolicyType;
import com.Android.Afaria.tools.FreshProcess;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A password policy that a session delivers in a config file: applied to the device, then checked. */
@RunWith(RobolectricTestRunner.class)
public class PasswordPolicyTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void theConfigFilesPasswordRulesAreAppliedAndAnInsufficientPasswordIsFlagged() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(app, DeviceAdminController.class);
        shadowOf(dpm).setActiveAdmin(admin);
        File config = tmp.newFile("policy.cfg");
        Files.write(config.toPath(), ("Version:1.00\r\nPasswordSecurity.EnableRequired:1\r\n"
                + "PasswordSecurity.PasswordQuality:Alphanumeric\r\nPasswordSecurity.PasswordComplexity:High\r\nPasswordSecurity.PolicyRestriction:1\r\n")
                .getBytes(StandardCharsets.UTF_16));

        SessionController.queueConfigFile(config.getPath());
        SessionController.processConfigFiles();

        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC, dpm.getPasswordQuality(admin));
        // The device has no password, though the admin's required quality now matches the server's
        // minimum: the change is requested and the other policies wait for it.
        assertTrue(PolicyManager.hasPolicyType(app, PolicyType.Password));
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC, ClientProperties.getInt("PasswordComplexity", -1));
        assertTrue(ClientProperties.getFlag("PolicyRestriction", false));
        assertFalse("the config file is consumed", config.exists());
    }

    @Test
    public void aConfigThatLiftsThePasswordRequirementAsksForNoNewPassword() throws Exception {
        FreshProcess.reset();
        Application app = RuntimeEnvironment.getApplication();
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, DeviceAdminController.class));
        // An earlier policy asked for a complex password.
        ClientProperties.setEncryptedString("PasswordSecurity.PasswordComplexity", "High");
        File config = tmp.newFile("lifted.cfg");
        Files.write(config.toPath(), "Version:1.00\r\nPasswordSecurity.EnableRequired:0\r\n".getBytes(StandardCharsets.UTF_16));

        SessionController.queueConfigFile(config.getPath());
        SessionController.processConfigFiles();

        assertFalse(PolicyManager.hasPolicyType(app, PolicyType.Password));
    }
}
