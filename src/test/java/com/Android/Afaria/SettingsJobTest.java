package com.Android.Afaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.security.Credentials;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings screen stores what the next session reads. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {
    @Before
    public void freshProcess() throws Exception {
        com.Android.Afaria.tools.FreshProcess.reset();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void okStoresTheServerAndTheCredentialsTheSessionReads() throws Exception {
        int closedPort;
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            closedPort = closed.getLocalPort();
        }
        ConfigurationUI screen = Robolectric.buildActivity(ConfigurationUI.class).setup().get();
        type(screen, R.id.serverIPEditText, "xnet://127.0.0.1:" + closedPort);
        type(screen, R.id.serverChannelEditText, "Channels\\Daily");
        type(screen, R.id.relayServerFarmIdEditText, "farm1");
        type(screen, R.id.configUsernameEditText, "CORP\\alice");
        type(screen, R.id.configPasswordEditText, "s3cret");
        screen.findViewById(R.id.configOkButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("xnet://127.0.0.1:" + closedPort, ClientProperties.getDecryptedString("serverIP", ""));
        assertEquals("Channels\\Daily", ClientProperties.getDecryptedString("serverChannel", ""));
        assertEquals("farm1", ClientProperties.getDecryptedString("relayServerFarmID", ""));
        assertEquals("alice", Credentials.getUserName());
        assertEquals("CORP", Credentials.getDomain());
        assertEquals("s3cret", Credentials.getPassword());

        // opened again, the screen shows what was stored
        ConfigurationUI again = Robolectric.buildActivity(ConfigurationUI.class).setup().get();
        assertEquals("xnet://127.0.0.1:" + closedPort, ((EditText) again.findViewById(R.id.serverIPEditText)).getText().toString());
        assertEquals("CORP\\alice", ((EditText) again.findViewById(R.id.configUsernameEditText)).getText().toString());
        // a new server user name starts a session at once
        assertTrue(AfariaSessionThread.activeCount > 0 || com.Android.Afaria.core.SessionController.isSessionActive()
                || !com.Android.Afaria.core.ClientProperties.getString("LastStatus", "").isEmpty());
        AlarmJobTest.awaitSessions();
    }

    @Test
    public void anAddressWithoutAKnownSchemeIsRefusedAndNothingIsStored() {
        ClientProperties.setEncryptedString("serverIP", "xnet://127.0.0.1:5000");
        ConfigurationUI screen = Robolectric.buildActivity(ConfigurationUI.class).setup().get();
        type(screen, R.id.serverIPEditText, "ftp://127.0.0.1");
        screen.findViewById(R.id.configOkButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(screen.isFinishing());
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("xnet://127.0.0.1:5000", ClientProperties.getDecryptedString("serverIP", ""));
    }
}
