/*
 * Stand-in for the Motorola enterprise device-management (EDM) SDK, which the app carried in its own
 * namespace and no registry serves. Written from the project's callers only.
 *
 * Plain: the EDM of the device keeps in memory what it is told (VPN profiles, certificates, mail
 * accounts). As on the device, answers come back to the app as broadcasts to its own package:
 * ACTION_VPN_INFO for getVpnById, ACTION_SD_CARD_WIPED once wipeSdCard is done. The EDM is absent
 * (isSupported() false, no version) until a test calls setTestDevice(context, version).
 * The policy-manager argument of each call is the app's device-admin wrapper; the stand-in does not
 * need it.
 */
package com.Android.Afaria.motorola.app.admin;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.util.LinkedHashMap;
import java.util.Map;

public class DevicePolicyManagerExt {
    public static final String ACTION_VPN_INFO = "com.Android.Afaria.motorola.app.admin.action.VPN_INFO";
    public static final String ACTION_SD_CARD_WIPED = "com.Android.Afaria.motorola.app.admin.action.SD_CARD_WIPED";

    private static Context device = null;
    private static String edmVersion = null;
    private static final Map<String, VpnConfig> vpns = new LinkedHashMap<String, VpnConfig>();
    /** What the device holds (read by tests). */
    public static final Map<String, CertificateConfig> certificates = new LinkedHashMap<String, CertificateConfig>();
    public static final Map<String, EasConfig> emailAccounts = new LinkedHashMap<String, EasConfig>();

    public DevicePolicyManagerExt() {
    }

    /** Test hook: a context makes this a Motorola device with the given EDM version; null removes it. */
    public static synchronized void setTestDevice(Context context, String version) {
        device = context == null ? null : context.getApplicationContext();
        edmVersion = context == null ? null : version;
        vpns.clear();
        certificates.clear();
        emailAccounts.clear();
    }

    public boolean isSupported() {
        return device != null;
    }

    public String getEdmVersion() {
        return edmVersion;
    }

    public String getActiveSyncDeviceId(Object devicePolicyManager) {
        return Settings.Secure.getString(device.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public void configureVpn(VpnConfig config, Object devicePolicyManager) {
        synchronized (DevicePolicyManagerExt.class) {
            vpns.put(config.id, config);
        }
    }

    public void deleteVpn(VpnConfig config, Object devicePolicyManager) {
        synchronized (DevicePolicyManagerExt.class) {
            vpns.remove(config.id);
        }
    }

    /** Answers with ACTION_VPN_INFO when a profile of that id is configured. */
    public void getVpnById(VpnConfig config, Object devicePolicyManager) {
        VpnConfig vpn;
        synchronized (DevicePolicyManagerExt.class) {
            vpn = vpns.get(config.id);
        }
        if (vpn == null) {
            return;
        }
        Intent result = new Intent(ACTION_VPN_INFO).setPackage(device.getPackageName());
        result.putExtra("Id", vpn.id);
        result.putExtra("Name", vpn.name);
        result.putExtra("Server", vpn.server);
        result.putExtra("Domain", vpn.dnsSearchDomain);
        if (vpn instanceof PptpConfig) {
            result.putExtra("EncryptionEnabled", Boolean.toString(((PptpConfig) vpn).encryptionEnabled));
        }
        if (vpn instanceof L2tpConfig) {
            result.putExtra("SecretEnabled", Boolean.toString(((L2tpConfig) vpn).secretEnabled));
            result.putExtra("Secret", ((L2tpConfig) vpn).secretString);
        }
        if (vpn instanceof L2tpIpsecConfig) {
            result.putExtra("CACert", ((L2tpIpsecConfig) vpn).caCertificate);
            result.putExtra("UserCert", ((L2tpIpsecConfig) vpn).userCertificate);
        }
        if (vpn instanceof L2tpIpsecPskConfig) {
            result.putExtra("PreSharedKey", ((L2tpIpsecPskConfig) vpn).presharedKey);
        }
        device.sendBroadcast(result);
    }

    public void installCertificate(CertificateConfig config, Object devicePolicyManager) {
        synchronized (DevicePolicyManagerExt.class) {
            certificates.put(config.certificateId, config);
        }
    }

    public void addEmailAccount(EasConfig config, Object devicePolicyManager) {
        synchronized (DevicePolicyManagerExt.class) {
            emailAccounts.put(config.configurationId != null ? config.configurationId.toString() : config.emailAddress, config);
        }
    }

    public void removeEmailAccount(EasConfig config, Object devicePolicyManager) {
        synchronized (DevicePolicyManagerExt.class) {
            for (Map.Entry<String, EasConfig> account : emailAccounts.entrySet()) {
                if (account.getValue().emailAddress != null && account.getValue().emailAddress.equals(config.emailAddress)) {
                    emailAccounts.remove(account.getKey());
                    return;
                }
            }
        }
    }

    /** Once the card is wiped the app hears ACTION_SD_CARD_WIPED. */
    public void wipeSdCard(Object devicePolicyManager) {
        device.sendBroadcast(new Intent(ACTION_SD_CARD_WIPED).setPackage(device.getPackageName()));
    }
}
