/*
 * Keeps a list of POP/IMAP email accounts in an encrypted file and pushes each account to the
 * device's email configuration through LgMdmAdapter. Incoming comma-separated records go through
 * importAccountRecord. It uses the record's UUID to decide between add, update and delete, then
 * mirrors the change into the static account list and rewrites the file with saveEmailAccounts.
 * All state is static and shared across instances. The constructor and applyAccountByEmail both
 * call initialize, which resets the adapter, availability flag and list, so the instance methods
 * assume a constructor has already run.
 */
package com.Android.Afaria.LG;

import android.content.Context;

import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.security.AfariaAes.AesStore;
import com.Android.Afaria.tools.DebugLogger;
import com.lge.mdm.LGMDMManager;
import com.lge.mdm.config.LGMDMPOPIMAPConfig;

import java.io.File;
import java.util.ArrayList;

public class LgEmailAccountHelper {

    /**
     * In-memory copy of the stored accounts, filled by initialize and edited in place before each
     * save; it stays null if initialize never gets past the MDM lookup.
     */
    private static ArrayList<LgEmailAccountInfo> accounts;
    private static Context context;
    /**
     * Set only by initialize. It guards each device-side change, either directly or because
     * importAccountRecord checks it first.
     */
    private static boolean mdmAvailable;
    private static LgMdmAdapter mdmAdapter;
    private static LGMDMManager mdmManager;

    public LgEmailAccountHelper(Context context) {
        initialize(context);
    }

    /**
     * Copies each argument into the matching public field of a fresh LGMDMPOPIMAPConfig without
     * checking any of them; callers pass the attachment size already scaled by
     * importAccountRecord.
     */
    private static LGMDMPOPIMAPConfig createPopImapConfig(String emailAddress, int emailAccountType, String userName, String password, String servAddr, String servPort, boolean useSsl, String smtpUserName, boolean smtpUsePassword, String smtpPassword, String smtpServAddr, String smtpServPort, boolean smtpUseSsl, int syncFrequency, boolean shareAttachments, int maxAttachmentSize, int numShownMails) {
        LGMDMPOPIMAPConfig config = new LGMDMPOPIMAPConfig();
        config.userEmail = emailAddress;
        config.accountType = emailAccountType;
        config.POPIMAPuserName = userName;
        config.POPIMAPpassword = password;
        config.POPIMAPserverAddress = servAddr;
        config.POPIMAPserverPort = servPort;
        config.POPIMAPSSLRequired = useSsl;
        config.SMTPuserName = smtpUserName;
        config.SMTPpasswordAuthentication = smtpUsePassword;
        config.SMTPPassword = smtpPassword;
        config.SMTPServerAddress = smtpServAddr;
        config.SMTPServerPort = smtpServPort;
        config.SMTPSSLRequired = smtpUseSsl;
        config.retrieveInterval = syncFrequency;
        config.attachmentsEnabled = shareAttachments;
        config.maxAttachmentSize = maxAttachmentSize;
        config.maxMailsToShow = numShownMails;
        return config;
    }

    /**
     * Rereads the file on every call. Returns an empty list when there is no readable data. A bad
     * record is logged and skipped, so the records around it are kept.
     */
    public static ArrayList<LgEmailAccountInfo> loadEmailAccounts(Context context) {
        ArrayList<LgEmailAccountInfo> result = new ArrayList<>();
        // The decrypted text is expected to hold one account per line, each with nineteen
        // comma-separated fields.
        String filename = SessionController.getFilesDirFor(context) + File.separator + "LGEmailInfo.dat";
        try {
            String data = AesStore.getInstance().readEncryptedFile(filename);
            if (data == null) {
                return result;
            }
            // Splits on the platform line separator, the same separator saveEmailAccounts appends
            // after each record.
            String[] emailInfo = data.split(System.getProperty("line.separator"));
            if (emailInfo != null) {
                for (String line : emailInfo) {
                    try {
                        String[] emailFields = line.split(",");
                        // Indices 0 to 17 hold the account values and index 18 the encrypted
                        // alternate ID. Missing fields or non-numeric numbers throw here, and the
                        // inner catch drops just this record. String.split drops trailing empty
                        // strings, so a record whose last fields are empty also has too few
                        // elements and is dropped.
                        LgEmailAccountInfo accountInfo = new LgEmailAccountInfo(emailFields[0], emailFields[1], Integer.parseInt(emailFields[2]), emailFields[3], emailFields[4], emailFields[5], emailFields[6], LgPolicyApplier.parseBoolean(emailFields[7]), emailFields[8], LgPolicyApplier.parseBoolean(emailFields[9]), emailFields[10], emailFields[11], emailFields[12], LgPolicyApplier.parseBoolean(emailFields[13]), Integer.parseInt(emailFields[14]), LgPolicyApplier.parseBoolean(emailFields[15]), Integer.parseInt(emailFields[16]), Integer.parseInt(emailFields[17]), emailFields[18]);
                        StringBuilder sb = new StringBuilder();
                        sb.append("Email Info read. Info: ");
                        sb.append(accountInfo.getUuid());
                        DebugLogger.logInfo("LG", sb.toString());
                        result.add(accountInfo);
                    } catch (Exception ex) {
                        DebugLogger.logError("LG", "LGEmailAccountHelper bad record: " + ex.getMessage());
                    }
                }
            }
        } catch (Exception ex) {
            // A failure reading or decrypting the file lands here before any record is parsed, so
            // an empty list is returned.
            DebugLogger.logError("LG", "LGEmailAccountHelper IOException: " + ex.getMessage());
        }
        return result;
    }

