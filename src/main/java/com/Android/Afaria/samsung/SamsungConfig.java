/*
 * Pushes policy values from ConfigFileReader's parsed key-to-list map into the device policy
 * wrappers of a SamsungPolicyHelper, and keeps a file-backed list of ExchangeAccount records in
 * step with the accounts exchangeApi reports. Constructing with a config source binds the wrappers
 * and reconciles stored records against device account ids. applySamsungPolicies runs the account,
 * application, password, restriction, encryption and roaming groups in that order inside one try,
 * so an uncaught exception in one group skips the groups after it. Account changes go through
 * exchangeApi and are written back through SamsungInfoFiles, keyed by UUID, with a hash of the
 * settings detecting changes. Certificate specs are a "(SCEP)" request, an inline
 * "prefix::base64[::password]" string, or a file path.
 */
package com.Android.Afaria.samsung;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.Android.Afaria.certificates.CertExpirationStore;
import com.Android.Afaria.certificates.CertificatesAPI;
import com.Android.Afaria.certificates.PkcsCertificate;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.core.ConfigFileReader;
import com.Android.Afaria.enrollment.EnrollmentAPI;
import com.Android.Afaria.security.AfariaAes.AesStore;
import com.Android.Afaria.security.DeviceAdminController;
import com.Android.Afaria.security.DevicePolicyHelper;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.SessionLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import unnamed.PayloadEncoder;

/**
 * Applies the Samsung policy values read from the configuration to the Samsung policy wrappers.
 */

public class SamsungConfig extends ConfigFileReader {

    /**
     * Carries a certificate spec into loadExchangeCertificate and the loaded bytes and password
     * back out. Callers put an AES-encrypted password in certPassword. The loader may cut certSpec
     * down after its first "::", and may replace certPassword with another encrypted value or an
     * empty string. certBytes stays null when nothing was loaded.
     */
    public static class ExchangeCertHolder {
        public String certSpec;
        public String certPassword;
        public byte[] certBytes;
    }

    /**
     * Working copy of the stored account records, mirrored to disk by SamsungInfoFiles. It is null
     * until applyConfig or load assigns it. findAccount, removeAccountFromList and
     * addOrReplaceAccount call getUuid on each entry, so the list must hold no null entries when
     * they run.
     */
    protected ArrayList<ExchangeAccount> exchangeAccounts = null;
    protected boolean initialized = false;
    protected boolean ready = false;
    protected Context context;
    /**
     * Client certificate bytes staged for loadVersionTwo, which hands them to exchangeApi under
     * account id -1 and then resets this to null; applyConfig also resets it.
     */
    private byte[] pendingCertificate = null;
    private String pendingCertPassword = null;
    /**
     * Source of all policy wrappers below; the password setters and clearPassword call it
     * directly.
     */
    protected SamsungPolicyHelper configSource;
    protected ComponentName adminComponent;
    protected DevicePolicyHelper devicePolicyHelper;
    /**
     * Account wrapper used for each account query, add, update and removal and for client
     * certificates. It is null when only the protected constructor ran, in which case
     * loadVersionOne's call fails inside its catch.
     */
    protected SamsungAccountService exchangeApi;
    /**
     * On the public context-only path this is set twice: first from a fresh SamsungPolicyHelper in
     * the protected constructor, then from configSource in applyConfig. On the path constructors
     * it comes only from applyConfig.
     */
    protected AppControlManager applicationManager;
    protected SamsungDataPolicy restrictionPolicy;
    private ScreenPolicyProxy roamingPolicy;
    protected SamsungComponentPolicy miscPolicy;
    // The subclasses read the parsed file under these names.
    protected static final HashMap<String, ArrayList<String>> configValues = listMap, policyMap = listMap;

    /**
     * Returns the parsed values for key exactly as getList does.
     */
    protected ArrayList<String> getValues(String key) {
        return getList(key);
    }

    /**
     * Binds only the context and an application wrapper from a new SamsungPolicyHelper.
     * configSource, exchangeApi, the other wrappers and exchangeAccounts stay null until
     * applyConfig runs.
     */
    protected SamsungConfig(Context context) {
        this.context = context;
        this.applicationManager = (new SamsungPolicyHelper()).getAdminWrapper();
    }

    /**
     * Removes each stored account from the device and from the records, then deletes the records
     * file. Does nothing while exchangeAccounts is null, that is before applyConfig or load has
     * run.
     */
    public void loadConfig() {
        if (null != this.exchangeAccounts) {
            while (this.exchangeAccounts.size() > 0) { // remove all EAS accounts
                // Works on index 0 each pass because a successful deleteAccount removes that same
                // record (removeAccountFromList drops the first UUID match, which is this entry)
                // and saves the shrunken list.
                ExchangeAccount account = this.exchangeAccounts.get(0);

                // A null entry stops the loop; the clear below then drops it and everything after
                // it without any device-side removal.
                if (null == account) {
                    DebugLogger.logError("Samsung", "Failed to delete Exchange Account");
                    break;
                }

                int sizeBefore = this.exchangeAccounts.size();
                this.deleteAccount(account);

                // deleteAccount only logs its failures, so the entry is dropped here when it was
                // not removed, and the loop still shrinks the list.
                if (this.exchangeAccounts.size() == sizeBefore) {
                    this.exchangeAccounts.remove(0);
                }
            } // end while (this.exchangeAccounts.size() > 0)

            // Empties the list even after the null-entry break, so the in-memory records agree
            // with the deleted file.
            this.exchangeAccounts.clear();
            SamsungInfoFiles.deleteEasInfo();
        }
    }

    /**
     * Calls exchangeApi.resetAll and logs any exception, including a NullPointerException when no
     * config source was bound. The account paths call this after each change on API level 14 and
     * above.
     */
    public void loadVersionOne() {
        try {
            this.exchangeApi.resetAll();
        }
        catch (Exception ex) {
            DebugLogger.logError("Samsung", "Failed sending an account changed Broadcast. Exception: " + ex.getMessage());
        }
    }

    /**
     * Sends a staged client certificate once: the field is reset after the call so a repeated
     * apply does not resend it. Does nothing when nothing is staged.
     */
    public void loadVersionTwo() {
        if (null != this.pendingCertificate) {
            // Passes -1 as the account id, the value the rest of this class treats as no account.
            this.exchangeApi.setBytesValue(this.pendingCertificate, this.pendingCertPassword, -1L);
            DebugLogger.logInfo("Samsung", "Client Authentication Certificate set.  Account ID used: -1");
            this.pendingCertificate = null;
        }
    }

    /**
     * Builds the wrappers and reconciles the stored account records at once; after it returns,
     * exchangeAccounts holds the reconciled list unless loading failed.
     */
    public SamsungConfig(Context context, SamsungPolicyHelper configSource) {
        this(context);
        this.applyConfig(configSource);
    }

    /**
     * Hands the path to ConfigFileReader and sets no wrapper. It is reached only through the
     * public path constructor, which calls applyConfig next.
     */
    private SamsungConfig(String path, Context context) {
        super(path);
        this.context = context;
    }

    /**
     * Same as the context constructor, but ConfigFileReader is given an explicit path.
     */
    public SamsungConfig(String path, Context context, SamsungPolicyHelper configSource) {
        this(path, context);
        this.applyConfig(configSource);
    }

    /**
     * Rewrites a key-plus-value entry. A key containing "::" keeps its text before the first "::"
     * and gets stringEntry after it: ("cert::old", "new") gives "cert::new", and a null value is
     * appended as the text "null". Otherwise the text between "$N" and the next "$" is the name:
     * ("a$Nkey$b", "v") gives "key::v", and with a null or empty value just "key". A key with
     * neither marker, with no closing "$", or with nothing between the markers, as in "$N$", gives
     * null.
     */
    public static String applyEntry(String entryKey, String stringEntry) {
        String applied = null;
        final String jsonTagBegin = "$N";
        final String jsonTagEnd = "$";
        int beginning = 0;
        int end = 0;

        if (entryKey.contains("::")) {

            applied = entryKey.substring(0, entryKey.indexOf("::")) + "::" + stringEntry;
        }
        else if (entryKey.contains(jsonTagBegin)) {

            beginning = (entryKey.indexOf(jsonTagBegin) + jsonTagBegin.length());
            end = entryKey.indexOf(jsonTagEnd, beginning);

            if ((end > beginning) && (end < entryKey.length())) {

                if ((null != stringEntry) && (stringEntry.length() > 0)) {
                    applied = entryKey.substring(beginning, end) + "::" + stringEntry;
                }
                else {
                    applied = entryKey.substring(beginning, end);
                }
            } // end if ((end > beginning) && (end < entryKey.length()))
        } // end if/elseIf

        return applied;
    }

