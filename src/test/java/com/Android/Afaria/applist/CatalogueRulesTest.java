package com.Android.Afaria.applist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ListView;

import com.Android.Afaria.R;
import com.Android.Afaria.core.RequiredMarketAppUI;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.HttpStandIn;

/**
 * The rules the catalogue's screens rest on, through those screens: which installed apps have an
 * update (version compare) and which store apps are required and still missing.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogueRulesTest {
    private static HttpStandIn server;

    private final List<Integer> events = new CopyOnWriteArrayList<>();
    private final AppListManager.AppListEventListener recorder = (event, pkg, item) -> events.add(event);
    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        File data = Files.createTempDirectory("rules").toFile();
        File tools = new File(data, "packages/Tools");
        tools.mkdirs();
        // remote version -> installed version: 1.10 is newer than 1.9, 1.2.1 newer than 1.2,
        // 2.0 is not newer than 2.0.0 and 3.0 not newer than 3.0.
        String[][] apps = { { "Alpha", "com.example.alpha", "1.10" }, { "Beta", "com.example.beta", "1.2.1" },
                { "Gamma", "com.example.gamma", "2.0" }, { "Delta", "com.example.delta", "3.0" } };
        for (String[] a : apps)
            Files.write(new File(tools, a[0] + ".apk").toPath(), CataloguePackages.apk(a[1], a[2], 0));
        CataloguePackages.write(new File(tools, "Store1.market"), "com.example.store1");
        CataloguePackages.write(new File(tools, "Store1.properties"), "attrib=1\n");
        CataloguePackages.write(new File(tools, "Store2.market"), "com.example.store2");
        CataloguePackages.write(new File(tools, "Store3.market"), "com.example.store3");
        CataloguePackages.write(new File(tools, "Store3.properties"), "attrib=1\n");
        CataloguePackages.write(new File(tools, "Gamma.properties"), "attrib=1\n");
        server = new HttpStandIn(0, data).start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointAtServer() {
        app = RuntimeEnvironment.getApplication();
        install("com.example.alpha", "1.9");
        install("com.example.beta", "1.2");
        install("com.example.gamma", "2.0.0");
        install("com.example.delta", "3.0");
        install("com.example.store3", "1.0");
        CataloguePackages.pointAt(app, server, "guid-2");
        AppListManager.addListener(recorder);
    }

    @After
    public void removeListener() {
        AppListManager.removeListener(recorder);
    }

    @Test
    public void theUpdatesScreenListsOnlyAppsWithANewerServerVersion() throws Exception {
        AppListUpgradePageActivity updates = Robolectric.buildActivity(AppListUpgradePageActivity.class).setup().get();
        AppListManager.refresh(true);
        awaitEvent(6);
        AbsListView grid = updates.findViewById(R.id.appslist_grid);
        assertEquals("[Alpha, Beta]", names(grid.getAdapter()));
    }

    @Test
    public void theRequiredAppsScreenListsRequiredStoreAppsNotYetInstalled() throws Exception {
        AppListManager.refresh(true);
        awaitEvent(6);
        RequiredMarketAppUI required = Robolectric.buildActivity(RequiredMarketAppUI.class).setup().get();
        ListView list = required.findViewById(R.id.requiredmarketapp_applist);
        assertEquals("[Store1]", names(list.getAdapter()));
    }

    private void install(String pkg, String version) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = version;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private void awaitEvent(int event) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!events.contains(event) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("event " + event + " not in " + events, events.contains(event));
    }

    private static String names(Adapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            names.add(((AppListItem) adapter.getItem(i)).mDispName);
        return names.toString();
    }
}
