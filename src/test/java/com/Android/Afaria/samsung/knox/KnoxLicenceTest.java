package com.Android.Afaria.samsung.knox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.policy.PolicyBundle;
import com.Android.Afaria.policy.PolicyManager;
import com.Android.Afaria.policy.PolicyType;
import com.Android.Afaria.samsung.SamsungDevice;
import com.Android.Afaria.samsung.SamsungELMNotifyDialog;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;
import com.sec.enterprise.knox.AttestationStandInService;
import com.sec.enterprise.knox.EnterpriseContainerManager;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import java.io.File;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import standin.HttpStandIn;
import unnamed.KnoxContainerPolicies;

/**
 * Samsung licences (ELM for Knox Standard, KLM for the Knox container): the server hands out no key and the
 * device's licence managers refuse, so the policies wait and no container is made.
 */
@RunWith(RobolectricTestRunner.class)
public class KnoxLicenceTest {
    private HttpStandIn server;

    @Before
    public void samsungDevice() throws Exception {
        SamsungDevice.switchOn();
        server = SamsungDevice.enrollmentServer();
    }

    @After
    public void switchOff() {
        server.stop();
        SamsungDevice.switchOff();
    }

    private static void applyConfig(String... lines) throws Exception {
        File file = SamsungDevice.configFile("knox.cfg", lines);
        SessionController.queueConfigFile(file.getPath());
        SessionController.processConfigFiles();
    }

    private long licenceRequests() {
        return server.getReceived().stream().filter(r -> r.path.contains("license")).count();
    }

    private static PolicyBundle elmPolicy() {
        return PolicyManager.getPolicyByType(SamsungDevice.app(), PolicyType.SamsungElm);
    }

    private static String elmError() {
        PolicyBundle p = elmPolicy();
        return p == null ? null : p.getStringData("errorMsg", null);
    }

    @Test
    public void aKnoxStandardConfigWaitsForTheElmLicenceWhichTheServerRefuses() throws Exception {
        applyConfig("Samsung.SamsungRestrictionPolicy.CameraState:0");
        assertTrue(ClientProperties.getBoolean("KnoxStandardElmActivation", false));
        assertFalse(elmPolicy().getBooleanData("isKlms", true));
        // The Knox Standard policies wait for the licence: the camera was not touched.
        assertTrue(com.samsung.android.knox.SamsungDeviceStandIn.get(android.app.enterprise.RestrictionPolicy.class)
                .isCameraEnabled(false));

        SamsungDevice.runPolicyManager();      // the queued licence policy starts the licence thread
        assertTrue(SamsungDevice.await(() -> licenceRequests() >= 2 && elmError() != null));
        assertFalse(ClientProperties.getBoolean("SamsungElmActivated", false));
    }

    @Test
    public void aContainerConfigWaitsForTheKlmLicenceAndNoContainerIsMade() throws Exception {
        SamsungDevice.installCompanion(3);     // the file is applied on the MMEP path, then the Knox container step
        applyConfig("Knox.KnoxRestrictionPolicy.SetCamera:0");
        assertTrue(new KnoxContainerPolicies().getPolicies(1).containsKey("Knox.KnoxRestrictionPolicy.SetCamera"));
        assertTrue(elmPolicy().getBooleanData("isKlms", false));
        assertEquals(0, EnterpriseContainerManager.getOwnContainers().length);

        SamsungDevice.runPolicyManager();
        assertTrue(SamsungDevice.await(() -> licenceRequests() >= 2 && elmError() != null));
        assertNotEquals("KLMS", new KnoxContainerPolicies().getContainerStatus(1));
        assertEquals(0, EnterpriseContainerManager.getOwnContainers().length);
    }

    @Test
    public void anAttestationTheDeviceCannotPassHoldsTheContainerBack() throws Exception {
        SamsungDevice.installCompanion(3);
        applyConfig("Knox.KnoxSEAndroidPolicy.Enable:1", "Knox.KnoxSEAndroidPolicy.Attestation:1",
                "Knox.KnoxSEAndroidPolicy.AttestationAction:3", "Knox.KnoxRestrictionPolicy.SetCamera:0");
        assertEquals(3, ClientProperties.getInt("Knox_Attestation", 0));
        assertTrue(new KnoxContainerPolicies().getPolicies(1).containsKey("Knox.KnoxRestrictionPolicy.SetCamera"));

        // The attestation job the config step submitted, as the job scheduler runs it.
        KnoxAttestationService service = Robolectric.buildService(KnoxAttestationService.class).create().get();
        service.onHandleWork(new Intent().putExtra("Knox.KnoxAttestationService.Extra", 1)
                .putExtra("Knox.KnoxAttestationService.Extra.Action", 3));
        assertTrue(server.getReceived().stream().anyMatch(r -> r.path.contains("ttestation")));
        assertFalse(ClientProperties.getBoolean("Knox_Attestation_Passed", false));
        assertFalse(ClientProperties.getBoolean("SamsungElmActivated", false));
        assertEquals(0, EnterpriseContainerManager.getOwnContainers().length);
    }

