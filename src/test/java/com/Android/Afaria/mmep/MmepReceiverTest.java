package com.Android.Afaria.mmep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;
import com.Android.Afaria.AfariaSessionThread;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.samsung.SamsungDevice;
import com.Android.Afaria.security.DeviceAdminController;
import com.Android.Afaria.security.DeviceEnableActivity;
import com.Android.SamsungMMEP.SamsungMMEP.MmepSession;
import com.Android.SamsungMMEP.SamsungMMEP.MmepStore;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import standin.ManagementServerStandIn;

/** The MMEP companion's package events: the manifest's receivers hand them to MMEPReceiverService. */
@RunWith(RobolectricTestRunner.class)
public class MmepReceiverTest {
    private static final Uri COMPANION = Uri.parse("package:" + SamsungDevice.MMEP_PACKAGE);

    @After
    public void switchOff() {
        SamsungDevice.switchOff();
    }

    /** The manifest's receiver takes the event and enqueues it; the job runs it as the job scheduler would. */
    private static void deliver(Intent event) {
        Context app = SamsungDevice.app();
        new MMEPBroadcastReceiver().onReceive(app, event);
        MMEPReceiverService service = Robolectric.buildService(MMEPReceiverService.class).create().get();
        service.onHandleWork(new Intent(event.getAction(), event.getData()));
    }

    @Test
    public void aCompanionRemovedWhileTheAdminIsOffAsksForTheAdmin() {
        deliver(new Intent(Intent.ACTION_PACKAGE_REMOVED, COMPANION));
        Intent next = shadowOf(SamsungDevice.app()).getNextStartedActivity();
        assertEquals(DeviceEnableActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aReplacedCompanionStartsASessionWithTheServer() throws Exception {
        SamsungDevice.switchOn();
        SamsungDevice.installCompanion(3);
        // The root check runs su unless the operator is the emulator's.
        shadowOf((TelephonyManager) SamsungDevice.app().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Android");
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        ManagementServerStandIn server = new ManagementServerStandIn(0, new ArrayList<String>(), new PrintStream(log, true));
        ClientProperties.setEncryptedString("serverIP", "xnet://127.0.0.1:" + server.getLocalPort());
        Thread serving = new Thread(() -> {
            try {
                server.serveOneSession();
            } catch (Exception e) {
                e.printStackTrace(new PrintStream(log, true));
            }
        });
        serving.start();

        deliver(new Intent(Intent.ACTION_PACKAGE_REPLACED, COMPANION));
        serving.join(10000);
        assertTrue(log.toString(), log.toString().contains("<- CNT Hello") && log.toString().contains("-> DSC"));
        assertTrue(SamsungDevice.await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t instanceof AfariaSessionThread && t.isAlive())));
    }

    @Test
    public void aDownloadedUpgradeIsHandedToTheCompanionAndThePoliciesComeBackAfter() throws Exception {
        SamsungDevice.switchOn();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);   // the upgrade goes to the card
        int h = SamsungDevice.installCompanion(3);
        MmepStore companion = MmepSession.getStore();
        companion.put("isAdminActive", true, h);
        File apk = new File(SamsungDevice.app().getFilesDir(), "Afaria.apk");
        Files.write(apk.toPath(), new byte[] { 'P', 'K', 3, 4 });
        MmepManager.setUpgradeFile(apk.getPath());   // as the session's program request does

        deliver(new Intent(Intent.ACTION_PACKAGE_REPLACED, COMPANION));
        File copy = new File(Environment.getExternalStorageDirectory(), "MMEPUPGRADE/Afaria.apk");
        assertTrue(copy.exists());
        assertTrue(companion.calls().contains("requestUpgrade[" + copy.getPath() + ", " + SamsungDevice.app().getPackageName() + "]"));
        DevicePolicyManager dpm = (DevicePolicyManager) SamsungDevice.app().getSystemService(Context.DEVICE_POLICY_SERVICE);
        assertFalse(dpm.isAdminActive(new ComponentName(SamsungDevice.app(), DeviceAdminController.class)));

        // The new client, started by the companion, takes the exported policies back.
        companion.put("setFeatureEnabled", false, h);
        deliver(new Intent("com.Android.MMEP.IMPORT_POLICIES"));
        assertEquals(Boolean.TRUE, companion.get("setFeatureEnabled", h));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "ExportedPolicies").exists());
    }
}
