/*
 * Turns the key/value and key/list entries of a configuration file into calls on a set of
 * device-policy helper objects that the constructor builds once. load walks a fixed sequence of
 * keys in the inherited valueMap and listMap, turning strings such as "1", "Allow" or "Device"
 * into booleans or small integer codes before each call. apply does the same for the wipe/install
 * list only. The install mode read at the start of load is kept in installationBlocked and decides
 * whether the black list or the white list section runs later in the same call, so that order must
 * be kept. In the per-entry loops a malformed entry is logged and skipped, while an exception
 * anywhere else ends load early.
 */
package com.Android.Afaria.LG;

import android.content.Context;

import com.Android.Afaria.certificates.CertificatesAPI;
import com.Android.Afaria.certificates.PkcsCertificate;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.core.ConfigFileReader;
import com.Android.Afaria.enrollment.EnrollmentAPI;
import com.Android.Afaria.tools.DebugLogger;

import java.util.ArrayList;

/**
 * Gets its configuration lookups (valueMap, listMap, getValue, getList) from ConfigFileReader and
 * adds one helper per policy area, plus the install-mode flag that load both sets and reads.
 */
public class LgPolicyApplier extends ConfigFileReader
{
    /**
     * The same context is handed to every helper in the constructor and to the email and Exchange
     * account helpers that load creates per entry.
     */
    private Context context = null;
    /**
     * Starts as true, so a configuration without ApplicationInstallationMode leaves it true: load
     * then applies the white list and skips the black list.
     */
    private boolean installationBlocked = true;

    /**
     * passwordPolicy and restrictionPolicy are instances of two distinct classes whose names
     * differ only in letter case; passwordPolicy also receives the encryption, wipe and data
     * roaming calls.
     */
    private LGDevicePolicy            passwordPolicy    = null;
    private LgDevicePolicy            restrictionPolicy = null;
    /**
     * Receives every application-level call: install mode, per-app run and uninstall codes, black
     * and white list items, unknown-source and unsigned settings, and the wipe and install
     * operations from apply.
     */
    private LGPolicyManager           appPolicy         = null;
    private LgMdmAdapter              roamingPolicy     = null;
    private LgVpnManager              vpnPolicy         = null;
    /**
     * Used for credential reset, keystore initialization, certificate install and uninstall, and
     * for turning install result codes into text.
     */
    private LgCertificateManager      certificatePolicy = null;
    private LgLocationManager         locationPolicy    = null;


    /**
     * filePath goes to the superclass before any helper is made; all seven helpers are then
     * created eagerly with the same context, whether or not the configuration mentions their area.
     */
    public LgPolicyApplier(String filePath, Context context)
    {
        super(filePath);
        this.context = context;
        this.passwordPolicy     = new LGDevicePolicy(this.context);
        this.restrictionPolicy  = new LgDevicePolicy(this.context);
        this.appPolicy          = new LGPolicyManager(this.context);
        this.roamingPolicy      = new LgMdmAdapter(this.context);
        this.vpnPolicy          = new LgVpnManager(this.context);
        this.certificatePolicy  = new LgCertificateManager(this.context);
        this.locationPolicy     = new LgLocationManager(this.context);
    }

    /**
     * Accepts "enabled"/"yes"/"true" as true and "disabled"/"no"/"false" as false, all compared
     * case-insensitively, so "NO" gives false and "TRUE" gives true. Any other text, such as "1",
     * throws an Exception whose message carries the value; a null value throws
     * NullPointerException at the first comparison.
     */
    public static boolean parseBoolean (String value) throws Exception
    {
        if (value.equalsIgnoreCase("enabled") || value.equalsIgnoreCase("yes"))
            return true;
        else if (value.equalsIgnoreCase("disabled") || value.equalsIgnoreCase("no"))
            return false;
        else if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false"))
            return Boolean.parseBoolean(value);
        else
            throw new Exception("Cannot convert to boolean:" + value);
    }

