package com.Android.Afaria.applist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.PersistableBundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.Android.Afaria.R;
import com.Android.Afaria.remote.SharedPrefsContentProvider;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;


import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import standin.HttpStandIn;
import standin.PackageEndpoints;

/**
 * The app catalogue's jobs, run behind the program's start against the package-server stand-in on a
 * loopback port: list, categories, category grid, search, details, download, cancel, package
 * broadcasts and the seed-data provider.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogueJobsTest {
    private static File data;
    private static HttpStandIn server;
    private static byte[] apk;
    /** Holds the apk's transfer while a test cancels it. */
    private static volatile CountDownLatch apkGate = new CountDownLatch(0);

    private final List<Integer> events = new CopyOnWriteArrayList<>();
    private final AppListManager.AppListEventListener recorder = (event, pkg, item) -> events.add(event);
    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        data = Files.createTempDirectory("packages").toFile();
        File finance = new File(data, "packages/Finance");
        finance.mkdirs();
        apk = CataloguePackages.apk("com.example.expense", "1.2", 256 * 1024);
        Files.write(new File(finance, "Expense.apk").toPath(), apk);
        Files.write(new File(finance, "Expense.png").toPath(), CataloguePackages.png(8, 8));
        Files.write(new File(finance, "Expense.screenshot1.png").toPath(), CataloguePackages.png(8, 8));
        CataloguePackages.write(new File(finance, "Expense.Description.txt"), "Keeps every receipt of a trip.");
        CataloguePackages.write(new File(finance, "Expense.seeddata"), "<seed/>");
        CataloguePackages.write(new File(finance, "Expense.properties"), "displayName=Expense Tracker\ndesc=Track expenses\nattrib=0\n");
        CataloguePackages.write(new File(data, "packages/Maps.market"), "com.example.maps");
        Files.write(new File(data, "packages/Maps.png").toPath(), CataloguePackages.png(8, 8));
        server = new HttpStandIn(0, data).start();
        PackageEndpoints endpoints = new PackageEndpoints(new File(data, "packages"));
        server.route("/AppSvr/ps.svc/Package/Content/", (request, s) -> {
            if (request.path.endsWith(".apk"))
                apkGate.await(10, TimeUnit.SECONDS);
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
        CataloguePackages.pointAt(app, server, "guid-1");
        AppListManager.addListener(recorder);
        ShadowStatFs.registerStats(app.getFilesDir(), 100000, 50000, 50000);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, CategoriesPageActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    @After
    public void removeListener() {
        AppListManager.removeListener(recorder);
    }

    @Test
    public void theCategoriesScreenLoadsTheListAndOpensACategory() throws Exception {
        ActivityController<CategoriesPageActivity> screen = Robolectric.buildActivity(CategoriesPageActivity.class).setup();
        View root = screen.get().getWindow().getDecorView();
        clickImage(root, R.drawable.refresh_grey_32);
        awaitEvent(6);
        assertFalse(AppListManager.isRequestFailed());
        AppListItem expense = item("Expense Tracker");
        assertEquals("com.example.expense", expense.mPackageName);
        assertEquals("1.2", expense.mRemoteVersion);
        assertEquals(apk.length, expense.mPackageSize);
        assertEquals("com.example.maps", item("Maps").mPackageName);

        List<TextView> texts = texts(root);
        TextView finance = find(texts, "Finance");
        assertNotNull(names(texts), finance);
        clickParents(finance);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(AppListPageActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Finance", opened.getStringExtra("com.Android.Afaria.applist.CATEGORY"));
    }

    @Test
    public void theCategoryGridShowsItsAppsAndOpensTheDetails() throws Exception {
        loadList();
        AppListPageActivity all = grid(app.getString(R.string.all_categories));
        AbsListView grid = all.findViewById(R.id.appslist_grid);
        assertEquals(2, grid.getAdapter().getCount());
        AbsListView finance = grid("Finance").findViewById(R.id.appslist_grid);
        assertEquals(1, finance.getAdapter().getCount());
        finance.performItemClick(null, 0, 0);
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(APP_DetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(indexOf("Expense Tracker"), details.getIntExtra("appListIndex", -1));
    }

    @Test
    public void searchFiltersByNameAndOpensTheDetails() throws Exception {
        loadList();
        SearchListUI search = Robolectric.buildActivity(SearchListUI.class).setup().get();
        EditText box = find(search.getWindow().getDecorView(), EditText.class);
        box.setText("expense");
        shadowOf(Looper.getMainLooper()).idle();
        AbsListView results = search.findViewById(R.id.searchlist);
        assertEquals(1, results.getAdapter().getCount());
        results.performItemClick(null, 0, 0);
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(indexOf("Expense Tracker"), details.getIntExtra("appListIndex", -1));
    }

    @Test
    public void theDetailsScreenShowsTheDescriptionAndScreenshots() throws Exception {
        loadList();
        APP_DetailsActivity details = details();
        View root = details.getWindow().getDecorView();
        long deadline = System.currentTimeMillis() + 5000;
        while (find(texts(root), "Keeps every receipt of a trip.") == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull(names(texts(root)), find(texts(root), "Keeps every receipt of a trip."));
        assertNotNull(find(texts(root), "Expense Tracker"));
        android.widget.Gallery gallery = details.findViewById(R.id.ad_gallery1);
        assertEquals(1, gallery.getAdapter().getCount());
    }

    @Test
    public void installDownloadsTheApkWithProgressAndStartsTheInstaller() throws Exception {
        loadList();
        APP_DetailsActivity details = details();
        AppListItem expense = item("Expense Tracker");
        Button install = details.findViewById(R.id.ad_buttonInstall);
        install.performClick();
        runDownloadJob();
        awaitEvent(10);
        assertTrue(events.toString(), events.contains(8) && events.contains(9));
        assertEquals(apk.length, expense.mDownloadCache.getBytesDownloaded());
        File downloaded = expense.mDownloadCache.getDownloadedFile();
        assertTrue(Arrays.equals(apk, Files.readAllBytes(downloaded.toPath())));
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertNotNull(installer);
        assertEquals("application/vnd.android.package-archive", installer.getType());
    }

    @Test
    public void twoAppsScheduledTogetherKeepADownloadJobEach() throws Exception {
        loadList();
        List<AppListItem> items = AppListManager.getAppList();
        assertTrue(items.size() >= 2);
        for (AppListItem item : items)
            DownloadJobService.scheduleDownload(app, item, false);
        assertEquals(items.size(), downloadJobs().size());
    }

    @Test
    public void anOffloadedAppIsDownloadedFromTheUrlThePackageServerNames() throws Exception {
        server.route("/cdn/", (request, s) -> new HttpStandIn.Response(200, "OK").body(apk));
        File properties = new File(data, "packages/Finance/Expense.properties");
        byte[] plain = Files.readAllBytes(properties.toPath());
        String offload = "http://127.0.0.1:" + server.getPort() + "/cdn/Expense.apk";
        CataloguePackages.write(properties, new String(plain, "UTF-8") + "offload=" + offload + "\n");
        int before = server.getReceived().size();
        try {
            loadList();
            AppListItem expense = item("Expense Tracker");
            details().<Button>findViewById(R.id.ad_buttonInstall).performClick();
            runDownloadJob();
            JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            assertNotNull(scheduler.getPendingJob(1015));
            scheduler.cancel(downloadJob().getId());
            // The job scheduler keeps no work item here: the work is the intent the downloader enqueued.
            PsOffloadRedirectService redirect = Robolectric.buildService(PsOffloadRedirectService.class).create().get();
            redirect.onHandleWork(PsOffloadRedirectService.createIntent(app, expense));
            assertEquals(offload, expense.mPackageServerOffloadUrl);
            runDownloadJob();
            awaitEvent(10);
            assertTrue(Arrays.equals(apk, Files.readAllBytes(expense.mDownloadCache.getDownloadedFile().toPath())));
            List<HttpStandIn.Request> received = server.getReceived();
            List<String> paths = new ArrayList<>();
            for (HttpStandIn.Request request : received.subList(before, received.size()))
                paths.add(request.path);
            assertTrue(paths.toString(), paths.contains("/cdn/Expense.apk"));
            assertFalse(paths.toString(), paths.stream().anyMatch(p -> p.endsWith("/1/Expense.apk")));
        } finally {
            Files.write(properties.toPath(), plain);
        }
    }

    @Test
    public void aDownloadThatBreaksOffIsReportedFailedAndNotInstalled() throws Exception {
        File properties = new File(data, "packages/Finance/Expense.properties");
        byte[] plain = Files.readAllBytes(properties.toPath());
        try (ServerSocket cdn = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            // The offload server sends one chunk of the apk and closes before the rest.
            new Thread(() -> {
                try (Socket socket = cdn.accept()) {
                    socket.getInputStream().read(new byte[8192]);
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n".getBytes("US-ASCII"));
                    socket.getOutputStream().write(apk, 0, 1024);
                } catch (IOException ignored) {
                    // the test fails on its own assertions
                }
            }).start();
            CataloguePackages.write(properties, new String(plain, "UTF-8") + "offload=http://127.0.0.1:" + cdn.getLocalPort() + "/Expense.apk\n");
            loadList();
            AppListItem expense = item("Expense Tracker");
            details().<Button>findViewById(R.id.ad_buttonInstall).performClick();
            runDownloadJob();
            ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(downloadJob().getId());
            Robolectric.buildService(PsOffloadRedirectService.class).create().get()
                    .onHandleWork(PsOffloadRedirectService.createIntent(app, expense));
            runDownloadJob();
            awaitEvent(11);
            assertFalse(events.toString(), events.contains(10));
            assertNull(shadowOf(app).getNextStartedActivity());
        } finally {
            Files.write(properties.toPath(), plain);
        }
    }

    @Test
    public void aCancelledDownloadIsNotInstalled() throws Exception {
        loadList();
        APP_DetailsActivity details = details();
        AppListItem expense = item("Expense Tracker");
        Button install = details.findViewById(R.id.ad_buttonInstall);
        apkGate = new CountDownLatch(1);
        try {
            install.performClick();
            runDownloadJob();
            assertEquals(app.getString(R.string.ad_cancel_cmd), install.getText().toString());
            install.performClick();
            awaitEvent(12);
        } finally {
            apkGate.countDown();
        }
        // The transfer now ends; a download that was cancelled must not report completion.
        for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; Thread.sleep(20))
            shadowOf(Looper.getMainLooper()).idle();
        assertFalse(events.toString(), events.contains(10));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(expense.mDownload);
        assertEquals(app.getString(R.string.ad_install_cmd), install.getText().toString());
    }

    @Test
    public void packageBroadcastsUpdateTheInstallState() throws Exception {
        loadList();
        AppListItem expense = item("Expense Tracker");
        assertFalse(expense.mInstalled);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.expense";
        info.versionName = "1.0";
        shadowOf(app.getPackageManager()).installPackage(info);
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(expense.mInstalled);
        assertTrue(expense.mHasUpdate);
        assertTrue(events.toString(), events.contains(2));

        shadowOf(app.getPackageManager()).deletePackage("com.example.expense");
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(expense.mInstalled);
        assertTrue(events.toString(), events.contains(4));
    }

    @Test
    public void aPackageRemovedWhileTheAppHasNoTaskIsReported() throws Exception {
        loadList();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.emptyList());
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED);
        assertTrue(events.toString(), events.contains(4));
    }

    @Test
    public void aNewIntentForAnUnlistedIndexClosesTheDetails() throws Exception {
        loadList();
        Intent intent = new Intent(app, APP_DetailsActivity.class).putExtra("appListIndex", indexOf("Expense Tracker"));
        ActivityController<APP_DetailsActivity> controller = Robolectric.buildActivity(APP_DetailsActivity.class, intent).setup();
        // As the system delivers it: the screen pauses, gets the intent and resumes.
        controller.pause().newIntent(new Intent(intent).putExtra("appListIndex", AppListManager.getAppList().size())).resume();
        assertTrue(controller.get().isFinishing());
        // Until it is destroyed, the closing screen still hears of package changes.
        AppListManager.notifyListeners(4, "com.example.expense", null);
        controller.pause().stop().destroy();
    }

    @Test
    public void theSeedDataUrlOfAListedAppIsServedByTheProvider() throws Exception {
        loadList();
        Cursor c = app.getContentResolver().query(SharedPrefsContentProvider.CONTENT_URI, null, null, null, null);
        assertNotNull(c);
        assertTrue(c.moveToFirst());
        assertEquals("com.example.expense", c.getString(0));
        String url = c.getString(1);
        c.close();
        assertTrue(url, url.startsWith("http://127.0.0.1:" + server.getPort() + "/AppSvr/ps.svc/Package/Content/guid-1/"));
        assertTrue(url, url.endsWith("/16/Expense.seeddata"));
    }

    // ---- helpers ----

    private void loadList() throws Exception {
        events.clear();
        AppListManager.refresh(true);
        awaitEvent(6);
        assertNotNull(AppListManager.getAppList());
    }

    /** The system's package broadcast (implicit: on API 26+ manifest receivers don't get it). */
    private void packageBroadcast(String action) {
        app.sendBroadcast(new Intent(action, Uri.parse("package:com.example.expense")));
        shadowOf(Looper.getMainLooper()).idle();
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

    private AppListPageActivity grid(String category) {
        Intent intent = new Intent(app, AppListPageActivity.class)
                .putExtra("com.Android.Afaria.applist.CATEGORY", category);
        return Robolectric.buildActivity(AppListPageActivity.class, intent).setup().get();
    }

    private APP_DetailsActivity details() {
        Intent intent = new Intent(app, APP_DetailsActivity.class).putExtra("appListIndex", indexOf("Expense Tracker"));
        return Robolectric.buildActivity(APP_DetailsActivity.class, intent).setup().get();
    }

    /** The pending download jobs. */
    private List<JobInfo> downloadJobs() {
        List<JobInfo> jobs = new ArrayList<>();
        for (JobInfo job : ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs())
            if (job.getService().getClassName().equals(DownloadJobService.class.getName()))
                jobs.add(job);
        return jobs;
    }

    private JobInfo downloadJob() {
        List<JobInfo> jobs = downloadJobs();
        assertEquals(1, jobs.size());
        return jobs.get(0);
    }

    /** Runs the download job the way the job scheduler does. */
    private void runDownloadJob() throws Exception {
        JobInfo job = downloadJob();
        DownloadJobService service = Robolectric.buildService(DownloadJobService.class).create().get();
        assertTrue(service.onStartJob(jobParameters(job.getExtras())));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JobParameters jobParameters(PersistableBundle extras) throws Exception {
        for (Constructor<?> c : JobParameters.class.getDeclaredConstructors()) {
            Class<?>[] types = c.getParameterTypes();
            if (types.length < 4 || types[3] != PersistableBundle.class)
                continue;
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                if (types[i] == PersistableBundle.class) args[i] = extras;
                else if (types[i] == int.class) args[i] = i == 2 ? 3000 : 0;
                else if (types[i] == boolean.class) args[i] = false;
                else if (types[i] == String.class) args[i] = "";
            }
            c.setAccessible(true);
            return (JobParameters) c.newInstance(args);
        }
        throw new IllegalStateException("no JobParameters constructor");
    }

    private static int indexOf(String name) {
        List<AppListItem> list = AppListManager.getAppList();
        for (int i = 0; i < list.size(); i++)
            if (name.equals(list.get(i).mDispName) && list.get(i).mItemType == 0)
                return i;
        throw new AssertionError(name + " not listed");
    }

    private static AppListItem item(String name) {
        return AppListManager.getAppList().get(indexOf(name));
    }

    private static void clickParents(View v) {
        for (; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
            if (v.hasOnClickListeners()) {
                v.performClick();
                return;
            }
        throw new AssertionError("nothing clickable");
    }

    private static void clickImage(View v, int drawable) {
        if (v instanceof ImageView && ((ImageView) v).getDrawable() != null
                && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == drawable) {
            v.performClick();
            return;
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                clickImage(((ViewGroup) v).getChildAt(i), drawable);
    }

    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v))
            return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static List<TextView> texts(View v) {
        List<TextView> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<TextView> out) {
        if (v instanceof TextView)
            out.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }

    private static TextView find(List<TextView> texts, String text) {
        for (TextView t : texts)
            if (text.contentEquals(t.getText()))
                return t;
        return null;
    }

    private static String names(List<TextView> texts) {
        StringBuilder sb = new StringBuilder();
        for (TextView t : texts)
            sb.append('[').append(t.getText()).append(']');
        return sb.toString();
    }
}