    /**
     * Reinitializes the shared state, rereads the file and pushes the first stored account whose
     * address matches emailAddress to the device as a new configuration. The in-memory list and
     * the file are not changed, and nothing happens while MDM is unavailable.
     */
    public static void applyAccountByEmail(Context context, String emailAddress) {
        initialize(context);
        if (mdmAvailable) {
            ArrayList<LgEmailAccountInfo> storedAccounts = loadEmailAccounts(context);
            if (storedAccounts == null) {
                return;
            }
            int indexFound = -1;
            int i = 0;
            while (true) {
                if (i >= storedAccounts.size()) {
                    break;
                } else if (storedAccounts.get(i).getUserEmail().toUpperCase().equals(emailAddress.toUpperCase())) {
                    indexFound = i;
                    break;
                } else {
                    i++;
                }
            }
            if (indexFound != -1) {
                // Every stored value except the UUID and the alternate ID is passed on; the
                // attachment size is the scaled value saved at import.
                pushPopImapConfig(createPopImapConfig(storedAccounts.get(indexFound).userEmail, storedAccounts.get(indexFound).accountType, storedAccounts.get(indexFound).userName, storedAccounts.get(indexFound).password, storedAccounts.get(indexFound).serverAddress, storedAccounts.get(indexFound).serverPort, storedAccounts.get(indexFound).sslRequired, storedAccounts.get(indexFound).smtpUserName, storedAccounts.get(indexFound).smtpPasswordAuthentication, storedAccounts.get(indexFound).smtpPassword, storedAccounts.get(indexFound).smtpServerAddress, storedAccounts.get(indexFound).smtpServerPort, storedAccounts.get(indexFound).smtpSslRequired, storedAccounts.get(indexFound).retrieveInterval, storedAccounts.get(indexFound).attachmentsEnabled, storedAccounts.get(indexFound).maxAttachmentSize, storedAccounts.get(indexFound).maxMailsToShow));
            } else {
                DebugLogger.logInfo("LG", "emailAddress not found in order to create new email account.");
            }
        }
    }

    /**
     * Rebuilds the record under the old UUID with the new values and a freshly encrypted alternate
     * ID, updates the device, then swaps the record in the list and rewrites the file.
     */
    private void updateAccount(LgEmailAccountInfo existingAccount, String userEmail, int accountType, String userName, String password, String servAddr, String servPort, boolean useSsl, String smtpUserName, boolean smtpUsePassword, String smtpPassword, String smtpServAddr, String smtpServPort, boolean smtpUseSsl, int syncFrequency, boolean shareAttachments, int maxAttachmentSize, int numShownMails, int alternateID) {
        LgEmailAccountInfo lgEmailAccountInfo = new LgEmailAccountInfo(existingAccount.getUuid(), userEmail, accountType, userName, password, servAddr, servPort, useSsl, smtpUserName, smtpUsePassword, smtpPassword, smtpServAddr, smtpServPort, smtpUseSsl, syncFrequency, shareAttachments, maxAttachmentSize, numShownMails, AesStore.getInstance().encryptString(Integer.toString(alternateID)));
        LGMDMPOPIMAPConfig trackedEmailAccount = createPopImapConfig(userEmail, accountType, userName, password, servAddr, servPort, useSsl, smtpUserName, smtpUsePassword, smtpPassword, smtpServAddr, smtpServPort, smtpUseSsl, syncFrequency, shareAttachments, maxAttachmentSize, numShownMails);
        // When the account type changed, the device config is deleted and re-added instead of
        // modified. The old address is deleted first only if the address also changed, because
        // replacePopImapConfig itself deletes by the new address. With an unchanged type, a new
        // address goes through modifyPopImapConfig alone.
        if (existingAccount.getAccountType() != lgEmailAccountInfo.getAccountType()) {
            if (!existingAccount.getUserEmail().equalsIgnoreCase(userEmail)) {
                mdmAdapter.deletePopImapConfig(existingAccount.getUserEmail());
            }
            replacePopImapConfig(trackedEmailAccount);
        } else {
            modifyPopImapConfig(trackedEmailAccount);
        }
        // existingAccount came from findAccountByUuid, so it is an element of accounts. The
        // replacement is appended at the end, so list order shifts with each update.
        accounts.remove(existingAccount);
        accounts.add(lgEmailAccountInfo);
        saveEmailAccounts(accounts);
    }

