package com.Android.Afaria.nitrodesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.policy.PolicyManager;
import com.Android.Afaria.policy.PolicyType;
import com.Android.Afaria.security.DeviceAdminController;
import com.garravel.android.aidl.AfariaNitrodeskClientService;
import com.garravel.android.aidl.AgentService;
import com.garravel.android.aidl.RegisterRequest;
import com.garravel.android.aidl.ServiceResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

/**
 * The mail app (TouchDown) configured and wiped through its bound-service handshake. The test stands in
 * for the mail app: its package is installed, its agent service answers our binds, and it binds our
 * exported client service and calls it through Binder transactions, as the app does.
 */
@RunWith(RobolectricTestRunner.class)
public class NitrodeskTest {
    private static final String MAIL_APP = "com.nitrodesk.droid20.nitroid";
    private static final String AGENT = "com.garravel.android.aidl.MDMAgentService";
    private static final int MAIL_UID = 10123;
    private final Application app = RuntimeEnvironment.getApplication();
    private final MailApp mailApp = new MailApp();

    @Before
    public void deviceWithAdmin() throws Exception {
        shadowOf(app.getSystemService(DevicePolicyManager.class))
                .setActiveAdmin(new ComponentName(app, DeviceAdminController.class));
    }

    private void installMailApp() {
        PackageInfo info = new PackageInfo();
        info.packageName = MAIL_APP;
        shadowOf(app.getPackageManager()).installPackage(info);
        // the mail app's binder calls come from its own uid
        shadowOf(app.getPackageManager()).setPackagesForUid(MAIL_UID, MAIL_APP);
        ShadowBinder.setCallingUid(MAIL_UID);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(MAIL_APP, AGENT), mailApp);
        mailApp.client = Robolectric.buildService(AfariaNitrodeskClientService.class).create().get().onBind(
                new Intent().setClassName(app, AfariaNitrodeskClientService.class.getName()));
    }

    @Test
    public void theSessionsConfigFileConfiguresTheMailApp() throws Exception {
        installMailApp();
        File file = new File(app.getFilesDir(), "nitro.cfg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(("Version:1.00\r\nNitroDesk.NitroDeskConfig.UserId:jo\r\nNitroDesk.NitroDeskConfig.Password:pw\r\n"
                    + "NitroDesk.NitroDeskConfig.Email:jo@example.com\r\nNitroDesk.NitroDeskConfig.Server:mail.example.com\r\n"
                    + "NitroDesk.NitroDeskEAS.DevicePasswordEnabled:1\r\nNitroDesk.NitroDeskSecurity.DisableSettingsBackup:1\r\n")
                    .getBytes("UTF-16"));
        }
        SessionController.queueConfigFile(file.getPath());
        onWorker(SessionController::processConfigFiles);

        // registered and validated: the account is kept and its configuration queued as a policy
        assertTrue(NitrodeskConfigurator.hasAccountConfigFile());
        assertTrue(PolicyManager.hasPolicyType(app, PolicyType.Nitrodesk));

        // the policy manager applies it: the mail app gets the account, then the policies
        runPolicyManager();

        String configure = mailApp.command("'configure'");
        assertTrue(configure, configure.contains("email='jo@example.com'") && configure.contains("server='mail.example.com'")
                && configure.contains("password='pw'"));
        String policies = mailApp.command("'setpolicies'");
        assertTrue(policies, policies.contains("DevicePasswordEnabled") && policies.contains("DisableSettingsBackup"));
        assertFalse(PolicyManager.hasPolicyType(app, PolicyType.Nitrodesk));

        // the mail app asks for its configuration again and gets the same
        mailApp.commands.clear();
        assertEquals(0, mailApp.call(3, null).getCode());
        for (long end = System.currentTimeMillis() + 5000; mailApp.commands.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(10))
            shadowOf(Looper.getMainLooper()).idle();
        assertEquals(configure, mailApp.command("'configure'"));
    }

    @Test
    public void anAccountCommandTheMailAppAnswersWithNothingFailsAtOnceAndThePoliciesStillGo() throws Exception {
        installMailApp();
        mailApp.answersConfigure = false;
        File file = new File(app.getFilesDir(), "nitro.cfg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(("Version:1.00\r\nNitroDesk.NitroDeskConfig.UserId:jo\r\nNitroDesk.NitroDeskConfig.Email:jo@example.com\r\n"
                    + "NitroDesk.NitroDeskEAS.DevicePasswordEnabled:1\r\n").getBytes("UTF-16"));
        }
        SessionController.queueConfigFile(file.getPath());
        onWorker(SessionController::processConfigFiles);

        // the account step ends on the empty answer instead of waiting out its 30 s
        runPolicyManager();
        assertTrue(mailApp.command("'setpolicies'").contains("DevicePasswordEnabled"));
    }

    @Test
    public void theServersWipeCommandWipesTheMailAppWithItsCard() throws Exception {
        installMailApp();
        new File(SessionController.getFilesDir(), "NitroAccountConfig.dat").createNewFile();

        new NitrodeskReceiver().onReceive(app, new Intent("NITRODESK").putExtra("function", 12));
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(NitrodeskWipeService.JOB_ID);
        assertEquals(NitrodeskWipeService.class.getName(), job.getService().getClassName());

        // the job runs, as the scheduler would run it
        NitrodeskWipeService service = Robolectric.buildService(NitrodeskWipeService.class).create().get();
        onWorker(() -> service.onHandleWork(new Intent("Wipe_Data_with_SD")));

        assertTrue(mailApp.commands.toString(), mailApp.command("'wipe'").contains("wipeSD='1'"));
        assertFalse(NitrodeskConfigurator.hasAccountConfigFile());
    }

    @Test
    public void theMailAppStartsTheHandshakeAndReportsAFailedConfiguration() throws Exception {
        installMailApp();
        RegisterRequest first = new RegisterRequest();
        first.packageName = MAIL_APP;
        first.className = AGENT;
        first.action = "MDMTDClient";
        // another app may not register
        RegisterRequest other = new RegisterRequest();
        other.packageName = "com.example.other";
        other.className = AGENT;
        shadowOf(app.getPackageManager()).setPackagesForUid(MAIL_UID + 1, other.packageName);
        ShadowBinder.setCallingUid(MAIL_UID + 1);
        assertEquals(1, mailApp.call(0, other).getCode());
        ShadowBinder.setCallingUid(MAIL_UID);
        assertEquals(0, mailApp.call(0, first).getCode());
        shadowOf(Looper.getMainLooper()).idle();
        // the app registers back with the mail app, as itself
        RegisterRequest back = mailApp.registrations.get(0);
        assertEquals(1, back.source);
        assertEquals("Afaria", back.action);

        File accountConfig = new File(SessionController.getFilesDir(), "NitroAccountConfig.dat");
        accountConfig.createNewFile();
        assertEquals(3, mailApp.call(1, null).getCode());
        assertFalse(accountConfig.exists());
    }

    @Test
    public void withoutTheMailAppItsSettingsAreLeftAlone() throws Exception {
        File file = new File(app.getFilesDir(), "nitro.cfg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("Version:1.00\r\nNitroDesk.NitroDeskConfig.Server:mail.example.com\r\n".getBytes("UTF-16"));
        }
        SessionController.queueConfigFile(file.getPath());
        onWorker(SessionController::processConfigFiles);

        assertFalse(NitrodeskConfigurator.hasAccountConfigFile());
        assertFalse(PolicyManager.hasPolicyType(app, PolicyType.Nitrodesk));
        assertFalse(file.exists());
    }

    /** Runs the policy manager's work on a worker thread, as the job scheduler would. */
    private static void runPolicyManager() throws Exception {
        PolicyManager manager = Robolectric.buildService(PolicyManager.class).create().get();
        Method handle = PolicyManager.class.getDeclaredMethod("onHandleWork", Intent.class);
        handle.setAccessible(true);
        onWorker(() -> { try { handle.invoke(manager, new Intent()); } catch (Exception e) { throw new RuntimeException(e); } });
    }

    /** Runs the job on a worker thread, as the program does, while the main looper delivers binds. */
    private static void onWorker(Runnable job) throws Exception {
        Thread worker = new Thread(job);
        worker.start();
        for (long end = System.currentTimeMillis() + 20000; worker.isAlive() && System.currentTimeMillis() < end; worker.join(10))
            shadowOf(Looper.getMainLooper()).idle();
        assertFalse("still running", worker.isAlive());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The mail app's agent service; it calls our client service back through its binder. */
    private static class MailApp extends AgentService.AgentServiceStub {
        final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
        final List<RegisterRequest> registrations = Collections.synchronizedList(new ArrayList<RegisterRequest>());
        IBinder client;
        boolean answersConfigure = true;

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public ServiceResponse register(RegisterRequest request) {
            registrations.add(request);
            if (request.source == 0) {
                // our first registration: the mail app registers back, which validates it
                RegisterRequest back = new RegisterRequest();
                back.packageName = MAIL_APP;
                back.className = AGENT;
                back.action = "MDMTDClient";
                back.source = 1;
                call(0, back);
            }
            return new ServiceResponse(0, "");
        }

        @Override
        public ServiceResponse sendCommand(String payload) {
            commands.add(payload);
            if (payload.contains("'configure'") && !answersConfigure)
                return null;
            if (payload.contains("'configure'"))
                call(1, "jo@example.com");
            return new ServiceResponse(0, "");
        }

        String command(String type) {
            synchronized (commands) {
                for (String c : commands)
                    if (c.contains("<Command type=" + type))
                        return c;
            }
            return "none of " + type + " in " + commands;
        }

        /** A Binder transaction to our client service: 0 register, 1 configure, 3 requestConfig. */
        ServiceResponse call(int method, Object arg) {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.garravel.android.aidl.IMDMClientService");
                if (arg instanceof RegisterRequest) {
                    data.writeInt(1);
                    ((RegisterRequest) arg).writeToParcel(data, 0);
                } else if (arg != null) {
                    data.writeString((String) arg);
                }
                client.transact(IBinder.FIRST_CALL_TRANSACTION + method, data, reply, 0);
                reply.readException();
                return reply.readInt() != 0 ? ServiceResponse.CREATOR.createFromParcel(reply) : null;
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                data.recycle();
                reply.recycle();
            }
        }
    }
}