    /**
     * Binds the Samsung policy wrappers and reconciles the stored Exchange accounts with the accounts present on
     * the device.
     *
     * @param configSource
     */
    private void applyConfig(SamsungPolicyHelper configSource) {

        // Binds every wrapper field from configSource. The policy groups use these fields, so
        // without this call they fail with a NullPointerException that applySamsungPolicies
        // catches and logs.
        this.configSource = configSource;
        // The admin component names DeviceAdminController and is passed to each devicePolicyHelper
        // and configSource setter that takes a ComponentName.
        this.adminComponent = new ComponentName(this.context, DeviceAdminController.class);
        this.devicePolicyHelper = new DevicePolicyHelper(this.context.getSystemService(Context.DEVICE_POLICY_SERVICE));
        this.exchangeApi = this.configSource.getRestrictionWrapper();
        this.applicationManager = this.configSource.getAdminWrapper();
        this.roamingPolicy = this.configSource.getRoamingWrapper();
        this.miscPolicy = this.configSource.getEmailWrapper();
        this.restrictionPolicy = this.configSource.getBluetoothWrapper();

        // Drops any certificate staged under an earlier binding so loadVersionTwo cannot apply it
        // against the new wrappers.
        this.pendingCertificate = null;
        this.pendingCertPassword = null;

        try {
            // getAccountId is called on each loaded entry below, so a null entry from the file
            // would end in the catch at the bottom.
            this.exchangeAccounts = SamsungInfoFiles.loadEasInfo(); // this retrieves EAS account information from the files

            // A queryId result of -1 is treated as the account being absent from the device; 14 is
            // the API level that selects the newer rule below.
            final int interError = -1;
            final int checkVersion = 14;

            boolean changed = false;
            for (int counter = 0; counter < this.exchangeAccounts.size(); counter++) {
                ExchangeAccount account = this.exchangeAccounts.get(counter);
                long accountIdFile = account.getAccountId();
                long accountIdActual = this.exchangeApi.queryId(account.getDomain(), account.getUser(), account.getServer());

                DebugLogger.logInfo("Samsung",
                                    "SamsungConfigInitialization: ID from File:" + Long.toString(accountIdFile) + " ID from API:"
                                    + Long.toString(accountIdActual));

                // Trace for API 14 and above: stored ids [0, 5, 7] with device results [-1, -1, 9]
                // keep the first record (id 0) and drop the second. The third record keeps its
                // stored id 7, because a differing non-zero id matches neither branch.
                if (accountIdActual == interError) { // account not found
                    // Below API level 14 a record whose account is absent is dropped whatever its
                    // stored id.
                    if (Build.VERSION.SDK_INT < checkVersion) {
                        this.exchangeAccounts.set(counter, null);
                        changed = true;
                    }
                    else if (accountIdFile != 0L) {
                        this.exchangeAccounts.set(counter, null);
                        changed = true;
                    }
                }
                else if (0L == accountIdFile) { // change account ID if it is not present
                    account.setAccountId(accountIdActual);
                    changed = true;
                }
            } // end for (int counter = 0; counter < this.exchangeAccounts.size(); counter++)

            // Entries were set to null inside the for loop rather than removed, so the counter
            // never skipped an element; they are removed here in one sweep.
            int indexExchangeAccount = -1;

            // removing accounts that are not present on the device
            while ((indexExchangeAccount = this.exchangeAccounts.indexOf(null)) != -1) {
                DebugLogger.logInfo("Samsung", "Removing EAS: Index:" + Integer.toString(indexExchangeAccount));
                this.exchangeAccounts.remove(indexExchangeAccount);
            } // end while ((indexExchangeAccount = this.exchangeAccounts.indexOf(null)) != -1)

            // The file is rewritten only when something changed; an empty result deletes the file
            // instead of saving an empty list.
            if (changed) {
                if (this.exchangeAccounts.isEmpty()) {
                    SamsungInfoFiles.deleteEasInfo();
                }
                else {
                    SamsungInfoFiles.saveEasInfo(this.exchangeAccounts);
                }
            } // end if (changed)
        }
        catch (Exception ex) {
            // Wrappers bound above stay bound when the reconciliation throws; the failure is only
            // logged.
            DebugLogger.logError("Samsung", "Failed to initialize SamsungConfig. Exception: " + ex.getMessage());
        }
    }

    /**
     * Sets or clears the client certificate of one device account. The password is encrypted
     * before loading because loadExchangeCertificate keeps certPassword in encrypted form and may
     * swap in another encrypted value (a requested certificate's or an inline one). It is
     * decrypted again only when bytes came back.
     */
    private void installClientCertificate(String certificateSpec, String aesPassword, long account) {
        ExchangeCertHolder certificateInfo = new ExchangeCertHolder();
        certificateInfo.certBytes = null;
        certificateInfo.certSpec = certificateSpec;
        certificateInfo.certPassword = AesStore.getInstance().encryptString(aesPassword);

        byte[] certBytes = null;
        String decryptedPassword = null;

        boolean certRetrieved = SamsungConfig.loadExchangeCertificate(certificateInfo, this.context);

        if ((certRetrieved) && (null != certificateInfo.certBytes)) {
            certBytes = certificateInfo.certBytes;

            if (null != certificateInfo.certPassword) {
                decryptedPassword = AesStore.getInstance().decrypt(certificateInfo.certPassword);
            }
        }

        // Called even when nothing loaded: null bytes and a null password go to setBytesValue,
        // which this class logs as clearing the certificate.
        this.exchangeApi.setBytesValue(certBytes, decryptedPassword, account);

        String eventDetail;

        if (null == certBytes) {
            eventDetail = "Client Auth Certificate cleared";
        }
        else {
            eventDetail = "Client Auth Certificate set";
        }

        DebugLogger.logInfo("Samsung", eventDetail);
    }

    /**
     * Resolves a spec into certificateInfo.certBytes and certPassword. The return value only
     * reports that the spec was non-null and non-empty, not that bytes were loaded, so callers
     * also check certBytes. The closing success line is logged on every path that does not return
     * early, including a failed request or an unreadable file.
     */
    public static boolean loadExchangeCertificate(ExchangeCertHolder certificateInfo, Context context) {
        boolean certificatePresent = false;

        if (null != certificateInfo.certSpec && !(certificateInfo.certSpec).equals("")) {
            certificatePresent = true;
        }

        DebugLogger.logDebug("Samsung", "Samsung exchange certificate present: " + certificatePresent);

        // A spec containing "(SCEP)" has the marker removed, and the rest is used as the request
        // sent through CertificatesAPI in the CertContext.Exchange context.
        if (certificateInfo.certSpec.contains("(SCEP)")) {
            DebugLogger.logDebug("Samsung", "Attempting SCEP request for Samsung exchange certifcate.");

            final String searchTerm = "(SCEP)";

            String certificateRequest = certificateInfo.certSpec.replace(searchTerm, "");
            // The password is blanked before the request, so a failed request leaves an empty
            // password rather than the caller's one; certBytes stays as given.
            certificateInfo.certPassword = "";
            PkcsCertificate cert;
            if (null != (cert = CertificatesAPI.retrieveCertificate(certificateRequest,
                            EnrollmentAPI.CertContext.Exchange))) {
                // On success the certificate's PKCS#12 bytes and its already encrypted password
                // replace the holder's values.
                certificateInfo.certBytes = cert.getPkcs12Bytes();
                // encrypted password
                certificateInfo.certPassword = cert.getEncryptedPassword();
            }
            else {
                DebugLogger.logError("Samsung", "SCEP Request failed");
            }
        } // end if (certificateInfo.certSpec.contains("(SCEP)"))
        else if (certificateInfo.certSpec.contains("::")) { // Inline certificate
            DebugLogger.logDebug("Samsung", "Attempting to parse Samsung exchange certifcate.");

            final String searchSnippet = "::";
            String base64Cert = "";
            // Inline form: "cert::TUlJ::pw" is cut to "TUlJ::pw". The second "::" then splits it
            // into "TUlJ" as the base64 text and "pw" as the password, which is encrypted so
            // certPassword keeps the same form as on the other paths.
            certificateInfo.certSpec = certificateInfo.certSpec.substring(certificateInfo.certSpec.indexOf(searchSnippet) +
                                                                          searchSnippet.length());
            base64Cert = certificateInfo.certSpec;

            // Without a second "::", the rest is the base64 part and the caller's password is left
            // as it was.
            if (certificateInfo.certSpec.contains(searchSnippet)) {
                base64Cert = certificateInfo.certSpec.substring(0,
                                                                certificateInfo.certSpec.indexOf(searchSnippet));

                String certPassword = certificateInfo.certSpec.substring(certificateInfo.certSpec.indexOf(searchSnippet) +
                                                                         searchSnippet.length());
                certificateInfo.certPassword = AesStore.getInstance().encryptString(certPassword);
            }

            try {
                // A decode failure returns early, leaving certBytes unchanged and the password as
                // set above, with the return value still true.
                certificateInfo.certBytes = PayloadEncoder.decode(base64Cert);
            }
            catch (IOException ex) {
                DebugLogger.logInfo("Samsung", "Failed to decode certificate.");

                return certificatePresent;
            }
        } // end else if (certificateInfo.certSpec.contains("::"))
        else {
            DebugLogger.logDebug("Samsung", "Attempting to load from SD card Samsung exchange certifcate.");
            // Any spec without "(SCEP)" or "::" is read as a file path. openPath returns null for
            // a missing or unreadable file, which callers treat as no certificate.
            certificateInfo.certBytes = SamsungConfig.openPath(certificateInfo.certSpec);
        } // end else

        DebugLogger.logDebug("Samsung", "Samsung exchange certificate successfully retrieved.");

        return certificatePresent;
    }

    /**
     * Reads a whole file into memory one byte at a time and returns it, or null when the file
     * cannot be opened or read. An existing empty file gives an empty array, not null. The stream
     * is closed in finally on every path, including the early return.
     */
    public static byte[] openPath(String path) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        FileInputStream stream = null;

        try {
            stream = new FileInputStream(path);
            int c;

            while ((c = stream.read()) != -1) {
                baos.write(c);
            }

            return baos.toByteArray();
        }
        catch (FileNotFoundException ex) {
            DebugLogger.logError("Samsung", "FileNotFoundException: " + ex.getMessage());
        }
        catch (IOException e) {
            DebugLogger.logError("Samsung", "SamsungConfig IOException: " + e.getMessage());
        }
        finally {
            if (null != stream) {
                try {
                    stream.close();
                }
                catch (IOException e) {
                    DebugLogger.logError("Samsung", "SamsungConfig IOException: " + e.getMessage());
                }
            }
        }

