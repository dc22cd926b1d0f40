package com.Android.Afaria.samsung.knox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.policy.PolicyManager;
import com.Android.Afaria.policy.PolicyType;
import com.Android.Afaria.samsung.SamsungDevice;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;
import com.sec.enterprise.knox.EnterpriseContainerManager;
import java.io.File;
import android.os.Looper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import unnamed.KnoxContainerPolicies;

/** The manifest's Knox receivers: container events and licence results. */
@RunWith(RobolectricTestRunner.class)
public class KnoxReceiverTest {
    /** The receivers' background tasks run at once, so the test sees their whole effect. */
    @Before
    public void tasksRunAtOnce() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void switchOff() {
        SamsungDevice.switchOff();
    }

    private static boolean klmQueued() {
        return PolicyManager.containsPolicyType(SamsungDevice.app(), PolicyType.SamsungElm);
    }

    @Test
    public void aPackageEventReappliesTheStoredContainerPoliciesWhichStillWaitForTheLicence() throws Exception {
        SamsungDevice.switchOn();
        SamsungDevice.installCompanion(3);
        File file = SamsungDevice.configFile("knox.cfg", "Knox.KnoxRestrictionPolicy.SetCamera:0");
        SessionController.queueConfigFile(file.getPath());
        SessionController.processConfigFiles();
        PolicyManager.clearPolicy(SamsungDevice.app(), PolicyType.SamsungElm);

        new KnoxContainerReceiver().onReceive(SamsungDevice.app(),
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.app")));
        assertTrue(klmQueued());
        assertTrue(new KnoxContainerPolicies().getPolicies(1).containsKey("Knox.KnoxRestrictionPolicy.SetCamera"));
        assertEquals(0, EnterpriseContainerManager.getOwnContainers().length);
    }

    @Test
    public void aLicenceSuccessTheClientDidNotAskForIsIgnored() throws Exception {
        SamsungDevice.switchOn();
        new KnoxLicenseReceiver().onReceive(SamsungDevice.app(), new Intent(KnoxEnterpriseLicenseManager.ACTION_LICENSE_STATUS)
                .putExtra(KnoxEnterpriseLicenseManager.EXTRA_LICENSE_STATUS, "success")
                .putExtra(KnoxEnterpriseLicenseManager.EXTRA_LICENSE_ERROR_CODE, 0)
                .putExtra(KnoxEnterpriseLicenseManager.EXTRA_LICENSE_RESULT_TYPE, KnoxEnterpriseLicenseManager.LICENSE_RESULT_TYPE_ACTIVATION));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ClientProperties.getBoolean("SamsungElmActivated", false));
        assertNotEquals("KLMS", new KnoxContainerPolicies().getContainerStatus(1));
    }

    @Test
    public void onAnotherDeviceTheContainerEventsDoNothing() throws Exception {
        SamsungDevice.adminActive();
        new KnoxContainerReceiver().onReceive(SamsungDevice.app(), new Intent("enterprise.container.created.nonactive"));
        new KnoxContainerReceiver().onReceive(SamsungDevice.app(),
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.app")));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PolicyManager.containsPolicyType(SamsungDevice.app(), PolicyType.KnoxContainer));
        assertFalse(klmQueued());
    }
}
