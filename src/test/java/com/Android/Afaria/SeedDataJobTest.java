package com.Android.Afaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.enrollment.EnrollmentCodeActivity;
import com.Android.Afaria.security.DeviceAdminController;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Seed data: a seed file on the storage card read at the start, its user prompts, and a pushed seed. */
@RunWith(RobolectricTestRunner.class)
public class SeedDataJobTest {
    @Before
    public void freshProcess() throws Exception {
        com.Android.Afaria.tools.FreshProcess.reset();
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the main looper until the launcher has read the seed file and asked its prompt; returns that screen. */
    private Intent settle(File seed) throws InterruptedException {
        Intent next = null;
        long deadline = System.currentTimeMillis() + 10000;
        while ((next == null || seed.exists()) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (next == null)
                next = shadowOf(app).getNextStartedActivity();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return next;
    }

    @Test
    public void aSeedFileEnrollsTheDeviceAtTheStartAndItsPromptIsAnswered() throws Exception {
        File seed = new File(Environment.getExternalStorageDirectory(), "afariaseed.xml");
        seed.getParentFile().mkdirs();
        Files.write(seed.toPath(), ("<SeedData>\n  <serverIP>\"xnet://127.0.0.1:5000\"</serverIP>\n"
                + "  <serverChannel>Daily</serverChannel>\n  <TransmitterID>TX1</TransmitterID>\n  <connectAfterInstall>0</connectAfterInstall>\n"
                + "  <UserPrompt var=\"Department\" type=\"text\" MinLen=\"1\" Maxlen=\"20\">\n    <Display>Your department</Display>\n  </UserPrompt>\n"
                + "</SeedData>\n").getBytes(StandardCharsets.UTF_8));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        AfariaMain main = Robolectric.buildActivity(AfariaMain.class, launch).setup().get();
        Intent prompt = settle(seed);

        assertTrue(SeedData.isSeedDataFlagSet());
        assertFalse("the seed file is used once", seed.exists());
        assertEquals("xnet://127.0.0.1:5000", ClientProperties.getDecryptedString("serverIP", ""));
        assertEquals("Daily", ClientProperties.getDecryptedString("serverChannel", ""));
        assertEquals("TX1", ClientProperties.getDecryptedString("TransmitterID", ""));
        assertEquals("0", ClientProperties.getString("userPrompts", ""));

        assertNotNull("the seed's prompt is asked", prompt);
        assertEquals(UserPromptActivity.class.getName(), prompt.getComponent().getClassName());
        UserPromptActivity asked = Robolectric.buildActivity(UserPromptActivity.class, prompt).setup().get();
        LinearLayout form = (LinearLayout) ((ScrollView) ((android.view.ViewGroup) asked.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals("one question", 3, form.getChildCount());
        assertEquals("Your department", ((android.widget.TextView) form.getChildAt(0)).getText().toString());
        EditText answer = (EditText) form.getChildAt(1);
        form.getChildAt(form.getChildCount() - 1).performClick();
        assertFalse("an empty answer is refused (MinLen 1)", asked.isFinishing());
        assertNull(UserPrompt.getAnswer("Department"));

        answer.setText("Sales");
        form.getChildAt(form.getChildCount() - 1).performClick();
        assertTrue(asked.isFinishing());
        assertEquals("Sales", UserPrompt.getAnswer("$PDepartment$"));
        assertEquals("1", ClientProperties.getString("userPrompts", ""));

        // the launcher now shows the home screen
        assertFalse(main.isFinishing());
    }

    @Test
    public void aSeedThatAsksToConnectOpensTheStatusScreenAtTheStart() throws Exception {
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, DeviceAdminController.class));
        File seed = new File(Environment.getExternalStorageDirectory(), "afariaseed.xml");
        seed.getParentFile().mkdirs();
        Files.write(seed.toPath(), ("<SeedData>\n  <serverIP>\"xnet://127.0.0.1:5000\"</serverIP>\n"
                + "  <connectAfterInstall>1</connectAfterInstall>\n</SeedData>\n").getBytes(StandardCharsets.UTF_8));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(AfariaMain.class, launch).setup();
        Intent status = settle(seed);

        assertFalse("the seed file is used once", seed.exists());
        assertNotNull("the status screen runs the session", status);
        assertEquals(StatusUI.class.getName(), status.getComponent().getClassName());
        assertEquals("0", ClientProperties.getString("connectAfterInstall", ""));
    }

    @Test
    public void aPushedSeedIsTakenOnceOnly() throws Exception {
        Intent seed = new Intent().putExtra("TYPE", "SEED")
                .putExtra("AFARIAMSG", "<SeedData><serverChannel>Pushed</serverChannel></SeedData>");
        AfariaMessageService service = Robolectric.buildService(AfariaMessageService.class).create().get();
        service.onHandleWork(seed);
        assertEquals("Pushed", ClientProperties.getDecryptedString("serverChannel", ""));
        assertTrue(SeedData.isSeedDataFlagSet());
        // not in front: the user learns of it from a notification
        assertEquals(1, shadowOf((android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).size());

        service.onHandleWork(new Intent().putExtra("TYPE", "SEED")
                .putExtra("AFARIAMSG", "<SeedData><serverChannel>Again</serverChannel></SeedData>"));
        assertEquals("Pushed", ClientProperties.getDecryptedString("serverChannel", ""));
    }

    @Test
    public void aScreenTurnedWhileTheSeedIsReadOpensTheEnrollmentOnce() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<AfariaMain> main = Robolectric.buildActivity(AfariaMain.class, launch).create().start().postCreate(null).resume();
        joinSeedReader();
        // the first screen's answer is waiting on the main looper when the screen is rebuilt
        main.recreate();
        joinSeedReader();
        shadowOf(Looper.getMainLooper()).idle();
        int enrollments = 0;
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; )
            if (next.getComponent().getClassName().equals(EnrollmentCodeActivity.class.getName()))
                enrollments++;
        assertEquals(1, enrollments);
    }

    private static void joinSeedReader() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals("SeedFiles"))
                t.join(5000);
    }
}
