package com.Android.Afaria.enrollment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.tools.DebugLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.HttpStandIn;

/** The log the server fetches (command FETCHLOG): compressed and uploaded to the enrollment server. */
@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HttpStandIn server;

    @Before
    public void startServer() throws Exception {
        server = new HttpStandIn(0, tmp.newFolder("es")).start();
        ClientProperties.setEncryptedString("Enrollment_Url", server.getBaseUrl() + "es/");
    }

    @After
    public void stopServer() {
        server.stop();
        ClientProperties.setBoolean("EnableDebugLog", false);
        DebugLogger.resetLogSettings();
    }

    @Test
    public void theDebugLogIsCompressedAndUploaded() throws Exception {
        ClientProperties.setBoolean("EnableDebugLog", true);
        DebugLogger.init(RuntimeEnvironment.getApplication());
        DebugLogger.logInfo("Enrollment", "a line for the server to read");

        DebugLogger.compressLogFile();

        File[] uploaded = new File(server.getDataFolder(), "logs").listFiles();
        assertEquals(1, uploaded.length);
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = new GZIPInputStream(new FileInputStream(uploaded[0]))) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; )
                text.write(buf, 0, n);
        }
        String log = new String(text.toByteArray(), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("a line for the server to read"));
        assertTrue(log, log.contains("Client Version"));
    }
}
