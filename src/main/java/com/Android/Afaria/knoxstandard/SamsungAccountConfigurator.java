/*
 * Configures device mail accounts through the device-policy APIs. createAccount adds an
 * exchangeApi account, optionally with a client certificate, and records it in the superclass
 * list. installEmailAccount parses comma-separated email records, and applyEmailAccount uses each
 * one to create, update in place, recreate or delete an email account. configure applies the
 * Bluetooth and WiFi allow lists it takes out of listMap, then the superclass work, then every
 * email record. Email accounts are mirrored in accounts2, a list of ProfileSettings keyed by uuid;
 * the constructor loads it and checks it against the device's account ids, and every change is
 * written back under storageKey.
 */
package com.Android.Afaria.knoxstandard;

import android.content.Context;
import android.os.Build;

import com.Android.Afaria.certificates.CertificatesAPI;
import com.Android.Afaria.certificates.PkcsCertificate;
import com.Android.Afaria.enrollment.EnrollmentAPI;
import com.Android.Afaria.security.AfariaAes.AesStore;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.SessionLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import unnamed.PayloadEncoder;

public class SamsungAccountConfigurator extends SamsungPolicyHandler
{

    /**
     * Adds an exchangeApi account on ICE_CREAM_SANDWICH and later; on older releases the whole
     * request goes to the superclass unchanged. certificateLocation selects the client certificate
     * source: a stored SCEP certificate, inline "::" data, or a file path. A missing or empty
     * location means no certificate. Success is the only case that records anything; a failed
     * account call only writes an error to SessionLog.
     */
    @Override
    protected void createAccount(String uuid,
                                 String server,
                                 String domain,
                                 String email,
                                 String user,
                                 String password,
                                 String accountName,
                                 boolean acceptAllSSLCertificates,
                                 boolean useSSL,
                                 String certificateLocation,
                                 String certificatePassword,
                                 int pastDays,
                                 int syncInterval,
                                 boolean alwaysVibrate,
                                 boolean silentVibrate,
                                 String signature,
                                 int peakSyncStart,
                                 int peakSyncEnd,
                                 int peakSyncDays,
                                 int randomDelayForCalendarSync,
                                 int peakSyncType,
                                 int offPeakSyncType,
                                 int offPeakSyncDays,
                                 boolean allowRoamingSync,
                                 int downloadAttachments,
                                 int offPeakSyncEnabled,
                                 boolean isDefault,
                                 int testConfigCode)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            // The stock email app is disabled only until an account call here succeeds. Once
            // exchangeInstalled is set, later calls on this instance skip the check.
            if (!exchangeInstalled && applicationPolicy.isInstalled("com.android.email"))
            {
                applicationPolicy.setAppDisabled("com.android.email");
            }

            byte[] certificateBytes = null;
            String certificatePasswordLocal = "";
            // certificateRequested is computed before null is replaced by "", so both null and ""
            // count as no certificate and take the plain call below.
            boolean certificateRequested = (certificateLocation != null && !certificateLocation.equals(""));
            if (certificateLocation == null)
            {
                certificateLocation = "";
            }
            // certificateName starts as the whole location and stays "" when no certificate is
            // given. Both account calls then pass null instead of certificate bytes.
            String certificateName = certificateLocation;
            // A location containing "(SCEP)" names a certificate already held in the Exchange
            // certificate context. The marker is stripped, and the stored certificate supplies
            // both the bytes and its own password.
            if (certificateLocation.contains("(SCEP)"))
            {
                certificateName = certificateLocation.replace("(SCEP)", "");
                PkcsCertificate pkcsCertificate = CertificatesAPI.retrieveCertificate(certificateName,
                        EnrollmentAPI.CertContext.Exchange);
                if (pkcsCertificate != null)
                {
                    certificateBytes = pkcsCertificate.getCertificateBytes();
                    certificatePasswordLocal = pkcsCertificate.getPassword();
                }
                else
                {
                    // certificateBytes stays null here, so the certificate branch below makes no
                    // account call and the general failure entry follows.
                    DebugLogger.logError("Samsung", "SCEP Request failed");
                }
            }
            else
            {
                // The caller's password is the default; an inline "::" value can override it.
                certificatePasswordLocal = certificatePassword;
                String encodedData = "";
                // The inline form is "label::data" or "label::data::password". Everything after
                // the first "::" becomes certificateName, and a second "::" splits off the
                // password. Example: "tag::DATA::pw" gives certificateName "DATA::pw", encodedData
                // "DATA" and password "pw".
                if (certificateLocation.contains("::"))
                {
                    certificateName = certificateLocation.substring(certificateLocation.indexOf("::") + 2);
                    encodedData = certificateName;

                    if (certificateName.contains("::"))
                    {
                        encodedData = certificateName.substring(0, certificateName.indexOf("::"));
                        certificatePasswordLocal = certificateName.substring(certificateName.indexOf("::") + 2);
                    }

                    try
                    {
                        // A decode error ends the whole call at once: no account is made, nothing
                        // goes to SessionLog, and the stock app may already have been disabled.
                        certificateBytes = PayloadEncoder.decode(encodedData);
                    }
                    catch (IOException e1)
                    {
                        DebugLogger.logInfo("Samsung", "Failed to decode certificate.");
                        return;
                    }
                }
                else
                {
                    // Any other location is read as a file path. An empty location also reaches
                    // this line, but certificateName stays "", so the bytes are not passed on.
                    certificateBytes = readFileBytes(certificateLocation);
                }
            }

