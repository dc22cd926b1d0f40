/*
 * Extends the base inventory scanner with restriction, security, network, Bluetooth and
 * application-list properties, read from LGDevicePolicy, LgDevicePolicy, LGPolicyManager,
 * LgMdmAdapter and LgLocationManager. The constructor builds each of these helpers once from the
 * application context. On a full scan, scan also adds black-list, white-list and
 * managed-application groups, each only when its class was requested. Raw integer states are
 * turned into text by formatState, and the hardware and software hooks are overridden to add
 * nothing.
 */
package com.Android.Afaria.LG;

import android.content.Context;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.core.request.InventoryScanner;
import com.Android.Afaria.tools.DebugLogger;
import com.lge.mdm.config.LGMDMApplicationState;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LgInventoryScanner extends InventoryScanner {
    private final Context context = AfariaMain.getAppContext();
    private LGDevicePolicy passwordPolicy = null;
    private LgDevicePolicy deviceRestrictions = null;
    private LGPolicyManager appRestrictions = null;
    private LgMdmAdapter mdmAdapter = null;
    private LgLocationManager locationManager = null;

    public LgInventoryScanner() {
        this.passwordPolicy = new LGDevicePolicy(this.context);
        this.deviceRestrictions = new LgDevicePolicy(this.context);
        this.appRestrictions = new LGPolicyManager(this.context);
        this.mdmAdapter = new LgMdmAdapter(this.context);
        this.locationManager = new LgLocationManager(this.context);
    }

    @Override
    public boolean scan() {
        boolean result = super.scan();
        if (isFullScan()) {
            addBlackListApps();
            addWhiteListApps();
            addManagedApplications();
            // ANDing with true leaves the value unchanged, so scan returns exactly what super.scan
            // reported.
            result &= true;
        }
        return result;
    }

    @Override
    protected void addHardwareProperties() {
    }

    @Override
    protected void addNetworkProperties() {
        // Helper states are passed to formatState as raw integers, including the -9000 that
        // LgMdmAdapter and LgLocationManager return when a state cannot be read.
        addProperty("AllowDataRoaming", formatState(this.passwordPolicy.getAllowDataRoaming()));
        // auto sync is reported as the inverse of the manual sync setting
        addProperty("AutoSyncWhenRoaming", formatState(this.mdmAdapter.getManualSyncWhenRoaming() == 1 ? 0 : 1));
        addListProperty("LocationProviders", "GPS, Wireless");
        // Either provider state can be -9000 when unreadable; it is formatted unchanged.
        addListProperty("LocationProviderStates", "Allow GPS: " + formatState(this.locationManager.getAllowGpsLocation()) + ", Allow Wireless: " + formatState(this.locationManager.getAllowWirelessLocation()));
    }

    @Override
    protected void addSoftwareProperties() {
    }

    @Override
    public void addBluetoothProperties() {
        String strValue;
        // Value 0 is shown as disallowed, value 2 as allowed, and value 1 as audio only; any other
        // value is shown as unsupported.
        int allowed = this.deviceRestrictions.getAllowBluetooth();
        if (allowed == 0) {
            strValue = formatState(0);
        } else if (1 == allowed) {
            strValue = "Audio Only";
        } else if (2 == allowed) {
            strValue = formatState(1);
        } else {
            strValue = "Unsupported";
        }
        addProperty("LGAllowBluetooth", strValue);
    }

    @Override
    protected void addSecurityProperties() {
        addProperty("LGStorageEncryptionStatus", formatState(this.passwordPolicy.getStorageEncryptionStatus()));
        addProperty("AllowSimplePassword", formatState(this.passwordPolicy.getAllowSimplePassword()));
        addProperty("EnforcePasswordChange", formatState(this.passwordPolicy.getEnforcePasswordChange()));
    }

    @Override
    protected void addRestrictionProperties() {
        addProperty("IsSdCardEnabled", formatState(this.deviceRestrictions.getAllowExternalMemorySlot()));
        addProperty("IsUSBEnabled", formatState(this.deviceRestrictions.getAllowUsb()));
        addProperty("USBTethering", formatState(this.deviceRestrictions.getAllowTethering()));
        addProperty("IsSendingSMSEnabled", formatState(this.deviceRestrictions.getAllowSendingSms()));
        addProperty("IsBrowserEnabled", formatState(this.deviceRestrictions.getAllowBrowser()));
        addProperty("LGAllowWiFi", formatState(this.deviceRestrictions.getAllowWifi()));
        addProperty("IsMobileNetworkEnabled", formatState(this.deviceRestrictions.getAllowMobileNetwork()));
        addProperty("IsScreenCaptureEnabled", formatState(this.deviceRestrictions.getAllowScreenCapture()));
        addProperty("IsFactoryResetEnabled", formatState(this.deviceRestrictions.getAllowWipeData()));
        addProperty("IsPOPIMAPEmailEnabled", formatState(this.deviceRestrictions.getAllowPOPIMAPEmail()));
        addProperty("IsUninstallAppsEnabled", formatState(this.appRestrictions.getAllowUninstallApp()));
        addProperty("IsInstallAppsEnabled", formatState(this.appRestrictions.getAllowInstallApp()));
        addProperty("IsUnknownSourceInstallEnabled", formatState(this.appRestrictions.getAllowUnknownSourceInstall()));
        addProperty("IsUnsignedAppInstallEnabled", formatState(this.appRestrictions.getAllowUnsignedApp()));
        // The property is added only when removal is disallowed; otherwise it is left out instead
        // of being reported as allowed.
        if (this.deviceRestrictions.getAllowRemoveDeviceAdmin() == 0) {
            addProperty("IsRemoveDeviceAdminEnabled", "No");
        }
    }

    protected void addBlackListApps() {
        if (isClassRequested(ClassType.App_Black_List)) {
            List<String> packageNames = this.appRestrictions.getBlackList();
            if (packageNames != null) {
                int count = packageNames.size();
                if (count != 0) {
                    for (int i = 0; i < count; i++) {
                        // Each package gets its own group, so three packages give three groups
                        // with one BlackListApp each.
                        beginGroup("AppPackageNamesAllBlackList");
                        addProperty("BlackListApp", packageNames.get(i));
                        endGroup("AppPackageNamesAllBlackList");
                    }
                }
            }
        }
    }

    protected void addWhiteListApps() {
        if (isClassRequested(ClassType.App_White_List)) {
            List<String> packageNames = this.appRestrictions.getWhiteList();
            if (packageNames != null) {
                int count = packageNames.size();
                if (count != 0) {
                    for (int i = 0; i < count; i++) {
                        // Same layout as the black list: one group per package.
                        beginGroup("AppPackageNamesAllWhiteList");
                        addProperty("WhiteListApp", packageNames.get(i));
                        endGroup("AppPackageNamesAllWhiteList");
                    }
                }
            }
        }
    }

    public void addManagedApplications() {
        // Needs both the requested class and an enabled policy manager.
        if (isClassRequested(ClassType.Managed_Software) && this.appRestrictions.isEnabled()) {
            ArrayList<LGMDMApplicationState> managedApplications = this.appRestrictions.getManagedApplications();
            if (managedApplications != null) {
                ArrayList<LGMDMApplicationState> apps = new ArrayList<>(managedApplications.size());
                for (int i = 0; managedApplications != null && i < managedApplications.size(); i++) {
                    LGMDMApplicationState appState = managedApplications.get(i);
                    // only applications with at least one managed state are reported and kept
                    if (!(appState.getAllowInstallation() == 0 && appState.getAllowUninstallation() == 0 && appState.getEnable() == 0)) {
                        beginGroup("ManagedApplicationsList");
                        addProperty("AppPkg", appState.getPackageName());
                        // Only a state of 2 reads "true"; any other non-zero state reads "false".
                        addProperty("AppDisabled", appState.getEnable() == 2 ? "true" : "false");
                        addProperty("AppInstallationDisabled", appState.getAllowInstallation() == 2 ? "true" : "false");
                        addProperty("AppUninstallationDisabled", appState.getAllowUninstallation() == 2 ? "true" : "false");
                        endGroup("ManagedApplicationsList");
                        apps.add(appState);
                    }
                }
                // Only the apps reported above are passed to setApplicationStates; an app whose
                // three states are all 0 is left out.
                this.appRestrictions.setApplicationStates(apps);
                DebugLogger.logDebug("LG", String.format(Locale.US, "LGInventoryScan.addManagedApplicationsList: %s[%d]", "ManagedApplicationsList", Integer.valueOf(apps.size())));
            }
        }
    }
}
