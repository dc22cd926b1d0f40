package com.Android.Afaria.samsung;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import com.Android.Afaria.policy.PolicyManager;
import com.Android.Afaria.security.DeviceAdminController;
import com.Android.SamsungMMEP.SamsungMMEP.MmepSession;
import com.samsung.android.knox.SamsungDeviceStandIn;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/** The Samsung device of the tests: the SDK stand-in switched on, the client's device admin active. */
public final class SamsungDevice {
    public static final String MMEP_PACKAGE = "com.Android.SamsungMMEP";

    private SamsungDevice() {}

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void switchOn() {
        ShadowBuild.setManufacturer("samsung");
        SamsungDeviceStandIn.setPresent(true);
        adminActive();
    }

    /**
     * The client's device admin active, and its stores opened afresh: the secure database's
     * singletons (and the Knox store that holds one) outlive a test, while each test's files and
     * settings (its key) are new.
     */
    public static void adminActive() {
        forget(unnamed.SecureDatabase.class, "instance");
        forget(unnamed.SecureDatabaseHelper.class, "instance");
        forget(com.Android.Afaria.samsung.knox.KnoxPolicyBase.class, "licenseManager");
        shadowOf((DevicePolicyManager) app().getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app(), DeviceAdminController.class));
    }

    private static void forget(Class<?> c, String field) {
        try {
            java.lang.reflect.Field f = c.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The MMEP companion app installed, its service answering with the given Samsung API level. */
    public static int installCompanion(int apiLevel) throws Exception {
        MmepSession.setPresent(true);
        PackageInfo pi = new PackageInfo();
        pi.packageName = MMEP_PACKAGE;
        pi.versionName = "2.1.0";
        shadowOf(app().getPackageManager()).installPackage(pi);
        int handle = MmepSession.getService().getHandle();
        MmepSession.getStore().put("isAesSupported", true, handle);
        MmepSession.getStore().put("getApiVersion", apiLevel, handle);
        return handle;
    }

    public static void switchOff() {
        MmepSession.setPresent(false);
        com.Android.Afaria.mmep.MmepManager.setUpgradeFile(null);
        SamsungDeviceStandIn.reset();
    }

    /** A config file as the session writes it (UTF-16). */
    public static File configFile(String name, String... lines) throws Exception {
        File f = new File(app().getFilesDir(), name);
        try (OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(f), "UTF-16")) {
            w.write("Version:1.00\r\n");
            for (String l : lines)
                w.write(l + "\r\n");
        }
        return f;
    }

    /** The enrollment server stand-in on a loopback port, the client's setting pointed at it. */
    public static standin.HttpStandIn enrollmentServer() throws Exception {
        File data = new File(app().getFilesDir(), "server");
        data.mkdirs();
        standin.HttpStandIn server = new standin.HttpStandIn(0, data).start();
        com.Android.Afaria.enrollment.EnrollmentAPI.setEnrollmentUrl(server.getBaseUrl() + "es/");
        return server;
    }

    /** One pass of the policy manager's job, as the job scheduler would run it. */
    public static void runPolicyManager() throws Exception {
        PolicyManager service = Robolectric.buildService(PolicyManager.class).create().get();
        Method work = PolicyManager.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(service, new Intent());
    }

    /** Idles the main looper until the condition holds, for at most five seconds. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return true;
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }
}
