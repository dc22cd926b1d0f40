/*
 * Stand-in for LG's MDM SDK (com.lge.mdm.LGMDMManager; the SDK ships only on LG devices and no registry
 * serves it). Plain: it keeps in memory what it is told and answers from that; nothing reaches a device.
 * getInstance() answers null, as on any phone that is not an LG one, until a test installs an instance
 * with setTestInstance(new LGMDMManager()). Members are those the project calls.
 */
package com.lge.mdm;

import android.content.ComponentName;

import com.lge.mdm.config.LGMDMApplicationState;
import com.lge.mdm.config.LGMDMEXCHANGEConfig;
import com.lge.mdm.config.LGMDMPOPIMAPConfig;
import com.lge.mdm.config.LGMDMVpnProfile;
import com.lge.mdm.config.LGMDMWifiConfiguration;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LGMDMManager {
    // installCertificate results
    private static final int CERTIFICATE_INSTALLED = 1;
    private static final int CERTIFICATE_ERROR = 5;
    private static final int CERTIFICATE_PASSWORD_FAILED = 6;
    private static final int CERTIFICATE_HAS_NO_CERTIFICATE = 7;

    private static LGMDMManager instance = null;

    /** Policies by name; a policy never set is allowed (true), Bluetooth is on (2). */
    private final Map<String, Object> policies = new HashMap<String, Object>();
    private final List<LGMDMApplicationState> applicationStates = new ArrayList<LGMDMApplicationState>();
    /** What the device holds, by e-mail address or alias (read by tests). */
    public final Map<String, LGMDMEXCHANGEConfig> exchangeConfigs = new LinkedHashMap<String, LGMDMEXCHANGEConfig>();
    public final Map<String, LGMDMPOPIMAPConfig> popImapConfigs = new LinkedHashMap<String, LGMDMPOPIMAPConfig>();
    private final List<LGMDMVpnProfile> vpnProfiles = new ArrayList<LGMDMVpnProfile>();
    public final Map<String, byte[]> certificates = new LinkedHashMap<String, byte[]>();
    private final Map<Integer, LGMDMWifiConfiguration> wifiNetworks = new LinkedHashMap<Integer, LGMDMWifiConfiguration>();
    public final Map<Integer, LGMDMWifiConfiguration> savedWifiNetworks = new LinkedHashMap<Integer, LGMDMWifiConfiguration>();
    private int nextNetworkId = 0;
    private String credentialPassword = null;
    /** Operations that change the device rather than a policy (wipes, installs), in call order. */
    public final List<String> operations = new ArrayList<String>();

    public LGMDMManager() {
    }

    public static synchronized LGMDMManager getInstance() {
        return instance;
    }

    /** Test hook: a non-null manager makes this an LG device, null makes it any other phone. */
    public static synchronized void setTestInstance(LGMDMManager manager) {
        instance = manager;
    }

    private synchronized boolean getAllowed(String name) {
        Object value = policies.get(name);
        return value == null || (Boolean) value;
    }

    private synchronized void setAllowed(String name, boolean allow) {
        policies.put(name, allow);
    }

    private synchronized int getInt(String name, int unset) {
        Object value = policies.get(name);
        return value == null ? unset : (Integer) value;
    }

    private synchronized void setInt(String name, int value) {
        policies.put(name, value);
    }

    // Device policies

    public boolean getAllowDataRoaming(ComponentName admin) { return getAllowed("DataRoaming"); }
    public void setAllowDataRoaming(ComponentName admin, boolean allow) { setAllowed("DataRoaming", allow); }

    public int getEncryptionPolicy(ComponentName admin) { return getInt("EncryptionPolicy", 0); }
    public void setEncryptionPolicy(ComponentName admin, int policy) { setInt("EncryptionPolicy", policy); }

    /** The storage is in the state the encryption policy last asked for. */
    public int getStorageEncryptionStatus(int storage) { return getInt("EncryptionPolicy", 0); }

    public boolean getEnforcePasswordChange() { return !getAllowed("EnforcePasswordChange"); }
    public void setEnforcePasswordChange(boolean enforce) { setAllowed("EnforcePasswordChange", !enforce); }

    public boolean getAllowSimplePassword(ComponentName admin) { return getAllowed("SimplePassword"); }
    public void setAllowSimplePassword(ComponentName admin, boolean allow) { setAllowed("SimplePassword", allow); }

    /** A wipe of the device: everything this manager kept is gone. */
    public synchronized void wipeData(int flags) {
        policies.clear();
        applicationStates.clear();
        exchangeConfigs.clear();
        popImapConfigs.clear();
        vpnProfiles.clear();
        certificates.clear();
        wifiNetworks.clear();
        savedWifiNetworks.clear();
        credentialPassword = null;
        operations.add("wipeData:" + flags);
    }

    // Restrictions

    /** 0 off, 1 audio only, 2 on. */
    public int getAllowBluetooth(ComponentName admin) { return getInt("Bluetooth", 2); }
    public void setAllowBluetooth(ComponentName admin, int mode) { setInt("Bluetooth", mode); }

    public boolean getAllowExternalMemorySlot(ComponentName admin) { return getAllowed("ExternalMemorySlot"); }
    public void setAllowExternalMemorySlot(ComponentName admin, boolean allow) { setAllowed("ExternalMemorySlot", allow); }

    public boolean getAllowUsb(ComponentName admin) { return getAllowed("Usb"); }
    public void setAllowUsb(ComponentName admin, boolean allow) { setAllowed("Usb", allow); }

    public boolean getAllowMicrophone(ComponentName admin) { return getAllowed("Microphone"); }
    public void setAllowMicrophone(ComponentName admin, boolean allow) { setAllowed("Microphone", allow); }

    public boolean getAllowTethering(ComponentName admin) { return getAllowed("Tethering"); }
    public void setAllowTethering(ComponentName admin, boolean allow) { setAllowed("Tethering", allow); }

    public boolean getAllowBrowser(ComponentName admin) { return getAllowed("Browser"); }
    public void setAllowBrowser(ComponentName admin, boolean allow) { setAllowed("Browser", allow); }

    public boolean getAllowScreenCapture(ComponentName admin) { return getAllowed("ScreenCapture"); }
    public void setAllowScreenCapture(ComponentName admin, boolean allow) { setAllowed("ScreenCapture", allow); }

    public boolean getAllowSendingSms(ComponentName admin) { return getAllowed("SendingSms"); }
    public void setAllowSendingSms(ComponentName admin, boolean allow) { setAllowed("SendingSms", allow); }

    public boolean getAllowMobileNetwork(ComponentName admin) { return getAllowed("MobileNetwork"); }
    public void setAllowMobileNetwork(ComponentName admin, boolean allow) { setAllowed("MobileNetwork", allow); }

    public boolean getAllowRemoveDeviceAdmin(ComponentName admin, ComponentName target) { return getAllowed("RemoveDeviceAdmin"); }
    public void setAllowRemoveDeviceAdmin(ComponentName admin, boolean allow) { setAllowed("RemoveDeviceAdmin", allow); }

    public boolean getAllowWipeData(ComponentName admin) { return getAllowed("WipeData"); }
    public void setAllowWipeData(ComponentName admin, boolean allow) { setAllowed("WipeData", allow); }

    public boolean getAllowPOPIMAPEmail(ComponentName admin) { return getAllowed("POPIMAPEmail"); }
    public void setAllowPOPIMAPEmail(ComponentName admin, boolean allow) { setAllowed("POPIMAPEmail", allow); }

    public boolean getAllowWifi(ComponentName admin) { return getAllowed("Wifi"); }
    public void setAllowWifi(ComponentName admin, boolean allow) { setAllowed("Wifi", allow); }

    public boolean getAllowGPSLocation(ComponentName admin) { return getAllowed("GPSLocation"); }
    public void setAllowGPSLocation(ComponentName admin, boolean allow) { setAllowed("GPSLocation", allow); }

    public boolean getAllowWirelessLocation(ComponentName admin) { return getAllowed("WirelessLocation"); }
    public void setAllowWirelessLocation(ComponentName admin, boolean allow) { setAllowed("WirelessLocation", allow); }

    // Applications

    /** A fresh, mutable list; the callers add to it and hand it back through setApplicationState. */
    public synchronized List<LGMDMApplicationState> getApplicationState(ComponentName admin) {
        return new ArrayList<LGMDMApplicationState>(applicationStates);
    }

    public synchronized void setApplicationState(ComponentName admin, List<LGMDMApplicationState> states) {
        applicationStates.clear();
        if (states != null) {
            applicationStates.addAll(states);
        }
    }

    public synchronized void wipeApplicationData(ComponentName admin, String packageName) { operations.add("wipeApplicationData:" + packageName); }
    public synchronized void wipeApplicationCache(ComponentName admin, String packageName) { operations.add("wipeApplicationCache:" + packageName); }
    public synchronized void wipeApplicationDefault(ComponentName admin, String packageName) { operations.add("wipeApplicationDefault:" + packageName); }
    public synchronized void installApplication(ComponentName admin, String apkPath) { operations.add("installApplication:" + apkPath); }

    public synchronized void uninstallApplication(ComponentName admin, String packageName) {
        operations.add("uninstallApplication:" + packageName);
        for (int i = applicationStates.size() - 1; i >= 0; i--) {
            if (packageName != null && packageName.equals(applicationStates.get(i).getPackageName())) {
                applicationStates.remove(i);
            }
        }
    }

    public boolean getAllowInstallApplication(ComponentName admin) { return getAllowed("InstallApplication"); }
    public void setAllowInstallApplication(ComponentName admin, boolean allow) { setAllowed("InstallApplication", allow); }

    public boolean getAllowUninstallApplication(ComponentName admin) { return getAllowed("UninstallApplication"); }
    public void setAllowUninstallApplication(ComponentName admin, boolean allow) { setAllowed("UninstallApplication", allow); }

    public boolean getAllowUnsignedApplication(ComponentName admin) { return getAllowed("UnsignedApplication"); }
    public void setAllowUnsignedApplication(ComponentName admin, boolean allow) { setAllowed("UnsignedApplication", allow); }

    public boolean getAllowUnknownSourceInstallation(ComponentName admin) { return getAllowed("UnknownSourceInstallation"); }
    public void setAllowUnknownSourceInstallation(ComponentName admin, boolean allow) { setAllowed("UnknownSourceInstallation", allow); }

    // E-mail

    public boolean getManualSyncWhenRoaming(ComponentName admin) { return !getAllowed("ManualSyncWhenRoaming"); }
    public void setManualSyncWhenRoaming(ComponentName admin, boolean manual) { setAllowed("ManualSyncWhenRoaming", !manual); }

    public synchronized void addExchangeConfig(LGMDMEXCHANGEConfig config) { exchangeConfigs.put(config.userEmail, config); }
    public synchronized void modifyExchangeConfig(LGMDMEXCHANGEConfig config) { exchangeConfigs.put(config.userEmail, config); }
    public synchronized void deleteExchangeConfig(String userEmail) { exchangeConfigs.remove(userEmail); }

    public synchronized void addPOPIMAPConfig(LGMDMPOPIMAPConfig config) { popImapConfigs.put(config.userEmail, config); }
    public synchronized void modifyPOPIMAPConfig(LGMDMPOPIMAPConfig config) { popImapConfigs.put(config.userEmail, config); }
    public synchronized void deletePOPIMAPConfig(String userEmail) { popImapConfigs.remove(userEmail); }

    // Certificates

    /** Config files carry certificates as base64 text; DER (a SEQUENCE, 0x30) is taken as it is. */
    private static byte[] decode(byte[] data) {
        try {
            return data[0] == 0x30 ? data : Base64.getMimeDecoder().decode(data);
        } catch (IllegalArgumentException e) {
            return data;
        }
    }

    /** An X.509 certificate under the alias. */
    public synchronized int installCertificate(ComponentName admin, byte[] data, String alias) {
        if (data == null || data.length == 0) {
            return CERTIFICATE_HAS_NO_CERTIFICATE;
        }
        try {
            CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(decode(data)));
        } catch (Exception e) {
            return CERTIFICATE_ERROR;
        }
        certificates.put(alias, data);
        return CERTIFICATE_INSTALLED;
    }

    /** A PKCS#12 store opened with the password, under the alias. */
    public synchronized int installCertificate(ComponentName admin, byte[] data, String password, String alias) {
        if (data == null || data.length == 0) {
            return CERTIFICATE_HAS_NO_CERTIFICATE;
        }
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(new ByteArrayInputStream(decode(data)), password == null ? null : password.toCharArray());
            if (store.size() == 0) {
                return CERTIFICATE_HAS_NO_CERTIFICATE;
            }
        } catch (Exception e) {
            return e.getCause() instanceof UnrecoverableKeyException ? CERTIFICATE_PASSWORD_FAILED : CERTIFICATE_ERROR;
        }
        certificates.put(alias, data);
        return CERTIFICATE_INSTALLED;
    }

    public synchronized void resetCredentials(ComponentName admin) {
        certificates.clear();
        credentialPassword = null;
    }

    public synchronized boolean initializeCertificate(ComponentName admin, String password) {
        credentialPassword = password;
        return credentialPassword != null;
    }

    public synchronized boolean uninstallCertificate(ComponentName admin, String alias) {
        return certificates.remove(alias) != null;
    }

    // VPN

    private int findVpnProfile(String name) {
        for (int i = 0; i < vpnProfiles.size(); i++) {
            if (vpnProfiles.get(i).name != null && vpnProfiles.get(i).name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    public synchronized void addVpnProfile(ComponentName admin, LGMDMVpnProfile profile) {
        int index = findVpnProfile(profile.name);
        if (index >= 0) {
            vpnProfiles.set(index, profile);
        } else {
            vpnProfiles.add(profile);
        }
    }

    public synchronized List<LGMDMVpnProfile> enumVpnProfile(ComponentName admin) {
        return new ArrayList<LGMDMVpnProfile>(vpnProfiles);
    }

    public synchronized void deleteVpnProfile(ComponentName admin, LGMDMVpnProfile profile) {
        int index = findVpnProfile(profile.name);
        if (index >= 0) {
            vpnProfiles.remove(index);
        }
    }

    public synchronized void modifyVpnProfile(ComponentName admin, LGMDMVpnProfile profile) {
        int index = findVpnProfile(profile.name);
        if (index >= 0) {
            vpnProfiles.set(index, profile);
        }
    }

    // Wi-Fi

    /** The new network's id, or -1 without an SSID. */
    public synchronized int addWifiNetwork(LGMDMWifiConfiguration config) {
        if (config == null || config.SSID == null) {
            return -1;
        }
        config.networkId = nextNetworkId++;
        wifiNetworks.put(config.networkId, config);
        return config.networkId;
    }

    /** The network's id, or -1 when no such network was added. */
    public synchronized int updateWifiNetwork(LGMDMWifiConfiguration config) {
        if (config == null || !wifiNetworks.containsKey(config.networkId)) {
            return -1;
        }
        wifiNetworks.put(config.networkId, config);
        return config.networkId;
    }

    public synchronized boolean enableWifiNetwork(int networkId, boolean disableOthers) {
        LGMDMWifiConfiguration config = wifiNetworks.get(networkId);
        if (config == null) {
            return false;
        }
        if (disableOthers) {
            for (LGMDMWifiConfiguration other : wifiNetworks.values()) {
                if (other != config) {
                    other.status = LGMDMWifiConfiguration.Status.DISABLED;
                }
            }
        }
        config.status = LGMDMWifiConfiguration.Status.ENABLED;
        return true;
    }

    public synchronized boolean saveWifiConfiguration() {
        savedWifiNetworks.clear();
        savedWifiNetworks.putAll(wifiNetworks);
        return true;
    }
}
