package com.Android.Afaria.applist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.R;
import com.Android.Afaria.core.ClientProperties;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;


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
import standin.PackageEndpoints;

/**
 * The catalogue screens no other test opens: the full-screen gallery from the details screen's
 * screenshot, the updates screen's own refresh, and the tabbed catalogue the home screen's menu
 * opens, against the package-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogueScreenTest {
    private static HttpStandIn server;

    private final List<Integer> events = new CopyOnWriteArrayList<>();
    private final AppListManager.AppListEventListener recorder = (event, pkg, item) -> events.add(event);
    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        File data = Files.createTempDirectory("screens").toFile();
        File office = new File(data, "packages/Office");
        office.mkdirs();
        Files.write(new File(office, "Notes.apk").toPath(), CataloguePackages.apk("com.example.notes", "2.1", 0));
        Files.write(new File(office, "Notes.screenshot1.png").toPath(), CataloguePackages.png(8, 8));
        Files.write(new File(office, "Notes.screenshot2.png").toPath(), CataloguePackages.png(8, 16));
        Files.write(new File(office, "Notes.properties").toPath(),
                "displayName=Notes\ndesc=Takes notes\nattrib=0\n".getBytes(StandardCharsets.UTF_8));
        File finance = new File(data, "packages/Finance");
        finance.mkdirs();
        Files.write(new File(finance, "Expense.apk").toPath(), CataloguePackages.apk("com.example.expense", "1.2", 0));
        CataloguePackages.write(new File(finance, "Expense.properties"), "displayName=Expense Tracker\ndesc=Track expenses\nattrib=0\n");
        server = new HttpStandIn(0, data).start();
        PackageEndpoints endpoints = new PackageEndpoints(new File(data, "packages"));
        server.route("/AppSvr/ps.svc/Package/Content/", (request, s) -> {
            PackageEndpoints.Reply reply = endpoints.handle(request.path, request.header("Host"));
            return new HttpStandIn.Response(reply.status, "OK").header("Content-Type", reply.contentType).body(reply.body);
        });
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointAtServer() {
        app = RuntimeEnvironment.getApplication();
        CataloguePackages.pointAt(app, server, "guid-3");
        AppListManager.addListener(recorder);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, CategoriesPageActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    @After
    public void removeListener() {
        AppListManager.removeListener(recorder);
    }

    @Test
    public void aScreenshotOfTheDetailsOpensTheFullScreenGalleryAtThatImage() throws Exception {
        AppListManager.refresh(true);
        await(() -> events.contains(6));
        int index = AppListManager.getAppList().indexOf(notes());
        Intent intent = new Intent(app, APP_DetailsActivity.class).putExtra("appListIndex", index);
        APP_DetailsActivity details = Robolectric.buildActivity(APP_DetailsActivity.class, intent).setup().get();
        Gallery thumbs = details.findViewById(R.id.ad_gallery1);
        await(() -> thumbs.getAdapter().getCount() == 2);

        thumbs.performItemClick(null, 1, 1);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ad_FullScreenGallery.class.getName(), opened.getComponent().getClassName());
        ad_FullScreenGallery full = Robolectric.buildActivity(ad_FullScreenGallery.class, opened).setup().get();
        Gallery gallery = full.findViewById(R.id.ad_gallery2);
        assertEquals(2, gallery.getAdapter().getCount());
        assertEquals(1, gallery.getSelectedItemPosition());
    }

    @Test
    public void theUpdatesScreenRefreshButtonLoadsTheList() throws Exception {
        installOlderNotes();
        AppListUpgradePageActivity updates = Robolectric.buildActivity(AppListUpgradePageActivity.class).setup().get();
        ImageView refresh = refreshIcon(updates.getWindow().getDecorView());
        assertNotNull(refresh);
        events.clear();

        refresh.performClick();
        assertEquals(View.GONE, refresh.getVisibility());
        await(() -> events.contains(6));
        assertEquals(View.VISIBLE, refresh.getVisibility());
        AbsListView grid = updates.findViewById(R.id.appslist_grid);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(notes(), grid.getAdapter().getItem(0));
    }

    @Test
    public void theHomeMenusItem8OpensTheTabbedCatalogue() throws Exception {
        installOlderNotes();
        ClientProperties.setBoolean("seed_data_flag", true);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        AfariaMain home = Robolectric.buildActivity(AfariaMain.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shadowOf(home).clickMenuItem(8));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(AppListUI.class.getName(), opened.getComponent().getClassName());
        events.clear();
        AppListUI screen = Robolectric.buildActivity(AppListUI.class, opened).setup().get();
        await(() -> events.contains(6));
        ListView list = screen.findViewById(R.id.applist);
        assertEquals(Arrays.asList("Expense Tracker", "Notes"), names(list));

        screen.getTabHost().setCurrentTab(2);
        assertEquals(Arrays.asList("Notes"), names(list));

        screen.getTabHost().setCurrentTab(1);
        SearchField field = screen.findViewById(R.id.search_input);
        field.setText("zzz");
        assertEquals(Collections.emptyList(), names(list));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.no_matches_view).getVisibility());
        field.setText("EXP");
        assertEquals(Arrays.asList("Expense Tracker"), names(list));

        list.performItemClick(null, 0, 0);
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(APP_DetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("Expense Tracker", AppListManager.getItemAt(details.getIntExtra("appListIndex", -1)).mDispName);
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((AppListItem) list.getAdapter().getItem(i)).mDispName);
        return names;
    }

    private static AppListItem notes() {
        for (AppListItem item : AppListManager.getAppList())
            if ("Notes".equals(item.mDispName) && item.mItemType == 0)
                return item;
        throw new AssertionError("Notes not listed");
    }

    private static void await(BooleanSupplier done) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    private static ImageView refreshIcon(View v) {
        if (v instanceof ImageView && ((ImageView) v).getDrawable() != null
                && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == R.drawable.refresh_grey_32)
            return (ImageView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ImageView found = refreshIcon(((ViewGroup) v).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    // The device holds Notes 2.0, older than the server's 2.1.
    private void installOlderNotes() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.notes";
        info.versionName = "2.0";
        shadowOf(app.getPackageManager()).installPackage(info);
    }
}
