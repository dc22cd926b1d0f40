/*
 * Extends the Samsung inventory scan with Knox container data, written as key/value pairs and
 * nested tags through the inherited addValue, openTag and closeTag calls. collectDeviceInfo and
 * collectInventory run the base scan first, then add each Knox section whose class type was
 * requested. addSoftwareFiles replaces software enumeration, sorting apps by whether their source
 * path holds the container package and whether the container lists them. One shared KnoxPolicyBase
 * supplies every policy object, and the application policy and last-usage map are cached in fields
 * once fetched. Most sections write "&#032;" for every key when a read fails, so the keys still
 * appear.
 */
package com.Android.Afaria.samsung.knox;

import android.app.enterprise.AppInfoLastUsage;
import android.app.enterprise.ApplicationPolicy;
import android.content.pm.ApplicationInfo;
import android.os.SystemClock;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.core.request.InventoryScanner;
import com.Android.Afaria.samsung.KnoxLicenseHelper;
import com.Android.Afaria.samsung.SamsungInventoryScan;
import com.Android.Afaria.tools.DebugLogger;
import com.sec.enterprise.knox.EnterprisePremiumVpnConnection;
import com.sec.enterprise.knox.certificate.CertificateControlInfo;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * This class adds all the additional inventory that sits on top of the
 * SamsungInventoryScan.  That includes all of the Knox information.
 */
public class KnoxInventoryScanner extends SamsungInventoryScan {
    /**
     * Cached by getApplicationPolicy. It stays null, and is fetched again on the next call, while
     * the container returns no policy.
     */
    private ApplicationPolicy appPolicy;
    /**
     * Last-usage records keyed by package name. getLastUsageTime builds this on its first call and
     * reuses it for every later package.
     */
    private HashMap<String, AppInfoLastUsage> usageByPackage;

    /**
     * Set by addSoftwareFiles once the container package list has been read. While it is true,
     * beginFileGroup and endFileGroup skip the base implementation. Nothing in this class sets it
     * back to false.
     */
    private boolean knoxScanActive = false;
    /**
     * Uptime in milliseconds of the last throttled "Container doesn't exist" log in
     * addRunningAppInfo. Because it starts at zero, the first such message is logged only once
     * uptime passes 30 seconds.
     */
    private long lastRecoveryLogTime = 0;

    /**
     * Every Knox policy object read by the sections below comes from this one instance.
     */
    private final KnoxPolicyBase container = new KnoxPolicyBase();
    /**
     * These keys are shared by the normal branch and the failure branch of addSeAndroidStatus.
     */
    private final String attestationEnabledKey = "KnoxSEAttestationEnabled";
    private final String attestationPassedKey = "KnoxSEAttestationPassed";

    /**
     * Adds the Knox single sign-on customer ID and its allowed apps.
     **/
    private void addSsoInfo() {
        // This is fetched outside the try, so a failure here leaves the method without adding
        // either key. Only failures of the two reads below fall back to blanks.
        KnoxSsoPolicy ssoPolicy = container.getKnoxSsoPolicy();

        try {
            String id = ssoPolicy.getSsoCustomerId();

            addValue("KnoxSsoCustomerId", KnoxInventoryScanner.valueOrBlank(id));
            // The allowed apps are read only when a customer ID exists. With a null ID the
            // whitelist value becomes the blank placeholder.
            String apps = id != null ? KnoxInventoryScanner.joinLines(ssoPolicy.getAllowedApps())
                    : KnoxInventoryScanner.valueOrBlank("");
            addValue("KnoxSsoWhitelistApps", apps);

        } catch (Exception e) {
            // "&#032;" is the HTML character reference for a space. Every field gets it when its
            // value cannot be read, so the key is still reported.
            addValue("KnoxSsoCustomerId", "&#032;");
            addValue("KnoxSsoWhitelistApps", "&#032;");
        }
    }

    /**
     * Adds the container status and whether the Knox license is activated.
     **/
    private void addContainerStatus() {
        // There is no try here, so a failure reading the status leaves the method before any key
        // is added.
        int status = this.container.getContainerStatus();
        String statusStr = this.container.describeStatus(status);
        addValue("KnoxContainerStatus", String.valueOf(status));
        addValue("KnoxContainerStatusString", statusStr);

        boolean isLicActivated = false;
        try {
            isLicActivated = KnoxLicenseHelper.isKnoxLicenseApiUsable();
        } catch (Exception e) {
            // Reported as not activated.
        }
        // Any exception from the license check leaves isLicActivated false, so the license is
        // reported as Not Activated.
        addValue("KnoxLicenseActivated", isLicActivated ? "Activated" : "Not Activated");
    }

