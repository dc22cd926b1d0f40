package com.Android.Afaria.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.Android.Afaria.core.SessionController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Certificates that a session's config file delivers: queued as pending, then installed one by one
 * through the system's install screen that the certificate dialog opens at the session's end.
 */
@RunWith(RobolectricTestRunner.class)
public class CertificateScreenTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void anInstalledCertificateIsRecordedAndARefusedOneStaysPending() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, DeviceAdminController.class));
        // The manager is a process-wide singleton: a new process starts without it.
        Field instance = CertificateManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        byte[] first = "first certificate".getBytes(StandardCharsets.UTF_8);
        byte[] second = "second certificate".getBytes(StandardCharsets.UTF_8);
        String firstEntry = "s1::" + Base64.encodeToString(first, Base64.NO_WRAP);
        String secondEntry = "s1::" + Base64.encodeToString(second, Base64.NO_WRAP);
        File config = tmp.newFile("certs.cfg");
        Files.write(config.toPath(), ("Version:1.00\r\nAndroidCertificate.Certificate:" + firstEntry
                + "\r\nAndroidCertificate.Certificate:" + secondEntry + "\r\n").getBytes(StandardCharsets.UTF_16));

        SessionController.queueConfigFile(config.getPath());
        SessionController.processConfigFiles();
        CertificateManager manager = CertificateManager.getInstance();
        assertTrue(manager.hasPendingCertificates());
        // As the session's end shows the pending certificates.
        manager.showPendingDialog();

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(CertificateDialogActivity.class.getName(), opened.getComponent().getClassName());
        ActivityController<CertificateDialogActivity> screen = Robolectric.buildActivity(CertificateDialogActivity.class, opened).setup();
        ShadowActivity shadow = shadowOf(screen.get());

        Intent install = shadow.getNextStartedActivityForResult().intent;
        assertArrayEquals(first, install.getByteArrayExtra(CertificateManager.certType));
        shadow.receiveResult(install, Activity.RESULT_OK, null);
        install = shadow.getNextStartedActivityForResult().intent;
        assertArrayEquals(second, install.getByteArrayExtra(CertificateManager.certType));
        shadow.receiveResult(install, Activity.RESULT_CANCELED, null);
        assertTrue(screen.get().isFinishing());

        // The next session finds the refused one pending with its retries counted; the installed one is not queued again.
        manager.reloadPending();
        assertEquals(Collections.singletonList(secondEntry + "::5"), manager.getPendingCertificates());
        manager.addPending(firstEntry);
        assertEquals(1, manager.getPendingCertificates().size());
    }

    @Test
    public void aTurnWhileACertificateIsInstalledKeepsTheRestQueued() throws Exception {
        Field instance = CertificateManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        byte[] first = "certificate one".getBytes(StandardCharsets.UTF_8);
        byte[] second = "certificate two".getBytes(StandardCharsets.UTF_8);
        CertificateManager manager = CertificateManager.getInstance();
        manager.addPending("s1::" + Base64.encodeToString(first, Base64.NO_WRAP));
        manager.addPending("s1::" + Base64.encodeToString(second, Base64.NO_WRAP));
        ActivityController<CertificateDialogActivity> screen = Robolectric.buildActivity(CertificateDialogActivity.class).setup();
        Intent install = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        assertArrayEquals(first, install.getByteArrayExtra(CertificateManager.certType));

        // The screen turns while the system's install screen is open; its result comes to the new one.
        screen.recreate();
        shadowOf(screen.get()).callOnActivityResult(0, Activity.RESULT_OK, null);
        install = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        assertArrayEquals(second, install.getByteArrayExtra(CertificateManager.certType));
    }
}
