package com.Android.Afaria.tools;

import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.security.AfariaAes.AesStore;
import java.lang.reflect.Field;
import java.util.Map;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: Robolectric runs every test in one JVM, each with a new Application, while a device
 * gives each process one. These singletons would keep the keys and job queues of an earlier test's
 * application; reset() gives them up, as a new process starts without them.
 */
public final class FreshProcess {
    private FreshProcess() {
    }

    public static void reset() throws Exception {
        set(AesStore.class, "instance", null);
        set(com.Android.Afaria.applist.PackageRequestQueue.class, "instance", null);
        set(com.Android.Afaria.applist.AppListManager.class, "applicationContext", null);
        set(unnamed.SecureDatabase.class, "instance", null);
        set(unnamed.SecureDatabaseHelper.class, "instance", null);
        set(com.Android.Afaria.SeedData.class, "appContext", null);
        ClientProperties.init(RuntimeEnvironment.getApplication());
        Field f = android.support.v4.app.JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        f.setAccessible(true);
        ((Map<?, ?>) f.get(null)).clear();
    }

    private static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