    /**
     * Adds the container password policy.
     **/
    private void addPasswordPolicy() {
        // Read outside the try, so only failures of the getters below fall back to blanks.
        KnoxPasswordPolicy passwordPolicy = this.container.getPasswordPolicy(AfariaMain.getAppContext());

        try {
            // Zero maps to a label through two helpers: formatEnforcedInt gives Not Enforced and
            // formatDeviceDefault gives Device Default. So 0 failed attempts reads Device Default
            // and 6 reads 6. If any getter throws, the catch adds a blank for all thirteen keys,
            // whichever one failed.
            addValue("KnoxPwMaxCharOccur", KnoxInventoryScanner.formatEnforcedInt(passwordPolicy.getMaximumCharacterOccurrences()));
            addValue("KnoxPwMaxCharSequence", KnoxInventoryScanner.formatEnforcedInt(passwordPolicy.getMaximumCharacterSequenceLength()));
            addValue("KnoxPwMaxFails", KnoxInventoryScanner.formatDeviceDefault(passwordPolicy.getMaximumFailedPasswordsForDeviceDisable()));
            addValue("KnoxPwMaxNumSequenceLength", KnoxInventoryScanner.formatEnforcedInt(passwordPolicy.getMaximumNumericSequenceLength()));
            // formatDuration treats the value as seconds and returns an empty string for zero,
            // which valueOrBlank turns into the placeholder. For example, 90 becomes "1 minutes 30
            // seconds ".
            addValue("KnoxPwMaxIdleTimeUntilLock", KnoxInventoryScanner.valueOrBlank(formatDuration(passwordPolicy.getMaximumTimeToLock())));
            addValue("KnoxPwMinComplexChars", KnoxInventoryScanner.formatDeviceDefault(passwordPolicy.getMinPasswordComplexChars()));
            addValue("KnoxPwMinCharChangeLength", KnoxInventoryScanner.formatDeviceDefault(passwordPolicy.getMinimumCharacterChangeLength()));
            addValue("KnoxPwExpire", KnoxInventoryScanner.formatEnforcedInt(passwordPolicy.getPasswordExpires()));
            addValue("KnoxPwHistory", KnoxInventoryScanner.formatDeviceDefault(passwordPolicy.getPasswordHistory2()));
            // Unlike its neighbours, the minimum length is printed as the raw number, so 0 reads
            // "0" rather than a label.
            addValue("KnoxPwMinLength", Integer.toString(passwordPolicy.getPasswordMinimumLength()));
            addValue("KnoxPwQuality", passwordPolicy.getPasswordQualityLabel());
            addValue("KnoxPwVisibility", valueOrBlank( passwordPolicy.isPasswordVisibilityEnabled() ? "Visible" : "Hidden"));
            // Passes true to getForbiddenStrings and joins the returned strings with <br> between
            // them.
            addValue("KnoxPwBadStrings", KnoxInventoryScanner.joinLines(passwordPolicy.getForbiddenStrings(true)));
        } catch (Exception ex) {
            addValue("KnoxPwMaxCharOccur", "&#032;");
            addValue("KnoxPwMaxCharSequence", "&#032;");
            addValue("KnoxPwMaxFails", "&#032;");
            addValue("KnoxPwMaxNumSequenceLength", "&#032;");
            addValue("KnoxPwMaxIdleTimeUntilLock", "&#032;");
            addValue("KnoxPwMinComplexChars", "&#032;");
            addValue("KnoxPwMinCharChangeLength", "&#032;");
            addValue("KnoxPwExpire", "&#032;");
            addValue("KnoxPwHistory", "&#032;");
            addValue("KnoxPwMinLength", "&#032;");
            addValue("KnoxPwQuality", "&#032;");
            addValue("KnoxPwVisibility", "&#032;");
            addValue("KnoxPwBadStrings", "&#032;");
        }
    }

    /**
     * Adds the ActiveSync device ID.
     **/
    private void addActiveSyncDeviceId() {
        try {
            // A failure getting either the Exchange account or its device ID is reported as a
            // blank.
            addValue("KnoxActiveSyncDeviceID", this.container.getExchangeAccount().getDeviceId2());
        } catch (Exception ex) {
            addValue("KnoxActiveSyncDeviceID", "&#032;");
        }
    }

    /**
     * Adds the container restriction settings.
     **/
    private void addRestrictionSettings() {
        try {
            // Each true flag reads Enabled (Samsung for the keyboard). False reads Disabled
            // (User-controlled for the keyboard).
            KnoxContainerRestrictions restrictions = this.container.getRestrictionPolicy();
            addValue("KnoxRestrictionShareList", restrictions.isShareListAllowed() ? "Enabled" : "Disabled");
            addValue("KnoxRestrictionCamera", restrictions.isCameraEnabled() ? "Enabled" : "Disabled");
            addValue("KnoxRestrictionKeyboard", restrictions.isSecureKeypadEnabled() ? "Samsung" : "User-controlled");
        } catch (Exception ex) {
            addValue("KnoxRestrictionShareList", "&#032;");
            addValue("KnoxRestrictionCamera", "&#032;");
            addValue("KnoxRestrictionKeyboard", "&#032;");
        }
    }

    /**
     * Adds the browser policy settings.
     **/
    private void addBrowserSettings() {
        // Fetched outside the try, so only failures of the getters below fall back to blanks.
        BrowserPolicyHelper browserPolicy = this.container.getBrowserPolicy();

        try {
            // A getter returning true means the user decides, so the value reads User-controlled.
            // False reads the restricting choice, such as Block or Reject.
            addValue("KnoxBrowserBlockPopups", valueOrBlank(browserPolicy.getPopupsSetting() ? "User-controlled" : "Block"));
            addValue("KnoxBrowserAutoFill", valueOrBlank(browserPolicy.getAutoFillSetting() ? "User-controlled" : "Do Not Auto-fill"));
            addValue("KnoxBrowserStoreCookies", valueOrBlank(browserPolicy.getCookiesSetting() ? "User-controlled" : "Reject"));
            addValue("KnoxBrowserAllowJavascript", valueOrBlank(browserPolicy.getJavaScriptSetting() ? "User-controlled" : "Disable"));
            addValue("KnoxBrowserHTTPProxy", valueOrBlank(browserPolicy.getHttpProxy()));
        } catch (Exception ex) {
            addValue("KnoxBrowserBlockPopups", "&#032;");
            addValue("KnoxBrowserAutoFill", "&#032;");
            addValue("KnoxBrowserStoreCookies", "&#032;");
            addValue("KnoxBrowserAllowJavascript", "&#032;");
            addValue("KnoxBrowserHTTPProxy", "&#032;");
        }
    }

