package com.Android.Afaria.enrollment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.samsung.knox.KnoxLicenseThread;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.HttpStandIn;

/** The Samsung licence keys are asked of the enrollment server, which refuses them: nothing is activated. */
@RunWith(RobolectricTestRunner.class)
public class LicenceKeyRequestTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HttpStandIn server;

    @Before
    public void startServer() throws Exception {
        server = new HttpStandIn(0, tmp.newFolder("es")).start();
        ClientProperties.setEncryptedString("Enrollment_Url", server.getBaseUrl() + "es/");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void aRefusedLicenceKeyActivatesNothing() throws Exception {
        Thread licence = new KnoxLicenseThread(false, RuntimeEnvironment.getApplication());
        licence.start();
        licence.join(20000);
        assertFalse(licence.isAlive());

        List<String> asked = new ArrayList<>();
        for (HttpStandIn.Request r : server.getReceived())
            asked.add(r.path + " " + r.header("LicenseType"));
        assertEquals("[/es/license/samsung KPEKey, /es/license/samsung ELMKey]", asked.toString());
        assertFalse(ClientProperties.getBoolean("AfariaTriggeredKnoxLicense", false));
        assertFalse(ClientProperties.getBoolean("SamsungElmActivated", false));
    }
}
