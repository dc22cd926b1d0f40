package com.Android.Afaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.upgrade.UpgradeBroadcastReceiver;
import com.Android.Afaria.upgrade.UpgradeService;
import java.net.InetAddress;
import java.net.ServerSocket;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** After the client is replaced by a newer version, the upgrade steps of the versions it passed run once. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshProcess() throws Exception {
        com.Android.Afaria.tools.FreshProcess.reset();
    }

    private void upgrade() throws Exception {
        new UpgradeBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        Intent work = null;
        for (JobInfo job : ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs())
            if (job.getService().getClassName().equals(UpgradeService.class.getName()))
                work = new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setClass(app, UpgradeService.class);
        assertNotNull("queued for UpgradeService", work);
        UpgradeService service = Robolectric.buildService(UpgradeService.class).create().get();
        java.lang.reflect.Method m = UpgradeService.class.getDeclaredMethod("onHandleWork", Intent.class);
        m.setAccessible(true);
        m.invoke(service, work);
        AlarmJobTest.awaitSessions();
    }

    @Test
    public void anUpgradeFromAnOldVersionEncryptsTheExchangeUserAndRemovesTheOldShortcut() throws Exception {
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ClientProperties.setEncryptedString("serverIP", "xnet://127.0.0.1:" + closed.getLocalPort());
        }
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 9000;
        ClientProperties.setInt("UpgradeClientVersion", 7000);
        ClientProperties.setString("exchangeUserName", "bob");

        upgrade();
        assertEquals(9000, ClientProperties.getInt("UpgradeClientVersion", -1));
        assertEquals("bob", ClientProperties.getDecryptedString("exchangeUserName", ""));
        boolean shortcutRemoved = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents())
            shortcutRemoved |= "com.android.launcher.action.UNINSTALL_SHORTCUT".equals(sent.getAction());
        assertTrue(shortcutRemoved);

        // the same version again: the steps are not repeated
        shadowOf(app).clearBroadcastIntents();
        String encrypted = ClientProperties.getString("exchangeUserName", "");
        upgrade();
        assertEquals(encrypted, ClientProperties.getString("exchangeUserName", ""));
        for (Intent sent : shadowOf(app).getBroadcastIntents())
            assertTrue(!"com.android.launcher.action.UNINSTALL_SHORTCUT".equals(sent.getAction()));
    }
}
