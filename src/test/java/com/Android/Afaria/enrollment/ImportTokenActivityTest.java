package com.Android.Afaria.enrollment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.Android.Afaria.AfariaMain;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.HttpStandIn;

/**
 * Import of an enrollment token file: the token becomes an afaria:// link to the main screen,
 * which hands it to the enrollment screen, which fetches the seed data the token names.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportTokenActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HttpStandIn server;

    @Before
    public void startServer() throws Exception {
        server = new HttpStandIn(0, tmp.newFolder("es")).start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The token format: "saa" and the Base64 of the text XOR-ed with a keystream seeded by its length. */
    static String token(String text) {
        byte[] data = text.getBytes(StandardCharsets.US_ASCII);
        byte[] keystream = new byte[data.length];
        new Random(data.length).nextBytes(keystream);
        for (int i = 0; i < data.length; i++)
            data[i] ^= keystream[i];
        return "saa" + Base64.getEncoder().encodeToString(data);
    }

    @Test
    public void aTokenFileStartsEnrollmentWithTheSeedUrlItCarries() throws Exception {
        String token = token(server.getBaseUrl() + "seed");
        File file = tmp.newFile("device.enrollment1.eaef");
        EnrollmentCodeActivityTest.write(file.getParentFile(), file.getName(), token + "\n");

        Activity importer = Robolectric.buildActivity(ImportTokenActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();

        assertTrue(importer.isFinishing());
        assertFalse("the token file is removed", file.exists());
        Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AfariaMain.class.getName(), main.getComponent().getClassName());
        assertEquals("afaria://e=" + token, main.getDataString());

        Robolectric.buildActivity(AfariaMain.class, main).setup();
        final Intent[] enroll = new Intent[1];
        assertTrue(EnrollmentCodeActivityTest.await(
                () -> (enroll[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null));
        assertEquals(EnrollmentCodeActivity.class.getName(), enroll[0].getComponent().getClassName());
        Robolectric.buildActivity(EnrollmentCodeActivity.class, enroll[0]).setup();
        assertTrue(EnrollmentCodeActivityTest.await(() -> !server.getReceived().isEmpty()));
        assertEquals("/seed", server.getReceived().get(0).path);
    }
}
