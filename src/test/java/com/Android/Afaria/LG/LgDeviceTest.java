package com.Android.Afaria.LG;

import java.lang.reflect.Field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.core.request.InventoryScanRequest;
import com.Android.Afaria.core.request.InventoryScanner.InventoryScanType;
import com.Android.Afaria.security.DeviceAdminController;
import com.lge.mdm.LGMDMManager;
import com.lge.mdm.config.LGMDMApplicationState;
import com.lge.mdm.config.LGMDMVpnProfile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.MiniCa;

/** LG devices: the session's config file applied through the LG SDK, and the LG inventory. */
@RunWith(RobolectricTestRunner.class)
public class LgDeviceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LGMDMManager lg = new LGMDMManager();

    @Before
    public void lgDeviceWithActiveAdmin() throws Exception {
        LGMDMManager.setTestInstance(lg);
        shadowOf(app.getSystemService(DevicePolicyManager.class))
                .setActiveAdmin(new ComponentName(app, DeviceAdminController.class));
    }

    @After
    public void noLgDevice() {
        LGMDMManager.setTestInstance(null);
    }

    /** Queues a config file as a session does and runs the session's config step. */
    private File applyConfig(String... lines) throws Exception {
        File file = new File(app.getFilesDir(), "lg.cfg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write((String.join("\r\n", lines) + "\r\n").getBytes("UTF-16"));
        }
        SessionController.queueConfigFile(file.getPath());
        SessionController.processConfigFiles();
        return file;
    }

    private static String[] config(String pkcs12) {
        return new String[] {
            "Version:1.00",
            "LG.LGRestrictionCategory.AllowUSB:0",
            "LG.LGRestrictionCategory.AllowWifi:0",
            "LG.LGBluetoothCategory.AllowBluetooth:1",
            "LG.LGVPNCategory.LGPPTPVPN:vpn-1,Office,vpn.example.com,jo,pw,YES",
            "LG.LGExchangeCategory.LGExchangePolicy:{0123456789abcdef0123456789abcdef},jo@example.com,mail.example.com,,yes,jo,pw,yes,yes,yes,no,7,15,yes,yes,2500,0",
            "LG.LGEmailCategory.LGPOPPolicy:fedcba9876543210fedcba9876543210,jo@pop.example.com,0,jo,pw,pop.example.com,995,yes,jo,yes,pw,smtp.example.com,465,yes,15,no,0,25",
            "LG.LGSecurityPolicy.LGCertificateInstallPolicy:corp::" + pkcs12 + "::secret",
        };
    }

    @Test
    public void theSessionsConfigFileIsKeptByTheLgDevice() throws Exception {
        File file = applyConfig(config(pkcs12("secret")));

        assertFalse(file.exists());
        assertFalse(lg.getAllowUsb(null));
        assertFalse(lg.getAllowWifi(null));
        assertEquals(1, lg.getAllowBluetooth(null));
        List<LGMDMVpnProfile> vpns = lg.enumVpnProfile(null);
        assertEquals(1, vpns.size());
        assertEquals("vpn.example.com", vpns.get(0).server);
        assertTrue(vpns.get(0).mppe);
        assertEquals("mail.example.com", lg.exchangeConfigs.get("jo@example.com").serverAddress);
        assertEquals("pop.example.com", lg.popImapConfigs.get("jo@pop.example.com").POPIMAPserverAddress);
        assertTrue(lg.certificates.containsKey("corp"));
    }

    @Test
    public void aMailAccountThatChangesTypeAndAddressReplacesTheOldOne() throws Exception {
        String pop = "LG.LGEmailCategory.LGPOPPolicy:fedcba9876543210fedcba9876543210,";
        String rest = ",jo,pw,mail.example.com,995,yes,jo,yes,pw,smtp.example.com,465,yes,15,no,0,25";
        applyConfig("Version:1.00", pop + "jo@pop.example.com,0" + rest);
        applyConfig("Version:1.00", pop + "jo@imap.example.com,1" + rest);
        assertEquals(Collections.singleton("jo@imap.example.com"), lg.popImapConfigs.keySet());
    }

    @Test
    public void aBlankHeartbeatValueLeavesTheRestOfTheConfigFileApplied() throws Exception {
        applyConfig("Version:1.00", "Heartbeat.HeartbeatRetry:", "LG.LGRestrictionCategory.AllowUSB:0");
        assertFalse(lg.getAllowUsb(null));
    }

    @Test
    public void theLgMailErrorsPushTheAccountAgainOrDropIt() throws Exception {
        applyConfig(config(pkcs12("secret")));
        lg.exchangeConfigs.clear();

        mailError(11); // the device lost the account: the stored one is pushed again
        assertEquals("mail.example.com", lg.exchangeConfigs.get("jo@example.com").serverAddress);
        assertEquals("the account has no domain", "", lg.exchangeConfigs.get("jo@example.com").domain);
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());

        lg.exchangeConfigs.clear();
        mailError(5); // the account is refused: its record goes
        mailError(11);
        assertTrue(LGEasAccountHelper.loadAccounts(app).isEmpty());
        assertTrue(lg.exchangeConfigs.isEmpty());
    }

    @Test
    public void theLgTestScreenSwitchesUsbAndAddsAWifiNetwork() throws Exception {
        LGTestActivity screen = Robolectric.buildActivity(LGTestActivity.class).setup().get();
        ToggleButton usb = field(screen, "usbToggle");
        assertTrue(usb.isChecked());
        usb.performClick();
        assertFalse(lg.getAllowUsb(null));

        this.<EditText>field(screen, "ssidField").setText("Office");
        this.<EditText>field(screen, "preSharedKeyField").setText("secret12");
        this.<Spinner>field(screen, "securitySpinner").setSelection(2);
        this.<Button>field(screen, "addNetworkButton").performClick();
        assertEquals("secret12", lg.savedWifiNetworks.values().iterator().next().preSharedKey.replace("\"", ""));
    }

    @SuppressWarnings("unchecked")
    private <T> T field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    /** The LG framework's report of a failed Exchange configuration. */
    private void mailError(int code) {
        app.sendBroadcast(new Intent("com.lge.mdm.intent.action.EMAIL_EAS_CONFIG_ERROR").putExtra("ERROR_CODE", code)
                .putExtra("CONFIG_MODE", 1).putExtra("ACCOUNT_TYPE", 3).putExtra("CONFIG_ACCOUNT", "jo@example.com"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void onAnotherPhoneTheLgPathsStayOut() throws Exception {
        LGMDMManager.setTestInstance(null);
        File file = applyConfig(config(pkcs12("secret")));
        String xml = inventory();

        assertFalse(file.exists());
        assertTrue(lg.enumVpnProfile(null).isEmpty() && lg.exchangeConfigs.isEmpty() && lg.certificates.isEmpty());
        assertTrue(xml, xml.contains("<MDM>"));
        assertFalse(xml, xml.contains("LGAllowBluetooth") || xml.contains("IsUSBEnabled"));
    }

    @Test
    public void theInventoryOfAnLgDeviceReportsItsPolicies() throws Exception {
        lg.setAllowUsb(null, false);
        lg.setAllowBluetooth(null, 1);
        List<LGMDMApplicationState> states = new ArrayList<>();
        states.add(appState("com.example.blocked", 2));
        states.add(appState("com.example.unmanaged", 0));
        lg.setApplicationState(null, states);

        String xml = inventory();

        assertTrue(xml, xml.contains("<IsUSBEnabled>No</IsUSBEnabled>"));
        assertTrue(xml, xml.contains("<LGAllowBluetooth>Audio Only</LGAllowBluetooth>"));
        assertTrue(xml, xml.contains("<BlackListApp>com.example.blocked</BlackListApp>"));
        assertTrue(xml, xml.contains("<AppPkg>com.example.blocked</AppPkg>"));
        assertFalse(xml, xml.contains("com.example.unmanaged"));
    }

    /** A full inventory scan, as the session's inventory request runs it. */
    private static String inventory() throws Exception {
        InventoryScanRequest scan = new InventoryScanRequest(InventoryScanType.Both, false);
        scan.scan();
        return new String(scan.getData(), StandardCharsets.UTF_8);
    }

    private static LGMDMApplicationState appState(String pkg, int installation) {
        LGMDMApplicationState state = new LGMDMApplicationState();
        state.setPackageName(pkg);
        state.setAllowInstallation(installation);
        return state;
    }

    /** A PKCS#12 store with a key and its certificate, as base64 text as config files carry it. */
    static String pkcs12(String password) throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Certificate cert = new MiniCa("CN=Test CA").issue("CN=jo", pair.getPublic().getEncoded(), 30, false);
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("corp", pair.getPrivate(), password.toCharArray(), new Certificate[] {cert});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.store(out, password.toCharArray());
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