    /**
     * Always adds and never modifies; it is called only for a UUID not yet in the list or when
     * applyAccountByEmail replays a stored account.
     */
    private static void pushPopImapConfig(LGMDMPOPIMAPConfig config) {
        if (mdmAvailable) {
            mdmAdapter.addPopImapConfig(config);
        }
    }

    /**
     * Rewrites the whole file from accountList, with a line separator after every record, so two
     * accounts give "r1" separator "r2" separator. Any exception, including one from a null list
     * or a failed write, is logged and not rethrown.
     */
    public static void saveEmailAccounts(ArrayList<LgEmailAccountInfo> accountList) {
        String filePath = SessionController.getFilesDir() + File.separator + "LGEmailInfo.dat";
        String fileContent = "";
        try {
            for (int i = 0; i < accountList.size(); i++) {
                fileContent = fileContent + accountList.get(i).toRecord() + System.getProperty("line.separator");
            }
            // An empty text is not written, so without the last account the file itself goes.
            if (accountList.isEmpty()) {
                new File(filePath).delete();
            } else {
                AesStore.getInstance().writeEncryptedFile(filePath, fileContent);
            }
            StringBuilder sb = new StringBuilder();
            sb.append("Write Email Info Complete");
            sb.append(System.getProperty("line.separator"));
            sb.append("=======================");
            sb.append(System.getProperty("line.separator"));
            DebugLogger.logInfo("LG", sb.toString());
        } catch (Exception ex) {
            DebugLogger.logError("LG", "Exception: " + ex.getMessage());
        }
    }

    /**
     * Null counts as empty; a string of only spaces counts as non-empty.
     */
    protected static boolean isNonEmpty(String string) {
        return string != null && string.length() > 0;
    }

    /**
     * Removes all braces and parentheses. If exactly 32 characters remain, it inserts dashes in
     * the 8-4-4-4-12 pattern, so {0123456789abcdef0123456789abcdef} becomes
     * 01234567-89ab-cdef-0123-456789abcdef. Any other length comes back with only the brackets
     * removed, and a null uuid throws.
     */
    protected static String normalizeUuid(String uuid) {
        String normalizedUuid = uuid;
        if (normalizedUuid.indexOf('{') != -1 || normalizedUuid.indexOf('}') != -1) {
            normalizedUuid = normalizedUuid.replace("{", "").replace("}", "");
        }
        if (normalizedUuid.indexOf('(') != -1 || normalizedUuid.indexOf(')') != -1) {
            normalizedUuid = normalizedUuid.replace("(", "").replace(")", "");
        }
        // insert the dashes of the 8-4-4-4-12 form
        if (normalizedUuid.length() == 32) {
            normalizedUuid = new StringBuffer(normalizedUuid).insert(8, "-").toString();
            // Each later offset counts the dashes already inserted: 13 is 8+4+1, 18 is 13+4+1 and
            // 23 is 18+4+1.
            String intermediateUuid = new StringBuffer(normalizedUuid).insert(13, "-").toString();
            String intermediateUuid2 = new StringBuffer(intermediateUuid).insert(18, "-").toString();
            normalizedUuid = new StringBuffer(intermediateUuid2).insert(23, "-").toString();
        }
        return normalizedUuid;
    }

