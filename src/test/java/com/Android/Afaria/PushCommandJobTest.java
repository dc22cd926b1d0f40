package com.Android.Afaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.gcm.FCMMessagingService;
import com.Android.Afaria.tools.ManagementSession;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A push message carrying a server command, from the push service to the command it runs. */
@RunWith(RobolectricTestRunner.class)
public class PushCommandJobTest {
    @Before
    public void freshProcess() throws Exception {
        com.Android.Afaria.tools.FreshProcess.reset();
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final SecureRandom random = new SecureRandom();

    private static String newKey(SecureRandom random) {
        byte[] key = new byte[32];
        random.nextBytes(key);
        return Base64.encodeToString(key, Base64.NO_WRAP);
    }

    /** A command as the server sends it: the marker, then IV length, IV and AES-CBC text, in base 64. */
    private String command(String key, String text) throws Exception {
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "AES"), new IvParameterSpec(iv));
        byte[] body = aes.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] all = new byte[1 + iv.length + body.length];
        all[0] = (byte) iv.length;
        System.arraycopy(iv, 0, all, 1, iv.length);
        System.arraycopy(body, 0, all, 1 + iv.length, body.length);
        return "@#!2Afaria" + Base64.encodeToString(all, Base64.NO_WRAP);
    }

    private int notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    @Test
    public void thePushServiceHandsTheMessageToTheMessageService() {
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("message", "@#!2Afaria...");
        Robolectric.buildService(FCMMessagingService.class, push).create().startCommand(0, 1);
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        boolean queued = false;
        for (JobInfo job : jobs.getAllPendingJobs())
            queued |= job.getService().getClassName().equals(AfariaMessageService.class.getName());
        assertTrue("queued for AfariaMessageService", queued);
    }

    @Test
    public void aNotifyCommandIsShownAndOnlyNewerCommandsWithTheKeyAreTaken() throws Exception {
        String key = newKey(random);
        ClientProperties.setEncryptedString("SecurityKey", key);
        AfariaMessageService service = Robolectric.buildService(AfariaMessageService.class).create().get();

        service.onHandleWork(new Intent().putExtra("TYPE", "CMD")
                .putExtra("AFARIAMSG", command(key, "1000:CMD:NOTIFY:Please call the help desk")));
        assertEquals(1, notifications());
        assertEquals("1000", ClientProperties.getDecryptedString("ServerDBTickCount", ""));

        // a replayed (older) tick count, and a command made with another key, are refused
        service.onHandleWork(new Intent().putExtra("TYPE", "CMD")
                .putExtra("AFARIAMSG", command(key, "999:CMD:REMEDIATE:Old")));
        service.onHandleWork(new Intent().putExtra("TYPE", "CMD")
                .putExtra("AFARIAMSG", command(newKey(random), "2000:CMD:REMEDIATE:Forged")));
        assertEquals(1, notifications());
        assertEquals("1000", ClientProperties.getDecryptedString("ServerDBTickCount", ""));

        service.onHandleWork(new Intent().putExtra("TYPE", "CMD")
                .putExtra("AFARIAMSG", command(key, "1001:CMD:REMEDIATE:Out of compliance")));
        assertEquals(2, notifications());
    }

    @Test
    public void aConnectCommandRunsASessionWithTheServer() throws Exception {
        shadowOf((android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                        android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();
        standin.ManagementServerStandIn server = new standin.ManagementServerStandIn(0,
                java.util.Collections.singletonList("time"), new java.io.PrintStream(log, true));
        Thread serverThread = ManagementSession.serve(server);
        String key = newKey(random);
        ClientProperties.setEncryptedString("SecurityKey", key);

        AfariaMessageService service = Robolectric.buildService(AfariaMessageService.class).create().get();
        service.onHandleWork(new Intent().putExtra("TYPE", "CMD").putExtra("AFARIAMSG", command(key, "5000:TX1:0")));
        AlarmJobTest.awaitSessions();
        serverThread.join(5000);
        assertTrue(log.toString(), log.toString().contains("<- DATE_TIME"));
    }
}
