package com.Android.Afaria.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.Android.Afaria.motorola.app.admin.DevicePolicyManagerExt;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPairGenerator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.MiniCa;

/** Motorola devices: the EDM configured by the DEVICE_ADMIN_MOTO command, and the SD-card wipe flow. */
@RunWith(RobolectricTestRunner.class)
public class MotoDeviceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);

    @Before
    public void motorolaDeviceWithActiveAdmin() {
        DevicePolicyManagerExt.setTestDevice(app, "1.0");
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, DeviceAdminController.class));
    }

    @After
    public void noMotorolaDevice() {
        DevicePolicyManagerExt.setTestDevice(null, null);
    }

    private void command(Intent extras) {
        app.sendBroadcast(extras.setAction("DEVICE_ADMIN_MOTO").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theConfigCommandConfiguresVpnMailAndCertificate() throws Exception {
        File cert = new File(app.getFilesDir(), "corp.cer");
        try (FileOutputStream out = new FileOutputStream(cert)) {
            out.write(new MiniCa("CN=Test CA").getCaCertificate().getEncoded());
        }
        command(new Intent().putExtra("function", 10)
                .putExtra("MotoPPTPVPN", "vpn-1,Office,vpn.example.com,example.com,YES")
                .putExtra("MotoEAS", "{0123456789abcdef0123456789abcdef},jo@example.com,mail.example.com,jo,pw,YES")
                .putExtra("MotoCert", "cert-1," + cert.getPath() + ",CERT"));

        assertTrue(DevicePolicyManagerExt.emailAccounts.containsKey("01234567-89ab-cdef-0123-456789abcdef"));
        assertTrue(DevicePolicyManagerExt.certificates.containsKey("cert-1"));
        // the VPN the app asks the EDM about comes back to it, as configured
        assertEquals("[vpn-1]", MotorolaController.MotoVPNId.getVPNIds().toString());
        Thread worker = new Thread(() -> MotorolaController.MotoVPNId.requestVPNInfo(MotorolaController.MotoVPNId.getVPNIds()));
        worker.start();
        for (long end = System.currentTimeMillis() + 5000; worker.isAlive() && System.currentTimeMillis() < end; worker.join(10))
            shadowOf(Looper.getMainLooper()).idle();
        ResultReceiver.MotoVPN vpn = ResultReceiver.findVPNById("vpn-1");
        assertEquals("vpn.example.com", vpn.Server);
        assertEquals("true", vpn.EncryptionEnabled);
    }

    @Test
    public void theSdCardWipeEndsInAWipeOfTheDevice() throws Exception {
        command(new Intent().putExtra("function", 4));

        // the EDM wiped the card and told the app, which starts the device wipe
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MotoWipeDeviceService.class.getName(), started.getComponent().getClassName());
        assertTrue(app.getFileStreamPath("MOTOWIPEDEVICE.dat").exists());
        Robolectric.buildService(MotoWipeDeviceService.class, started).create().get().onHandleIntent(started);

        assertFalse(app.getFileStreamPath("MOTOWIPEDEVICE.dat").exists());
        assertEquals(1, shadowOf(dpm).getWipeCalledTimes());
    }

    @Test
    public void onAnotherPhoneTheCommandsDoNothing() throws Exception {
        DevicePolicyManagerExt.setTestDevice(null, null);
        command(new Intent().putExtra("function", 4));
        command(new Intent().putExtra("function", 10)
                .putExtra("MotoEAS", "{0123456789abcdef0123456789abcdef},jo@example.com,mail.example.com,jo,pw,YES"));

        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(app.getFileStreamPath("MOTOWIPEDEVICE.dat").exists());
        assertTrue(DevicePolicyManagerExt.emailAccounts.isEmpty());
    }
}