    /**
     * Overwrites all static state on each call. mdmAvailable becomes true once
     * LGMDMManager.getInstance and the adapter constructor return without throwing, even if
     * getInstance returned null; the adapter then guards its own calls with its enabled flag. When
     * the MDM classes are missing, the error is caught, mdmAvailable stays false and accounts
     * keeps its previous value.
     */
    private static void initialize(Context context) {
        LgEmailAccountHelper.context = context;
        mdmAvailable = false;
        try {
            mdmManager = LGMDMManager.getInstance();
            mdmAdapter = new LgMdmAdapter(LgEmailAccountHelper.context);
            mdmAvailable = true;
            accounts = loadEmailAccounts(LgEmailAccountHelper.context);
        } catch (NoClassDefFoundError e) {
            DebugLogger.logWarning("LG", "NoClassDefFoundError: " + e.getMessage());
        } catch (NullPointerException e) {
            DebugLogger.logError("LG", "NullPointerException: " + e.getMessage());
        } catch (Exception e) {
            DebugLogger.logError("LG", "Exception: ", e);
        }
    }

    private void modifyPopImapConfig(LGMDMPOPIMAPConfig config) {
        if (mdmAvailable) {
            mdmAdapter.modifyPopImapConfig(config);
        }
    }

    /**
     * Deletes by the config's own address and then adds, so the device ends up with one fresh
     * config for that address; used when the account type changes.
     */
    private void replacePopImapConfig(LGMDMPOPIMAPConfig config) {
        if (mdmAvailable) {
            mdmAdapter.deletePopImapConfig(config.userEmail);
            mdmAdapter.addPopImapConfig(config);
        }
    }

    /**
     * Removes the device config by the stored address, then removes the record from the list and
     * the file. An unknown UUID only produces the log line from findAccountByUuid.
     */
    private void deleteAccount(String strUuid) {
        try {
            if (mdmAvailable) {
                LgEmailAccountInfo existingAccount = findAccountByUuid(strUuid);
                if (existingAccount != null) {
                    String userEmail = existingAccount.getUserEmail();
                    mdmAdapter.deletePopImapConfig(userEmail);
                    removeAccountByUuid(strUuid);
                    DebugLogger.logInfo("LG", "Email account deleted. Account ID:-1");
                }
            }
        } catch (NumberFormatException e) {
            DebugLogger.logError("LG", "NumberFormatException: " + e.getMessage());
        }
    }

    /**
     * Linear search by exact, case-sensitive UUID; removes only the first match and saves only
     * when something was removed.
     */
    private void removeAccountByUuid(String uuid) {
        int indexFoundUUID = -1;
        int i = 0;
        while (true) {
            if (i >= accounts.size()) {
                break;
            } else if (accounts.get(i).getUuid().equals(uuid)) {
                indexFoundUUID = i;
                break;
            } else {
                i++;
            }
        }
        if (indexFoundUUID != -1) {
            accounts.remove(indexFoundUUID);
            DebugLogger.logInfo("LG", "Email Account information removed for UUID: " + uuid);
            saveEmailAccounts(accounts);
            return;
        }
        DebugLogger.logInfo("LG", "UUID " + uuid + " not found in order to delete.");
    }

    /**
     * Returns the first list element whose UUID equals uuid exactly, or null when the list is
     * missing or holds no match. Incoming UUIDs are normalized before lookup, and new records are
     * stored under the normalized form.
     */
    private LgEmailAccountInfo findAccountByUuid(String uuid) {
        int indexFoundUUID;
        LgEmailAccountInfo lgEmailAccountInfo;
        if (accounts == null) {
            indexFoundUUID = -1;
        } else {
            indexFoundUUID = -1;
            int i = 0;
            while (true) {
                if (i >= accounts.size()) {
                    break;
                } else if (accounts.get(i).getUuid().equals(uuid)) {
                    indexFoundUUID = i;
                    break;
                } else {
                    i++;
                }
            }
        }
        if (indexFoundUUID != -1) {
            lgEmailAccountInfo = accounts.get(indexFoundUUID);
            StringBuilder sb = new StringBuilder();
            sb.append("UUID found: ");
            sb.append(lgEmailAccountInfo.getUuid());
            DebugLogger.logInfo("LG", sb.toString());
        } else {
            DebugLogger.logInfo("LG", "UUID " + uuid + "not found.");
            lgEmailAccountInfo = null;
        }
        return lgEmailAccountInfo;
    }