    /**
     * Adds KnoxSEAMSPolicyStatus, KnoxSEAttestationEnabled and KnoxSEAttestationPassed.
     **/
    private void addSeAndroidStatus() {
        try {
            SeAndroidPolicyWrapper seAndroidPolicy = this.container.getSeAndroidPolicy(AfariaMain.getAppContext());
            addValue("KnoxSEAMSPolicyStatus", seAndroidPolicy.isEnforcing() ? "Enforced" : "Permissive");

            // -1 is the default when the property is absent. Any value of 0 or more reports
            // attestation as Enabled.
            int value = ClientProperties.getInt("Knox_Attestation", -1);
            addValue(attestationEnabledKey, value >= 0 ? "Enabled" : "Disabled");
            // The pass result is read only when attestation is enabled; otherwise the empty string
            // becomes the placeholder. With Knox_Attestation set to 0 and Knox_Attestation_Passed
            // true, the value is Passed. With Knox_Attestation absent, it is the blank.
            addValue(attestationPassedKey, valueOrBlank(value >= 0 ? ClientProperties.getBoolean("Knox_Attestation_Passed", false) ? "Passed" : "Failed" : ""));
        } catch (Exception ex) {
            addValue("KnoxSEAMSPolicyStatus", "&#032;");
            addValue(attestationEnabledKey, "&#032;");
            addValue(attestationPassedKey, "&#032;");
        }
    }

    /**
     * Adds the firewall rules and the blocked URLs.
     **/
    private void addFirewallRules() {
        try {
            ContainerFirewallWrapper firewall = this.container.getContainerFirewall();
            // Each rule list becomes one value with <br> between entries. A null or empty list
            // becomes the placeholder.
            addValue("KnoxFirewallAllowRules", KnoxInventoryScanner.joinLines(firewall.getIptablesAllowRules2()));
            addValue("KnoxFirewallDenyRules", KnoxInventoryScanner.joinLines(firewall.getIptablesDenyRules2()));
            addValue("KnoxFirewallRedirectRules", KnoxInventoryScanner.joinLines(firewall.getIptablesRedirectExceptionsRules2()));
            addValue("KnoxFirewallRerouteRules", KnoxInventoryScanner.joinLines(firewall.getIptablesRerouteRules2()));
            addValue("KnoxFirewallBlockedURLs", KnoxInventoryScanner.joinLines(firewall.getURLFilterList2()));
        } catch (Exception ex) {
            addValue("KnoxFirewallAllowRules", "&#032;");
            addValue("KnoxFirewallDenyRules", "&#032;");
            addValue("KnoxFirewallRedirectRules", "&#032;");
            addValue("KnoxFirewallRerouteRules", "&#032;");
            addValue("KnoxFirewallBlockedURLs", "&#032;");
        }
    }

    /**
     * This method is for Knox VPN related policy data
     **/
    private void addDeviceSecurity() {
        // These flags record which tags are open, so the catch can close them and keep the tag
        // nesting balanced when a read fails partway through a profile.
        boolean vpnOpen = false;
        boolean entryOpen = false;
        try {
            KnoxVpnManager vpnPolicy = this.container.getVpnManager();
            // If the result is not an ArrayList, the cast throws and the catch below drops
            // the whole VPN section.
            ArrayList<EnterprisePremiumVpnConnection> connectionList = (ArrayList) vpnPolicy.getAllVpnConnections();

            // No KnoxVpn tag is written at all when there are no connections.
            if (connectionList != null && connectionList.size() > 0) {
                openTag("KnoxVpn");
                vpnOpen = true;

                // Each connection becomes one Vpn element. Enumerated fields such as the auth
                // method, DH group and split tunnel type are turned into names by the VPN manager.
                for (EnterprisePremiumVpnConnection current : connectionList) {
                    openTag("Vpn");
                    entryOpen = true;

                    addValue("KnoxVpnProfileName", valueOrBlank(current.name));
                    // This call takes no profile name, so every profile reports the same mode
                    // value.
                    addValue("KnoxVpnOperationMode", vpnPolicy.getFipsModeName());
                    // joinArray gives the placeholder for a null array and otherwise joins the
                    // entries with <br>.
                    addValue("KnoxVpnDeviceApps", KnoxInventoryScanner.joinArray(vpnPolicy.getPackagesForProfile(current.name)));
                    addValue("KnoxVpnContainerApps", KnoxInventoryScanner.joinArray(vpnPolicy.getPackagesForProfileInContainer(current.name)));
                    // The CA and user certificates are looked up by profile name and shown by
                    // their common name.
                    addValue("KnoxVpnCaCert", valueOrBlank(vpnPolicy.getCertificateCommonName(vpnPolicy.getCaCertificate(current.name))));
                    addValue("KnoxVpnUserCert", valueOrBlank(vpnPolicy.getCertificateCommonName(vpnPolicy.getUserCertificate2(current.name))));
                    addValue("KnoxVpnForwardRoutes", valueOrBlank(KnoxInventoryScanner.joinLines(vpnPolicy.getForwardRoutes2(current.name))));
                    addValue("KnoxVpnIsDefaultRoute", KnoxInventoryScanner.formatBoolean(vpnPolicy.isDefaultRouteEnabled2(current.name)));
                    addValue("KnoxVpnAuthMethod", vpnPolicy.getAuthenticationName(current.authMethod));
                    // Null or blank string fields of the connection become the placeholder.
                    // Boolean fields read On/Off or Required/Not Required.
                    addValue("KnoxVpnBackupServerAddress", valueOrBlank(current.backupVPNServer));
                    addValue("KnoxVpnIsDeadPeerDetect", current.deadPeerDetect ? "On" : "Off");
                    addValue("KnoxVpnGroupName", valueOrBlank(current.groupname));
                    addValue("KnoxVpnIpSecGroupId", vpnPolicy.getIdTypeName(current.iPSecIDType));
                    addValue("KnoxVpnIkeVersion", Integer.toString(current.ikeVersion));
                    addValue("KnoxVpnIsUserAuth", current.isUserAuthEnabled ? "Required" : "Not Required");
                    addValue("KnoxVpnIsMobike", current.mobikeEnabled ? "On" : "Off");
                    addValue("KnoxVpnP1dhGroup", vpnPolicy.getGroupName(current.p1DHGroup));
                    addValue("KnoxVpnP1Mode", vpnPolicy.getIkeModeName(current.p1Mode));
                    addValue("KnoxVpnPerfectForwardSecrecy", current.pfs ? "On" : "Off");
                    addValue("KnoxVpnSplitTunnelType", vpnPolicy.getVpnModeName(current.splitTunnelType));
                    addValue("KnoxVpnSuiteB", vpnPolicy.getEncryptionName(current.suiteBType));
                    addValue("KnoxVpnUsername", valueOrBlank(current.username));
                    addValue("KnoxVpnHostname", valueOrBlank(current.host));

                    closeTag("Vpn");
                    entryOpen = false;
                }

                closeTag("KnoxVpn");
                vpnOpen = false;
            }
        } catch (Exception ex) {
            // Profiles already written stay in the report; only the tags still open are closed.
            DebugLogger.logDebug("Inventory", "KnoxInventoryScanner.addDeviceSecurity Exception: " + ex.getLocalizedMessage());
            if (entryOpen) {
                closeTag("Vpn");
            }
            if (vpnOpen) {
                closeTag("KnoxVpn");
            }
        }
    }

