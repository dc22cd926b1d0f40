package com.Android.Afaria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.Android.Afaria.AfariaSessionThread;
import com.Android.Afaria.R;
import com.Android.Afaria.tools.StringResolver;
import com.Android.Afaria.tools.ManagementSession;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.ManagementServerStandIn;

/**
 * Sessions run as the schedule runs them (SessionController.executeSession on a looper thread of its
 * own), against the management-server stand-in on a free loopback port that the client finds through
 * its setting serverIP. Each test gives the stand-in the requests of one job and reads what the client
 * answered (the stand-in's printout) and what it did on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionJobTest {
    /** The result of one session: the stand-in's printout and executeSession's status. */
    static final class Session {
        String log;
        int status;
    }

    /** Runs one session in which the stand-in sends the given requests, then DSC. */
    static Session run(String... requests) throws Exception {
        return runCancelling(null, requests);
    }

    /** As run, but the user cancels the session once the stand-in has printed cancelAt. */
    static Session runCancelling(String cancelAt, String... requests) throws Exception {
        return runOver("xnet", cancelAt, requests);
    }

    /** As runCancelling, with the client's serverIP in the given scheme. */
    static Session runOver(String scheme, String cancelAt, String... requests) throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(log, true);
        ManagementServerStandIn server = new ManagementServerStandIn(0, Arrays.asList(requests), out);
        Thread serverThread = ManagementSession.serve(server, scheme);
        AtomicInteger status = new AtomicInteger(-1);
        Thread client = new Thread(() -> {
            Looper.prepare();
            status.set(SessionController.executeSession(AfariaSessionThread.Reason.Schedule, 0));
        });
        client.start();
        long deadline = System.currentTimeMillis() + 20000;
        while (client.isAlive() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cancelAt != null && log.toString().contains(cancelAt)) {
                SessionController.cancelSession();
                cancelAt = null;
            }
            client.join(20);
        }
        serverThread.join(5000);
        Session s = new Session();
        s.log = log.toString();
        s.status = status.get();
        assertFalse("the session did not end:\n" + s.log, client.isAlive());
        return s;
    }

    /** The client's first answer to the request (the stand-in prints it behind the request). */
    static String reply(Session s, String request) {
        int at = s.log.indexOf("== " + request + "\n");
        assertTrue(s.log, at >= 0);
        int r = s.log.indexOf("\n<- ", at) + 4;
        return s.log.substring(r, s.log.indexOf('\n', r));
    }

    static File data(String path) {
        return new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, path);
    }

    @Test
    public void theClientTellsAndSetsItsTimeAndTheSessionEndsWithDsc() throws Exception {
        Session s = run("time", "settime 1700000000");
        assertTrue(s.log, s.log.contains("<- DATE_TIME"));
        assertEquals("SUCCESS", reply(s, "settime 1700000000"));
        assertEquals(1, s.status);
        assertEquals("pass", ClientProperties.getString("LastStatus", ""));
    }

    @Test
    public void aSessionRunsOverTheHttpRelay() throws Exception {
        // the relay farm and prefix as the settings screen stores them
        ClientProperties.setEncryptedString("relayServerFarmID", "farm1");
        ClientProperties.setEncryptedString("relayServerPrefix", "/rs");
        Session s = runOver("http", null, "time");
        assertTrue(s.log, s.log.contains("<- GET /rs/farm1/Relay/"));
        assertTrue(s.log, s.log.contains("<- POST /rs/farm1/XNet/"));
        assertFalse(s.log, s.log.contains("!!"));
        assertTrue(s.log, s.log.contains("<- DATE_TIME"));
        assertEquals(1, s.status);
    }

    @Test
    public void theClientReportsItsEquipmentAndRunsAnInventory() throws Exception {
        // an LG device, so that a vendor scanner runs (with no vendor SDK the scan is empty)
        com.lge.mdm.LGMDMManager.setTestInstance(new com.lge.mdm.LGMDMManager());
        Session s;
        try {
            s = run("equip", "inventory a inv.xml");
        } finally {
            com.lge.mdm.LGMDMManager.setTestInstance(null);
        }
        assertTrue(s.log, s.log.contains("<- EQUIP_STATS 1b"));
        assertEquals("SUCCESS", reply(s, "inventory a inv.xml"));
        String inventory = new String(Files.readAllBytes(data("files/inv.xml").toPath()));
        assertTrue(inventory, inventory.contains("ClientVersion"));
    }

    @Test
    public void theClientRunsAProgramAndWaitsForItsExitCode() throws Exception {
        File ran = data("ran");
        // flags 1 (wait) and 8 (one more argument): "touch <ran>", waiting without limit
        Session s = run("raw 0x5E h:9 s:touch s:" + ran.getPath() + " s:-1");
        assertEquals("SUCCESS code 0", reply(s, "raw 0x5E h:9 s:touch s:" + ran.getPath() + " s:-1"));
        assertTrue(ran.exists());
    }

    @Test
    public void theServersLogMessageGoesToTheSessionLog() throws Exception {
        Session s = run("log hello from the server");
        assertEquals("SUCCESS", reply(s, "log hello from the server"));
        String sessionLog = new String(Files.readAllBytes(data("files/session.log").toPath()));
        assertTrue(sessionLog, sessionLog.contains("- hello from the server"));
    }

    @Test
    public void theUserCancelsASessionAndTheServerEndsIt() throws Exception {
        // the client waits for a program of a second; the user cancels meanwhile
        Session s = runCancelling("-> EXECUTE_PROGRAM", "raw 0x5E h:9 s:sleep s:1 s:-1", "time");
        assertTrue(s.log, s.log.contains("<- NAK\n-> DSC"));
        assertFalse(s.log, s.log.contains("== time"));
        String sessionLog = new String(Files.readAllBytes(data("files/session.log").toPath()));
        assertTrue(sessionLog, sessionLog.contains(StringResolver.getString(R.string.IDS_SESS_CANCELED)));
    }
}