            // -1 is the value treated as failure below. It also remains when a certificate was
            // requested but no bytes were obtained.
            long accountId = -1;
            if (certificateRequested)
            {
                if (certificateBytes != null)
                {
                    // The argument list matches the plain call below exactly: user is passed
                    // twice, and the fixed "12.0", false, "" and 0 values appear in both. Empty
                    // certificate name or password becomes null, so a change to one call must be
                    // copied to the other.
                    accountId = exchangeApi.addNewAccountExtended(accountName,
                            email,
                            user,
                            domain,
                            pastDays,
                            syncInterval,
                            isDefault,
                            user,
                            "12.0",
                            signature,
                            alwaysVibrate,
                            silentVibrate,
                            server,
                            useSSL,
                            false,
                            acceptAllSSLCertificates,
                            password,
                            "",
                            peakSyncStart,
                            peakSyncEnd,
                            peakSyncDays,
                            randomDelayForCalendarSync,
                            peakSyncType,
                            0,
                            offPeakSyncType,
                            offPeakSyncDays,
                            allowRoamingSync,
                            downloadAttachments,
                            offPeakSyncEnabled,
                            certificateName.equals("") ? null : certificateBytes,
                            certificatePasswordLocal.equals(
                                    "") ? null : certificatePasswordLocal);
                }
            }
            else
            {
                // Reached only when no certificate was asked for; certificateName is then "", so
                // the certificate argument is null.
                accountId = exchangeApi.addNewAccountExtended(accountName,
                        email,
                        user,
                        domain,
                        pastDays,
                        syncInterval,
                        isDefault,
                        user,
                        "12.0",
                        signature,
                        alwaysVibrate,
                        silentVibrate,
                        server,
                        useSSL,
                        false,
                        acceptAllSSLCertificates,
                        password,
                        "",
                        peakSyncStart,
                        peakSyncEnd,
                        peakSyncDays,
                        randomDelayForCalendarSync,
                        peakSyncType,
                        0,
                        offPeakSyncType,
                        offPeakSyncDays,
                        allowRoamingSync,
                        downloadAttachments,
                        offPeakSyncEnabled,
                        certificateName.equals("") ? null : certificateBytes,
                        certificatePasswordLocal.equals(
                                "") ? null : certificatePasswordLocal);
            }

            DebugLogger.logDebug("Samsung",
                    "SAFE Exchange add new account returned account id: " + accountId);