        return null;
    }

    /**
     * Removes an Exchange Account.
     *
     * @param account
     */
    private void deleteAccount(ExchangeAccount account) {
        // Removes the device account behind a record and then the record itself. A null account is
        // ignored. An exception is logged and leaves the record in the list, which loadConfig
        // handles by dropping it itself.
        if (null != account) {
            try {
                long accountIdFromFile = account.getAccountId();
                long accountIdFromAPI = this.exchangeApi.queryId(account.getDomain(),
                                                                 account.getUser(),
                                                                 account.getServer());

                DebugLogger.logInfo("Samsung",
                                    "DeleteEASAccount: ID from File:" + Long.toString(accountIdFromFile) + " ID from API:" +
                                    Long.toString(accountIdFromAPI));
                // Prefers the device id when the two differ, and falls back to the stored id when
                // the device reports -1: stored 5 with device -1 gives 5, stored 0 with device 12
                // gives 12, and stored 7 with device 7 gives 7.
                long accountId = accountIdFromAPI == accountIdFromFile ? accountIdFromFile : ((accountIdFromAPI == -1)
                                                                                              ? accountIdFromFile
                                                                                              : accountIdFromAPI);

                // The chosen id goes to exchangeApi.isActive, the only call here that takes it.
                this.exchangeApi.isActive(accountId);

                final int coreExchangeVersion = 14;

                // At API level 14 and above loadVersionOne runs after each removal; below that
                // level this call is skipped.
                if (Build.VERSION.SDK_INT >= coreExchangeVersion) {
                    this.loadVersionOne();
                }

                // removeAccountFromList also writes the shortened list to the records file.
                removeAccountFromList(account.getUuid());

                DebugLogger.logInfo("Samsung", "Exchange account deleted. Account ID:" + Long.toString(accountId));
            }
            catch (Exception ex) {
                DebugLogger.logError("Samsung", "SamsungConfig.deleteAccount(SamsungEAS):", ex);
            }
        }
    }

    /**
     * Deletes the NitroDesk account configuration file when the given package is NitroDesk.
     *
     * @param packageName
     */
    public static void deleteNitroDeskConfig(String packageName) {
        final String nitrodesk = "com.nitrodesk.droid20.nitroid";

        // Only an exact, case-sensitive package match deletes the file; a null name throws before
        // the try and reaches the caller.
        if (packageName.equals(nitrodesk)) {
            try {
                String nitrodeskDat = SessionController.getFilesDir() + File.separator + "NitroAccountConfig.dat";
                // The result of File.delete is ignored, so a missing file passes silently.
                new File(nitrodeskDat).delete();
            }
            catch (Exception ex) {
                DebugLogger.logError("SamsungConfig.CheckForNitroDesk", ex.getMessage());
            }
        }
    }

    /**
     * Normalizes a UUID text: braces and parentheses are stripped, and a 32-character result gets
     * dashes in 8-4-4-4-12 form; other lengths come back stripped only. Example:
     * "{0123456789abcdef0123456789abcdef}" becomes "01234567-89ab-cdef-0123-456789abcdef", while
     * an already dashed UUID passes through unchanged.
     */
    public static String isMultiValueKey(String uuid) {
        String workingUuid = uuid;

        if (((workingUuid.indexOf("{") != -1) || (workingUuid.indexOf("}") != -1))) {
            workingUuid = workingUuid.replace("{", "");
            workingUuid = workingUuid.replace("}", "");
        }

        if (((workingUuid.indexOf("(") != -1) || (workingUuid.indexOf(")") != -1))) {
            workingUuid = workingUuid.replace("(", "");
            workingUuid = workingUuid.replace(")", "");
        }

        final int lengthUuid = 32;

        if (workingUuid.length() == lengthUuid) {
            final int startUuid = 8;
            final int endUuid = 18;
            StringBuffer buffer = new StringBuffer(workingUuid);

            // Offsets count the dashes already inserted: after the dash at 8 the next goes at 13
            // (8 + 4 + 1), then 18 and 23, giving groups of 8, 4, 4, 4 and 12.
            buffer = buffer.insert(startUuid, "-");
            buffer = buffer.insert((startUuid + 5), "-");
            buffer = buffer.insert((endUuid), "-");
            buffer = buffer.insert((endUuid + 5), "-");
            workingUuid = buffer.toString();

            return workingUuid;

        }

        return workingUuid;
    }

    /**
     * True for any non-null, non-empty text; whitespace-only text counts as present.
     */
    public static boolean markAndroidWork(String mark) {
        return (null != mark) && (mark.length() > 0);
    }

    /**
     * Each value under the key is one comma-separated account entry, handled by
     * configureExchangeAccount in list order.
     */
    private void applyExchangeAccountPolicy() {
        if (this.listMap.containsKey("Samsung.SamsungExchangeAccountPolicy.ExchangeAccountPolicy")) {
            ArrayList<String> exchangeAccounts = this.getList("Samsung.SamsungExchangeAccountPolicy.ExchangeAccountPolicy");

            for (String exchangeAccount : exchangeAccounts) {
                this.configureExchangeAccount(exchangeAccount);
            }
        }
    }

    /**
     * Linear search for the first record with exactly this UUID (case-sensitive, so callers
     * normalize with isMultiValueKey first); returns null when none matches.
     */
    private ExchangeAccount findAccount(String targetUuid) {
        ExchangeAccount acctFound = null;
        int accountIndex = -1;

        for (int counter = 0; counter < this.exchangeAccounts.size(); counter++) {
            ExchangeAccount exchangeAccount = this.exchangeAccounts.get(counter);
            String uuid = exchangeAccount.getUuid();

            if (uuid.equals(targetUuid)) {
                accountIndex = counter;
                break;
            }
        } // end for (int counter = 0; counter < this.exchangeAccounts.size(); counter++)

        if (accountIndex != -1) {
            acctFound = this.exchangeAccounts.get(accountIndex);
            DebugLogger.logInfo("Samsung", "UUID found: " + acctFound.getUuid());
        }
        else {
            DebugLogger.logInfo("Samsung", "UUID not found.");
        }

        return acctFound;
    }

    /**
     * Applies the application keys in a fixed order: market, black list, white list,
     * install/remove/update, enable/disable. A malformed entry throws, which ends this method and,
     * through applySamsungPolicies, every later group.
     */
    private void applyApplicationPolicies() {
        String packageName = "";

        // Both lists are cleared on each run before the black- and white-list entries are applied,
        // so these calls happen even when neither key is present.
        this.applicationManager.clearWhiteList();
        this.applicationManager.clearBlackList();

        if (this.listMap.containsKey("Samsung.SamsungApplicationPolicy.EnableAndroidMarket")) {
            ArrayList<String> applicationList = this.getList("Samsung.SamsungApplicationPolicy.EnableAndroidMarket");

            for (int counter = 0; counter < applicationList.size(); counter++) {
                String marketState = applicationList.get(counter);

                // Only "0" disables; any other value enables, and with several values the last one
                // decides.
                if (marketState.equals("0")) {
                    this.applicationManager.disableMarketOnBoot();
                    DebugLogger.logInfo("Samsung", "Disabled Android Market");
                }
                else {
                    this.applicationManager.enableMarketOnBoot();
                    DebugLogger.logInfo("Samsung", "Enabled Android Market");
                }
            } // end for (int counter = 0; counter < applicationList.size(); counter++)
        } // end if - Enable Android Market

        if (this.listMap.containsKey("Samsung.SamsungApplicationPolicy.SamsungBlackListPolicy")) {
            ArrayList<String> applicationList = this.getList("Samsung.SamsungApplicationPolicy.SamsungBlackListPolicy");

            for (int counter = 0; counter < applicationList.size(); counter++) {
                // Entries read "command,package"; an entry without a comma has no index 1 and
                // throws. A command other than add or delete is skipped without a log line. The
                // same rules hold for the white list below.
                String[] applicationBlackList = applicationList.get(counter).split(",");
                String command = applicationBlackList[0];
                packageName = applicationBlackList[1];
                boolean isCommandExecuted;

                if (command.equalsIgnoreCase("add")) {
                    isCommandExecuted = this.applicationManager.isPackageDisabled(packageName);
                    DebugLogger.logInfo("Samsung", "addAppPackageNameToBlackList: " + packageName + " result: " + isCommandExecuted);
                }
                else if (command.equalsIgnoreCase("delete")) {
                    isCommandExecuted = this.applicationManager.removeFromBlackList(packageName);
                    DebugLogger.logInfo("Samsung", "removeAppPackageNameFromBlackList: " + packageName + " result: " + isCommandExecuted);
                }
            } // end for (int counter = 0; counter < applicationList.size(); counter++)
        } // end if - BlackList Policy

        if (this.listMap.containsKey("Samsung.SamsungApplicationPolicy.SamsungWhiteListPolicy")) {
            ArrayList<String> applicationList = this.getList("Samsung.SamsungApplicationPolicy.SamsungWhiteListPolicy");

            for (int counter = 0; counter < applicationList.size(); counter++) {
                String[] applicationBlackList = applicationList.get(counter).split(",");
                String command = applicationBlackList[0];
                packageName = applicationBlackList[1];
                boolean isCommandExecuted;

                if (command.equalsIgnoreCase("add")) {
                    isCommandExecuted = this.applicationManager.isPackageEnabledState(packageName);
                    DebugLogger.logInfo("Samsung", "addAppPackageNameToWhiteList: " + packageName + " result: " + isCommandExecuted);
                }
                else if (command.equalsIgnoreCase("delete")) {
                    isCommandExecuted = this.applicationManager.removeFromWhiteList(packageName);
                    DebugLogger.logInfo("Samsung", "removeAppPackageNameFromWhiteList: " + packageName + " result: " + isCommandExecuted);
                }


            } // end for (int counter = 0; counter < applicationList.size(); counter++)
        } // end if - WhiteList Policy

        // Entries read "command,path[,package]". install and update pass field 1 to
        // isSameApkInstalled, which reads it as an APK archive path, while remove uses the
        // optional field 2 as the package name.
        if (this.listMap.containsKey("Samsung.SamsungApplicationPolicy.SamsungApplicationInstallRemoveUpdatePolicy")) {
            int indexLength = 2;
            ArrayList<String> applicationList = this.getList("Samsung.SamsungApplicationPolicy.SamsungApplicationInstallRemoveUpdatePolicy");

            for (int counter = 0; counter < applicationList.size(); counter++) {
                String[] applicationUpdate = applicationList.get(counter).split(",");
                String command = applicationUpdate[0];
                packageName = applicationUpdate[1];

                if (command.equalsIgnoreCase("install")) {
                    // The install is attempted when the archive cannot be read, when
                    // isPackageBlackListed does not report its package, or when the version codes
                    // differ; only a matching version skips it.
                    if (!this.isSameApkInstalled(packageName)) {

                        // only install if the same version is not already installed.
                        this.applicationManager.installPackage(packageName, false);
                        DebugLogger.logInfo("Samsung", "Installed application");
                    }
                }
                else if (command.equalsIgnoreCase("update")) {
                    if (!this.isSameApkInstalled(packageName)) {

                        // only update if the same version is not already installed.
                        this.applicationManager.isPackageRestricted(packageName);
                        DebugLogger.logInfo("Samsung", "Updated application");
                    }
                }
                else if (command.equalsIgnoreCase("remove")) {

                    // the package name to uninstall is an optional third field
                    try {
                        // A missing third field leaves an empty package name, which still goes to
                        // isPackageBlackListed below.
                        packageName = applicationUpdate[indexLength];
                    }
                    catch (ArrayIndexOutOfBoundsException ex) {
                        packageName = "";
                        DebugLogger.logError("Samsung",
                                             "No package name provided for application uninstall. Exception: " +
                                             ex.getMessage());
                    }

                    if (this.applicationManager.isPackageBlackListed(packageName)) {

                        // only delete if it is already installed
                        this.applicationManager.setPackageEnabled(packageName, false);
                        this.applicationManager.setPackageHidden(packageName, false);
                        DebugLogger.logInfo("Samsung", "Uninstalled application");
                    }
                    else {
                        DebugLogger.logInfo("Samsung", "Cannot uninstall " + packageName + " because it is not installed.");
                    }
                }
                else {
                    DebugLogger.logWarning("Samsung", "Unknown policy command sent to InstallRemoveUpdate: " + command);
                }

            } // end for (int counter = 0; counter < applicationList.size(); counter++)
        } // end if - InstallRemoveUpdate

        // Each entry has six fields: package, isEnabled, installEnabled, uninstallEnabled,
        // deleteAppData and deleteAppDataDir. String.split drops trailing empty fields, so
        // "pkg,yes,,,," has only two fields and throws when indexed. Text other than enabled,
        // disabled, yes or no parses to null and leaves that setting untouched.
        if (this.listMap.containsKey("Samsung.SamsungApplicationPolicy.SamsungApplicationEnableDisablePolicy")) {
            final int indexIsEnabled = 1;
            final int indexInstallEnabled = 2;
            final int indexUninstallEnabled = 3;
            final int indexDeleteAppData = 4;
            final int indexDeleteAppDataDir = 5;

            ArrayList<String> applicationList = this.getList("Samsung.SamsungApplicationPolicy.SamsungApplicationEnableDisablePolicy");

            ArrayList<String> enableApplications = new ArrayList<String>();
            ArrayList<String> disableApplications = new ArrayList<String>();

            for (int counter = 0; counter < applicationList.size(); counter++) {
                // Example "com.example.app,yes,,no,enabled,maybe": isEnabled true queues an
                // enable, and the empty install flag is null and skipped. uninstall false calls
                // setPackageEnabled(package, true), deleteAppData true runs the wipe step, and
                // "maybe" leaves deleteAppDataDir unset.
                String[] application = applicationList.get(counter).split(",");
                packageName = application[0];

                // all flags are parsed before any of them is applied
                Boolean isEnabled = this.parseEnabledFlag(application[indexIsEnabled]);
                Boolean installEnabled = this.parseEnabledFlag(application[indexInstallEnabled]);
                Boolean uninstallEnabled = this.parseEnabledFlag(application[indexUninstallEnabled]);
                Boolean deleteAppData = this.parseEnabledFlag(application[indexDeleteAppData]);
                Boolean deleteAppDataDir = this.parseEnabledFlag(application[indexDeleteAppDataDir]);

                // Enable and disable are only queued here and applied after the loop, enables
                // first, so a package listed both ways ends with the disable applied last.
                if (null != isEnabled) {
                    if (isEnabled) {
                        enableApplications.add(packageName);
                    }
                    else {
                        disableApplications.add(packageName);
                    }
                }

                if (null != installEnabled) {
                    String eventDetail;

                    if (installEnabled) {
                        this.applicationManager.removeWhiteListed(packageName);
                        eventDetail = "Application install enabled";
                    }
                    else {
                        this.applicationManager.unblockPackage(packageName);
                        eventDetail = "Application install disabled";
                    }

                    DebugLogger.logInfo("Samsung", eventDetail);
                } // end if (null != installEnabled)

                // setPackageEnabled receives the inverse of the uninstall flag: uninstall enabled
                // passes false, and uninstall disabled passes true.
                if (null != uninstallEnabled) {
                    this.applicationManager.setPackageEnabled(packageName, !uninstallEnabled);

                    String eventDetail = (uninstallEnabled) ? "Application uninstall enabled" : "Application uninstall disabled";
                    DebugLogger.logInfo("Samsung", eventDetail);
                }

                // Both null and false skip this step; only an explicit true runs it, and
                // deleteNitroDeskConfig then deletes a local file for one specific package name.
                if ((null != deleteAppData) && (deleteAppData)) {
                    this.applicationManager.isBlackListed(packageName);
                    SamsungConfig.deleteNitroDeskConfig(packageName);

                    DebugLogger.logInfo("Samsung", "Wipe application data");
                }

                if ((null != deleteAppDataDir) && (deleteAppDataDir)) {
                    this.applicationManager.hidePackage(packageName);
                    DebugLogger.logInfo("Samsung", "Deleted managed app info");
                }
            } // end for (int counter = 0; counter < applicationList.size(); counter++)

            final int minimumApps = 0;

            // Apply enabled/disabled packages as a batch
            if (enableApplications.size() > minimumApps) {
                this.setApplicationsEnabled(enableApplications, true);
            }

            if (disableApplications.size() > minimumApps) {
                this.setApplicationsEnabled(disableApplications, false);
            }
        } // end if - Enable/Disable

    } // end private void applyApplicationPolicies()

    /**
     * RemoteReset is applied regardless of the password flags. The minimum-complex-chars and
     * history keys are applied only when ClientProperties reports PasswordSecurity.EnableRequired;
     * otherwise both are reset to 0 when PasswordPolicySet is true.
     */
    private void applyPasswordPolicies() {
        if (this.listMap.containsKey("Samsung.SamsungDevicePolicy.RemoteReset")) {
            ArrayList<String> passwordPolicy = this.getList("Samsung.SamsungDevicePolicy.RemoteReset");

            for (int counter = 0; counter < passwordPolicy.size(); counter++) {
                String confValue = passwordPolicy.get(counter);

                // Each "1" value calls clearPassword, so two "1" values clear twice; other values
                // do nothing.
                if (confValue.equals("1")) {
                    this.clearPassword();
                }
            } // end for (int counter = 0; counter < passwordPolicy.size(); counter++)
        } // end Remote Reset

        if (ClientProperties.getFlag("PasswordSecurity.EnableRequired", false)) {
            if (this.listMap.containsKey("Samsung.SamsungDevicePolicy.MinPasswordComplexChars")) {
                ArrayList<String> passwordPolicy = this.getList("Samsung.SamsungDevicePolicy.MinPasswordComplexChars");

                for (int counter = 0; counter < passwordPolicy.size(); counter++) {
                    String confValue = passwordPolicy.get(counter);
                    // Integer.parseInt throws on non-numeric text, ending this group and, through
                    // applySamsungPolicies, the groups after it. With several values the last one
                    // set wins.
                    this.setMinPasswordComplexChars(Integer.parseInt(confValue));
                }
            } // end if - MinPasswordOptions

            if (this.listMap.containsKey("Samsung.SamsungDevicePolicy.PasswordHistory")) {
                ArrayList<String> passwordPolicy = this.getList("Samsung.SamsungDevicePolicy.PasswordHistory");

                for (int counter = 0; counter < passwordPolicy.size(); counter++) {
                    String confValue = passwordPolicy.get(counter);
                    int passwordLength = Integer.parseInt(confValue);
                    DebugLogger.logInfo("Samsung", "Setting password history to: " + passwordLength);
                    this.setPasswordHistory(passwordLength);
                }
            } // end if - Password History
        }
        else {
            // PasswordPolicySet is only read here; the reset to 0 replaces earlier limits through
            // the same setters used above.
            boolean isPolicySet = ClientProperties.getFlag("PasswordPolicySet", false);

            if (isPolicySet) {
                final int minimumValue = 0;
                this.setMinPasswordComplexChars(minimumValue);
                this.setPasswordHistory(minimumValue);
            }
        } // end else - Password is not mandatory
    }

    /**
     * Removes the device account and record found by UUID, resolving the id as deleteAccount does.
     * An unknown UUID does nothing, and any exception is logged.
     */
    private void removeAccount(String uuid) {
        try {
            ExchangeAccount account = this.findAccount(uuid);

            if (null != account) {
                long accountIdFromFile = account.getAccountId();
                long accountIdFromAPI = this.exchangeApi.queryId(account.getDomain(),
                                                                 account.getUser(),
                                                                 account.getServer());

                DebugLogger.logInfo("Samsung",
                                    "DeleteEASAccount: ID from File:" + Long.toString(accountIdFromFile) + " ID from API:" +
                                    Long.toString(accountIdFromAPI));
                long accountId = accountIdFromAPI == accountIdFromFile ? accountIdFromFile : ((accountIdFromAPI == -1)
                                                                                              ? accountIdFromFile
                                                                                              : accountIdFromAPI);

                this.exchangeApi.isActive(accountId);

                final int coreExchangeVersion = 14;

                if (Build.VERSION.SDK_INT >= coreExchangeVersion) {
                    this.loadVersionOne();
                }

                this.removeAccountFromList(uuid);

                DebugLogger.logInfo("Samsung", "Exchange account deleted. Account ID:" + Long.toString(accountId));
            }
        }
        catch (Exception ex) {
            DebugLogger.logError("Samsung", "SamsungConfig.deleteAccount(String):", ex);
        }
    }

    /**
     * For each of camera, microphone, Wi-Fi and Bluetooth, the older MiscPolicy key wins when both
     * it and the RestrictionPolicy key are present. "1" maps to true and anything else to false,
     * and with several values the last one wins. Each setting goes to its own restrictionPolicy
     * setter.
     */
    private void applyRestrictionPolicies() {
        boolean isOldPolicySpecified = this.listMap.containsKey("Samsung.SamsungMiscPolicy.CameraState");

        // Camera state
        if (isOldPolicySpecified || this.listMap.containsKey("Samsung.SamsungRestrictionPolicy.CameraState")) {
            String policyName = (isOldPolicySpecified) ? "Samsung.SamsungMiscPolicy.CameraState" : "Samsung.SamsungRestrictionPolicy.CameraState";

            ArrayList<String> restrictionPolicy = this.getList(policyName);

            for (int counter = 0; counter < restrictionPolicy.size(); counter++) {
                String confValue = restrictionPolicy.get(counter);
                boolean toSet = confValue.equals("1");
                this.restrictionPolicy.setPolicyAllowed(toSet);
                DebugLogger.logInfo("Samsung", "Camera state set");
            }
        } // end if - CameraState

        isOldPolicySpecified = this.listMap.containsKey("Samsung.SamsungMiscPolicy.MicrophoneState");

        // Microphone state
        if (isOldPolicySpecified || this.listMap.containsKey("Samsung.SamsungRestrictionPolicy.MicrophoneState")) {
            String policyName = (isOldPolicySpecified) ? "Samsung.SamsungMiscPolicy.MicrophoneState" : "Samsung.SamsungRestrictionPolicy.MicrophoneState";

            ArrayList<String> restrictionPolicy = this.getList(policyName);


            for (int counter = 0; counter < restrictionPolicy.size(); counter++) {
                String confValue = restrictionPolicy.get(counter);
                boolean toSet = confValue.equals("1");
                this.restrictionPolicy.setPolicyLocked(toSet);
                DebugLogger.logInfo("Samsung", "Microphone state set");
            }
        } // end if ((isOldPolicySpecified) || (this.listMap.containsKey("Samsung.SamsungRestrictionPolicy.MicrophoneState")
        
        isOldPolicySpecified = this.listMap.containsKey("Samsung.SamsungMiscPolicy.WiFiState");
        
        // WiFi state
        if (isOldPolicySpecified || this.listMap.containsKey("Samsung.SamsungRestrictionPolicy.WiFiState")) {
            String policyName = (isOldPolicySpecified) ? "Samsung.SamsungMiscPolicy.WiFiState" : "Samsung.SamsungRestrictionPolicy.WiFiState";

            ArrayList<String> restrictionPolicy = this.getList(policyName);

            for (int counter = 0; counter < restrictionPolicy.size(); counter++) {
                String confValue = restrictionPolicy.get(counter);
                boolean toSet = confValue.equals("1");
                this.restrictionPolicy.setPolicyActive(toSet);
                DebugLogger.logInfo("Samsung", "WiFi State set");
            }
        } // end if ((isOldPolicySpecified) || (this.listMap.containsKey("Samsung.SamsungRestrictionPolicy.WiFiState"))
        
        isOldPolicySpecified = this.listMap.containsKey("Samsung.SamsungMiscPolicy.BluetoothState");
        
        // BlueTooth state        
        if (isOldPolicySpecified || this.listMap.containsKey("Samsung.SamsungRestrictionPolicy.BluetoothState")) {
            String policyName = (isOldPolicySpecified) ? "Samsung.SamsungMiscPolicy.BluetoothState" : "Samsung.SamsungRestrictionPolicy.BluetoothState";
            
            ArrayList<String> restrictionPolicy = this.getList(policyName);

            for (int counter = 0; counter < restrictionPolicy.size(); counter++) {
                String confValue = restrictionPolicy.get(counter);

                // Any value other than "1" first switches the adapter off and waits (see
                // closeReader) before setPolicyEnabled(false) is called, so this step can block
                // for about a minute per value.
                if (!confValue.equals("1")) {
                    this.closeReader();
                }

                boolean toSet = confValue.equals("1");
                
                this.restrictionPolicy.setPolicyEnabled(toSet);
                DebugLogger.logInfo("Samsung", "Blue Tooth State set");
            }
        } // end if ((isOldPolicySpecified) || (this.listMap.containsKey("Samsung.SamsungRestrictionPolicy.BluetoothState"))
    }

    /**
     * Removes the first record with this UUID and rewrites the records file; with no match the
     * miss is only logged and nothing is saved.
     */
    private void removeAccountFromList(String uuid) {
        int accountIndex = -1;

        for (int counter = 0; counter < this.exchangeAccounts.size(); counter++) {
            ExchangeAccount exchangeAccount = this.exchangeAccounts.get(counter);

            if (exchangeAccount.getUuid().equals(uuid)) {
                accountIndex = counter;
                break;
            }
        } // end for (int counter = 0; counter < this.exchangeAccounts.size(); counter++)

        if (accountIndex != -1) {
            this.exchangeAccounts.remove(accountIndex);
            DebugLogger.logInfo("Samsung", "EAS Account information removed for UUID: " + uuid);
            SamsungInfoFiles.saveEasInfo(this.exchangeAccounts);
        }
        else {
            DebugLogger.logInfo("Samsung", "UUID not found in order to delete.");
        }
    }

    /**
     * Applies device encryption, then SD card encryption, then security certificates, each
     * preferring the older MiscPolicy key when both key forms are present.
     */
    private void applyEncryptionPolicies() {
        boolean isOldPolicySpecified = this.listMap.containsKey("Samsung.SamsungMiscPolicy.StartDeviceEncryption");
        
        // Start device encryption
        if (isOldPolicySpecified || this.listMap.containsKey("Samsung.SamsungSecurityPolicy.StartDeviceEncryption")) {
            String policyName = (isOldPolicySpecified) ? "Samsung.SamsungMiscPolicy.StartDeviceEncryption" : "Samsung.SamsungSecurityPolicy.StartDeviceEncryption";
            
            ArrayList<String> securityPolicy = this.getList(policyName);

            for (int counter = 0; counter < securityPolicy.size(); counter++) {
                String password = securityPolicy.get(counter);
                boolean toSet = password.equals("1");
                this.setStorageEncryption(toSet);
                DebugLogger.logInfo("Samsung", "Start device encryption");
            }
        } // end if ((isOldPolicySpecified) || (this.listMap.containsKey("Samsung.SamsungSecurityPolicy.StartDeviceEncryption"))
        
        isOldPolicySpecified = this.listMap.containsKey("Samsung.SamsungMiscPolicy.StartSDCardEncryption");
        
        // Start SD Card encryption
        if (isOldPolicySpecified || this.listMap.containsKey("Samsung.SamsungSecurityPolicy.StartSDCardEncryption")) {
            String policyName = (isOldPolicySpecified) ? "Samsung.SamsungMiscPolicy.StartSDCardEncryption" : "Samsung.SamsungSecurityPolicy.StartSDCardEncryption";
            
            ArrayList<String> securityPolicy = this.getList(policyName);
            String confValue;

            for (int counter = 0; counter < securityPolicy.size(); counter++) {
                confValue = securityPolicy.get(counter);

                // When the same configuration also has a device encryption key in either form, the
                // SD card value is written to ClientProperties under the
                // doSDCardEncryptionOnBootup keys. The setter below runs in both cases.
                if ((this.listMap.containsKey("Samsung.SamsungMiscPolicy.StartDeviceEncryption")) ||
                    (this.listMap.containsKey("Samsung.SamsungSecurityPolicy.StartDeviceEncryption"))) {
                    ClientProperties.setBoolean("doSDCardEncryptionOnBootup", true);
                    ClientProperties.setString("doSDCardEncryptionOnBootupValue", confValue);
                }

                boolean toSet = confValue.equals("1");
                this.setSdCardEncryption(toSet);
                DebugLogger.logInfo("Samsung", "Start SD card encryption");
            }
        } // end if ((isOldPolicySpecified) || (this.listMap.containsKey("Samsung.SamsungSecurityPolicy.StartSDCardEncryption"))
        
        isOldPolicySpecified = this.listMap.containsKey("Samsung.SamsungMiscPolicy.InstallCertificateWithType");

        // Security Certificates
        if (isOldPolicySpecified || this.listMap.containsKey("Samsung.SamsungSecurityPolicy.InstallCertificateWithType")) {
            String policyName = (isOldPolicySpecified) ? "Samsung.SamsungMiscPolicy.InstallCertificateWithType" : "Samsung.SamsungSecurityPolicy.InstallCertificateWithType";
            
            ArrayList<String> securityPolicy = this.getList(policyName);

            for (int counter = 0; counter < securityPolicy.size(); counter++) {
                String certificate = securityPolicy.get(counter);
                this.installSecurityCertificate(certificate);
            }

            // Both key forms are removed from the parsed map after installing, so a second
            // applySamsungPolicies on this reader does not install the same certificates again.
            this.listMap.remove("Samsung.SamsungMiscPolicy.InstallCertificateWithType");
            this.listMap.remove("Samsung.SamsungSecurityPolicy.InstallCertificateWithType");
        } // end if ((isOldPolicySpecified) || (this.listMap.containsKey("Samsung.SamsungSecurityPolicy.InstallCertificateWithType"))
    }

    /**
     * Parses one comma-separated account entry and adds, updates or removes the device account.
     * Fields 0-5 (uuid, server, domain, email, user, password) and 6-13 are indexed without length
     * checks, so an entry of fewer than 14 fields throws and is rejected as incomplete.
     * String.split drops trailing empty fields, so an entry ending in empty fields counts fewer
     * fields than it has commas.
     */
    private void configureExchangeAccount(String exchangeString) {
        String uuid = "";
        String server = "";
        String domain = "";
        String email = "";
        String user = "";
        String password = "";
        String accountName = "";
        // Defaults used when the matching optional field is empty or absent. The hash below
        // includes them, so changing a default changes the hash of an account that relies on it.
        boolean acceptAllCerts = true;
        boolean useSSL = true;
        String certificate = "";
        String certPassword = "";
        int pastDaysSync = 3;
        int syncInterval = -1;
        String alwaysVibrate = "";
        boolean vibrate = true;
        boolean vibrateSilent = false;
        int hashCode = -1;
        String signature = "Sent from Samsung Mobile";
        int activationPeakStart = 540;
        int activationPeakEnd = 1020;
        int activationOffPeakFrequency = -2;
        int messageLookBack = 0;
        int scheduledPeakDays = 0;
        int messageRetrievalLimit = 3;
        int shouldUseDefaultSchedule = 1;
        int enableExchangeService = 1;
        boolean allowSyncWhileRoaming = true;

        // trim removes only the outer whitespace of the whole entry; fields are not trimmed, so "
        // YES" does not match "YES".
        String[] eas = exchangeString.trim().split(",");

        try {
            /********************************************************/
            // required fields: 0-5 (Numeric enumeration index of field being processed)	
            /********************************************************/
            final int createUuid = 0;
            final int createServer = 1;
            final int createDomain = 2;
            final int createEmail = 3;
            final int createUser = 4;
            final int createPassword = 5;
            uuid = eas[createUuid];
            server = eas[createServer];
            domain = eas[createDomain];
            email = eas[createEmail];
            user = eas[createUser];
            password = eas[createPassword];

            /********************************************************/
            // optional fields: 6-13 (Numeric enumeration index of field being processed)	
            /********************************************************/
            final int createAccountName = 6;
            final int createAcceptAllCerts = 7;
            final int createSSL = 8;
            final int createCertificate = 9;
            final int createCertPassword = 10;
            final int createPastDaysSync = 11;
            final int createSyncInterval = 12;
            final int createVibrate = 13;

            // An empty account name falls back to the email field.
            if (eas[createAccountName].length() == 0) {
                accountName = email;
            }
            else {
                accountName = eas[createAccountName];
            }

            // acceptAllCerts and useSSL are true when empty or "YES" in any case; any other
            // non-empty text gives false.
            if (eas[createAcceptAllCerts].length() == 0) {
                acceptAllCerts = true;
            }
            else {
                acceptAllCerts = eas[createAcceptAllCerts].equalsIgnoreCase("YES");
            }

            if (eas[createSSL].length() == 0) {
                useSSL = true;
            }
            else {
                useSSL = eas[createSSL].equalsIgnoreCase("YES");
            }

            certificate = eas[createCertificate];
            certPassword = eas[createCertPassword];

            if (eas[createPastDaysSync].length() == 0) {
                pastDaysSync = 3;
            }
            else {
                pastDaysSync = Integer.parseInt(eas[createPastDaysSync]);
            }

            if (eas[createSyncInterval].length() == 0) {
                syncInterval = -1;
            }
            else {
                syncInterval = Integer.parseInt(eas[createSyncInterval]);
            }

            alwaysVibrate = eas[createVibrate];

            // Vibrate field: "always" keeps vibrate true and vibrateSilent false, "silent" gives
            // false/true, and "never" gives false/false. Any other text, empty included, gives
            // true/false. The raw text, not the two flags, goes into the hash.
            if (!alwaysVibrate.equals("always")) {
                if (alwaysVibrate.equals("silent")) {
                    vibrate = false;
                    vibrateSilent = true;
                }
                else {
                    vibrate = (alwaysVibrate.equals("never")) ? false : true;
                    vibrateSilent = false;
                }
            }

            /********************************************************/
            // optional fields: 14-22 (Numeric enumeration index of field being processed)	
            /********************************************************/

            final int createSignature = 14;

            // Only the signature may be absent: an entry of exactly 14 fields keeps the default
            // signature.
            try {
                signature = eas[(createSignature)];
            }
            catch (Exception ignore) {
                // the signature keeps its default value
            }

            final int createActivationPeakStart = 15;

            // Fields 15-22 are read only when field 15 exists, and then all of 16-22 are indexed.
            // An entry with 16 to 22 fields therefore throws and is rejected; a valid entry has 14
            // or 15 fields, or at least 23.
            if (eas.length > createActivationPeakStart) {
                if (eas[createActivationPeakStart].length() != 0) {
                    activationPeakStart = Integer.parseInt(eas[createActivationPeakStart]);
                }

                final int createActivationPeakEnd = 16;

                if (eas[createActivationPeakEnd].length() != 0) {
                    activationPeakEnd = Integer.parseInt(eas[createActivationPeakEnd]);
                }

                final int createActivationOffPeakFrequency = 17;

                if (eas[createActivationOffPeakFrequency].length() != 0) {
                    activationOffPeakFrequency = Integer.parseInt(eas[createActivationOffPeakFrequency]);
                }

                final int createMessageLookBack = 18;

                if (eas[createMessageLookBack].length() == 0) {
                    messageLookBack = 0;
                }
                else {
                    messageLookBack = Integer.parseInt(eas[(createMessageLookBack)]);
                }

                final int createScheduledPeakDays = 19;

                if (eas[createScheduledPeakDays].length() == 0) {
                    scheduledPeakDays = 0;
                }
                else {
                    scheduledPeakDays = Integer.parseInt(eas[(createScheduledPeakDays)]);
                }

                final int createMessageRetrievalLimit = 20;

                if (eas[createMessageRetrievalLimit].length() == 0) {
                    messageRetrievalLimit = 3;
                }
                else {
                    messageRetrievalLimit = Integer.parseInt(eas[(createMessageRetrievalLimit)]);
                }

                final int sleepMode = -1;

                // A message retrieval limit of -1 sets enableExchangeService to 0; every other
                // value, the default 3 included, leaves it at 1.
                if (messageRetrievalLimit == sleepMode) {
                    enableExchangeService = 0;
                }
                else {
                    enableExchangeService = 1;
                }

                final int createShouldUseDefaultSchedule = 21;

                if (eas[createShouldUseDefaultSchedule].length() != 0) {
                    // Any non-empty value other than "YES" in some case gives 0; empty gives 1.
                    shouldUseDefaultSchedule = eas[createShouldUseDefaultSchedule].equalsIgnoreCase("YES") ? 1 : 0;
                }
                else {
                    shouldUseDefaultSchedule = 1;
                }

                final int createAllowSyncWhileRoaming = 22;

                if (eas[createAllowSyncWhileRoaming].length() == 0) {
                    allowSyncWhileRoaming = true;
                }
                else {
                    allowSyncWhileRoaming = eas[(createAllowSyncWhileRoaming)].equalsIgnoreCase("YES");
                }
            } // end if (eas.length > createActivationPeakStart)

            /********************************************************/
            // Create Hash Code
            /********************************************************/
            String hash = password + accountName + acceptAllCerts + useSSL + certificate + certPassword + pastDaysSync
                          + syncInterval + alwaysVibrate + signature + activationPeakStart
                          + activationPeakEnd + "62" + activationOffPeakFrequency
                          + messageLookBack + scheduledPeakDays + messageRetrievalLimit + "true" + 
                          shouldUseDefaultSchedule + enableExchangeService + allowSyncWhileRoaming;

            // The hash covers the password and every setting, but not uuid, server, domain, email
            // or user. The literals "62" and "true" match the fixed useSDCard and syncEnabled
            // arguments passed below.
            hashCode = hash.hashCode();
        } // end try
        catch (Exception ex) {
            // Any exception from a missing field or a non-numeric number lands here; the entry is
            // skipped with a session log error and nothing changes on the device.
            SessionLog.logError("EAS information incomplete. EAS not installed.");
            return;
        }

        String message = "";

        // Validation order: an empty uuid is rejected first, then server, domain and user must all
        // be non-empty. An empty email is valid input that means removal.
        if (!markAndroidWork(uuid)) {
            message = "EAS UUID invalid. EAS not installed.";
        }
        else if (markAndroidWork(server) && markAndroidWork(domain) && markAndroidWork(user)) {
            // Normalizing before lookup lets braced, parenthesized and bare 32-character forms of
            // one UUID match the same stored record.
            uuid = SamsungConfig.isMultiValueKey(uuid);

            String enabled = (markAndroidWork(email)) ? "true" : null;

            if (null == enabled) { // an empty e-mail address removes the account
                this.removeAccount(uuid);

                return;
            }

            ExchangeAccount account = this.findAccount(uuid);

            // No record for this UUID, so the device account and its record are created.
            if (null == account) {
                this.addAccount(uuid, server, domain, email, user, password, accountName, acceptAllCerts, useSSL,
                                certificate, certPassword, pastDaysSync, syncInterval, vibrate, vibrateSilent, signature,
                                activationPeakStart, activationPeakEnd, 62, activationOffPeakFrequency,
                                messageLookBack, scheduledPeakDays, messageRetrievalLimit, true, shouldUseDefaultSchedule,
                                enableExchangeService, allowSyncWhileRoaming, hashCode);
            }
            else { // account present, update it if the hash code differs or the certificate expires
                boolean requiresCertExpirationUpdate = false;

                // Only a non-blank certificate spec is checked with CertExpirationStore; a true
                // result forces an update even when updateCredentials reports no change.
                if (null != certificate && !certificate.trim().equals("")) {
                    requiresCertExpirationUpdate = CertExpirationStore.getInstance(this.context)
                                                            .isCertExpiring2(certificate);
                }

                // updateCredentials is evaluated first, so it runs for each existing account
                // whatever the expiry check found.
                if (account.updateCredentials(domain, user, server, email, hashCode) || requiresCertExpirationUpdate) {
                    this.updateAccount(account, server, domain, email, user, password, accountName, acceptAllCerts, useSSL,
                                       certificate, certPassword, pastDaysSync, syncInterval, vibrate, vibrateSilent, signature,
                                       activationPeakStart, activationPeakEnd, 62, activationOffPeakFrequency,
                                       messageLookBack, scheduledPeakDays, messageRetrievalLimit, true,
                                       shouldUseDefaultSchedule, enableExchangeService, allowSyncWhileRoaming, hashCode,
                                       requiresCertExpirationUpdate);
                }
            } // end else
        } // end else if (markAndroidWork(server) && markAndroidWork(domain) && markAndroidWork(user))
        else {
            message = "EAS required fields incomplete. EAS not installed.";
        }

        if (message.length() > 0) {
            SessionLog.logError(message);
        }
    }

    /**
     * Installs a non-SCEP security certificate into restrictionPolicy. The inline form
     * "name::data[::password]" is decoded from base64 and stored as PKCS12 when a password part is
     * present, else as CERT. Any other spec is read as a file path.
     */
    private void installCertificate(String certificate) {
        String base64Cert = "";
        String certPassword = "";
        String message = "Certificate could not be decoded";
        
        // Example: "ca::TUlJ" has no second "::" and is stored as CERT, while "id::TUlJ::pw"
        // splits into "TUlJ" and "pw" and is stored as PKCS12.
        if (certificate.contains("::")) {
            final String searchTerm = "::";
            certificate = certificate.substring(certificate.indexOf(searchTerm) + searchTerm.length());
            base64Cert = certificate;

            if (certificate.contains(searchTerm)) {
                base64Cert = certificate.substring(0, certificate.indexOf(searchTerm));
                certPassword = certificate.substring(certificate.indexOf(searchTerm) + searchTerm.length());
            }

            try {
                byte[] decodedCertificate = PayloadEncoder.decode(base64Cert);
                String certificateType = ("".equals(certPassword)) ? "CERT" : "PKCS12";
                this.storeCertificate(certificateType, decodedCertificate);
                message = "Certificate installed";
            }
            catch (IOException ex) {
                // the failure message is logged below
            }

        }
        else {
            byte[] sdCardCertificate = openPath(certificate);

            String certType = "CERT";

            // Locale.US keeps the upper-casing independent of the device locale; a path such as
            // "/sdcard/id.p12" is stored as PKCS12, anything else as CERT.
            if (certificate.toUpperCase(Locale.US).endsWith(".P12")) {
                certType = "PKCS12";
            }

            if (null != sdCardCertificate) {
                this.storeCertificate(certType, sdCardCertificate);
                message = "Certificate installed";
            }
        } // end else

        // message keeps its initial text after a decode failure and after an unreadable file, so
        // both log "Certificate could not be decoded".
        DebugLogger.logInfo("Samsung", message);
    }

    /**
     * Returns true only when the archive at apkPath parses, isPackageBlackListed reports its
     * package, and the archive's versionCode equals the installed one; every other case returns
     * false.
     */
    private boolean isSameApkInstalled(String apkPath) {
        boolean success = false;
        PackageManager packageManager = this.context.getPackageManager();

        // getPackageArchiveInfo parses the file at apkPath without installing it; null means the
        // file is missing or not a readable package.
        PackageInfo pkgInfo = packageManager.getPackageArchiveInfo(apkPath, 0);

        if (null != pkgInfo) {
            final int defaultAppVer = -1;
            int apkVersion = pkgInfo.versionCode;
            int deviceVersion = defaultAppVer;

            try {
                // An unknown package leaves deviceVersion at -1 and only logs the lookup failure.
                deviceVersion = packageManager.getPackageInfo(pkgInfo.packageName, 0).versionCode;
            }
            catch (PackageManager.NameNotFoundException ex) {
                DebugLogger.logError("Samsung", "NameNotFoundException: " + ex.getMessage());
            }

            boolean alreadyInstalled = this.applicationManager.isPackageBlackListed(pkgInfo.packageName);

            if (alreadyInstalled) { // app installed
                success = apkVersion == deviceVersion;
            }
        }
        else {
            DebugLogger.logInfo("Samsung", "Apk " + apkPath + " was not found.");
        }

        return success;
    }

    /**
     * Sets the requirement through the device policy helper first, then through restrictionPolicy;
     * setSdCardEncryption below follows the same order.
     */
    protected void setStorageEncryption(boolean value) {
        this.devicePolicyHelper.setRequireDeviceEncryption(this.adminComponent, value);
        this.restrictionPolicy.applyPolicyFlag(value);
    }

    protected void setSdCardEncryption(boolean value) {
        this.devicePolicyHelper.setRequireStorageCardEncryption(this.adminComponent, value);
        this.restrictionPolicy.applyPolicyOption(value);
    }

    /**
     * The count goes to configSource.setAdminPermission together with the admin component.
     */
    protected void setMinPasswordComplexChars(int numOfSymbols) {
        this.configSource.setAdminPermission(this.adminComponent, numOfSymbols);
        DebugLogger.logInfo("Samsung", "Minimum password complex chars set");
    }

    /**
     * Replaces the first record with the same UUID in place, keeping its position, or else
     * appends. It does not save, so callers follow it with saveEasInfo.
     */
    protected void addOrReplaceAccount(ExchangeAccount account) {
        int accountIndex = -1;

        for (int counter = 0; counter < this.exchangeAccounts.size(); counter++) {
            ExchangeAccount exchangeAcct = this.exchangeAccounts.get(counter);

            if (exchangeAcct.getUuid().equals(account.getUuid())) {
                accountIndex = counter;
                break;
            }
        } // end for (int counter = 0; counter < this.exchangeAccounts.size(); counter++)

        if (accountIndex != -1) { // account found
            this.exchangeAccounts.set(accountIndex, account);
        }
        else { // account not found
            this.exchangeAccounts.add(account);
        }
    }

    /**
     * The cast gives the null argument the static type String for the setLicenseKey call.
     */
    protected void clearPassword() {
        this.configSource.setLicenseKey((String) null);
    }

    /**
     * The length goes to configSource.clearAdminPermission together with the admin component.
     */
    protected void setPasswordHistory(int historyLength) {
        this.configSource.clearAdminPermission(this.adminComponent, historyLength);
        DebugLogger.logInfo("Samsung", "Password history set");
    }

    /**
     * One setPackageAllowed call per package, then a single log line for the whole batch.
     */
    protected void setApplicationsEnabled(ArrayList<String> applications, boolean toEnable) {
        for (String appIdentifier : applications) {
            this.applicationManager.setPackageAllowed(appIdentifier, toEnable);
        }

        String enabledState = (toEnable) ? "Enabled" : "Disabled";
        DebugLogger.logInfo("Samsung", enabledState + " application");
    }

    /**
     * Disables the default Bluetooth adapter, then polls its state once a second while it reports
     * STATE_TURNING_OFF, for at most 60 polls. A device without an adapter returns at once. An
     * interrupted sleep is logged and the polling goes on.
     */
    protected void closeReader() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (null != bluetoothAdapter) {
            bluetoothAdapter.disable();

            final int bluetoothSpinWaiting = 60;

            int delay = bluetoothSpinWaiting;

            while ((bluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_OFF) && (delay > 0)) {
                delay--;

                try {
                    final int waitMillis = 1000;

                    Thread.sleep(waitMillis);
                }
                catch (InterruptedException ex) {
                    DebugLogger.logError("Samsung", "Failed while sleeping waiting for BlueTooth to turn off.  Exception: ", ex);
                }

                DebugLogger.logInfo("Samsung", "Bluetooth turning off.");
            }
        }
    }

    /**
     * The type label, "CERT" or "PKCS12", is chosen by the callers and passed through with the
     * bytes.
     */
    protected void storeCertificate(String certificateType, byte[] certificate) {
        this.restrictionPolicy.storeData(certificateType, certificate);
    }

    public boolean isInitialized() {
        return this.initialized;
    }

    public boolean isReady() {
        return this.ready;
    }

    /**
     * Creates a device account and its record. When the certificate spec is non-empty but yields
     * no bytes, no account is created and the failure is logged. The parameter named account
     * carries the user name and is passed twice, along with the fixed "12.0" and an empty version
     * hint.
     */
    protected void addAccount(String uuid, String server, String domain, String address, String account, String password,
                              String accountName, boolean acceptAllCerts, boolean useSSL, String certificate,
                              String certPassword, int pastDaysSync, int syncInterval, boolean vibrate, boolean vibrateSilent,
                              String signature, int activationPeakStart, int activationPeakEnd, int useSDCard,
                              int activationOffPeakFrequency, int messageLookBack, int scheduledPeakDays,
                              int messageRetrievalLimit, boolean syncEnabled, int shouldUseDefaultSchedule,
                              int enableExchangeService, boolean allowSyncWhileRoaming, int hashCode) {
        final String samsungName = "12.0";

        long accountId = -1;
        final String EXCHANGE_VERSION_HINT = "";
        ExchangeCertHolder certificateInfo = new ExchangeCertHolder();
        certificateInfo.certBytes = null;
        certificateInfo.certSpec = certificate;
        // Encrypted first because loadExchangeCertificate leaves certPassword in encrypted form on
        // its success paths; it is decrypted again before setBytesValue.
        certificateInfo.certPassword = AesStore.getInstance().encryptString(certPassword);

        boolean certificatePresent = SamsungConfig.loadExchangeCertificate(certificateInfo, this.context);

        if (certificatePresent) {
            if (null != certificateInfo.certBytes) {
                accountId = this.exchangeApi.addAccount(accountName,
                                                        address,
                                                        account,
                                                        domain,
                                                        pastDaysSync,
                                                        activationOffPeakFrequency,
                                                        allowSyncWhileRoaming,
                                                        account,
                                                        samsungName,
                                                        signature,
                                                        vibrate,
                                                        vibrateSilent,
                                                        server,
                                                        useSSL,
                                                        false,
                                                        acceptAllCerts,
                                                        password,
                                                        EXCHANGE_VERSION_HINT);
            }
        }
        else {
            accountId = this.exchangeApi.addAccount(accountName,
                                                    address,
                                                    account,
                                                    domain,
                                                    pastDaysSync,
                                                    activationOffPeakFrequency,
                                                    allowSyncWhileRoaming,
                                                    account,
                                                    samsungName,
                                                    signature,
                                                    vibrate,
                                                    vibrateSilent,
                                                    server,
                                                    useSSL,
                                                    false,
                                                    acceptAllCerts,
                                                    password,
                                                    EXCHANGE_VERSION_HINT);
        }

        String eventDetail;

        // A result of -1 from exchangeApi.addAccount means no account was created, and then
        // nothing is recorded.
        if (accountId != -1) {
            // The signature is applied with removeNamedEntry as the first step after creation.
            this.exchangeApi.removeNamedEntry(signature, accountId);

            // set client certificate
            if (null != certificateInfo.certBytes) {
                String decryptedPassword = AesStore.getInstance().decrypt(certificateInfo.certPassword);

                this.exchangeApi.setBytesValue(certificateInfo.certBytes, decryptedPassword, accountId);
                eventDetail = "Client Authentication Certificate set.  Account ID used: " + Long.toString(accountId);
                DebugLogger.logInfo("Samsung", eventDetail);
            }

            // The record stores the hash as encrypted decimal text; updateAccount later compares
            // its new hash, as decimal text, with account.getHashCode().
            ExchangeAccount eas = new ExchangeAccount(uuid,
                                                      accountId,
                                                      domain,
                                                      account,
                                                      server,
                                                      address,
                                                      AesStore.getInstance().encryptString(Integer.toString(hashCode)));
            // addOrReplaceAccount keeps one record per UUID; the save that follows writes the list
            // to the records file.
            this.addOrReplaceAccount(eas);

            SamsungInfoFiles.saveEasInfo(this.exchangeAccounts);
        }
        else {
            eventDetail = "Samsung exchange configuration failed.";
            SessionLog.logError(eventDetail);
        } // end else
    }

    /**
     * Changes an existing device account. Identity changes (domain, server, email, user) go
     * through queryIdSince first and abort the update when it returns a negative id. Settings are
     * rewritten only when the hash differs; otherwise only the certificate is rewritten, and only
     * when it is expiring. The old record is then replaced and the list saved.
     */
    protected void updateAccount(ExchangeAccount account, String server, String domain, String address, String user,
                                 String password, String accountName, boolean acceptAllCerts, boolean useSSL,
                                 String certificate, String certPassword, int pastDaysSync, int syncInterval,
                                 boolean vibrate, boolean vibrateSilent, String signature, int activationPeakStart,
                                 int activationPeakEnd, int useSDCard, int activationOffPeakFrequency,
                                 int messageLookBack, int scheduledPeakDays, int messageRetrievalLimit,
                                 boolean syncEnabled, int shouldUseDefaultSchedule, int enableExchangeService,
                                 boolean allowSyncWhileRoaming, int hashCode, boolean requiresCertExpirationUpdate) {
        long accountId;

        accountId = account.getAccountId();

        // Compares the record's stored identity with the entry; any difference moves the account
        // to the new base parameters, and the id from queryIdSince is used from here on.
        if ((!account.getDomain().equals(domain)) || (!account.getServer().equals(server)) ||
            (!account.getEmail().equals(address)) ||
            (!account.getUser().equals(user))) {
            // Update account base parameters
            long updatedAccountId = this.exchangeApi.queryIdSince(user,
                                                                  domain,
                                                                  address,
                                                                  server,
                                                                  accountId);
            DebugLogger.logInfo("Samsung",
                                "Set new Base Parameters. AccountID:" + Long.toString(updatedAccountId) + " NewUser:" +
                                ((user != null) ? user
                                                : "null") + " NewDomain:" +
                                ((domain != null) ? domain
                                                  : "null") + " NewEmail:" +
                                ((address != null) ? address
                                                   : "null") + " NewServer:" +
                                ((server != null) ? server
                                                  : "null"));

            // A negative id leaves the device account, the record and the file as they were.
            if (updatedAccountId < 0) {
                DebugLogger.logError("Samsung",
                                     "Failed to update: AccountID:" + Long.toString(accountId) + " User:" + account.getUser() +
                                     " Domain:" + account.getDomain() + " Email:" + account.getEmail() + " Server:" +
                                     account.getServer());

                return;
            }

            accountId = updatedAccountId;
        } // end if

        // The new hash, as decimal text, is compared with the record's getHashCode(); equal values
        // skip every setter in this block.
        if (!Integer.toString(hashCode).equals(account.getHashCode())) {
            // set account password
            this.exchangeApi.setPolicyValue(password, accountId);
            DebugLogger.logInfo("Samsung", "Password set");

            // Update the account name
            this.exchangeApi.removeStringValue(accountName, accountId);
            DebugLogger.logInfo("Samsung", "Account name set:" + accountName);

            // set certAction - if true accept certs without prompting
            this.exchangeApi.enableFlag(acceptAllCerts, accountId);
            DebugLogger.logInfo("Samsung", "Accept All Certificates set");

            // set use SSL
            this.exchangeApi.setBooleanValue(useSSL, accountId);
            DebugLogger.logInfo("Samsung", "Use SSL set:" + useSSL);

            this.exchangeApi.setIntValue(pastDaysSync, accountId);
            DebugLogger.logInfo("Samsung", "Past Days Sync set:" + pastDaysSync);

            // set sync interval
            this.exchangeApi.removeIntValue(syncInterval, accountId);
            DebugLogger.logInfo("Samsung", "Sync interval set");

            // set vibrate - if true vibrate
            if (vibrate) {
                // The vibrate flags map to two exchangeApi calls: vibrate sends
                // removeBooleanValue(true), silent-only sends disableFlag(true), and neither flag
                // sends both calls with false.
                this.exchangeApi.removeBooleanValue(true, accountId);
                DebugLogger.logInfo("Samsung", "Always vibrate set");
            }
            else if (vibrateSilent) {
                this.exchangeApi.disableFlag(true, accountId);
                DebugLogger.logInfo("Samsung", "Vibrate when silent set");
            }
            else {
                this.exchangeApi.removeBooleanValue(false, accountId);
                this.exchangeApi.disableFlag(false, accountId);
                DebugLogger.logInfo("Samsung", "Never vibrate set");
            }

            this.exchangeApi.removeNamedEntry(signature, accountId);
            DebugLogger.logInfo("Samsung", "Signature set: " + signature);

            // An empty certificate spec leaves the device account's certificate as it was.
            if (!certificate.equals("")) {
                this.installClientCertificate(certificate, certPassword, accountId);
            }
        } // end if ()
        else if (requiresCertExpirationUpdate) {
            // Same hash but an expiring certificate, so only the client certificate is
            // reinstalled.
            this.installClientCertificate(certificate, certPassword, accountId);
        }

        final int coreExchangeVersion = 14;

        if (Build.VERSION.SDK_INT >= coreExchangeVersion) {
            this.loadVersionOne();
        }

        //****************************************************************//
        //	Update UUID plus account information
        //****************************************************************//
        ExchangeAccount eas = new ExchangeAccount(account.getUuid(),
                                                  accountId,
                                                  domain,
                                                  user,
                                                  server,
                                                  address,
                                                  AesStore.getInstance().encryptString(Integer.toString(hashCode)));

        // remove(account) drops the old record by object and the new one is appended, so an
        // updated record moves to the end of the list.
        this.exchangeAccounts.remove(account);
        this.exchangeAccounts.add(eas);
        SamsungInfoFiles.saveEasInfo(this.exchangeAccounts);
    }

    /**
     * Each roaming key maps "1" to true and anything else to false; with several values the last
     * one wins.
     */
    private void applyRoamingPolicies() {
        if (this.listMap.containsKey("Samsung.SamsungRoamingPolicy.RoamingData")) {
            ArrayList<String> roamingPolicy = this.getList("Samsung.SamsungRoamingPolicy.RoamingData");

            for (int counter = 0; counter < roamingPolicy.size(); counter++) {
                String confValue = roamingPolicy.get(counter);
                boolean toSet = confValue.equals("1");
                this.roamingPolicy.setRoamingDataAllowed(toSet);
                DebugLogger.logInfo("Samsung", "Allow roaming data set");
            }
        } // end if - RoamingData

        if (this.listMap.containsKey("Samsung.SamsungRoamingPolicy.RoamingSync")) {
            ArrayList<String> roamingPolicy = this.getList("Samsung.SamsungRoamingPolicy.RoamingSync");

            for (int counter = 0; counter < roamingPolicy.size(); counter++) {
                String confValue = roamingPolicy.get(counter);
                boolean toSet = confValue.equals("1");
                this.roamingPolicy.setRoamingSyncAllowed(toSet);
                DebugLogger.logInfo("Samsung", "Allow automatic sync while roaming set");
            }
        } // end if - RoamingSync

        if (this.listMap.containsKey("Samsung.SamsungRoamingPolicy.RoamingPush")) {
            ArrayList<String> roamingPolicy = this.getList("Samsung.SamsungRoamingPolicy.RoamingPush");

            for (int counter = 0; counter < roamingPolicy.size(); counter++) {
                String confValue = roamingPolicy.get(counter);
                boolean toSet = confValue.equals("1");
                this.roamingPolicy.setRoamingPushAllowed(toSet);
                DebugLogger.logInfo("Samsung", "Allow push while roaming set");
            }
        } // end if - RoamingPush
    }

    /**
     * Installs one security certificate spec. An empty or null spec does nothing. A "(SCEP)" spec
     * is requested in the Keychain context and stored as PKCS12, and anything else goes to
     * installCertificate.
     */
    protected void installSecurityCertificate(String certificate) {
        
        // The "".equals check comes first and returns false for null, so a null spec is stopped by
        // the second test without a NullPointerException.
        if (!"".equals(certificate) && null != certificate) {
            DebugLogger.logDebug("Samsung", "Samsung security certificate present: true");

            if (certificate.contains("(SCEP)")) {
                DebugLogger.logDebug("Samsung", "Attempting SCEP request for Samsung security certifcate.");

                final String searchTerm = "(SCEP)";

                certificate = certificate.replace(searchTerm, "");

                PkcsCertificate cert = CertificatesAPI.retrieveCertificate(certificate,
                                                                           EnrollmentAPI.CertContext.Keychain);

                if (null != cert) {
                    this.storeCertificate("PKCS12", cert.getPkcs12Bytes());
                    DebugLogger.logInfo("Samsung", "Certificate installed");
                }
                else {
                    SessionLog.logError("Certificate installation failed.");
                    DebugLogger.logError("Samsung", "SCEP Request failed");
                }
            }
            else {
                DebugLogger.logDebug("Samsung", "Attempting to parse Samsung security certifcate.");
                this.installCertificate(certificate);
            }

            // Logged after failed requests as well; for the SCEP path the failure is carried by
            // SessionLog.
            DebugLogger.logDebug("Samsung", "Samsung security certificate successfully parsed.");
        } // end if
    }

    /**
     * Tri-state parse, ignoring case: enabled or yes gives true, and disabled or no gives false.
     * Any other text, empty included, gives null, so the caller leaves that setting unchanged. A
     * null flag throws.
     */
    protected Boolean parseEnabledFlag(String flag) {
        final String FALSE_DISABLED = "disabled";
        final String FALSE_NO = "no";
        final String TRUE_ENABLED = "enabled";
        final String TRUE_YES = "yes";

        boolean contains = flag.equalsIgnoreCase(TRUE_ENABLED) || flag.equalsIgnoreCase(TRUE_YES);
        Boolean parsedBool = null;

        if (contains) {
            parsedBool = true;
        }
        else {
            contains = flag.equalsIgnoreCase(FALSE_DISABLED) || flag.equalsIgnoreCase(FALSE_NO);

            if (contains) {
                parsedBool = false;
            }
        }

        return parsedBool;
    }

    /**
     * One try covers all six groups, so an uncaught exception in one skips the rest and is only
     * logged; the account group runs first.
     */
    public void applySamsungPolicies() {
        try {
            applyExchangeAccountPolicy();
            applyApplicationPolicies();
            applyPasswordPolicies();
            applyRestrictionPolicies();
            applyEncryptionPolicies();
            applyRoamingPolicies();
        }
        catch (Exception ex) {
            DebugLogger.logError("Samsung", "Failed while configuring Samsung. Exception: " + ex.getMessage());
        }
    }

    /**
     * Session entry, step one. The configuration file was read when this reader was built; the
     * stored account records are read again so that apply works on the records as they are now.
     */
    public void load() {
        // No reconciliation against the device happens here, unlike applyConfig, so records whose
        // device account is gone stay in the list.
        this.exchangeAccounts = SamsungInfoFiles.loadEasInfo();
    }

    /**
     * Session entry, step two: applies the configuration, then what its steps staged for
     * afterwards (loadVersionTwo).
     */
    public void apply() {
        // loadVersionTwo runs even when a policy group failed, because applySamsungPolicies
        // catches and logs its own exceptions.
        applySamsungPolicies();
        loadVersionTwo();
    }

    /**
     * Below ICE_CREAM_SANDWICH no accounts-changed broadcast follows each account change (see the
     * SDK checks of the account paths), so one is sent once all accounts are applied.
     */
    public void applyLegacyAccounts() {
        loadVersionOne();
    }

    /**
     * Both checks ask SamsungInfoFiles about stored data rather than querying the device.
     */
    public boolean hasEmailAccounts() {
        return SamsungInfoFiles.hasEmailInfo();
    }

    public boolean hasExchangeAccounts() {
        return SamsungInfoFiles.hasEasInfo();
    }
} // end class SamsungConfig