    /**
     * Handles only the wipe/install list. Each entry has its own try block, so a short or bad
     * entry is logged and the next entry still runs; installationBlocked is neither read nor
     * changed here.
     */
    public void apply()
    {
        // Wipe Install Policy (wipeappdata, wipeappcache, wipeappdefault, installapp, uninstallapp)
        if (listMap.containsKey("LG.LGApplicationCategory.LGWipeInstallPolicy"))
        {
            // Each entry is expected as op,packageName,app.
            ArrayList<String> entries = getList("LG.LGApplicationCategory.LGWipeInstallPolicy");
            for (int index = 0; index < entries.size(); index++)
            {
                String entry = entries.get(index);
                try
                {
                    // The op field is not trimmed, so an entry such as " installapp,com.example"
                    // with a leading space matches no branch and is silently ignored.
                    String [] values = entry.split(",");
                    String op = values[0];
                    String packageName = values[1].trim();
                    // The third field is read only when the second is empty:
                    // "wipeappcache,,com.example" yields packageName "" and app "com.example".
                    // With a non-empty second field app is null and values[2] is never touched, so
                    // a two-field entry such as "installapp,com.example" does not throw. An entry
                    // "wipeappdata," splits to a single element (trailing empty strings are
                    // dropped), so values[1] throws and the entry is logged.
                    String app = packageName.length() != 0 ? null : values[2].trim();

                    // Ops are compared case-insensitively; an op matching none of the five
                    // branches does nothing and is not logged.
                    if (op.equalsIgnoreCase("wipeappdata"))
                    {
                        this.appPolicy.wipeAppData(app);
                    }
                    else if (op.equalsIgnoreCase("wipeappcache"))
                    {
                        this.appPolicy.wipeAppCache(app);
                    }
                    else if (op.equalsIgnoreCase("wipeappdefault"))
                    {
                        this.appPolicy.wipeAppDefault(app);
                    }
                    else if (op.equalsIgnoreCase("installapp"))
                    {
                        // installapp is the only operation that uses packageName rather than app.
                        this.appPolicy.installApp(packageName);
                    }
                    else if (op.equalsIgnoreCase("uninstallapp"))
                    {
                        this.appPolicy.uninstallApp(app);
                    }
                }
                catch (ArrayIndexOutOfBoundsException err)
                {
                    // Raised when an entry has fewer fields than it needs; only the message is
                    // logged and the loop moves on.
                    DebugLogger.logError("LG", "Exception: " + err.getMessage());
                }
                catch (Exception err)
                {
                    DebugLogger.logError("LG", "Exception: " + err.getMessage());
                }
            }
        }
    }

    
    
