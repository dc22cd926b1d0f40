package com.Android.Afaria.androidwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PersistableBundle;
import android.support.v4.app.JobIntentService;

import com.Android.Afaria.AfariaSessionThread;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.core.ConfigFileReader;
import com.Android.Afaria.policy.PolicyBundle;
import com.Android.Afaria.policy.PolicyManager;
import com.Android.Afaria.policy.PolicyType;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.security.DeviceAdminController;
import com.Android.Afaria.tools.ManagementSession;
import com.google.android.apps.work.dpcsupport.AndroidForWorkAccountSupport;
import com.google.android.apps.work.dpcsupport.ManagedConfigurationsProxy;
import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowDialog;

import standin.HttpStandIn;
import standin.ManagementServerStandIn;


/**
 * The managed-profile (work profile) jobs, each from the part of the program that runs it: the
 * provisioning service and screen, the device-admin receiver's provisioning-complete event, the
 * configure command applying the settings of an AndroidWork config file, the lock and wipe push
 * commands, the Play services check on a device without them, a session's AndroidWork config file
 * on an unmanaged device, the managed account steps against the enrollment stand-in, and the Play
 * Store's managed configurations through the proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class ManagedProfileTest {
    private static final String P = "com.Android.Afaria.androidwork.";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private DevicePolicyManager dpm;
    private ComponentName admin;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        com.Android.Afaria.tools.FreshProcess.reset();
        dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        admin = new ComponentName(app, DeviceAdminController.class);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MANAGED_USERS, true);
    }

    @Test
    public void provisioningStepOpensThePlatformProvisioningAndHidesThePersonalClient() throws Exception {
        ClientProperties.setBoolean(P + "ACCOUNT_CREATED", true);
        ClientProperties.setBoolean(P + "ENVIRONMENT_PREPARED", true);
        ClientProperties.setEncryptedString("serverIP", "xnet://127.0.0.1:1");
        Intent provision = new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE);
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "com.android.managedprovisioning";
        handler.activityInfo.name = "ProvisioningActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(provision, handler);

        runJob(ProfileProvisioningService.class, new Intent());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ProfileProvisioningActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(ClientProperties.getBoolean(P + "PROFILE_PROVISIONING_STARTED", false));

        // The work profile is asked for with the client's settings in its admin extras
        ActivityController<ProfileProvisioningActivity> screen =
                Robolectric.buildActivity(ProfileProvisioningActivity.class, started).create();
        ShadowActivity.IntentForResult request = shadowOf(screen.get()).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE, request.intent.getAction());
        PersistableBundle extras = request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        PersistableBundle settings = extras.getPersistableBundle("ClientProperties");
        assertEquals("xnet://127.0.0.1:1", settings.getPersistableBundle("DataSettings").getString("serverIP"));
        assertEquals(1, settings.getPersistableBundle("BooleanSettings").getInt(P + "ACCOUNT_CREATED"));

        // A cancel lets the step run again; success hides the personal-side client
        shadowOf(screen.get()).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertFalse(ClientProperties.getBoolean(P + "PROFILE_PROVISIONING_STARTED", false));
        screen = Robolectric.buildActivity(ProfileProvisioningActivity.class, started).create();
        request = shadowOf(screen.get()).getNextStartedActivityForResult();
        shadowOf(screen.get()).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getApplicationEnabledSetting(app.getPackageName()));
        assertFalse(ClientProperties.getBoolean(P + "ACCOUNT_CREATED", false));
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void environmentStepWaitsForPlayStoreAndPlayServices() throws Exception {
        ClientProperties.setBoolean(P + "ACCOUNT_CREATED", true);
        runJob(ProfileProvisioningService.class, new Intent());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AccountProvisioningActivity.class.getName(), started.getComponent().getClassName());

        // Without the Play Store the user is sent to update it, and the step stays open
        ActivityController<AccountProvisioningActivity> screen =
                Robolectric.buildActivity(AccountProvisioningActivity.class, started).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.android.vending", shadowOf(screen.get()).getNextStartedActivity().getDataString());
        assertFalse(ClientProperties.getBoolean(P + "ENVIRONMENT_PREPARED", false));
        assertNull(pendingJob(1032));

        install("com.android.vending", 80711100);
        install("com.google.android.gms", 10200000);
        screen.pause().resume();
        assertTrue(ClientProperties.getBoolean(P + "ENVIRONMENT_PREPARED", false));
        assertNotNull(pendingJob(1032));
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void aServersWorkConfigFileStartsTheProfileEnrollmentOnAnUnmanagedDevice() throws Exception {
        File config = writeConfig("AndroidWork.Security.EnablePassword:1");
        ManagementServerStandIn server = new ManagementServerStandIn(0,
                Collections.singletonList("exec XeCfgMgr.exe " + config.getPath()), System.out);
        Thread serving = ManagementSession.serve(server);
        Thread client = new Thread(() -> {
            Looper.prepare();
            SessionController.executeSession(AfariaSessionThread.Reason.Schedule, 0);
        });
        client.start();
        for (long end = System.currentTimeMillis() + 20000; client.isAlive() && System.currentTimeMillis() < end; client.join(20))
            shadowOf(Looper.getMainLooper()).idle();
        serving.join(5000);
        assertFalse(client.isAlive());

        assertTrue(PolicyManager.hasPolicyType(app, PolicyType.AndroidWorkEnrollment));
        assertTrue(ClientProperties.getFlag("AndroidWorkInflate", false));
        assertFalse(config.exists());
    }

    @Test
    public void theManagedAccountIsCreatedAndItsTokenFetchedFromTheEnrollmentServer() throws Exception {
        File data = tmp.newFolder("es");
        Files.write(new File(data, "forWorkToken.txt").toPath(), "work-token-1".getBytes(StandardCharsets.UTF_8));
        HttpStandIn server = new HttpStandIn(0, data).start();
        try {
            byte[] key = new byte[16];
            new SecureRandom().nextBytes(key);
            server.addKey(key);
            ClientProperties.setEncryptedString("SecurityKey", android.util.Base64.encodeToString(key, android.util.Base64.NO_WRAP));
            ClientProperties.setEncryptedString("Enrollment_Url", server.getBaseUrl() + "es/");

            runJob(ProfileProvisioningService.class, new Intent());
            assertTrue(ClientProperties.getBoolean(P + "ACCOUNT_CREATED", false));

            // once the profile is provisioned, the next step fetches the account's token
            ClientProperties.setBoolean(P + "ENVIRONMENT_PREPARED", true);
            shadowOf(dpm).setProfileOwner(admin);
            runJob(ProfileProvisioningService.class, new Intent());
            assertTrue(ClientProperties.getBoolean(P + "TOKEN_GENERATED", false));
            assertEquals("work-token-1", ClientProperties.getDecryptedString(P + "THE_TOKEN", null));
        } finally {
            server.stop();
        }
    }

    @Test
    public void playStoreConfigsThroughTheProxyBecomeAppRestrictionsOnceTheProfileIsProvisioned() throws Exception {
        Signature playStore = new Signature(new byte[]{1, 2, 3, 4});
        Field accepted = Class.forName("com.google.android.apps.work.dpcsupport.Constants").getDeclaredField("PLAY_STORE_SIGNATURE");
        accepted.setAccessible(true);
        accepted.set(null, playStore);
        PackageInfo vending = new PackageInfo();
        vending.packageName = "com.android.vending";
        vending.signatures = new Signature[]{playStore};
        shadowOf(app.getPackageManager()).installPackage(vending);
        shadowOf(app.getPackageManager()).setPackagesForUid(10077, "com.android.vending");
        shadowOf(dpm).setProfileOwner(admin);
        new DeviceAdminController().onReceive(app, new Intent(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE));

        Messenger proxy = new Messenger(Robolectric.buildService(ManagedConfigurationsProxy.class).create().get().onBind(new Intent()));
        ShadowBinder.setCallingUid(10077);
        for (String pkg : new String[]{"com.example.mail", "com.example.notes"}) {
            Bundle restrictions = new Bundle();
            restrictions.putString("server", pkg + ".corp");
            Message m = Message.obtain();
            m.getData().putString("packageName", pkg);
            m.getData().putBundle("applicationRestrictions", restrictions);
            proxy.send(m);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.example.mail.corp", dpm.getApplicationRestrictions(admin, "com.example.mail").getString("server"));
        assertEquals("com.example.notes.corp", dpm.getApplicationRestrictions(admin, "com.example.notes").getString("server"));
    }

    @Test
    public void provisioningCompleteImportsTheSettingsAndGoesOnWithTheWorkUser() throws Exception {
        ClientProperties.setEncryptedString("serverIP", "xnet://127.0.0.1:2");
        ClientProperties.setBoolean("SomeFlag", true);
        PersistableBundle adminExtras = AndroidWorkHelper.buildAndroidWorkBundle();
        ClientProperties.remove("serverIP");
        ClientProperties.remove("SomeFlag");
        PolicyManager.queuePolicy(app, PolicyType.AndroidWorkEnrollment);
        shadowOf(dpm).setProfileOwner(admin);

        Intent complete = new Intent(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE);
        complete.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, adminExtras);
        new DeviceAdminController().onReceive(app, complete);

        assertEquals("xnet://127.0.0.1:2", ClientProperties.getDecryptedString("serverIP", ""));
        assertTrue(ClientProperties.getBoolean("SomeFlag", false));
        assertFalse(PolicyManager.hasPolicyType(app, PolicyType.AndroidWorkEnrollment));
        assertTrue(PolicyManager.hasPolicyType(app, PolicyType.AndroidWorkUser));
        assertNotNull(pendingJob(1032));
    }

    @Test
    public void configureAppliesTheStoredWorkSettings() throws Exception {
        shadowOf(dpm).setProfileOwner(admin);
        ClientProperties.setBoolean(P + "PROFILE_ENABLED", true);
        File config = writeConfig("AndroidWork.Security.EnablePassword:1",
                "AndroidWork.Security.PasswordQuality:Alphanumeric",
                "AndroidWork.Restrictions.Enable:1",
                "AndroidWork.Restrictions.CameraEnabled:0",
                "AndroidWork.Chrome.Enable:1",
                "AndroidWork.Chrome.ForceSafeSearch:1",
                "AndroidWork.PIM.EnableExchange:1",
                "AndroidWork.PIM.Exchange.EmailAddress:worker@example.com",
                "AndroidWork.PIM.Exchange.ExchangeHost:mail.example.com",
                "AndroidWork.WiFi.EnableWifi:1",
                "AndroidWork.Wifi.Network:\"n1\",Office,No,WPA/WPA2-PSK,,,,,office-secret,");
        ConfigFileReader.resetState();
        new AndroidWorkConfigPolicy(config.getPath()).apply();
        runJob(ProfileConfigurationService.class, new Intent());

        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC, dpm.getPasswordQuality(admin));
        assertTrue(dpm.getCameraDisabled(admin));
        Bundle chrome = dpm.getApplicationRestrictions(admin, "com.android.chrome");
        assertTrue(chrome.getBoolean("ForceSafeSearch"));
        Bundle mail = dpm.getApplicationRestrictions(admin, "com.google.android.apps.work.pim");
        assertEquals("worker@example.com", mail.getString("EmailAddress"));
        assertEquals("mail.example.com", mail.getString("Host"));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        assertEquals("\"Office\"", wifi.getConfiguredNetworks().get(0).SSID);
        assertFalse(PolicyManager.hasPolicyType(app, PolicyType.AndroidWorkConfiguration));

        // A later file without the Chrome, restriction, e-mail and Wi-Fi settings takes them back
        config = writeConfig("AndroidWork.Security.EnablePassword:1",
                "AndroidWork.Security.PasswordQuality:Alphanumeric");
        ConfigFileReader.resetState();
        new AndroidWorkConfigPolicy(config.getPath()).apply();
        runJob(ProfileConfigurationService.class, new Intent());
        assertFalse(dpm.getCameraDisabled(admin));
        assertTrue(dpm.getApplicationRestrictions(admin, "com.android.chrome").isEmpty());
        assertTrue(dpm.getApplicationRestrictions(admin, "com.google.android.apps.work.pim").isEmpty());
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
    }

    @Test
    public void aWepKeyOfFiveDigitsIsSetAsTextNotAsHex() throws Exception {
        shadowOf(dpm).setProfileOwner(admin);
        ClientProperties.setBoolean(P + "PROFILE_ENABLED", true);
        File config = writeConfig("AndroidWork.WiFi.EnableWifi:1",
                "AndroidWork.Wifi.Network:\"n1\",Office,No,WEP,,,,,12345,");
        ConfigFileReader.resetState();
        new AndroidWorkConfigPolicy(config.getPath()).apply();
        runJob(ProfileConfigurationService.class, new Intent());

        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        assertEquals("\"12345\"", wifi.getConfiguredNetworks().get(0).wepKeys[0]);
    }

    @Test
    public void lockAndWipeCommandsGoToTheDeviceAdminService() throws Exception {
        shadowOf(dpm).setProfileOwner(admin);
        Bundle chrome = new Bundle();
        chrome.putBoolean("ForceSafeSearch", true);
        dpm.setApplicationRestrictions(admin, "com.android.chrome", chrome);

        queueCommand(AndroidWorkCommand.AW_LOCK);
        assertNull(pendingJob(1030));
        runJob(ProfileConfigurationService.class, new Intent());
        assertNotNull(pendingJob(1030));
        assertFalse(PolicyManager.hasPolicyType(app, PolicyType.AndroidWorkConfiguration));

        ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(1030);
        queueCommand(AndroidWorkCommand.AW_WIPE);
        runJob(ProfileConfigurationService.class, new Intent());
        assertNotNull(pendingJob(1030));
        assertTrue(dpm.getApplicationRestrictions(admin, "com.android.chrome").isEmpty());
        assertFalse(PolicyManager.hasPolicyType(app, PolicyType.AndroidWorkConfiguration));
    }

    @Test
    public void workingEnvironmentFailsOnADeviceWithoutPlayServices() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Object> result = new AtomicReference<>();
        new AndroidForWorkAccountSupport(app, admin).ensureWorkingEnvironment(new WorkingEnvironmentCallback() {
            @Override
            public void onSuccess() {
                result.set("success");
                done.countDown();
            }

            @Override
            public void onError(Error error) {
                result.set(error);
                done.countDown();
            }
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertTrue(String.valueOf(result.get()), result.get() instanceof WorkingEnvironmentCallback.Error);
    }

    // ------------------------------------------------------------------ helpers

    /** Runs one queued work item of a JobIntentService as the job scheduler would. */
    static void runJob(Class<? extends JobIntentService> service, Intent work) throws Exception {
        JobIntentService s = Robolectric.buildService(service).create().get();
        Method m = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        m.setAccessible(true);
        m.invoke(s, work);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Queues a work-profile command as the push commands ANDROIDWORKLOCK / ANDROIDWORKWIPE do. */
    private void queueCommand(AndroidWorkCommand command) {
        PolicyBundle bundle = new PolicyBundle(PolicyType.AndroidWorkConfiguration);
        bundle.put(AndroidWorkCommand.AW_COMMAND.name(), command);
        PolicyManager.storePolicy(app, bundle);
    }

    private void install(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private JobInfo pendingJob(int id) {
        JobScheduler js = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        return js.getPendingJob(id);
    }

    private File writeConfig(String... lines) throws Exception {
        File f = new File(app.getFilesDir(), "afw.cfg");
        try (Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-16")) {
            for (String l : lines)
                w.write(l + "\r\n");
        }
        return f;
    }
}
