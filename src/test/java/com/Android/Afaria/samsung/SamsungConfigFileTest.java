package com.Android.Afaria.samsung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.policy.PolicyManager;
import com.Android.Afaria.policy.PolicyType;
import com.Android.SamsungMMEP.SamsungMMEP.MmepApnService;
import com.Android.SamsungMMEP.SamsungMMEP.MmepSession;
import com.Android.SamsungMMEP.SamsungMMEP.MmepStore;
import java.io.File;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import unnamed.SamsungApnSettingsDatabase;
import unnamed.SamsungWifiConfigDatabase;

/** The session's config-file step (SessionController.processConfigFiles) on Samsung and other devices. */
@RunWith(RobolectricTestRunner.class)
public class SamsungConfigFileTest {
    private static final String[] CONFIG = {
        "Samsung.SamsungRestrictionPolicy.CameraState:0",
        "Samsung.SamsungWifiPolicy.SamsungNetwork:{0123456789abcdef0123456789abcdef},CorpNet,UNBLOCK,NO,WPA,,,,,WPA_PSK",
        "SamsungApnPolicy.SamsungApnSettings.SamsungApn:{11111111222222223333333344444444},CorpApn,corp.apn,,0,,,,01,,262,,,0",
        "Samsung.SamsungExchangeAccountPolicy.ExchangeAccountPolicy:{aaaaaaaabbbbbbbbccccccccdddddddd},mail.corp.example,"
                + "CORP,ann@corp.example,ann,pw,Work,YES,YES,,,3,-1,NO",
        "Samsung.SamsungEmailAccountPolicy.SamsungEmail:{eeeeeeeeffffffff0000000011111111},bob@corp.example,IMAP,"
                + "imap.corp.example,993,bob,pw,SMTP,smtp.corp.example,465,bob,pw,Mail,15,Bob,YES,7,YES,NO,,sig,NO,NO,NEVER",
    };

    @After
    public void switchOff() {
        SamsungDevice.switchOff();
    }

    private static File apply() throws Exception {
        File file = SamsungDevice.configFile("samsung.cfg", CONFIG);
        SessionController.queueConfigFile(file.getPath());
        SessionController.processConfigFiles();
        return file;
    }

    private static long count(List<String> calls, String name) {
        return calls.stream().filter(c -> c.startsWith(name + "[")).count();
    }

    @Test
    public void aConfigFileIsAppliedThroughTheCompanionAndKeptOnce() throws Exception {
        SamsungDevice.switchOn();
        int h = SamsungDevice.installCompanion(3);
        MmepStore store = MmepSession.getStore();
        MmepApnService device = MmepSession.getService();

        assertFalse(apply().exists());

        assertEquals(Boolean.FALSE, store.get("setPolicyAllowed", h));                   // camera
        assertTrue(new SamsungApnSettingsDatabase().hasApnSettings("{11111111222222223333333344444444}"));
        assertEquals(1, count(store.calls(), "addApn"));
        assertNotNull(new SamsungWifiConfigDatabase().getWifiConfig("01234567-89ab-cdef-0123-456789abcdef"));
        assertEquals(1, count(store.calls(), "addNetworkProfile"));
        assertTrue(device.queryId(h, "CORP", "ann", "mail.corp.example") > 0);
        assertTrue(device.getAccountId(h, "bob@corp.example", "imap.corp.example", "imap") > 0);
        assertTrue(SamsungInfoFiles.hasEasInfo() && SamsungInfoFiles.hasEmailInfo());

        // The same file again: the accounts are found, not made or sent again.
        apply();
        assertEquals(1, count(store.calls(), "addAccountWithDetails"));
        assertEquals(1, count(store.calls(), "addAccount"));
        assertEquals(0, count(store.calls(), "setPolicyValue"));
    }

    @Test
    public void onADeviceThatIsNotSamsungTheSamsungKeysDoNothing() throws Exception {
        SamsungDevice.adminActive();
        MmepSession.setPresent(true);          // even a companion left behind is not used
        assertFalse(apply().exists());
        assertTrue(MmepSession.getStore().calls().isEmpty());
        assertFalse(ClientProperties.getBoolean("KnoxStandardElmActivation", false));
        assertFalse(PolicyManager.containsPolicyType(SamsungDevice.app(), PolicyType.SamsungElm));
    }

    @Test
    public void anEmailRecordWhoseLastFieldsAreLeftEmptyIsInstalled() throws Exception {
        SamsungDevice.switchOn();
        int h = SamsungDevice.installCompanion(3);
        File file = SamsungDevice.configFile("mail.cfg", "Samsung.SamsungEmailAccountPolicy.SamsungEmail:"
                + "{eeeeeeeeffffffff0000000011111111},bob@corp.example,IMAP,imap.corp.example,993,bob,pw,SMTP,"
                + "smtp.corp.example,465,bob,pw,Mail,15,Bob,YES,7,YES,NO,,sig,,,");
        SessionController.queueConfigFile(file.getPath());
        SessionController.processConfigFiles();
        assertTrue(MmepSession.getService().getAccountId(h, "bob@corp.example", "imap.corp.example", "imap") > 0);
    }

    @Test
    public void aMissingCertificateFileLeavesTheLaterPoliciesApplied() throws Exception {
        SamsungDevice.switchOn();
        int h = SamsungDevice.installCompanion(2);
        File file = SamsungDevice.configFile("cert.cfg", "Samsung.SamsungSecurityPolicy.InstallCertificateWithType:"
                + new File(SamsungDevice.app().getFilesDir(), "none.crt"), "Samsung.SamsungRoamingPolicy.RoamingData:0");
        SessionController.queueConfigFile(file.getPath());
        SessionController.processConfigFiles();
        assertTrue(MmepSession.getStore().calls().contains("ag[" + h + ", false]"));
    }
}
