package com.Android.Afaria.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.widget.EditText;

import com.Android.Afaria.AfariaSessionThread;
import com.Android.Afaria.R;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.enrollment.callback.CallbackAgent;
import com.Android.Afaria.policy.PolicyManager;
import com.Android.Afaria.policy.PolicyType;
import com.Android.Afaria.tools.FreshProcess;
import com.Android.Afaria.tools.ManagementSession;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Collections;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.HttpStandIn;
import standin.ManagementServerStandIn;

/**
 * The credential prompt: the enrollment server refuses the inventory upload, the policy manager opens
 * the prompt for the Authentication policy, the user's credentials are stored and the refused
 * inventory is sent again with them.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthenticationScreenTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HttpStandIn server;

    @After
    public void stopServer() {
        if (server != null)
            server.stop();
    }

    private static boolean sessionRunning() {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t instanceof AfariaSessionThread && t.isAlive())
                return true;
        return false;
    }

    @Test
    public void theRefusedInventoryIsUploadedWithTheCredentialsTheUserTypes() throws Exception {
        FreshProcess.reset();
        Application app = RuntimeEnvironment.getApplication();
        // RootDetector skips its host checks for this operator.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Android");
        Files.write(new File(tmp.getRoot(), "users.txt").toPath(), "alice:secret".getBytes(StandardCharsets.UTF_8));
        server = new HttpStandIn(0, tmp.getRoot()).start();
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        server.addKey(key);
        ClientProperties.setEncryptedString("SecurityKey", Base64.encodeToString(key, Base64.NO_WRAP));
        ClientProperties.setEncryptedString("Enrollment_Url", server.getBaseUrl() + "es/");
        ClientProperties.setString("InventoryPolicy", "Hardware");

        // No credentials yet: the server refuses the scan, which is kept for the prompt.
        CallbackAgent.readCallback(app, "<Callback agent=\"InventoryAgent\">inventory</Callback>").execute();
        HttpStandIn.Request refused = server.getReceived().get(server.getReceived().size() - 1);
        assertEquals("/es/inventory", refused.path);
        assertEquals(1, PolicyManager.countPolicies(app, PolicyType.Authentication));

        Method run = PolicyManager.class.getDeclaredMethod("onHandleWork", Intent.class);
        run.setAccessible(true);
        run.invoke(Robolectric.buildService(PolicyManager.class).create().get(), new Intent());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(AuthenticationUI.class.getName(), opened.getComponent().getClassName());

        ManagementServerStandIn management = new ManagementServerStandIn(0, Collections.singletonList("time"), new PrintStream(new ByteArrayOutputStream()));
        ManagementSession.serve(management);
        ActivityController<AuthenticationUI> screen = Robolectric.buildActivity(AuthenticationUI.class, opened).setup();
        AuthenticationUI prompt = screen.get();
        ((EditText) prompt.findViewById(R.id.authenticationUserNameEditText)).setText("CORP\\alice");
        ((EditText) prompt.findViewById(R.id.authenticationUserPasswordEditText)).setText("secret");
        prompt.findViewById(R.id.authenticationOkButton).performClick();

        long deadline = System.currentTimeMillis() + 15000;
        while ((!prompt.isFinishing() || sessionRunning()) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertEquals("alice", Credentials.getUserName());
        assertEquals("CORP", Credentials.getDomain());
        assertEquals("secret", Credentials.getPassword());
        HttpStandIn.Request upload = null;
        for (HttpStandIn.Request r : server.getReceived())
            if ("/es/inventory".equals(r.path) && r.header("Authorization") != null)
                upload = r;
        assertArrayEquals(refused.body, upload.body);
        assertEquals(1, new File(tmp.getRoot(), "inventory").list().length);
        assertEquals(0, PolicyManager.countPolicies(app, PolicyType.Authentication));
        assertTrue("no credential prompt left", prompt.isFinishing());
    }
}
