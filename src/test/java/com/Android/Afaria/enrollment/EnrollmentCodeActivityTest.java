package com.Android.Afaria.enrollment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.Android.Afaria.R;
import com.Android.Afaria.SeedData;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.tools.DebugLogger;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.android.controller.ActivityController;

import standin.HttpStandIn;

/**
 * Enrollment from the enrollment screen with a code that names the seed URL of the enrollment
 * server stand-in: seed data, key exchange, check-in and the callback chain the server sends.
 */
@RunWith(RobolectricTestRunner.class)
public class EnrollmentCodeActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HttpStandIn server;

    @Before
    public void startServer() throws Exception {
        com.Android.Afaria.tools.FreshProcess.reset();
        File data = tmp.newFolder("es");
        write(data, "seed.xml", "<Enrollment><AfariaSeedData><iOSAndroidEnrollmentUri>${ES}</iOSAndroidEnrollmentUri>"
                + "<serverName>Stand-in</serverName><RegisteredUserName>alice</RegisteredUserName><connectAfterInstall>0</connectAfterInstall>"
                + "</AfariaSeedData><Callback agent=\"KeyRequestAgent\">key</Callback></Enrollment>");
        write(data, "callbacks.properties", "key=CheckinAgent clientCheckin\nclientCheckin=SessionAgent session\n");
        server = new HttpStandIn(0, data).start();
        // RootDetector skips its host checks for this operator.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setNetworkOperatorName("Android");
    }

    @After
    public void stopServer() {
        server.stop();
        ClientProperties.setBoolean("EnableDebugLog", false);
        DebugLogger.resetLogSettings();
    }

    static void write(File dir, String name, String text) throws Exception {
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the main looper until the condition holds or 15 seconds pass. */
    static boolean await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            if (condition.call())
                return true;
            Thread.sleep(20);
        }
        return false;
    }

    @Test
    public void anEnrollmentCodeEnrollsTheDeviceThroughTheServersCallbackChain() throws Exception {
        // a substitution variable flagged to go out with the check-in
        ClientProperties.setInt("SubstVar_Count", 1);
        ClientProperties.setString("SubstVar0_Name", "Dept");
        ClientProperties.setEncryptedString("SubstVar0_Value", "Finance");
        ClientProperties.setBoolean("SubstVar_Send", true);
        // with the debug log on, as the server can ask
        ClientProperties.setBoolean("EnableDebugLog", true);
        DebugLogger.init(RuntimeEnvironment.getApplication());
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("afaria://e=" + server.getBaseUrl() + "seed"));
        ActivityController<EnrollmentCodeActivity> screen =
                Robolectric.buildActivity(EnrollmentCodeActivity.class, link).setup();

        assertTrue("enrolled; the server saw " + server.getReceived(), await(SeedData::isSeedDataFlagSet));
        List<String> paths = new ArrayList<>();
        for (HttpStandIn.Request r : server.getReceived())
            paths.add(r.path);
        assertEquals("[/seed, /es/key, /es/clientCheckin]", paths.toString());
        assertEquals(server.getBaseUrl() + "es/", ClientProperties.getDecryptedString("Enrollment_Url", null));
        assertEquals("Stand-in", ClientProperties.getString("serverName", null));
        assertNotNull(ClientProperties.getDecryptedString("SecurityKey", null));
        assertNotNull(ClientProperties.getDecryptedString("LastSessionGUID", null));
        // The check-in went out encrypted with the exchanged key and reached the server readable.
        String[] checkins = new File(server.getDataFolder(), "checkins").list();
        assertEquals(1, checkins.length);
        String checkin = new String(Files.readAllBytes(new File(new File(server.getDataFolder(), "checkins"), checkins[0]).toPath()),
                StandardCharsets.UTF_8);
        assertTrue(checkin, checkin.contains("<RegisteredUser>alice</RegisteredUser>"));
        // the variable's value went to the server, and not to the log
        assertTrue(checkin, checkin.contains("Dept\rFinance"));
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            assertFalse(item.msg, item.msg.contains("Finance"));
        assertTrue(await(() -> screen.get().isFinishing()));
    }

    @Test
    public void aServerThatAsksForCredentialsGetsThoseTheUserTypes() throws Exception {
        write(server.getDataFolder(), "users.txt", "alice:pw1\n");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("afaria://e=" + server.getBaseUrl() + "seed"));
        EnrollmentCodeActivity screen = Robolectric.buildActivity(EnrollmentCodeActivity.class, link).setup().get();

        assertTrue("credentials asked", await(() -> screen.findViewById(R.id.UsernamePasswordDone) != null));
        assertFalse(SeedData.isSeedDataFlagSet());
        ((EditText) screen.findViewById(R.id.UsernameEditText)).setText("alice");
        ((EditText) screen.findViewById(R.id.PasswordEditText)).setText("pw1");
        screen.findViewById(R.id.UsernamePasswordDone).performClick();

        assertTrue("enrolled; the server saw " + server.getReceived(), await(SeedData::isSeedDataFlagSet));
        HttpStandIn.Request seed = server.getReceived().get(server.getReceived().size() - 3);
        assertEquals("/seed", seed.path);
        assertEquals("Basic " + java.util.Base64.getEncoder().encodeToString("alice:pw1".getBytes(StandardCharsets.UTF_8)),
                seed.header("Authorization"));
    }
}