    /**
     * Returns the package names listed by the container.
     **/
    private java.util.List<String> getContainerPackages() throws KnoxContainerNotReadyException {
        // Copied into a new ArrayList because Arrays.asList returns a fixed-size list, and
        // takeListedApp removes matched names from it. A null array throws here, and
        // addSoftwareFiles then falls back to the base scan.
        String[] packages = this.container.getApplicationContainerPolicy(AfariaMain.getAppContext()).getPackages2();
        return new java.util.ArrayList<String>(java.util.Arrays.asList(packages));
    }

    /**
     * Adds the certificate settings and the trusted and untrusted CA lists.
     **/
    private void addCertificateSettings() {
        try {
            KnoxCertificatePolicyWrapper certificatePolicy = this.container.getCertificatePolicy(AfariaMain.getAppContext());
            // Each true flag reads Shown or Enabled; false reads Hidden or Disabled.
            addValue("KnoxDisplaySigIdentityInfo", certificatePolicy.isSignatureIdentityInfoEnabled() ? "Shown" : "Hidden");
            addValue("KnoxCertFailNotifyEnabled", certificatePolicy.isFailureNotificationEnabled() ? "Enabled" : "Disabled");
            addValue("KnoxCertValidationEnabled", certificatePolicy.isValidationAtInstallEnabled() ? "Enabled" : "Disabled");

            List<CertificateControlInfo> trusted = certificatePolicy.getTrustedCertificateList();
            List<CertificateControlInfo> untrusted = certificatePolicy.getUntrustedCertificateList();

            // The open-tag state is threaded through both calls, so a single KnoxCAList holds
            // trusted entries then untrusted ones and is closed once here. If neither list has an
            // entry with certificates, no KnoxCAList is written.
            boolean hasLog = reportCaCertificates(trusted, "Trusted", false);
            hasLog = reportCaCertificates(untrusted, "Untrusted", hasLog);

            if (hasLog) {
                closeTag("KnoxCAList");
            }
        } catch (Exception ex) {
            // Only the three setting keys are given blanks here.
            addValue("KnoxDisplaySigIdentityInfo", "&#032;");
            addValue("KnoxCertFailNotifyEnabled", "&#032;");
            addValue("KnoxCertValidationEnabled", "&#032;");
        }
    }