    @Test
    public void anAttestationTheDevicePassesIsVerifiedAndAsksForTheLicence() throws Exception {
        SamsungDevice.installCompanion(3);
        applyConfig("Knox.KnoxSEAndroidPolicy.Enable:1", "Knox.KnoxSEAndroidPolicy.Attestation:1",
                "Knox.KnoxSEAndroidPolicy.AttestationAction:3", "Knox.KnoxRestrictionPolicy.SetCamera:0");
        // The device's attestation service, bound in where the device has it.
        ComponentName device = new ComponentName("com.samsung.android.knox.attestation", AttestationStandInService.class.getName());
        Intent bind = new Intent("com.sec.enterprise.knox.intent.action.BIND_KNOX_ATTESTATION_SERVICE");
        shadowOf(SamsungDevice.app().getPackageManager()).addServiceIfNotPresent(device);
        shadowOf(SamsungDevice.app().getPackageManager()).addIntentFilterForService(device, new IntentFilter(bind.getAction()));
        IBinder binder = Robolectric.buildService(AttestationStandInService.class).create().get().onBind(bind);
        shadowOf(SamsungDevice.app()).setComponentNameAndServiceForBindServiceForIntent(bind.setComponent(device), device, binder);

        // The job runs off the main thread, where the connection and the result broadcast arrive.
        KnoxAttestationService service = Robolectric.buildService(KnoxAttestationService.class).create().get();
        Thread job = new Thread(() -> service.onHandleWork(new Intent().putExtra("Knox.KnoxAttestationService.Extra", 1)
                .putExtra("Knox.KnoxAttestationService.Extra.Action", 3)));
        job.start();
        assertTrue(SamsungDevice.await(() -> !job.isAlive()));
        assertTrue(server.getReceived().stream().anyMatch(r -> r.path.endsWith("attestation/verify")));
        assertTrue(ClientProperties.getBoolean("Knox_Attestation_Passed", false));
        // The passed attestation asks for the licence, which the server refuses.
        assertTrue(SamsungDevice.await(() -> licenceRequests() >= 1));
        assertFalse(ClientProperties.getBoolean("SamsungElmActivated", false));
        assertEquals(0, EnterpriseContainerManager.getOwnContainers().length);
    }

    @Test
    public void aContainerTheDeviceHasKeepsEveryEmailAccountFromOneConfigToTheNext() throws Exception {
        SamsungDevice.installCompanion(3);
        int container = EnterpriseContainerManager.addContainer(true, 91);
        String[] config = { "Knox.KnoxExchangeAccountPolicy.Enable:1",
                "Knox.KnoxEmailAccountPolicy.KnoxEmail:uuid-a,a@example.com,imap.example.com,pw,993,A,smtp.example.com,SSL,a,pw,465,A,a,SSL,,,IMAP,,1,1,NO",
                "Knox.KnoxEmailAccountPolicy.KnoxEmail:uuid-b,b@example.com,imap.example.com,pw,993,B,smtp.example.com,SSL,b,pw,465,B,b,SSL,,,IMAP,,0,1,NO" };
        EnterpriseContainerManager device = EnterpriseKnoxManager.getInstance().getEnterpriseContainerManager(container);
        android.app.enterprise.EmailAccountPolicy accounts = device.getEmailAccountPolicy();
        applyConfig(config);
        String made = Arrays.toString(Arrays.stream(accounts.getAllEmailAccounts()).mapToLong(a -> a.mId).toArray());
        assertEquals("[1, 2]", made);
        // Forwarding is set on the account's address (field 1; field 0 is its id).
        assertFalse(device.getEmailPolicy().bool("forwarding:b@example.com", true));

        // The next session's config: both accounts stay as they are, none is deleted and made anew.
        applyConfig(config);
        assertEquals(made, Arrays.toString(Arrays.stream(accounts.getAllEmailAccounts()).mapToLong(a -> a.mId).toArray()));
    }

    @Test
    public void theLicenceManagersRefusalIsReportedAndActivatesNothing() throws Exception {
        ClientProperties.setBoolean("AfariaTriggeredKnoxLicense", true);
        SamsungDevice.app().sendBroadcast(new Intent(KnoxEnterpriseLicenseManager.ACTION_LICENSE_STATUS)
                .setPackage(SamsungDevice.app().getPackageName())
                .putExtra(KnoxEnterpriseLicenseManager.EXTRA_LICENSE_STATUS, "fail")
                .putExtra(KnoxEnterpriseLicenseManager.EXTRA_LICENSE_ERROR_CODE, KnoxEnterpriseLicenseManager.ERROR_INVALID_LICENSE)
                .putExtra(KnoxEnterpriseLicenseManager.EXTRA_LICENSE_RESULT_TYPE, KnoxEnterpriseLicenseManager.LICENSE_RESULT_TYPE_ACTIVATION));
        assertTrue(SamsungDevice.await(() -> elmError() != null));
        assertTrue(elmError(), elmError().endsWith(", 201"));
        assertTrue(elmPolicy().getBooleanData("isKlms", false));
        assertFalse(ClientProperties.getBoolean("SamsungElmActivated", false));
        assertNotEquals("KLMS", new KnoxContainerPolicies().getContainerStatus(1));

        // The policy manager offers the user a retry.
        SamsungDevice.runPolicyManager();
        Intent dialog = shadowOf(SamsungDevice.app()).getNextStartedActivity();
        assertEquals(SamsungELMNotifyDialog.class.getName(), dialog.getComponent().getClassName());
        assertTrue(dialog.getBooleanExtra("isKLMS", false));
    }
}
