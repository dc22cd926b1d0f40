package com.Android.Afaria.samsung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import com.Android.Afaria.core.SessionController;
import com.Android.SamsungMMEP.SamsungMMEP.MmepApnService;
import com.Android.SamsungMMEP.SamsungMMEP.MmepSession;
import java.io.File;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The background account reconciliation that follows a config file's accounts on the device. */
@RunWith(RobolectricTestRunner.class)
public class SamsungAccountManagerTest {
    private static final String EXCHANGE = "Samsung.SamsungExchangeAccountPolicy.ExchangeAccountPolicy:{aaaaaaaabbbbbbbbccccccccdddddddd},mail.corp.example,"
                        + "CORP,ann@corp.example,ann,pw,Work,YES,YES,,,3,-1,NO";

    /** Applies a config file with the given account lines, as a session does, and returns the device. */
    private static MmepApnService applyAccounts(String... lines) throws Exception {
        File file = SamsungDevice.configFile("accounts.cfg", lines);
        SessionController.queueConfigFile(file.getPath());
        SessionController.processConfigFiles();
        return MmepSession.getService();
    }

    @After
    public void switchOff() {
        SamsungDevice.switchOff();
    }

    @Test
    public void anAccountTheUserDeletedIsDroppedFromTheRecords() throws Exception {
        SamsungDevice.switchOn();
        int h = SamsungDevice.installCompanion(3);
        MmepApnService device = applyAccounts(EXCHANGE,
                "Samsung.SamsungEmailAccountPolicy.SamsungEmail:{eeeeeeeeffffffff0000000011111111},bob@corp.example,IMAP,"
                        + "imap.corp.example,993,bob,pw,SMTP,smtp.corp.example,465,bob,pw,Mail,15,Bob,YES,7,YES,NO,,sig,NO,NO,NEVER");
        long mail = device.getAccountId(h, "bob@corp.example", "imap.corp.example", "imap");
        assertTrue(device.deleteAccount(h, mail));          // the user removes the e-mail account

        SamsungAccountManager service = Robolectric.buildService(SamsungAccountManager.class).create().get();
        service.onHandleWork(new Intent().putExtra("screen_state", true));

        assertTrue(SamsungDevice.await(() -> !SamsungInfoFiles.hasEmailInfo()));  // onStart's workers, after their 3.5 s handover
        assertEquals(1, SamsungInfoFiles.loadEasInfo().size());
    }

    @Test
    public void theWorkersRunOnAfterTheJobEndsAndTheServiceIsDestroyed() throws Exception {
        SamsungDevice.switchOn();
        int h = SamsungDevice.installCompanion(3);
        MmepApnService device = applyAccounts(EXCHANGE);
        assertTrue(device.isActive(h, device.queryId(h, "CORP", "ann", "mail.corp.example")));  // the user removes it

        // A JobIntentService is destroyed as soon as its work returns; the workers start after it.
        ServiceController<SamsungAccountManager> job = Robolectric.buildService(SamsungAccountManager.class).create();
        job.get().onHandleWork(new Intent().putExtra("screen_state", true));
        job.destroy();

        assertTrue(SamsungDevice.await(() -> !SamsungInfoFiles.hasEasInfo()));
    }
}
