package com.Android.Afaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.core.ProductInfo;
import java.io.FileOutputStream;
import java.util.Collections;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

/** The home screen of an enrolled device and the options menu that MenuHandler gives it. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenJobTest {
    @Before
    public void freshProcess() throws Exception {
        com.Android.Afaria.tools.FreshProcess.reset();
    }

    private final Application app = RuntimeEnvironment.getApplication();

    private AfariaMain launchEnrolled() {
        ClientProperties.setBoolean("seed_data_flag", true);
        ClientProperties.setString("LastStatus", "pass");
        ClientProperties.setString("lastStatusDate", "12/15/2026 10:00");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        AfariaMain main = Robolectric.buildActivity(AfariaMain.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The task list the menu reads to tell which screen is on top. */
    private void topActivity(String className) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, className);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }

    private static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView)
            sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    @Test
    public void enrolledLauncherShowsHomeWithTheLastSessionResult() {
        AfariaMain main = launchEnrolled();
        assertFalse("an enrolled device stays on the home screen", main.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        String screen = texts(main.getWindow().getDecorView());
        assertTrue(screen, screen.contains(ProductInfo.fullVersionString));
        assertTrue(screen, screen.contains("Last connection succeeded: 12/15/2026 10:00"));

        // a finished session tells the home screen to show its result again
        ClientProperties.setString("LastStatus", "fail");
        app.sendBroadcast(new Intent("com.Android.Afaria.UpdateUI"));
        shadowOf(Looper.getMainLooper()).idle();
        screen = texts(main.getWindow().getDecorView());
        assertTrue(screen, screen.contains("Last connection failed: 12/15/2026 10:00"));
    }

    @Test
    public void menuOpensAboutSettingsStatusAndHome() {
        AfariaMain main = launchEnrolled();
        ShadowActivity screen = shadowOf(main);
        topActivity("com.Android.Afaria.AfariaMain");

        assertTrue(screen.clickMenuItem(7));
        AlertDialog about = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(about);
        assertTrue(((TextView) about.findViewById(R.id.about_version)).getText().toString()
                .contains(ProductInfo.fullVersionString));

        assertTrue(screen.clickMenuItem(5));
        assertEquals(ConfigurationUI.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        assertTrue(screen.clickMenuItem(4));
        ShadowActivity.IntentForResult status = screen.getNextStartedActivityForResult();
        assertEquals(StatusUI.class.getName(), status.intent.getComponent().getClassName());
        assertEquals(2, status.requestCode);
        shadowOf(app).getNextStartedActivity();

        // a kit still to activate opens its activation screen instead of the status screen
        ClientProperties.setString("makekitGUID", "{12345678-1234-1234-1234-123456789012}");
        assertTrue(screen.clickMenuItem(4));
        assertEquals(MakekitActivationUIActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull("no status screen", shadowOf(app).getNextStartedActivity());

        // home is already on top: nothing is opened; from another screen, home is opened
        assertTrue(screen.clickMenuItem(1));
        assertNull(shadowOf(app).getNextStartedActivity());
        topActivity("com.Android.Afaria.StatusUI");
        assertTrue(screen.clickMenuItem(1));
        assertEquals(AfariaMain.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logItemIsEnabledOnceASessionLogExistsAndShowsIt() throws Exception {
        AfariaMain main = launchEnrolled();
        topActivity("com.Android.Afaria.AfariaMain");
        assertFalse(shadowOf(main).getOptionsMenu().findItem(6).isEnabled());

        try (FileOutputStream log = main.openFileOutput("session.log", Context.MODE_PRIVATE)) {
            log.write("Session started\nSession ended\n".getBytes("UTF-8"));
        }
        // the platform prepares the menu again each time it is shown
        main.onPrepareOptionsMenu(shadowOf(main).getOptionsMenu());
        assertTrue(shadowOf(main).getOptionsMenu().findItem(6).isEnabled());
        assertTrue(shadowOf(main).clickMenuItem(6));
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(FileViewer.class.getName(), viewer.getComponent().getClassName());

        FileViewer shown = Robolectric.buildActivity(FileViewer.class, viewer).setup().get();
        String screen = texts(shown.getWindow().getDecorView());
        assertTrue(screen, screen.contains("Session ended"));
        assertTrue(screen, screen.contains(app.getString(R.string.IDS_PACKAGE_SERVER_SUCCESSFUL_REQUEST))
                || screen.contains(app.getString(R.string.IDS_PACKAGE_SERVER_FAILED_REQUEST)));
    }

    @Test
    public void anEnrollmentLinkOnAFreshDeviceIsHandedToTheEnrollmentScreen() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("afaria://e=1234 5678"));
        link.setClass(app, AfariaMain.class);
        AfariaMain main = Robolectric.buildActivity(AfariaMain.class, link).setup().get();
        Intent next = null;
        long deadline = System.currentTimeMillis() + 10000;
        while (next == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(app).getNextStartedActivity();
            Thread.sleep(20);
        }
        assertNotNull(next);
        assertEquals(com.Android.Afaria.enrollment.EnrollmentCodeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("afaria://e=1234 5678", next.getDataString());
        assertTrue(main.isFinishing());
    }
}