            // Any id other than -1 counts as success, and only then are the flag, broadcasts,
            // stored record and saved EAS info updated.
            if (accountId != -1)
            {
                exchangeInstalled = true;
                // The override below also sends the email accounts-changed broadcast after the
                // Exchange one.
                sendAccountsChangedBroadcast();
                // The record stores testConfigCode as text encrypted through AesStore. It joins
                // the superclass list accounts, which saveEasInfo then writes out in full.
                addAccount(new ApnRecordStore(uuid,
                        accountId,
                        domain,
                        user,
                        server,
                        email,
                        AesStore.getInstance().encryptString(Integer.toString(testConfigCode))));

                SamsungInfoFiles.saveEasInfo(accounts);
            }
            else
            {
                SessionLog.logError("Samsung exchange configuration failed.");
            }
        }
        else
        {
            // Older releases receive the caller's certificateLocation and certificatePassword as
            // given, with none of the parsing above applied.
            super.createAccount(uuid,
                    server,
                    domain,
                    email,
                    user,
                    password,
                    accountName,
                    acceptAllSSLCertificates,
                    useSSL,
                    certificateLocation,
                    certificatePassword,
                    pastDays,
                    syncInterval,
                    alwaysVibrate,
                    silentVibrate,
                    signature,
                    peakSyncStart,
                    peakSyncEnd,
                    peakSyncDays,
                    randomDelayForCalendarSync,
                    peakSyncType,
                    offPeakSyncType,
                    offPeakSyncDays,
                    allowRoamingSync,
                    downloadAttachments,
                    offPeakSyncEnabled,
                    isDefault,
                    testConfigCode);
        }
    }

    /**
     * Taken from policyManager in the constructor and used only to apply the Bluetooth and WiFi
     * allow lists.
     */
    private KnoxRestrictionPolicy restrictionPolicy2 = null;
    /**
     * Stays false until an exchangeApi account is added on this instance. While false, each
     * createAccount call disables com.android.email if it is installed.
     */
    private boolean exchangeInstalled = false;
    /**
     * The email-side counterpart: set after the first successful addNewAccount, and checked in
     * createEmailAccount before disabling com.android.email.
     */
    private boolean emailInstalled = false;
    /**
     * The email policy object used for every email create, settings change, id lookup, delete and
     * broadcast. It is set once in the constructor.
     */
    private final EmailAccountPolicy2 emailProvider;
    /**
     * Path from SamsungInfoFiles.getEmailInfoPath. accounts2 is saved there after changes, and the
     * file is deleted when reconciliation leaves the list empty.
     */
    private final String storageKey;
    /**
     * Holds the managed email profiles in memory; saveAccount keeps one entry per uuid. It is null
     * until loadEmailProfiles runs in the constructor, and each method that changes it saves it to
     * storageKey, except saveAccount.
     */
    private ArrayList<ProfileSettings> accounts2 = null;

    /**
     * The superclass constructor runs first so that policyManager is available.
     * loadEmailProfiles must come last: it uses emailProvider and storageKey to load the
     * stored email list and reconcile it with the device.
     */
    public SamsungAccountConfigurator(String enrollId, Context context, KnoxPolicyManager policyMgr)
    {
        super(enrollId, context, policyMgr);

        restrictionPolicy2 = policyManager.getRestrictionPolicy();
        emailProvider = policyManager.getEmailAccountPolicy();
        storageKey = SamsungInfoFiles.getEmailInfoPath();
        loadEmailProfiles();
    }

    @Override
    public void sendAccountsChangedBroadcast()
    {
        // A failure of the broadcast is only logged, so this call never fails because of it.
        super.sendAccountsChangedBroadcast();
        try
        {
            emailProvider.sendAccountsChangedBroadcast();
        }
        catch (Exception e)
        {
            DebugLogger.logError("Samsung",
                    "Failed to send AccountsChagned broadcast. Exception: " + e.getMessage());
        }
    }

    @Override
    public void configure()
    {
        // Bluetooth and WiFi keys are removed from listMap here, before super.configure
        // runs. Email accounts are applied last, after the superclass work.
        applyBluetoothAndWifiState();
        super.configure();
        applyEmailAccounts();
    }

    /**
     * Picks one outcome for a record's uuid: create, update, recreate, delete, or nothing. The
     * uuid and all eight server fields must be non-empty even for a delete, because the
     * empty-address check comes after that validation.
     */
    public void applyEmailAccount(String accountID,
                           String emailAddress,
                           String inComingProtocol,
                           String inComingServerAddress,
                           int inComingServerPort,
                           String inComingServerLogin,
                           String inComingServerPassword,
                           String outGoingProtocol,
                           String outGoingServerAddress,
                           int outGoingServerPort,
                           String outGoingServerLogin,
                           String outGoingServerPassword,
                           boolean outGoingServerUseSSL,
                           boolean outGoingServerUseTLS,
                           boolean outGoingServerAcceptAllCertificates,
                           boolean inComingServerUseSSL,
                           boolean inComingServerUseTLS,
                           boolean inComingServerAcceptAllCertificates,
                           String signature,
                           boolean notifyEnabled,
                           String accountName,
                           int syncInterval,
                           String inComingServerPathPrefix,
                           String outGoingServerPathPrefix,
                           boolean setAsDefault,
                           String senderName,
                           String vibrateMode,
                           int settingsHash)
    {
        if (!isNotEmpty(accountID))
        {
            SessionLog.logError("Email account UUID invalid. Email account not installed.");
            return;
        }
        if (!isNotEmpty(inComingProtocol)
                || !isNotEmpty(inComingServerAddress)
                || !isNotEmpty(inComingServerLogin)
                || !isNotEmpty(inComingServerPassword)
                || !isNotEmpty(outGoingProtocol)
                || !isNotEmpty(outGoingServerAddress)
                || !isNotEmpty(outGoingServerLogin)
                || !isNotEmpty(outGoingServerPassword))
        {
            SessionLog.logError("Email account required fields incomplete. Email account not installed.");
            return;
        }

        // Profiles are searched and stored under the normalized uuid, so records whose uuids
        // differ only in ways normalizeUuid removes reach the same profile.
        accountID = normalizeUuid(accountID);

        // an empty email address removes the account
        if (!isNotEmpty(emailAddress))
        {
            // For an unknown uuid, deleteAccountByUuid logs an exception and changes nothing.
            deleteAccountByUuid(accountID);
            return;
        }

        ProfileSettings profile = null;
        profile = findProfile(accountID);

        // The device lookup uses the new record's key, incoming address and protocol, not the
        // values stored in the profile.
        String lookupKey = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            ? emailAddress : inComingServerLogin;
        // With no stored profile, the id is -1 without asking the device, so an unknown uuid is
        // always created. A known uuid whose device account is gone is also created again, and
        // saveAccount then replaces its old entry.
        long accountId = (profile != null) ? lookupEmailAccountId(lookupKey,
                inComingServerAddress,
                inComingProtocol) : -1;
        if (accountId == -1)
        {
            createEmailAccount(accountID,
                    emailAddress,
                    inComingProtocol,
                    inComingServerAddress,
                    inComingServerPort,
                    inComingServerLogin,
                    inComingServerPassword,
                    outGoingProtocol,
                    outGoingServerAddress,
                    outGoingServerPort,
                    outGoingServerLogin,
                    outGoingServerPassword,
                    outGoingServerUseSSL,
                    outGoingServerUseTLS,
                    outGoingServerAcceptAllCertificates,
                    inComingServerUseSSL,
                    inComingServerUseTLS,
                    inComingServerAcceptAllCertificates,
                    signature,
                    notifyEnabled,
                    accountName,
                    syncInterval,
                    inComingServerPathPrefix,
                    outGoingServerPathPrefix,
                    setAsDefault,
                    senderName,
                    vibrateMode,
                    settingsHash);
        }
        else
        {
            // differsFrom decides whether anything changed. When it reports no change, nothing is
            // sent to the device and the stored profile is not rewritten.
            if (profile.differsFrom(emailAddress,
                        inComingProtocol,
                        inComingServerAddress,
                        inComingServerPort,
                        inComingServerLogin,
                        inComingServerPassword,
                        outGoingProtocol,
                        outGoingServerAddress,
                        outGoingServerPort,
                        outGoingServerLogin,
                        outGoingServerPassword,
                        outGoingServerUseSSL,
                        outGoingServerUseTLS,
                        outGoingServerAcceptAllCertificates,
                        inComingServerUseSSL,
                        inComingServerUseTLS,
                        inComingServerAcceptAllCertificates,
                        signature,
                        notifyEnabled,
                        accountName,
                        syncInterval,
                        inComingServerPathPrefix,
                        outGoingServerPathPrefix,
                        setAsDefault,
                        senderName,
                        vibrateMode,
                        settingsHash))
            {
                updateAccount(profile,
                        emailAddress,
                        inComingProtocol,
                        inComingServerAddress,
                        inComingServerPort,
                        inComingServerLogin,
                        inComingServerPassword,
                        outGoingProtocol,
                        outGoingServerAddress,
                        outGoingServerPort,
                        outGoingServerLogin,
                        outGoingServerPassword,
                        outGoingServerUseSSL,
                        outGoingServerUseTLS,
                        outGoingServerAcceptAllCertificates,
                        inComingServerUseSSL,
                        inComingServerUseTLS,
                        inComingServerAcceptAllCertificates,
                        signature,
                        notifyEnabled,
                        accountName,
                        syncInterval,
                        inComingServerPathPrefix,
                        outGoingServerPathPrefix,
                        setAsDefault,
                        senderName,
                        vibrateMode,
                        settingsHash);
            }
        }
    }

    /**
     * Turns one comma-separated record into applyEmailAccount arguments. Fields 0 to 11 are uuid,
     * email address, then protocol, address, port, login and password for incoming and then
     * outgoing. Fields 12 to 23 are the optional settings read below.
     */
    public void installEmailAccount(String accountData)
    {
        // comma-separated email account record
        String parse[] = accountData.trim().split(",", -1);
        String uuid;
        String emailAddress;
        String inComingProtocol;
        String inComingServerAddress;
        int inComingServerPort;
        String inComingServerLogin;
        String inComingServerPassword;
        String outGoingProtocol;
        String outGoingServerAddress;
        int outGoingServerPort;
        String outGoingServerLogin;
        String outGoingServerPassword;
        String accountName;
        int syncInterval;
        String inComingServerPathPrefix;
        boolean inComingServerUseSSL;
        String outGoingServerPathPrefix;
        boolean outGoingServerUseSSL;
        boolean setAsDefault;
        String senderName;
        String signature;
        boolean inComingServerAcceptAllCertificates;
        boolean outGoingServerAcceptAllCertificates;
        String vibrateMode;
        int hashCode;
        // Fewer than 24 fields, or a port or sync interval that is not an integer, throws inside
        // this block. The record is then logged as incomplete and dropped without touching any
        // account.
        try
        {
            uuid = parse[0];
            emailAddress = parse[1];
            // Lower-casing with Locale.US makes protocols that differ only in case produce the
            // same value and hash, whatever the device locale.
            inComingProtocol = parse[2].toLowerCase(Locale.US);
            inComingServerAddress = parse[3];
            inComingServerPort = Integer.parseInt(parse[4]);
            inComingServerLogin = parse[5];
            inComingServerPassword = parse[6];
            outGoingProtocol = parse[7].toLowerCase(Locale.US);
            outGoingServerAddress = parse[8];
            outGoingServerPort = Integer.parseInt(parse[9]);
            outGoingServerLogin = parse[10];
            outGoingServerPassword = parse[11];
            // An empty account name falls back to the email address. An empty sync interval
            // becomes -1 rather than a parse error.
            if (parse[12].length() == 0)
            {
                accountName = emailAddress;
            }
            else
            {
                accountName = parse[12];
            }
            if (parse[13].length() == 0)
            {
                syncInterval = -1;
            }
            else
            {
                syncInterval = Integer.parseInt(parse[13]);
            }
            inComingServerPathPrefix = parse[14];
            // For the yes/no fields, "YES" in any case is true; empty or any other text is false.
            inComingServerUseSSL = (parse[15].length() == 0) ? false : parse[15].equalsIgnoreCase("YES");
            outGoingServerPathPrefix = parse[16];
            outGoingServerUseSSL = (parse[17].length() == 0) ? false : parse[17].equalsIgnoreCase("YES");
            setAsDefault = (parse[18].length() == 0) ? false : parse[18].equalsIgnoreCase("YES");
            senderName = parse[19];
            signature = parse[20];
            inComingServerAcceptAllCertificates = (parse[21].length() == 0) ? false
                    : parse[21].equalsIgnoreCase("YES");
            outGoingServerAcceptAllCertificates = (parse[22].length() == 0) ? false
                    : parse[22].equalsIgnoreCase("YES");
            vibrateMode = parse[23];
            // The hash covers exactly the settings that saveAccountSettings can change in place.
            // The email address, server addresses and logins are left out because updateAccount
            // recreates the account when any of those change. Example: a new signature alone
            // changes the hash, so the settings are pushed; a new incoming login leaves the hash
            // as it was but causes recreation.
            hashCode = (inComingProtocol + inComingServerPort + inComingServerPassword + outGoingProtocol
                    + outGoingServerPort + outGoingServerPassword + accountName + syncInterval
                    + inComingServerPathPrefix + inComingServerUseSSL + outGoingServerPathPrefix
                    + outGoingServerUseSSL + setAsDefault + senderName + signature
                    + inComingServerAcceptAllCertificates + outGoingServerAcceptAllCertificates + vibrateMode
                    + "falsefalsetrue").hashCode();
        }
        catch (Exception e)
        {
            SessionLog.logError("Email account information incomplete. Email account not installed.");
            return;
        }
        // Every record passes false for both TLS flags and true for notifyEnabled. The
        // "falsefalsetrue" suffix in the hash equals those three values concatenated in that
        // order.
        applyEmailAccount(uuid,
                emailAddress,
                inComingProtocol,
                inComingServerAddress,
                inComingServerPort,
                inComingServerLogin,
                inComingServerPassword,
                outGoingProtocol,
                outGoingServerAddress,
                outGoingServerPort,
                outGoingServerLogin,
                outGoingServerPassword,
                outGoingServerUseSSL,
                false,
                outGoingServerAcceptAllCertificates,
                inComingServerUseSSL,
                false,
                inComingServerAcceptAllCertificates,
                signature,
                true,
                accountName,
                syncInterval,
                inComingServerPathPrefix,
                outGoingServerPathPrefix,
                setAsDefault,
                senderName,
                vibrateMode,
                hashCode);
    }

    /**
     * Handles the Bluetooth and WiFi allow keys. The SamsungMiscPolicy key wins when both are
     * present, and only that key is removed, so the SamsungRestrictionPolicy key stays in
     * listMap. Below ICE_CREAM_SANDWICH neither key is removed.
     */
    private void applyBluetoothAndWifiState()
    {
        if (listMap.containsKey("Samsung.SamsungMiscPolicy.BluetoothState")
                || listMap.containsKey("Samsung.SamsungRestrictionPolicy.BluetoothState"))
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            {
                ArrayList<String> allowBTList = null;
                if (listMap.containsKey("Samsung.SamsungMiscPolicy.BluetoothState"))
                {
                    allowBTList = getList("Samsung.SamsungMiscPolicy.BluetoothState");
                    listMap.remove("Samsung.SamsungMiscPolicy.BluetoothState");
                }
                else
                {
                    allowBTList = getList("Samsung.SamsungRestrictionPolicy.BluetoothState");
                    listMap.remove("Samsung.SamsungRestrictionPolicy.BluetoothState");
                }

                // Each value is applied in list order, so the last one decides the final state.
                // "1" allows and any other value disallows; for example ["0","1"] ends allowed. An
                // empty list changes nothing, but its key has still been removed.
                for (int i = 0; i < allowBTList.size(); i++)
                {
                    String btStatus = allowBTList.get(i);

                    boolean newState = btStatus.equals("1") ? true : false;
                    restrictionPolicy2.allowBluetooth(newState);
                    DebugLogger.logDebug("Samsung", "Allow Bluetooth: " + btStatus);
                }
            }
        }
        if (listMap.containsKey("Samsung.SamsungMiscPolicy.WiFiState")
                || listMap.containsKey("Samsung.SamsungRestrictionPolicy.WiFiState"))
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            {
                ArrayList<String> allowWifiList = null;
                if (listMap.containsKey("Samsung.SamsungMiscPolicy.WiFiState"))
                {
                    allowWifiList = getList("Samsung.SamsungMiscPolicy.WiFiState");
                    listMap.remove("Samsung.SamsungMiscPolicy.WiFiState");
                }
                else
                {
                    allowWifiList = getList("Samsung.SamsungRestrictionPolicy.WiFiState");
                    listMap.remove("Samsung.SamsungRestrictionPolicy.WiFiState");
                }

                // Same rule as Bluetooth: each value is applied in turn, the last one wins, and
                // only "1" allows WiFi.
                for (int i = 0; i < allowWifiList.size(); i++)
                {
                    String wifiStatus = allowWifiList.get(i);

                    boolean newState = wifiStatus.equals("1") ? true : false;
                    restrictionPolicy2.allowWiFi(newState);
                    DebugLogger.logDebug("Samsung", "Allow WiFi: " + wifiStatus);
                }
            }
        }
    }

    private void applyEmailAccounts()
    {
        // Applies each email record in turn through installEmailAccount.
        if (listMap.containsKey("Samsung.SamsungEmailAccountPolicy.SamsungEmail"))
        {
            // When an ExchangeAccountPolicy key is also present, the thread waits one second
            // before adding email accounts. An interrupt only ends the wait early.
            if (listMap.containsKey("Samsung.SamsungExchangeAccountPolicy.ExchangeAccountPolicy"))
            {
                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                }
            }
            ArrayList<String> emList = getList("Samsung.SamsungEmailAccountPolicy.SamsungEmail");
            for (int i = 0; i < emList.size(); i++)
            {
                // Records are applied one by one. A malformed record is logged and dropped inside
                // installEmailAccount, and the loop goes on to the next.
                installEmailAccount(emList.get(i));
            }
        }
    }

    /**
     * Brings a known profile in line with a changed record. A change to an identity field
     * recreates the account; a changed settings hash pushes the settings in place. Unless the
     * account was recreated, the profile is then replaced and the list saved.
     */
    private void updateAccount(ProfileSettings profile,
                               String emailAddress,
                               String inComingProtocol,
                               String inComingServerAddress,
                               int inComingServerPort,
                               String inComingServerLogin,
                               String inComingServerPassword,
                               String outGoingProtocol,
                               String outGoingServerAddress,
                               int outGoingServerPort,
                               String outGoingServerLogin,
                               String outGoingServerPassword,
                               boolean outGoingServerUseSSL,
                               boolean outGoingServerUseTLS,
                               boolean outGoingServerAcceptAllCertificates,
                               boolean inComingServerUseSSL,
                               boolean inComingServerUseTLS,
                               boolean inComingServerAcceptAllCertificates,
                               String signature,
                               boolean notifyEnabled,
                               String accountName,
                               int syncInterval,
                               String inComingServerPathPrefix,
                               String outGoingServerPathPrefix,
                               boolean setAsDefault,
                               String senderName,
                               String vibrateMode,
                               int settingsHash)
    {
        // The timestamp field holds the device account id for this profile;
        // reconcileEmailProfiles stores the device's id into it.
        long existingAccountId = profile.getTimestamp();
        // The identity checks pair stored fields with new values: name with email address, address
        // with incoming server, path with incoming login, host with outgoing server, and mode with
        // outgoing login. Any mismatch means recreation.
        boolean newRequired = false;

        // check to see if anything has changed that would require a new
        // account id
        if (!profile.getName().equals(emailAddress)
                || !profile.getAddress().equals(inComingServerAddress)
                || !profile.getPath().equals(inComingServerLogin)
                || !profile.getHost().equals(outGoingServerAddress)
                || !profile.getMode().equals(outGoingServerLogin))
        {
            newRequired = true;
        }
        if (newRequired == true)
        {
            // The delete comes first so that removeAccount drops the old entry, and
            // createEmailAccount then adds a new one under the same uuid. If creation returns -1,
            // that uuid is left with neither a profile nor a device account.
            deleteAccountByUuid(profile.getId());
            createEmailAccount(profile.getId(),
                    emailAddress,
                    inComingProtocol,
                    inComingServerAddress,
                    inComingServerPort,
                    inComingServerLogin,
                    inComingServerPassword,
                    outGoingProtocol,
                    outGoingServerAddress,
                    outGoingServerPort,
                    outGoingServerLogin,
                    outGoingServerPassword,
                    outGoingServerUseSSL,
                    outGoingServerUseTLS,
                    outGoingServerAcceptAllCertificates,
                    inComingServerUseSSL,
                    inComingServerUseTLS,
                    inComingServerAcceptAllCertificates,
                    signature,
                    notifyEnabled,
                    accountName,
                    syncInterval,
                    inComingServerPathPrefix,
                    outGoingServerPathPrefix,
                    setAsDefault,
                    senderName,
                    vibrateMode,
                    settingsHash);
            return;
        }

        // Settings are pushed only when the new hash text differs from the stored secret. Example:
        // a stored secret "123" and a settingsHash of 123 skip the push.
        String pass = Integer.toString(settingsHash);
        if (!pass.equals(profile.getSecret()))
        {
            saveAccountSettings(existingAccountId,
                    inComingProtocol,
                    inComingServerPort,
                    inComingServerPassword,
                    outGoingProtocol,
                    outGoingServerPort,
                    outGoingServerPassword,
                    accountName,
                    syncInterval,
                    inComingServerPathPrefix,
                    inComingServerUseSSL,
                    outGoingServerPathPrefix,
                    outGoingServerUseSSL,
                    setAsDefault,
                    senderName,
                    signature,
                    inComingServerAcceptAllCertificates,
                    outGoingServerAcceptAllCertificates,
                    vibrateMode);
        }

        // The replacement keeps the uuid and existingAccountId and stores the new hash text as its
        // secret. This happens even when the push above was skipped.
        ProfileSettings newProfile = new ProfileSettings(profile.getId(),
                existingAccountId,
                emailAddress,
                inComingProtocol,
                inComingServerAddress,
                inComingServerPort,
                inComingServerLogin,
                inComingServerPassword,
                outGoingProtocol,
                outGoingServerAddress,
                outGoingServerPort,
                outGoingServerLogin,
                outGoingServerPassword,
                outGoingServerUseSSL,
                outGoingServerUseTLS,
                outGoingServerAcceptAllCertificates,
                inComingServerUseSSL,
                inComingServerUseTLS,
                inComingServerAcceptAllCertificates,
                signature,
                notifyEnabled,
                accountName,
                syncInterval,
                inComingServerPathPrefix,
                outGoingServerPathPrefix,
                setAsDefault,
                senderName,
                vibrateMode,
                pass,
                false);
        // Removing and re-adding moves this profile to the end of accounts2. The whole list is
        // then written to storageKey.
        accounts2.remove(profile);
        accounts2.add(newProfile);
        SamsungInfoFiles.saveEmailInfo(accounts2, storageKey);
    }

    /**
     * Writes every editable setting to the existing device account, one call per setting. Only the
     * result of the final silent-vibrate call is returned, and updateAccount does not use it. A
     * false setAsDefault leaves the current default account alone.
     */
    private boolean saveAccountSettings(long accountId,
                                        String inComingProtocol,
                                        int inComingServerPort,
                                        String inComingServerPassword,
                                        String outGoingProtocol,
                                        int outGoingServerPort,
                                        String outGoingServerPassword,
                                        String accountName,
                                        int syncInterval,
                                        String inComingServerPathPrefix,
                                        boolean inComingServerUseSSL,
                                        String outGoingServerPathPrefix,
                                        boolean outGoingServerUseSSL,
                                        boolean setAsDefault,
                                        String senderName,
                                        String signature,
                                        boolean inComingServerAcceptAllCertificates,
                                        boolean outGoingServerAcceptAllCertificates,
                                        String vibrateMode)
    {
        emailProvider.setInComingProtocol(inComingProtocol, accountId);
        emailProvider.setInComingServerPort(inComingServerPort, accountId);
        emailProvider.setInComingServerPassword(inComingServerPassword, accountId);

        emailProvider.setOutGoingProtocol(outGoingProtocol, accountId);
        emailProvider.setOutGoingServerPort(outGoingServerPort, accountId);
        emailProvider.setOutGoingServerPassword(outGoingServerPassword, accountId);

        emailProvider.setAccountName(accountName, accountId);
        emailProvider.setSyncInterval(syncInterval, accountId);
        emailProvider.setInComingServerPathPrefix(inComingServerPathPrefix, accountId);
        emailProvider.setInComingServerSSL(inComingServerUseSSL, accountId);

        emailProvider.setOutGoingServerPathPrefix(outGoingServerPathPrefix, accountId);
        emailProvider.setOutGoingServerSSL(outGoingServerUseSSL, accountId);
        if (setAsDefault)
        {
            emailProvider.setAsDefaultAccount(accountId);
        }

        emailProvider.setSenderName(senderName, accountId);
        emailProvider.setSignature(signature, accountId);
        emailProvider.setInComingServerAcceptAllCertificates(inComingServerAcceptAllCertificates, accountId);
        emailProvider.setOutGoingServerAcceptAllCertificates(outGoingServerAcceptAllCertificates, accountId);

        // unknown modes vibrate always
        boolean alwaysVibrate = true;
        boolean silentVibrate = false;
        // Matching is exact and case-sensitive: "always" gives always on and silent off, "silent"
        // gives always off and silent on, and "never" turns both off.
        if (vibrateMode.equals("always"))
        {
            alwaysVibrate = true;
        }
        else if (vibrateMode.equals("silent"))
        {
            alwaysVibrate = false;
            silentVibrate = true;
        }
        else if (vibrateMode.equals("never"))
        {
            alwaysVibrate = false;
        }
        emailProvider.setAlwaysVibrateOnEmailNotification(alwaysVibrate, accountId);

        return emailProvider.setSilentVibrateOnEmailNotification(silentVibrate, accountId);
    }

    /**
     * Replaces the first profile with the same uuid, or appends when there is none. The list is
     * changed in memory only, so callers must save accounts2 themselves.
     */
    protected void saveAccount(ProfileSettings newProfile)
    {
        boolean found = false;
        for (int i = 0; i < accounts2.size(); i++)
        {
            ProfileSettings profile = accounts2.get(i);
            if (profile.getId().equals(newProfile.getId()))
            {
                found = true;
                accounts2.set(i, newProfile);
                break;
            }
        }
        if (!found)
        {
            accounts2.add(newProfile);
        }
    }

    /**
     * Returns -1 when there is no email policy object, which callers treat the same as no matching
     * account.
     */
    private long lookupEmailAccountId(String lookupKey, String serverAddress, String protocol)
    {
        long id = -1;
        if (emailProvider != null)
        {
            id = emailProvider.getAccountId(lookupKey, serverAddress, protocol);
        }
        return id;
    }

    /**
     * Adds a new email account on ICE_CREAM_SANDWICH and later. On older releases it does nothing:
     * no account, no profile and no log, so updateAccount's delete-then-create leaves the uuid
     * removed there.
     */
    private void createEmailAccount(String uuid,
                                    String emailAddress,
                                    String inComingProtocol,
                                    String inComingServerAddress,
                                    int inComingServerPort,
                                    String inComingServerLogin,
                                    String inComingServerPassword,
                                    String outGoingProtocol,
                                    String outGoingServerAddress,
                                    int outGoingServerPort,
                                    String outGoingServerLogin,
                                    String outGoingServerPassword,
                                    boolean outGoingServerUseSSL,
                                    boolean outGoingServerUseTLS,
                                    boolean outGoingServerAcceptAllCertificates,
                                    boolean inComingServerUseSSL,
                                    boolean inComingServerUseTLS,
                                    boolean inComingServerAcceptAllCertificates,
                                    String signature,
                                    boolean notifyEnabled,
                                    String accountName,
                                    int syncInterval,
                                    String inComingServerPathPrefix,
                                    String outGoingServerPathPrefix,
                                    boolean setAsDefault,
                                    String senderName,
                                    String vibrateMode,
                                    int settingsHash)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            // com.android.email is disabled only while no email account has been added on this
            // instance.
            if (!emailInstalled && applicationPolicy.isInstalled("com.android.email"))
            {
                applicationPolicy.setAppDisabled("com.android.email");
            }

            // The hash is stored as the profile's secret so that updateAccount can tell later
            // whether the settings changed.
            String pass = Integer.toString(settingsHash);
            long id = emailProvider.addNewAccount(emailAddress,
                    inComingProtocol,
                    inComingServerAddress,
                    inComingServerPort,
                    inComingServerLogin,
                    inComingServerPassword,
                    outGoingProtocol,
                    outGoingServerAddress,
                    outGoingServerPort,
                    outGoingServerLogin,
                    outGoingServerPassword,
                    outGoingServerUseSSL,
                    outGoingServerUseTLS,
                    outGoingServerAcceptAllCertificates,
                    inComingServerUseSSL,
                    inComingServerUseTLS,
                    inComingServerAcceptAllCertificates,
                    signature,
                    notifyEnabled);
            DebugLogger.logDebug("Samsung",
                    "SAFE Email add new account returned account id: " + id);
            // When the device returns -1, nothing is stored; only the debug line above records the
            // failure.
            if (id != -1)
            {
                emailInstalled = true;
                ProfileSettings newProfile = new ProfileSettings(uuid,
                        id,
                        emailAddress,
                        inComingProtocol,
                        inComingServerAddress,
                        inComingServerPort,
                        inComingServerLogin,
                        inComingServerPassword,
                        outGoingProtocol,
                        outGoingServerAddress,
                        outGoingServerPort,
                        outGoingServerLogin,
                        outGoingServerPassword,
                        outGoingServerUseSSL,
                        outGoingServerUseTLS,
                        outGoingServerAcceptAllCertificates,
                        inComingServerUseSSL,
                        inComingServerUseTLS,
                        inComingServerAcceptAllCertificates,
                        signature,
                        notifyEnabled,
                        accountName,
                        syncInterval,
                        inComingServerPathPrefix,
                        outGoingServerPathPrefix,
                        setAsDefault,
                        senderName,
                        vibrateMode,
                        pass,
                        false);
                // Because saveAccount replaces any entry with the same uuid, a reinstalled account
                // keeps a single profile. The list is then saved, and the email accounts-changed
                // broadcast is sent.
                saveAccount(newProfile);
                SamsungInfoFiles.saveEmailInfo(accounts2, storageKey);
                emailProvider.sendAccountsChangedBroadcast();
            }
        }
    }

    /**
     * Deletes the device account for a uuid, then drops its profile and saves the list. For an
     * unknown uuid, findProfile returns null and the next call throws; the catch below logs it,
     * and nothing is changed.
     */
    public void deleteAccountByUuid(String uuid)
    {
        try
        {
            ProfileSettings profile = null;
            profile = findProfile(uuid);
            long oldID = profile.getTimestamp();
            long newID = readAccountId(profile, emailProvider);
            DebugLogger.logInfo("Samsung",
                    "DeleteEmailAccount: ID from File:" + oldID + " ID from API:" + newID);
            // The id the device reports now wins over the stored one whenever the device finds a
            // match. Example: stored 12 and device 15 deletes 15; stored 12 and device -1 deletes
            // 12.
            if (newID != oldID)
            {
                if (newID != -1)
                {
                    oldID = newID;
                }
            }
            // If deleteAccount throws, removeAccount is not reached and the profile stays in
            // accounts2.
            emailProvider.deleteAccount(oldID);
            removeAccount(uuid);
            DebugLogger.logInfo("Samsung",
                    "Exchange account deleted. Account ID:" + oldID);
        }
        catch (NumberFormatException n)
        {
            DebugLogger.logError("Samsung", "NumberFormatException: " + n.getMessage());
        }
        catch (Exception e)
        {
            DebugLogger.logError("Samsung",
                    "DeleteEmailAccount Exception: " + e.getMessage());
        }
    }

    /**
     * Linear search for the first profile whose id equals the uuid exactly, returning null when
     * none matches. Because the match is case-sensitive, applyEmailAccount normalizes the uuid
     * before calling.
     */
    private ProfileSettings findProfile(String uuid)
    {
        int index = -1;
        ProfileSettings profile = null;
        for (int i = 0; i < accounts2.size(); i++)
        {
            if (accounts2.get(i).getId().equals(uuid))
            {
                index = i;
                break;
            }
        }
        if (index != -1)
        {
            profile = accounts2.get(index);
            DebugLogger.logInfo("Samsung",
                    "UUID found: " + profile.toSerializedString());
        }
        else
        {
            DebugLogger.logInfo("Samsung", "UUID not found.");
        }
        return profile;
    }

    /**
     * Removes only the first profile with this uuid and saves the list. The device account is not
     * touched, and when nothing matches the file is left as it is.
     */
    public void removeAccount(String uuid)
    {
        int index = -1;
        for (int i = 0; i < accounts2.size(); i++)
        {
            ProfileSettings profile = accounts2.get(i);
            if (profile.getId().equals(uuid))
            {
                index = i;
                break;
            }

        }
        if (index != -1)
        {
            accounts2.remove(index);
            DebugLogger.logInfo("Samsung",
                    "Email Account information removed for UUID: " + uuid);
            SamsungInfoFiles.saveEmailInfo(accounts2, storageKey);
        }
        else
        {
            DebugLogger.logInfo("Samsung", "UUID not found in order to delete.");
        }
    }

    /**
     * Called from the constructor: reads the stored list through SamsungInfoFiles.loadEmailInfo,
     * then checks each entry against the device.
     */
    private void loadEmailProfiles()
    {
        accounts2 = SamsungInfoFiles.loadEmailInfo();
        reconcileEmailProfiles();
    }

    /**
     * Checks each stored profile's id against the device. Profiles the device no longer knows are
     * dropped, except that on ICE_CREAM_SANDWICH and later a stored id of 0 is kept. A stored id
     * of 0 adopts the device id when one is found. Example on a newer release: A(0, missing), B(7,
     * missing), C(0, device 9) leaves A unchanged, removes B and sets C to 9, then saves.
     */
    private void reconcileEmailProfiles()
    {
        boolean dirty = false;
        try
        {
            for (int i = 0; i < accounts2.size(); i++)
            {
                ProfileSettings profile = accounts2.get(i);
                long oldID = profile.getTimestamp();
                long newID = readAccountId(profile, emailProvider);
                DebugLogger.logInfo("Samsung",
                        "SamsungConfigInitialization: ID from File:" + oldID + " ID from API:" + newID);
                // A profile whose stored and device ids are both set but differ is left alone
                // here; deleteAccountByUuid prefers the device id when that case comes up.
                if (newID == -1)
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                    {
                        if (oldID == 0)
                        {
                            continue;
                        }
                    }
                    // Marking with null keeps the indexes stable during the loop; the marked
                    // entries are removed afterwards.
                    accounts2.set(i, null);
                    dirty = true;
                    continue;
                }
                else if (oldID == 0)
                {
                    // The profile object is changed in place; the list is written out below
                    // because dirty is set.
                    profile.setTimestamp(newID);
                    dirty = true;
                    continue;
                }
            }
            // Each pass removes the first remaining null until none are left.
            int index = accounts2.indexOf(null);
            while (index != -1)
            {
                DebugLogger.logInfo("Samsung", "Removing Email: Index:" + index);
                accounts2.remove(index);
                index = accounts2.indexOf(null);
            }
            // Storage is written only if something changed. An empty result deletes the file
            // instead of saving an empty list.
            if (dirty == true)
            {

                if (accounts2.isEmpty())
                {
                    SamsungInfoFiles.deleteEmailInfo(storageKey);
                }
                else
                {
                    SamsungInfoFiles.saveEmailInfo(accounts2, storageKey);
                }
            }
        }
        catch (Exception e)
        {
            // An exception stops reconciliation part way: changes made so far stay in memory and
            // are not saved.
            DebugLogger.logError("Samsung",
                    "Failed to initialize email.  Exception: " + e.getMessage());
        }
    }

    /**
     * Builds the same lookup key as applyEmailAccount: the profile name (compared with the email address
     * in updateAccount) on ICE_CREAM_SANDWICH and later, otherwise the path (compared with the
     * incoming login). The address and type are added to the key.
     */
    private long readAccountId(ProfileSettings profile, EmailAccountPolicy2 policy)
    {
        String lookupKey;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            lookupKey = profile.getName();
        }
        else
        {
            lookupKey = profile.getPath();
        }
        // A result of -1 is read as "no device account" by reconcileEmailProfiles and
        // deleteAccountByUuid.
        long id = policy.getAccountId(lookupKey, profile.getAddress(), profile.getType());
        return id;
    }
}