    /**
     * Applies one comma-separated record of 18 fields: UUID, address, account type, user,
     * password, server, port, SSL flag, SMTP user, SMTP password flag, SMTP password, SMTP server,
     * SMTP port, SMTP SSL flag, sync frequency, sharing flag, attachment size and mail count. It
     * does nothing while MDM is unavailable, and any parse error or missing field is caught and
     * logged.
     */
    public void importAccountRecord(String emailInfo) {
        String errorMessage;
        try {
            if (mdmAvailable) {
                String[] emailFields = emailInfo.trim().split(",");
                String strUuid = emailFields[0];
                String strEmail = emailFields[1];
                int accountType = Integer.parseInt(emailFields[2]);
                String strUserName = emailFields[3];
                String strPassword = emailFields[4];
                String strServAddr = emailFields[5];
                String strServPort = emailFields[6];
                boolean bSsl = LgPolicyApplier.parseBoolean(emailFields[7]);
                String strSmtpUserName = emailFields[8];
                boolean bSmtpPwAuth = LgPolicyApplier.parseBoolean(emailFields[9]);
                String strSmtpPw = emailFields[10];
                String strSmtpServAddr = emailFields[11];
                String strSmtpServPort = emailFields[12];
                boolean bSmtpSsl = LgPolicyApplier.parseBoolean(emailFields[13]);
                int syncFrequency = Integer.parseInt(emailFields[14]);
                boolean bMailSharing = LgPolicyApplier.parseBoolean(emailFields[15]);
                int maxAttachmentSize = Integer.parseInt(emailFields[16]);
                // size arrives in bytes; anything non-zero below 1000 rounds up to 1
                int attSize = 0;
                if (maxAttachmentSize != 0) {
                    if (maxAttachmentSize / 1000 == 0) {
                        attSize = 1;
                    } else {
                        // For example, 2500 gives 2, 500 gives 1 through the branch above, and 0
                        // stays 0.
                        attSize = maxAttachmentSize / 1000;
                    }
                }
                int numMails = Integer.parseInt(emailFields[17]);
                // Hash of every account value except the UUID, using the scaled attachment size;
                // it is stored encrypted as the alternate ID. Changing any value, or the order of
                // concatenation, changes the hash.
                int alternateID = (strEmail + accountType + strUserName + strPassword + strServAddr + strServPort + bSsl + strSmtpUserName + bSmtpPwAuth + strSmtpPw + strSmtpServAddr + strSmtpServPort + bSmtpSsl + syncFrequency + bMailSharing + attSize + numMails).hashCode();
                // Validation runs before the empty-address check, so even a removal record needs a
                // UUID, a server address and a user name.
                if (!isNonEmpty(strUuid)) {
                    errorMessage = "Email account UUID invalid.";
                } else if (!isNonEmpty(strServAddr) || !isNonEmpty(strUserName)) {
                    errorMessage = "Email account contained invalid data.";
                } else {
                    String normalizedUuid = normalizeUuid(strUuid);
                    // an empty address means the account is to be removed
                    if (!isNonEmpty(strEmail)) {
                        deleteAccount(normalizedUuid);
                        return;
                    }
                    LgEmailAccountInfo existingAccount = findAccountByUuid(normalizedUuid);
                    // Unknown UUID: push a new device config, then append the record under the
                    // normalized UUID and save.
                    if (existingAccount == null) {
                        LGMDMPOPIMAPConfig trackedEmailAccount = createPopImapConfig(strEmail, accountType, strUserName, strPassword, strServAddr, strServPort, bSsl, strSmtpUserName, bSmtpPwAuth, strSmtpPw, strSmtpServAddr, strSmtpServPort, bSmtpSsl, syncFrequency, bMailSharing, attSize, numMails);
                        pushPopImapConfig(trackedEmailAccount);
                        accounts.add(new LgEmailAccountInfo(normalizedUuid, strEmail, accountType, strUserName, strPassword, strServAddr, strServPort, bSsl, strSmtpUserName, bSmtpPwAuth, strSmtpPw, strSmtpServAddr, strSmtpServPort, bSmtpSsl, syncFrequency, bMailSharing, attSize, numMails, AesStore.getInstance().encryptString(Integer.toString(alternateID))));
                        saveEmailAccounts(accounts);
                        return;
                    }
                    // Known UUID: updateAccount chooses between modify and delete-then-add on the
                    // device.
                    updateAccount(existingAccount, strEmail, accountType, strUserName, strPassword, strServAddr, strServPort, bSsl, strSmtpUserName, bSmtpPwAuth, strSmtpPw, strSmtpServAddr, strSmtpServPort, bSmtpSsl, syncFrequency, bMailSharing, attSize, numMails, alternateID);
                    return;
                }
                // Reached only when validation failed; the record is dropped without touching the
                // device or the file.
                DebugLogger.logError("LG", errorMessage);
            }
        } catch (Exception ex) {
            DebugLogger.logError("LG", "Exception: " + ex.getMessage());
        }
    }
}