    /**
     * Adds the clear-cache and clear-data categories of the container's apps.
     * A ".*" entry in a blacklist blocks all packages that are not whitelisted.
     **/
    private void addClearCacheDataCategories() {
        try {
            // Whitelists are applied after blacklists, but the output below still lets an explicit
            // block win over an allow.
            ApplicationContainerPolicy acp = this.container.getApplicationContainerPolicy(AfariaMain.getAppContext());
            List<String> cacheBlack = acp.getClearCacheBlackList();
            List<String> dataBlack = acp.getClearDataBlackList();
            List<String> cacheWhite = acp.getClearCacheWhiteList();
            List<String> dataWhite = acp.getClearDataWhiteList();

            // Holds one flag set per package named in any list. A ".*" entry only sets the
            // matching wildcard flag and adds no package.
            HashMap<String, AppCategoryFlags> apps = new HashMap<String, AppCategoryFlags>();
            boolean cacheBlackList = false;
            boolean dataBlackList = false;

            for (String appName : cacheBlack) {
                if (appName.equals(".*")) {
                    cacheBlackList = true;
                } else {
                    AppCategoryFlags flags = getCategoryFlags(appName, apps);
                    flags.cacheBlocked = true;
                }
            }

            for (String appName : dataBlack) {
                if (appName.equals(".*")) {
                    dataBlackList = true;
                } else {
                    AppCategoryFlags flags = getCategoryFlags(appName, apps);
                    flags.dataBlocked = true;
                }
            }

            for (String appName : cacheWhite) {
                AppCategoryFlags flags = getCategoryFlags(appName, apps);
                flags.cacheAllowed = true;
            }

            for (String appName : dataWhite) {
                AppCategoryFlags flags = getCategoryFlags(appName, apps);
                flags.dataAllowed = true;
            }

            // Nothing is written when only wildcard entries exist, because then no package has
            // flags. Otherwise an "All Other Packages" row comes first and shows the wildcard
            // result.
            if (apps.size() > 0) {
                openTag("KnoxApp");
                openTag("App");

                addValue("KnoxAppPackageName", "All Other Packages");
                addValue("KnoxAppClearCacheCategory", cacheBlackList ? "Blocked" : "Allowed");
                addValue("KnoxAppClearDataCategory", dataBlackList ? "Blocked" : "Allowed");
                closeTag("App");

                // Iteration follows the HashMap, so the package rows have no fixed order.
                for (String appName : apps.keySet()) {
                    AppCategoryFlags flags = apps.get(appName);
                    openTag("App");

                    addValue("KnoxAppPackageName", appName);
                    // A package is Blocked when it is blacklisted by name, or when a wildcard
                    // blacklist exists and it is not whitelisted. Example: cache blacklist [".*",
                    // "a"] and whitelist ["a", "b"] give a Blocked, b Allowed, and All Other
                    // Packages Blocked.
                    addValue("KnoxAppClearCacheCategory", (flags.cacheBlocked || !flags.cacheAllowed && cacheBlackList ? "Blocked" : "Allowed"));
                    addValue("KnoxAppClearDataCategory", (flags.dataBlocked || !flags.dataAllowed && dataBlackList ? "Blocked" : "Allowed"));

                    closeTag("App");
                }

                closeTag("KnoxApp");
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Adds the Knox app data inventory when it was requested.
     **/
    @Override
    public boolean collectInventory() {
        // The base result is returned unchanged; the app data section cannot change it.
        boolean retval = super.collectInventory();
        boolean msgs = isRequested(InventoryScanner.ClassType.Knox_App_Data);
        if (msgs) {
            addClearCacheDataCategories();
        }
        return retval;
    }

    /**
     * This method overrides the base class's implementation, which is called
     * when we are enumerating software installs. The software is divided into
     * two groups, depending on whether the source directory contains
     * containerPackage. Apps listed by the container are reported apart from
     * the others.
     **/
    @Override
    protected boolean addSoftwareFiles(List<ApplicationInfo> appList, String containerPackage) {
        // Reports success without writing anything when software was not requested.
        if (!isRequested(InventoryScanner.ClassType.Software)) {
            return true;
        }

        List<String> listedPackages = null;
        try {
            // Status -1: use the standard software scan instead.
            if (this.container.getContainerStatus() == KnoxContainerNotReadyException.CONTAINER_DOESNT_EXIST) {
                // When the container does not exist, the plain software scan is used.
                return super.addSoftwareFiles(appList, containerPackage);
            }
            listedPackages = getContainerPackages();
        } catch (Exception ex) {
            // Any failure reading the status or the package list also falls back to the base scan,
            // before knoxScanActive is set.
            return super.addSoftwareFiles(appList, containerPackage);
        }

        // Set before any reporting, so the base file-group calls stay off for the rest of this
        // scanner's work.
        knoxScanActive = true;
        boolean result = false;
        boolean softwareOpen = false;

        try {
            Vector<ApplicationInfo> listedConApps = new Vector<ApplicationInfo>();
            Vector<ApplicationInfo> unlistedConApps = new Vector<ApplicationInfo>();
            Vector<ApplicationInfo> listedApps = new Vector<ApplicationInfo>();
            Vector<ApplicationInfo> unlistedApps = new Vector<ApplicationInfo>();

            for(int i = 0; i < appList.size(); ++i) {
                ApplicationInfo info = appList.get(i);

                // Apps with an empty source path are left out of every list.
                if (info.sourceDir.length() > 0) {
                    // Apps whose source path contains containerPackage are container apps and are
                    // reported under SysFiles; the others go under Software. Within each group,
                    // apps named in listedPackages are reported as listed ("true") and the rest as
                    // unlisted ("false").
                    if (info.sourceDir.contains(containerPackage)) {
                        // takeListedApp removes each matched name. After this loop,
                        // listedPackages holds only names that matched no installed app.
                        if (!takeListedApp(info, listedPackages, listedConApps)) {
                            unlistedConApps.add(info);
                        }
                    } else {
                        if (!takeListedApp(info, listedPackages, listedApps)) {
                            unlistedApps.add(info);
                        }
                    }
                }
            }

            // Packages that are still listed but were not found installed are
            // added to the listed apps by name only.
            if ((null != listedPackages) && (listedPackages.size() > 0) &&
                    (KnoxPolicyBase.isKnox2OrLater())) {
                // Each leftover name becomes a bare ApplicationInfo with only packageName set and
                // the other fields at their defaults. listedApps then goes to
                // reportInstalledFiles, which reads size, version and usage from the container
                // policy by name.
                for (String pkg : listedPackages) {
                    ApplicationInfo ai = new ApplicationInfo();
                    ai.packageName = pkg;
                    listedApps.add(ai);
                }
            }

            // Start reporting each of the lists (if they have entries in them).
            if ((listedConApps.size() > 0) || (unlistedConApps.size() > 0)) {
                // SysFiles is opened only when a container list has entries, and every early
                // return below closes it first.
                openTag("SysFiles");
            }

            if (listedConApps.size() > 0) {
                // Listed container apps are written before unlisted ones. A false result stops the
                // scan and is returned.
                result = addApplicationInfoComp(listedConApps, "SysFiles", "true");
                if (!result) {
                    closeTag("SysFiles");
                    return result;
                }
            }

            if (unlistedConApps.size() > 0) {
                result = addApplicationInfoComp(unlistedConApps, "SysFiles", "false");
                if (!result) {
                    closeTag("SysFiles");
                    return result;
                }
            }

            if ((listedConApps.size() > 0) || (unlistedConApps.size() > 0)) {
                closeTag("SysFiles");
            }

            if ((listedApps.size() > 0) || (unlistedApps.size() > 0)) {
                openTag("Software");
                softwareOpen = true;
            }

            // Here the listed apps are reported through the container's
            // application policy.
            if (listedApps.size() > 0) {
                // On Knox 2 or later, listed apps are reported by name through the container
                // policy, which also covers the name-only entries added above. Earlier versions
                // use addApplicationInfoComp.
                if (KnoxPolicyBase.isKnox2OrLater()) {
                    result = reportInstalledFiles(listedApps, "Software", "true");
                    if (!result) {
                        closeTag("Software");
                        return result;
                    }
                } else {
                    result = addApplicationInfoComp(listedApps, "Software", "true");
                    if (!result) {
                        closeTag("Software");
                        return result;
                    }
                }
            }

            if (unlistedApps.size() > 0) {
                result = addApplicationInfoComp(unlistedApps, "Software", "false");
                if (!result) {
                    closeTag("Software");
                    return result;
                }
            }

            if ((listedApps.size() > 0) || (unlistedApps.size() > 0)) {
                closeTag("Software");
            }
        } catch (Exception ex) {
            // Only Software is closed here, and result keeps whatever value the last completed
            // step set.
            DebugLogger.logDebug("Inventory", "KnoxInventoryScanner.addSoftwareFiles Exception: " + ex.getLocalizedMessage());
            if (softwareOpen) {
                closeTag("Software");
            }
        }

        // Stays false when every list is empty.
        return result;
    }

    /**
     * While knoxScanActive is set, the group markers of the base class are skipped, including the
     * ones reportInstalledFiles asks for.
     */
    @Override
    protected void beginFileGroup(String packageName) {
        if (!knoxScanActive) {
            super.beginFileGroup(packageName);
        }
    }

    /**
     * Follows the same flag as beginFileGroup, so begin and end are skipped together while the
     * flag is unchanged.
     */
    @Override
    protected void endFileGroup(String packageName) {
        if (!knoxScanActive) {
            super.endFileGroup(packageName);
        }
    }

    /**
     * This method is the Knox version of the check whether or not this
     * application is running. When the container is not ready, the base
     * class's check is used instead.
     **/
    @Override
    protected boolean addRunningAppInfo(String packageName) {
        try {
            ApplicationPolicy ap = this.getApplicationPolicy();
            // A missing policy is turned into KnoxContainerNotReadyException, so it takes the same
            // fallback as a container failure.
            if (ap == null) {
                throw new KnoxContainerNotReadyException("No application policy available.", 0);
            }

            // Exception types other than KnoxContainerNotReadyException are not caught here and
            // pass to the caller.
            boolean bRunning = ap.isApplicationRunning(packageName);
            onAppChecked(packageName);

            addValue("AppRunning", Boolean.toString(bRunning));
            return true;

        } catch (KnoxContainerNotReadyException ex) {
            // Something went wrong when looking for the package within
            // the container.  Let's try looking for it outside...
            try {
                // The base class check is tried when the container check fails.
                return super.addRunningAppInfo(packageName);
            } catch (Exception ex2) {
                DebugLogger.logDebug("Inventory", "KnoxInventoryScanner.addApplicationInfo Recovery Exception: " + ex2.getLocalizedMessage());

                // The container does not exist, so we will log it at most
                // once every 30 seconds.
                if(ex.getLocalizedMessage().equals("getContainerRestrictionPolicy: Container doesn't exist")) {
                    // Example: a failure at uptime 100000 ms with the last log at 0 is 100000 ms
                    // later, so it is logged and the time is saved. Another failure at 120000 ms
                    // is only 20000 ms later and is not logged.
                    long lastLogged = SystemClock.uptimeMillis() - lastRecoveryLogTime;
                    if(lastLogged > 30000) {
                        DebugLogger.logDebug("Inventory", "KnoxInventoryScanner.addApplicationInfo Exception: " + ex.getLocalizedMessage());
                        lastRecoveryLogTime = SystemClock.uptimeMillis();
                    }
                    // Both branches return true, so reportInstalledFiles does not fall back to the
                    // running-package list after a failed recovery.
                    return true;
                } else {
                    DebugLogger.logDebug("Inventory", "KnoxInventoryScanner.addApplicationInfo Exception: " + ex.getLocalizedMessage());
                    return true;
                }
            }
        }
    }

    /**
     * This method overrides the one in the base class, so that we can enhance
     * it by adding in our own Knox-specific inventory collection methods, if
     * that feature set was requested.
     **/
    @Override
    public boolean collectDeviceInfo() {
        // The base result is returned unchanged; the Knox sections write values but cannot make it
        // false.
        boolean result = super.collectDeviceInfo();

        boolean knox = this.isRequested(InventoryScanner.ClassType.Knox);
        if (knox) {
            // Each section catches its own read failures, except for the policy lookups made
            // before its try block; a failure there ends this method early.
            addContainerStatus();
            addActiveSyncDeviceId();
            addSeAndroidStatus();
            addFirewallRules();
            addRestrictionSettings();
            addSsoInfo();
            addPasswordPolicy();
            addBrowserSettings();
        }

        // VPN profiles and certificate lists have their own request types, separate from the Knox
        // settings.
        boolean enterprise = this.isRequested(InventoryScanner.ClassType.Knox_VPN);
        if (enterprise) {
            addDeviceSecurity();
        }

        boolean dataInfo = this.isRequested(InventoryScanner.ClassType.Knox_Certificate_Auth);
        if (dataInfo) {
            addCertificateSettings();
        }

        return result;
    }

    /**
     * Joins non-null entries with <br>; for example, ["a", null, "b"] gives "a<br>b". Null, empty
     * or all-null input yields the placeholder.
     */
    private static String joinLines(Iterable<String> list)
    {
        String joined = "";
        if (list != null) {
            boolean firstTime = true;
            for (String str : list) {
                if (str != null)
                {
                    if (!firstTime)
                        joined += "<br>";
                    else
                        firstTime = false;
                    joined += str;
                }
            }
        }
        return valueOrBlank(joined);
    }

    /**
     * A null array gives the placeholder directly; otherwise the same rules as joinLines apply.
     */
    private static String joinArray(String[] list)
    {
        if (list == null) {
            return "&#032;";
        }

        return joinLines(new ArrayList(Arrays.asList(list)));
    }

    /**
     * Moves info into listToAppendTo when its package name appears in listTakeFrom, and removes
     * that name. A second app with the same name is therefore not matched. Returns false for an
     * invalid name or a null list.
     */
    private boolean takeListedApp(ApplicationInfo info, List<String> listTakeFrom, Vector<ApplicationInfo> listToAppendTo) {
        if (!isValidName(info.packageName))
            return false;
        int index = -1;
        if (listTakeFrom != null) {
            String className = info.packageName;
            // If the package starts with sec_container_1, the listed name
            // is looked up without that prefix.
            if (info.packageName.startsWith("sec_container_1."))
                className = info.packageName.replaceFirst("sec_container_1.", "");
            // For example, "sec_container_1.foo.bar" is looked up as "foo.bar".
            index = listTakeFrom.indexOf(className);
        }
        if (index != -1) {
            listToAppendTo.add(info);
            listTakeFrom.remove(index);

            return true;
        }

        return false;
    }

    /**
     * Opens KnoxCAList the first time an entry with certificates is met, unless log says it is
     * already open, and returns the updated open state. Entries with a null certificate list are
     * skipped.
     */
    private boolean reportCaCertificates(List<CertificateControlInfo> certificateControlInfos, String trustSetting, boolean log) {
        for (CertificateControlInfo certificateControlInfo : certificateControlInfos) {
            List<X509Certificate> certificates = certificateControlInfo.entries;
            if (certificates == null)
                continue;

            if (!log) {
                openTag("KnoxCAList");
                log = true;
            }

            for (X509Certificate certificate : certificates) {
                Object subject;
                openTag("CA");

                // The name is the issuer, followed by "; Subject:" and the subject when the
                // subject is not empty. For example, issuer "CN=A,O=B" and subject "CN=C" give
                // "CN=A, O=B; Subject:CN=C". An empty subject leaves only the issuer.
                subject = certificate.getSubjectX500Principal().getName();
                String name = (String) subject;
                if (subject != null && ((String)subject).length() > 0) {
                    name = "; Subject:" + (String)subject;
                }

                name = certificate.getIssuerX500Principal().getName() + name;
                if (name != null)
                    name = name.replaceAll(",", ", ");

                addValue("KnoxCAName", valueOrBlank(name));
                addValue("KnoxCATrustSetting", trustSetting);

                closeTag("CA");
            }
        }

        return log;
    }

    /**
     * Reports the given apps through the container's application policy.
     *
     * @return whether any app was added
     **/
    private boolean reportInstalledFiles(Vector<ApplicationInfo> fileList, String openTag, String valueContainer) throws KnoxContainerNotReadyException {
        // Returns false without writing anything when the list or context is null or the tag name
        // is invalid.
        if ((null == fileList) || (!isValidName(openTag)) || (null == context)) {
            return false;
        }

        int count = fileList.size();
        DebugLogger.logDebug("Inventory", String.format(Locale.US, "InventoryScan.addApplicationInfoComp: %s[%d]", openTag, count));

        if (count > 0) {
            beginFileGroup(openTag);
            int added = 0;

            // Fetched once as the fallback for apps whose running state addRunningAppInfo does not
            // report.
            ArrayList<String> runningOnes = this.getRunningPackages();

            for(int i = 0; i < count; ++i) {
                String pkgName;
                ApplicationInfo appInfo = null;

                appInfo = fileList.get(i);
                // Skipped entries are not counted in added.
                if ((null == appInfo) || !isValidName(appInfo.packageName)) {
                    continue;
                }

                // The finally closes File even when a value read throws, though the exception
                // still leaves the loop.
                openTag("File");
                try {
                    this.addValue("Name", appInfo.packageName);
                    pkgName = appInfo.packageName;
                    if(!this.addRunningAppInfo(pkgName)) {
                        addValue("AppRunning", Boolean.toString(runningOnes.contains(pkgName)));
                    }
                    this.addValue("UID", Integer.toString(appInfo.uid));
                    this.addValue("Size", String.format(Locale.US, "%d", this.getApplicationSize(appInfo.packageName)));
                    this.addValue("Version", this.getApplicationVersion(appInfo.packageName));

                    // A package with no usage record gives time 0, which is formatted as that date
                    // rather than left blank.
                    this.addValue("FileTime", this.dateFormat.format(new Date(this.getLastUsageTime(appInfo.packageName))));
                    this.addValue("KnoxContainerApp", valueContainer);
                } finally {
                    this.closeTag("File");
                }
                added++;
            }

            DebugLogger.logDebug("Inventory", String.format(Locale.US, "InventoryScan.addApplicationInfoComp: %s added [%d/%d] ret: %s", openTag, added, count, (added > 0)));

            endFileGroup(openTag);
            // True only if at least one app was written.
            return (added > 0);
        }

        return false;
    }

    /**
     * 0 reads Not Enforced and any other value reads as its digits; for example, 8 reads "8".
     */
    private static String formatEnforcedInt(int value)
    {
        return value == 0 ? "Not Enforced" : Integer.toString(value);
    }

    private static String formatBoolean(boolean b) {
        return b ? "True" : "False";
    }

    private static String formatDeviceDefault(int value)
    {
        return value == 0 ? "Device Default" : Integer.toString(value);
    }

    /**
     * Null, empty or whitespace-only strings such as "  " become the placeholder; anything else is
     * returned as is.
     */
    private static String valueOrBlank(String value)
    {
        return (value == null || value.trim().isEmpty()) ? "&#032;" : value;
    }

    /**
     * Helper method that returns app policy object
     *
     * @return application container policy related to the current container
     **/
    private ApplicationPolicy getApplicationPolicy() throws KnoxContainerNotReadyException {
        // The policy is looked up once and then reused.
        if (null == this.appPolicy) {
            // A null result is not cached, so the lookup is repeated on each call until it returns
            // a policy.
            this.appPolicy = this.container.getApplicationContainerPolicy(context).getApplicationPolicy2(false);
        }

        return this.appPolicy;
    }

    /**
     * Formats a number of seconds as hours, minutes and seconds.
     *
     * @param seconds Number of seconds to format
     * @return a formatted result string in the form of [hrs], [minutes], [seconds]
     **/
    private String formatDuration(int seconds) {
        String hours = "";
        String minutes = "";
        String secs = "";

        // Example: 3725 seconds gives 1 hour with remainder 125, then 2 minutes with remainder 5,
        // so the result is "1 hours 2 minutes 5 seconds " with a trailing space. Zero parts are
        // left out, so 0 gives an empty string.
        int hrs = seconds / 3600;
        int remainder = seconds - (hrs * 60 * 60);
        int min = (remainder / 60) % 60;
        remainder = remainder - (min * 60);
        int sec = remainder;

        if (hrs > 0) {
            hours = Integer.toString(hrs) + " "+ "hours" + " ";
        }
        if (min > 0) {
            minutes = Integer.toString(min) + " "+ "minutes" + " ";
        }
        if (sec > 0) {
            secs = Integer.toString(sec) + " "+ "seconds" + " ";
        }

        return hours + minutes + secs;
    }

    /**
     * Helper method that returns application size for specified packageName
     *
     * @param packageName fully qualified name of the package to enumerate
     * @return size in bytes
     **/
    private long getApplicationSize(String packageName) throws KnoxContainerNotReadyException {
        long size = 0L;
        ApplicationPolicy ap = this.getApplicationPolicy();
        if (ap != null) {
            // Returns 0 when no policy is available.
            size = ap.getApplicationTotalSize(packageName);
        }

        return size;
    }

    /**
     * Helper method that returns app version for specified packageName
     *
     * @param packageName fully qualified name of the package to enumerate
     * @return version of the application if any is found or "Unknown" string
     **/
    private String getApplicationVersion(String packageName) throws KnoxContainerNotReadyException {
        String version = "Unknown";
        ApplicationPolicy ap = this.getApplicationPolicy();
        if (ap != null) {
            version = ap.getApplicationVersion(packageName);
        }
        return version;
    }

    /**
     * Helper method that returns the last time time user ran current package
     *
     * @param packageName fully qualified name of the package to enumerate
     * @return milliseconds
     **/
    private long getLastUsageTime(String packageName) throws KnoxContainerNotReadyException {
        ApplicationPolicy ap = this.getApplicationPolicy();

        // Built on the first call only: all usage records are fetched in one call, and later
        // lookups read the map. If no policy is available at that point, the map stays empty and
        // every package reads 0.
        if (null == this.usageByPackage) {
            this.usageByPackage = new HashMap<String, AppInfoLastUsage>();

            if (ap != null) {
                java.util.List<AppInfoLastUsage> list = ap.getAllAppLastUsage();
                for (AppInfoLastUsage u : list) {
                    this.usageByPackage.put(u.mPackageName, u);
                }
            }
        }

        AppInfoLastUsage usage = this.usageByPackage.get(packageName);
        return (usage != null) ? usage.mLastAppUsage : 0L;
    }

    /**
     * This class stores four independant flags for a particular app.  These
     * are used to determine which path we take when generating the XML.
     **/
    private static class AppCategoryFlags {
        /**
         * Set by a named blacklist entry; it makes the package Blocked whatever the whitelist
         * says.
         */
        private boolean cacheBlocked = false;
        private boolean dataBlocked = false;
        /**
         * Set by a whitelist entry; it only matters when the wildcard blacklist is set.
         */
        private boolean cacheAllowed = false;
        private boolean dataAllowed = false;
    }

    /**
     * Returns the package's flags, creating and storing them on first use, so repeated names share
     * one entry.
     */
    private static AppCategoryFlags getCategoryFlags(String appName, HashMap<String, AppCategoryFlags> apps) {
        AppCategoryFlags flags = apps.get(appName);
        if (flags == null) {
            flags = new AppCategoryFlags();
            apps.put(appName, flags);
        }

        return flags;
    }
}