    /**
     * Applies every other policy section in a fixed order: install mode first, then the per-app
     * permissions, black or white list, restriction flags, password, security, certificates, wipe,
     * roaming, VPN, and the email and Exchange accounts. A section runs only when its key is
     * present, so absent keys leave the device setting untouched.
     */
    public void load()
    {
        // A single outer try wraps all sections. An exception outside the per-entry try blocks,
        // such as a NumberFormatException in the Bluetooth section or any exception from a VPN or
        // account helper, skips every section after it.
        try
        {
            // APPLICATION INSTALL RESTRICTION
            if (this.valueMap.containsKey("LG.LGApplicationCategory.ApplicationInstallationMode"))
            {
                String value = getValue("LG.LGApplicationCategory.ApplicationInstallationMode");
                // Any value other than "block" (case-insensitive), including an empty string,
                // counts as unblocked and allows installs.
                if (value.equalsIgnoreCase("block"))
                {
                    // The flag must be set here, before the list sections below read it in the
                    // same call.
                    this.installationBlocked = true;
                    appPolicy.setAllowInstallApp(false);
                }
                else
                {
                    this.installationBlocked = false;
                    appPolicy.setAllowInstallApp(true);
                }

                DebugLogger.logInfo("LG","ApplicationInstallationMode value: " + value);
            }

            // APPLICATION PERMISSIONS
            if (this.listMap.containsKey("LG.LGApplicationCategory.LGAppPermissionsPolicy"))
            {
                // Entries are expected as apkName,run,uninstall.
                ArrayList<String> entries = getList("LG.LGApplicationCategory.LGAppPermissionsPolicy");
                for (int index = 0; index < entries.size(); index++)
                {
                    String entry = entries.get(index);
                    try
                    {
                        String [] fields = entry.split(",");
                        String apkName = fields[0].trim();
                        // Only apkName is trimmed; run and uninstall are compared as written, so
                        // "com.x, Allow, Disallow" leaves both codes at 0 because " Allow" matches
                        // nothing.
                        String run = fields[1];
                        String uninstall = fields[2];
                        // Codes are 0 for "Default" or any unrecognised text, 1 for Allow and 2
                        // for Disallow. For example, "com.x,Disallow,Allow" gives allowRun 2 and
                        // allowUninstall 1.
                        int allowUninstall = 0;
                        int allowRun = 0;
                        if (!uninstall.equalsIgnoreCase("Default"))
                        {
                            if (uninstall.equalsIgnoreCase("Allow"))
                            {
                                allowUninstall = 1;
                            }
                            else if (uninstall.equalsIgnoreCase("Disallow"))
                            {
                                allowUninstall = 2;
                            }
                        }

                        if (!run.equalsIgnoreCase("Default"))
                        {
                            if (run.equalsIgnoreCase("Allow"))
                            {
                                allowRun = 1;
                            }
                            else if (run.equalsIgnoreCase("Disallow"))
                            {
                                allowRun = 2;
                            }
                        }

                        // Both setters are always called, even when a code is 0, so every listed
                        // package gets an explicit value for each.
                        appPolicy.setAllowUninstall(apkName, allowUninstall);
                        appPolicy.setAllowRun(apkName, allowRun);
                    }
                    catch (ArrayIndexOutOfBoundsException err)
                    {
                        DebugLogger.logError("LG", "Exception: " + err.getMessage());
                    }
                    catch (Exception err)
                    {
                        DebugLogger.logError("LG", "Exception: " + err.getMessage());
                    }
                }
            }

            // APPLICATION BLACK LIST
            if (this.listMap.containsKey("LG.LGApplicationCategory.LGBlackListPolicy") && !this.installationBlocked)
            {
                // Runs only when the install mode was read as something other than "block".
                // "add,com.x" puts com.x on the black list and "delete,com.x" takes it off; the op
                // is not trimmed, so other ops are ignored.
                ArrayList<String> entries = getList("LG.LGApplicationCategory.LGBlackListPolicy");

                for (int index = 0; index < entries.size(); index++)
                {
                    String entry = entries.get(index);
                    try
                    {
                        String [] fields = entry.split(",");
                        String op = fields[0];
                        String apkName = fields[1].trim();


                        if (op.equalsIgnoreCase("add"))
                        {
                            this.appPolicy.setBlackListItem(apkName, true);
                        }
                        else if (op.equalsIgnoreCase("delete"))
                        {
                            this.appPolicy.setBlackListItem(apkName, false);
                        }
                    }
                    catch (ArrayIndexOutOfBoundsException err)
                    {
                        DebugLogger.logError("LG", "Exception: " + err.getMessage());
                    }
                    catch (Exception err)
                    {
                        DebugLogger.logError("LG", "Exception: " + err.getMessage());
                    }
                }
            }

            // APPLICATION WHITE LIST (only applied if the installation was blocked earlier)
            if (this.listMap.containsKey("LG.LGApplicationCategory.LGWhiteListPolicy") && this.installationBlocked)
            {
                // Also runs when ApplicationInstallationMode is absent, because
                // installationBlocked keeps its initial true value.
                ArrayList<String> entries = getList("LG.LGApplicationCategory.LGWhiteListPolicy");

                for (int index = 0; index < entries.size(); index++)
                {
                    String entry = entries.get(index);
                    try
                    {
                        String [] fields = entry.split(",");
                        String op = fields[0];
                        String apkName = fields[1].trim();


                        if (op.equalsIgnoreCase("add"))
                        {
                            this.appPolicy.setWhiteListItem(apkName, true);
                        }
                        else if (op.equalsIgnoreCase("delete"))
                        {
                            this.appPolicy.setWhiteListItem(apkName, false);
                        }
                    }
                    catch (ArrayIndexOutOfBoundsException err)
                    {
                        DebugLogger.logError("LG", "Exception: " + err.getMessage());
                    }
                    catch (Exception err)
                    {
                        DebugLogger.logError("LG", "Exception: " + err.getMessage());
                    }
                }
            }


            // Allow Install application - LGRestrictionCategory
            if (this.valueMap.containsKey("LG.LGRestrictionCategory.AllowInstallApplication"))
            {
                // The comparison is exact, so "true" or " 1" give false. This call comes after the
                // install-mode block, so when both keys exist this value is the last one passed to
                // setAllowInstallApp, while installationBlocked is left as the install mode set
                // it.
                boolean allow = getValue("LG.LGRestrictionCategory.AllowInstallApplication").equals("1");
                DebugLogger.logInfo("LG","Allow install of applications: " + allow);
                appPolicy.setAllowInstallApp(allow);
            }

            // Bluetooth
            if (this.valueMap.containsKey("LG.LGBluetoothCategory.AllowBluetooth"))
            {
                String allow = getValue("LG.LGBluetoothCategory.AllowBluetooth");
                DebugLogger.logInfo("LG","Setting allow Bluetooth: " + allow);
                // The raw string is parsed as an int and passed on unchanged. A non-numeric value
                // throws NumberFormatException, which reaches the outer catch and ends load before
                // the GPS section and everything after it.
                restrictionPolicy.setAllowBluetooth(Integer.parseInt(allow));
            }

            // GPS
            if (this.valueMap.containsKey("LG.LGLocationCategory.AllowGPS"))
            {
                String value = getValue("LG.LGLocationCategory.AllowGPS");
                DebugLogger.logInfo("LG","Setting allow GPS: " + value);
                // As in each flag section below, only the exact string "1" means true; "0", "yes"
                // and "true" all give false.
                boolean allow = value.equals("1");
                locationPolicy.setAllowGpsLocation(allow);
            }

            // Wireless Locations
            if (this.valueMap.containsKey("LG.LGLocationCategory.AllowLocationByWireless"))
            {
                String value = getValue("LG.LGLocationCategory.AllowLocationByWireless");
                DebugLogger.logInfo("LG","Setting allow location by wireless: " + value);
                boolean allow = value.equals("1");
                locationPolicy.setAllowWirelessLocation(allow);
            }

            // Tethering
            if (this.valueMap.containsKey("LG.LGRestrictionCategory.AllowTethering"))
            {
                boolean allow = getValue("LG.LGRestrictionCategory.AllowTethering").equals("1");
                // Tethering is the only restriction flag that is applied without being logged.
                restrictionPolicy.setAllowTethering(allow);
            }

            // SD Card
            if (this.valueMap.containsKey("LG.LGRestrictionCategory.AllowSDCard"))
            {
                String value = getValue("LG.LGRestrictionCategory.AllowSDCard");
                DebugLogger.logInfo("LG","Setting allow SD card: " + value);
                boolean allow = value.equals("1");
                restrictionPolicy.setAllowExternalMemorySlot(allow);
            }

            // USB
            if (this.valueMap.containsKey("LG.LGRestrictionCategory.AllowUSB"))
            {
                String value = getValue("LG.LGRestrictionCategory.AllowUSB");
                DebugLogger.logInfo("LG","Setting allow USB: " + value);
                boolean allow = value.equals("1");
                restrictionPolicy.setAllowUsb(allow);
            }

            // Browser
            if (this.valueMap.containsKey("LG.LGRestrictionCategory.AllowBrowser"))
            {
                String value = getValue("LG.LGRestrictionCategory.AllowBrowser");
                DebugLogger.logInfo("LG","Setting allow browser: " + value);
                boolean allow = value.equals("1");
                restrictionPolicy.setAllowBrowser(allow);
            }

            // Screen Capture
            if (this.valueMap.containsKey("LG.LGRestrictionCategory.AllowScreenCapture"))
            {
                String value = getValue("LG.LGRestrictionCategory.AllowScreenCapture");
                DebugLogger.logInfo("LG","Setting allow screen capture: " + value);
                boolean allow = value.equals("1");
                restrictionPolicy.setAllowScreenCapture(allow);
            }

            // SMS
            if (this.valueMap.containsKey("LG.LGRestrictionCategory.AllowSendingSMS"))
            {
                String value = getValue("LG.LGRestrictionCategory.AllowSendingSMS");
                DebugLogger.logInfo("LG","Setting allow sending SMS: " + value);
                boolean allow = value.equals("1");
                restrictionPolicy.setAllowSendingSms(allow);
            }

            // Mobile Network
            if (this.valueMap.containsKey("LG.LGRestrictionCategory.AllowMobileNetwork"))
            {
                String value = getValue("LG.LGRestrictionCategory.AllowMobileNetwork");
                DebugLogger.logInfo("LG","Setting allow mobile network: " + value);
                boolean allow = value.equals("1");
                restrictionPolicy.setAllowMobileNetwork(allow);
            }

            // Remove Device Admin
            if (this.valueMap.containsKey("LG.LGRestrictionCategory.AllowRemoveDeviceAdmin"))
            {
                String value = getValue("LG.LGRestrictionCategory.AllowRemoveDeviceAdmin");
                DebugLogger.logInfo("LG","Allow remove device admin: " + value);
                boolean allow = value.equals("1");
                restrictionPolicy.setAllowRemoveDeviceAdmin(allow);
            }

            // Factory Reset
            if (this.valueMap.containsKey("LG.LGRestrictionCategory.AllowFactoryReset"))
            {
                String value = getValue("LG.LGRestrictionCategory.AllowFactoryReset");
                DebugLogger.logInfo("LG","Allow factory reset: " + value);
                boolean allow = value.equals("1");
                // The factory reset key is applied through setAllowWipeData.
                restrictionPolicy.setAllowWipeData(allow);
            }

            // WiFi
            if (this.valueMap.containsKey("LG.LGRestrictionCategory.AllowWifi"))
            {
                String value = getValue("LG.LGRestrictionCategory.AllowWifi");
                DebugLogger.logInfo("LG","Allow Wifi: " + value);
                boolean allow = value.equals("1");
                restrictionPolicy.setAllowWifi(allow);
            }           

            // POP/IMAP Email
            if (this.valueMap.containsKey("LG.LGRestrictionCategory.AllowPOPIMAPEmail"))
            {
                String value = getValue("LG.LGRestrictionCategory.AllowPOPIMAPEmail");
                DebugLogger.logInfo("LG","Allow POPIMAP Email: " + value);
                boolean allow = value.equals("1");
                restrictionPolicy.setAllowPOPIMAPEmail(allow);
            }

            // Allow installation of unknown applications (install unsigned / unknown source install)
            if (this.valueMap.containsKey("LG.LGRestrictionCategory.AllowUnknownSourceInstall"))
            {
                boolean allow = getValue("LG.LGRestrictionCategory.AllowUnknownSourceInstall").equals("1");
                DebugLogger.logInfo("LG","Allow unknown source install: " + allow);
                // Controls installs from unknown sources; the separate AllowUnknownSourceRun key
                // below controls running unsigned apps.
                appPolicy.setAllowUnknownSourceInstall(allow);
            }

            // Allow uninstallation of applications
            if (this.valueMap.containsKey("LG.LGRestrictionCategory.AllowUninstallApplication"))
            {
                boolean allow = getValue("LG.LGRestrictionCategory.AllowUninstallApplication").equals("1");
                DebugLogger.logInfo("LG","Allow uninstall of applications: " + allow);
                appPolicy.setAllowUninstallApp(allow);
            }

            // Allow running of unknown sources (run unsigned)
            if (this.valueMap.containsKey("LG.LGRestrictionCategory.AllowUnknownSourceRun"))
            {
                boolean allow = getValue("LG.LGRestrictionCategory.AllowUnknownSourceRun").equals("1");
                DebugLogger.logInfo("LG","Allow running of unsigned applications: " + allow);
                appPolicy.setAllowUnsignedApp(allow);
            }

            // Generate Password Recovery Key - LGPasswordCategory
            if (this.valueMap.containsKey("LG.LGPasswordCategory.GeneratePasswordRecoveryKey"))
            {
                String generate = getValue("LG.LGPasswordCategory.GeneratePasswordRecoveryKey");
                DebugLogger.logInfo("LG","Generate password recovery key: " + generate);
                // Stored as a client property under LG_GEN_TRP_FLAG rather than sent to a helper;
                // "1" stores true and any other value stores false.
                ClientProperties.setBoolean("LG_GEN_TRP_FLAG", generate.equals("1"));
            }

            // Allow simple password
            if (ClientProperties.getFlag("PasswordSecurity.EnableRequired", false))
            {
                // AllowSimplePassword is honoured only when the PasswordSecurity.EnableRequired
                // flag is true (false when missing). Otherwise the else branch ignores that key
                // and, if PasswordPolicySet is true, allows simple passwords again.
                if (this.valueMap.containsKey("LG.LGPasswordCategory.AllowSimplePassword"))
                {
                    String value = getValue("LG.LGPasswordCategory.AllowSimplePassword");
                    DebugLogger.logInfo("LG","Setting allow simple password: " + value);
                    boolean allow = value.equals("1");
                    passwordPolicy.setAllowSimplePassword(allow);
                }
            }
            else
            {
                // Reset password policy
                if (ClientProperties.getFlag("PasswordPolicySet", false))
                    passwordPolicy.setAllowSimplePassword(true);
            }
            
            // Enforce Password Change
            if (this.valueMap.containsKey("LG.LGPasswordCategory.EnforcePasswordChange"))
            {
                String value = getValue("LG.LGPasswordCategory.EnforcePasswordChange");
                DebugLogger.logInfo("LG","Setting enforce password change: " + value);
                boolean allow = value.equals("1");
                passwordPolicy.setEnforcePasswordChange(allow);
            }


            // ENCRYPTION
            if (this.listMap.containsKey("LG.LGSecurityPolicy.LGEncryption"))
            {
                // Acted on only when the list holds exactly one item; an empty list or two or more
                // items leave encryption untouched.
                ArrayList<String> items = getList("LG.LGSecurityPolicy.LGEncryption");

                // expecting only one element in the list
                if (items.size() == 1)
                {
                    String item = items.get(0);
                    DebugLogger.logInfo("LG","Encryption: " + item);

                    // "Disabled" gives 0, "Device" gives 1 and "None" gives 4, all
                    // case-insensitive; any other text stays 0, the same as "Disabled".
                    int encryptionMode = 0;
                    if (item.equalsIgnoreCase("Disabled"))
                        encryptionMode = 0;
                    else if (item.equalsIgnoreCase("Device"))
                        encryptionMode = 1;
                    else if (item.equalsIgnoreCase("None"))
                        encryptionMode = 4;

                    passwordPolicy.setEncryptionPolicy(encryptionMode);
                }
            }


            // RESET CREDENTIALS
            if (this.listMap.containsKey("LG.LGSecurityPolicy.LGResetCredentials"))
            {
                ArrayList<String> items = getList("LG.LGSecurityPolicy.LGResetCredentials");

                // expecting only one element in the list
                if (items.size() == 1)
                {
                    String item = items.get(0);
                    DebugLogger.logInfo("LG","Resetting certificate credentials: " + item);
                    // Only the exact string "1" triggers the reset; the entry is logged whatever
                    // its value.
                    if (item.equals("1"))
                        certificatePolicy.resetCredentials();
                }
            }

            // INITIALIZATION PASSWORD
            if (this.listMap.containsKey("LG.LGSecurityPolicy.LGInitializationPassword"))
            {
                ArrayList<String> items = getList("LG.LGSecurityPolicy.LGInitializationPassword");

                // expecting only one element in the list
                if (items.size() == 1)
                {
                    String item = items.get(0);
                    // The single list item is passed as the keystore password; the boolean result
                    // is only logged.
                    boolean rc = certificatePolicy.initialize(item);
                    DebugLogger.logInfo("LG","Initializing certificate keystore.  Result: " + rc);
                }
            }


            // CERTIFICATE INSTALL POLICY
            if (this.listMap.containsKey("LG.LGSecurityPolicy.LGCertificateInstallPolicy"))
            {
                // Each entry takes one of two forms: a "(SCEP)" alias, or an
                // ALIAS::CONTENTS::PASSWORD triple.
                ArrayList<String> entries = getList("LG.LGSecurityPolicy.LGCertificateInstallPolicy");
                for (int index = 0; index < entries.size(); index++)
                {
                    String entry = entries.get(index);
                    try
                    {
                        // The "(SCEP)" check comes first, so an entry holding both markers is
                        // treated as SCEP. An entry with neither marker is skipped without a log.
                        if (entry.contains( ("(SCEP)") ))
                        {
                            // replace removes every occurrence of the marker, so "corpCert(SCEP)"
                            // gives the alias "corpCert".
                            String alias = entry.replace(("(SCEP)"), "");

                            // When no certificate is found under that alias, nothing is installed
                            // and nothing is logged.
                            PkcsCertificate cert = CertificatesAPI.retrieveCertificate(alias, EnrollmentAPI.CertContext.Keychain);
                            if (cert != null)
                            {
                                // Installs the stored certificate bytes with the certificate's own
                                // password and an empty alias string.
                                int rc = certificatePolicy.installCertificateWithPassword(cert.getOriginalData(), cert.getPassword(), "");
                                certificatePolicy.getResultDescription(rc);
                            }
                        }
                        else if (entry.contains("::"))
                        {
                            // Expected format: ALIAS::PKCS-12 CONTENTS::PASSWORD
                            // Parse out the alias
                            String alias = entry.substring(0, entry.indexOf("::"));

                            // Parse out the pkcs12 contents and password
                            String contentsAndPassword = entry.substring(entry.indexOf("::") + 2);
                            // A second "::" is required; an entry with only one, such as
                            // "corp::data", is skipped without a log. For "corp::MIIC...::s3cret"
                            // the alias is "corp", the contents "MIIC..." and the password
                            // "s3cret". The password is everything after the second "::", so it
                            // may itself contain "::".
                            if (contentsAndPassword.contains("::"))
                            {
                                // The contents string is turned into bytes with String.getBytes,
                                // which uses the platform default charset; no decoding of the text
                                // happens here.
                                String contents = contentsAndPassword.substring(0, contentsAndPassword.indexOf("::"));
                                String password = contentsAndPassword.substring(contentsAndPassword.indexOf("::") + 2);
                                int rc = -1;

                                // An empty password, as in "corp::MIIC...::", takes the
                                // no-password install path.
                                if (password != null && password.length() != 0)
                                    rc = certificatePolicy.installCertificateWithPassword(contents.getBytes(), password, alias);
                                else
                                    rc = certificatePolicy.installCertificate(contents.getBytes(), alias);

                                // getResultDescription turns the integer result into text for the
                                // log; -1 remains only if neither install call returns.
                                DebugLogger.logInfo("LG","Installing certificate.  error: " + this.certificatePolicy.getResultDescription(rc));
                            }
                        }
                    }
                    catch (ArrayIndexOutOfBoundsException err)
                    {
                        DebugLogger.logError("LG", "Exception: " + err.getMessage());
                    }
                    catch (Exception err)
                    {
                        DebugLogger.logError("LG", "Exception: " + err.getMessage());
                    }
                }
            }


            // CERTIFICATE UNINSTALL
            if (this.listMap.containsKey("LG.LGSecurityPolicy.LGCertificateUnInstallPolicy"))
            {
                // Each entry is expected as "ALIAS," and only the first comma-separated field is
                // used.
                ArrayList<String> entries = getList("LG.LGSecurityPolicy.LGCertificateUnInstallPolicy");
                for (int index = 0; index < entries.size(); index++)
                {
                    String entry = entries.get(index);
                    try
                    {
                        // Format for a certificate will be:
                        // ALIAS,
                        String [] values = entry.split(",");
                        // rc stays false when the alias field is empty: ",x" splits to ["", "x"],
                        // so nothing is uninstalled and false is logged. A bare "," splits to an
                        // empty array, so values[0] throws and the entry is logged as an
                        // exception.
                        boolean rc = false;
                        if (values[0] != null && values[0].length() != 0)
                            rc = certificatePolicy.uninstallCertificate(values[0]); 
                        DebugLogger.logInfo("LG","Uninstalling certificate: " + values[0] + " result: " + rc);
                    }
                    catch (ArrayIndexOutOfBoundsException err)
                    {
                        DebugLogger.logError("LG", "Exception: " + err.getMessage());
                    }
                    catch (Exception err)
                    {
                        DebugLogger.logError("LG", "Exception: " + err.getMessage());
                    }
                }
            }

            // WIPE
            if (this.listMap.containsKey("LG.LGSecurityPolicy.LGWipe"))
            {
                // Acted on only when the list holds exactly one item.
                ArrayList<String> items = getList("LG.LGSecurityPolicy.LGWipe");
                if (items.size() == 1)
                {
                    String item = items.get(0);
                    DebugLogger.logInfo("LG","LG wipe: " + item);

                    // "0", "1" and "2" map to the same integers; any other text, such as "3",
                    // leaves 0. wipeData is called in every case, including with 0.
                    int wipeoption = 0;

                    if (item.equalsIgnoreCase("0"))
                        wipeoption = 0;
                    else if (item.equalsIgnoreCase("1"))
                        wipeoption = 1;
                    else if (item.equalsIgnoreCase("2"))
                        wipeoption = 2;

                    passwordPolicy.wipeData(wipeoption);
                }
            }

            // ROAMING POLICY
            // ManualSyncPolicy
            if (this.valueMap.containsKey("LG.LGRoamingPolicy.AllowManualSyncWhenRoaming"))
            {
                String value = getValue("LG.LGRoamingPolicy.AllowManualSyncWhenRoaming");
                DebugLogger.logInfo("LG","Allow manual sync when roaming: " + value);
                boolean syncWhenRoam = value.equals("1");
                roamingPolicy.setManualSyncWhenRoaming(!syncWhenRoam);
            }

            //DataRoamingPolicy
            if (this.valueMap.containsKey("LG.LGRoamingPolicy.AllowDataRoaming"))
            {
                String value = getValue("LG.LGRoamingPolicy.AllowDataRoaming");
                DebugLogger.logInfo("LG","Setting allow data roaming: " + value);
                boolean allow = value.equals("1");
                passwordPolicy.setAllowDataRoaming(allow);
            }


            // VPN POLICIES

            // PPTP VPN
            if (this.listMap.containsKey("LG.LGVPNCategory.LGPPTPVPN"))
            {
                // In each VPN section the whole raw entry string goes to the helper, and only the
                // index is logged, not the entry. These loops have no per-entry try, so an
                // exception from one entry stops the loop and the rest of load.
                ArrayList<String> items = getList("LG.LGVPNCategory.LGPPTPVPN");
                
                for (int index = 0; index < items.size(); index++)
                {
                    String item = items.get(index);
                    DebugLogger.logInfo("LG","PPTP entry " + index);
                    vpnPolicy.applyPptp(item);            
                }

            }

            // L2TP-IPSEC VPN
            if (this.listMap.containsKey("LG.LGVPNCategory.LGL2TPIPSECVPN"))
            {
                ArrayList<String> items = getList("LG.LGVPNCategory.LGL2TPIPSECVPN");
                
                for (int index = 0; index < items.size(); index++)
                {
                    String item = items.get(index);
                    DebugLogger.logInfo("LG","L2TP-IPSEC entry " + index);
                    vpnPolicy.applyL2tpIpsec(item);            
                }

            }

            // L2TP-IPSEC-PSK VPN
            if (this.listMap.containsKey("LG.LGVPNCategory.LGL2TPIPSECPSKVPN"))
            {
                ArrayList<String> items = getList("LG.LGVPNCategory.LGL2TPIPSECPSKVPN");
                
                for (int index = 0; index < items.size(); index++)
                {
                    String item = items.get(index);
                    DebugLogger.logInfo("LG","L2TP-IPSEC-PSK entry " + index);
                    vpnPolicy.applyL2tpIpsecPsk(item);            
                }

            }

            // IPSEC-CRT VPN
            if (this.listMap.containsKey("LG.LGVPNCategory.LGIPSECCRTVPN"))
            {
                ArrayList<String> items = getList("LG.LGVPNCategory.LGIPSECCRTVPN");
                
                for (int index = 0; index < items.size(); index++)
                {
                    String item = items.get(index);
                    DebugLogger.logInfo("LG","IPSEC-CRT entry " + index);
                    vpnPolicy.applyIpsecCrt(item);            
                }

            }

            // IPSEC-PSK VPN
            if (this.listMap.containsKey("LG.LGVPNCategory.LGIPSECPSKVPN"))
            {
                ArrayList<String> items = getList("LG.LGVPNCategory.LGIPSECPSKVPN");
                
                for (int index = 0; index < items.size(); index++)
                {
                    String item = items.get(index);
                    DebugLogger.logInfo("LG","IPSEC-PSK entry " + index);
                    vpnPolicy.applyIpsecPsk(item);            
                }
            }

            // IPSEC-EAP VPN
            if (this.listMap.containsKey("LG.LGVPNCategory.LGIPSECEAPVPN"))
            {
                ArrayList<String> items = getList("LG.LGVPNCategory.LGIPSECEAPVPN");
                
                for (int index = 0; index < items.size(); index++)
                {
                    String item = items.get(index);
                    DebugLogger.logInfo("LG","IPSEC-EAP entry " + index);
                    vpnPolicy.applyIpsecEap(item);            
                }
            }

            // IPSEC-HYBRID-RSA VPN
            if (this.listMap.containsKey("LG.LGVPNCategory.LGIPECHYBRIDRSAVPN"))
            {
                ArrayList<String> items = getList("LG.LGVPNCategory.LGIPECHYBRIDRSAVPN");
                
                for (int index = 0; index < items.size(); index++)
                {
                    String item = items.get(index);
                    DebugLogger.logInfo("LG","IPSEC-HYBRID-RSA entry " + index);
                    vpnPolicy.applyIpsecHybridRsa(item);            
                }

            }


            // POP/IMAP EMAIL POLICY
            if (this.listMap.containsKey("LG.LGEmailCategory.LGPOPPolicy"))
            {
                ArrayList<String> items = getList("LG.LGEmailCategory.LGPOPPolicy");
                
                for (int index = 0; index < items.size(); index++)
                {
                    String item = items.get(index);

                    // A new account helper is created for each entry, all with the same context,
                    // and receives the raw entry string. There is no per-entry try, so an
                    // exception here skips the remaining entries and the Exchange section.
                    LgEmailAccountHelper accountHelper = new LgEmailAccountHelper(this.context);
                    accountHelper.importAccountRecord(item);
                }
            }


            // USE A EXCHANGE POLICY
            if (this.listMap.containsKey("LG.LGExchangeCategory.LGExchangePolicy"))
            {
                ArrayList<String> items = getList("LG.LGExchangeCategory.LGExchangePolicy");
                
                for (int index = 0; index < items.size(); index++)
                {
                    String item = items.get(index);

                    // A new helper is created for each entry and given the raw entry string to add
                    // or update one account; an exception here ends load.
                    LGEasAccountHelper accountHelper = new LGEasAccountHelper(this.context);
                    accountHelper.addOrUpdateAccount(item);
                }
            }
        }
        catch (Exception err)
        {
            // Only the message is logged. Sections applied before the failure stay applied;
            // nothing is rolled back.
            DebugLogger.logError("LG", "Exception: " + err.getMessage());
        }
    }

}
