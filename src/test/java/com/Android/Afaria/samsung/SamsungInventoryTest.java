package com.Android.Afaria.samsung;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.Android.Afaria.core.request.InventoryScanRequest;
import com.Android.Afaria.core.request.InventoryScanner.InventoryScanType;
import com.Android.Afaria.samsung.knox.ContainerStatusUpdate;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The inventory request's scan on a Samsung device: the Samsung and Knox values join the document. */
@RunWith(RobolectricTestRunner.class)
public class SamsungInventoryTest {
    @After
    public void switchOff() {
        SamsungDevice.switchOff();
    }

    private static String scan() throws Exception {
        return scan(new InventoryScanRequest(InventoryScanType.Both, false));
    }

    private static String scan(InventoryScanRequest request) throws Exception {
        request.scan();
        return new String(request.getData(), "UTF-8");
    }

    @Test
    public void aSamsungDeviceReportsItsManagementValues() throws Exception {
        SamsungDevice.switchOn();
        int h = SamsungDevice.installCompanion(3);
        com.Android.SamsungMMEP.SamsungMMEP.MmepStore companion = com.Android.SamsungMMEP.SamsungMMEP.MmepSession.getStore();
        companion.put("isEnabled", true, h);
        companion.put("getBlackListPackages", new String[] { "com.example.mail" }, h);
        companion.put("isPackageWhiteListed", true, h, SamsungDevice.MMEP_PACKAGE);
        String doc = scan();
        assertTrue(doc, doc.contains("<InstalledApplicationsIDs>\n<Name>com.example.mail</Name>"));
        assertTrue(doc, doc.contains("<Name>" + SamsungDevice.MMEP_PACKAGE + "</Name>\n<AppRunning>true</AppRunning>"));
        assertTrue(doc, doc.contains("<MDMVersion>Samsung v2.1</MDMVersion>"));
        assertTrue(doc, doc.contains("<KnoxContainerStatus>-1</KnoxContainerStatus>"));
        assertTrue(doc, doc.contains("<KnoxLicenseActivated>Not Activated</KnoxLicenseActivated>"));
        assertTrue(doc, doc.contains("<KnoxActiveSyncDeviceID>&#032;</KnoxActiveSyncDeviceID>"));
    }

    @Test
    public void aContainerStatusUpdateReportsOnlyTheStatus() throws Exception {
        SamsungDevice.switchOn();
        String doc = scan(new ContainerStatusUpdate());
        assertTrue(doc, doc.contains("<Device>\n<KnoxContainerStatus>-1</KnoxContainerStatus>\n<KnoxContainerStatusString>"));
        assertFalse(doc, doc.contains("<Security>") || doc.contains("<Hardware>"));
    }

    @Test
    public void anotherDeviceReportsNoSamsungValues() throws Exception {
        String doc = scan();
        assertFalse(doc, doc.contains("MDMVersion") || doc.contains("Knox") || doc.contains("AppRunning"));
    }
}
