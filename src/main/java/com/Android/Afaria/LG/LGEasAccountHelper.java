/*
 * Keeps LG Exchange ActiveSync accounts in step between the device and an AES-encrypted record
 * file, LGEASInfo.dat. All state is static. initialize, run by the constructor and by
 * applyAccountByEmail, looks up the LG managers, sets initialized and reloads the account list
 * from the file, so all instances share one list and one flag. addOrUpdateAccount parses an
 * incoming comma record and, keyed by normalized UUID, deletes the account, adds it through
 * addExchangeConfig, or replaces it through modifyExchangeConfig, then rewrites the whole file
 * with saveAccounts. applyAccountByEmail re-pushes a stored account to the device by email
 * address.
 */
package com.Android.Afaria.LG;

import android.content.Context;

import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.security.AfariaAes.AesStore;
import com.Android.Afaria.tools.DebugLogger;
import com.lge.mdm.LGMDMManager;
import com.lge.mdm.config.LGMDMEXCHANGEConfig;

import java.io.File;
import java.util.ArrayList;

public class LGEasAccountHelper
{
    /**
     * Adapter that carries every add, modify and delete of an Exchange configuration to the
     * device; replaced on each initialize.
     */
    private static LgMdmAdapter exchangeManager;

    private static LGMDMManager mdmManager;

    /**
     * Gates every device call; initialize clears it first and sets it only once the adapter has
     * been built.
     */
    private static boolean initialized;

    private static Context context;

    /**
     * In-memory copy of the record file, reloaded by each initialize; add, update and remove
     * change it and then save it whole, so the file always mirrors the list.
     */
    private static ArrayList<ExchangeAccount> accounts;


    /**
     * Each construction reruns initialize, which resets the static state seen by every other
     * instance.
     */
    public LGEasAccountHelper(Context context)
    {
        initialize(context);
    }


    /**
     * Copies the sixteen values one-to-one into a fresh LGMDMEXCHANGEConfig without checking them;
     * callers are responsible for conversions such as the attachment-size scaling done in
     * addOrUpdateAccount.
     */
    private static LGMDMEXCHANGEConfig buildExchangeConfig(String emailAddress, String serverAddress, String domain,
            boolean useSSL, String userName, String password, boolean syncContacts, boolean syncCalendar,
            boolean syncEmail, boolean syncTasks, int mailAgeDays, int syncInterval, boolean syncAttachments,
            boolean allowHTMLEmail, int maxAttachmentSize, int maxTruncationSize)
    {
        LGMDMEXCHANGEConfig config = new LGMDMEXCHANGEConfig();
        config.userEmail = emailAddress;
        config.serverAddress = serverAddress;
        config.domain = domain;
        config.SSLRequired = useSSL;
        config.userName = userName;
        config.password = password;
        config.ContactsSyncronization = syncContacts;
        config.CalendarSyncronization = syncCalendar;
        config.EmailSyncronization = syncEmail;
        config.TasksSyncronization = syncTasks;
        config.maxEmailAgeFilter = mailAgeDays;
        config.retrieveInterval = syncInterval;
        config.attachmentsEnabled = syncAttachments;
        config.allowHTMLEmail = allowHTMLEmail;
        config.maxAttachmentSize = maxAttachmentSize;
        config.maxEmailBodyTruncationSize = maxTruncationSize;
        return config;
    }


    /**
     * Each line of the decrypted file is one account with at least 18 comma-separated fields, read
     * in ExchangeAccount constructor order. Tokens 11, 12, 15 and 16 must parse as int. A bad
     * record is logged and skipped, so the records around it are kept and the result is never null.
     */
    public static ArrayList<ExchangeAccount> loadAccounts(Context context)
    {
        ArrayList<ExchangeAccount> tempAccounts = new ArrayList<ExchangeAccount>();

        String StorePath =
                SessionController.getFilesDirFor(context) + File.separator + "LGEASInfo.dat";

        try
        {
            String encryptedInfo = AesStore.getInstance().readEncryptedFile(StorePath);
            if (encryptedInfo != null)
            {
                // Splits on the same platform separator that saveAccounts appends after each
                // record; String.split drops trailing empty strings, so the final separator yields
                // no empty record.
                String[] linesOfEasAccountInfo = encryptedInfo.split(System.getProperty("line.separator"));
                if (linesOfEasAccountInfo != null)
                {
                    for (String line : linesOfEasAccountInfo)
                    {
                        try
                        {
                            // Splitting on commas means no stored field may itself contain a
                            // comma, or every later token shifts and the record is rejected or
                            // misread.
                            String[] easInfoTokens = line.split(",");
                            ExchangeAccount account =
                                    new ExchangeAccount(easInfoTokens[0], easInfoTokens[1], easInfoTokens[2],
                                            easInfoTokens[3], LgPolicyApplier.parseBoolean(easInfoTokens[4]),
                                            easInfoTokens[5], easInfoTokens[6],
                                            LgPolicyApplier.parseBoolean(easInfoTokens[7]),
                                            LgPolicyApplier.parseBoolean(easInfoTokens[8]),
                                            LgPolicyApplier.parseBoolean(easInfoTokens[9]),
                                            LgPolicyApplier.parseBoolean(easInfoTokens[10]),
                                            Integer.parseInt(easInfoTokens[11]), Integer.parseInt(easInfoTokens[12]),
                                            LgPolicyApplier.parseBoolean(easInfoTokens[13]),
                                            LgPolicyApplier.parseBoolean(easInfoTokens[14]),
                                            Integer.parseInt(easInfoTokens[15]), Integer.parseInt(easInfoTokens[16]),
                                            easInfoTokens[17]);
                            DebugLogger.logInfo("LG", "EAS Info read. Info: " + account.getUuid());
                            tempAccounts.add(account);
                        }
                        catch (Exception ex)
                        {
                            DebugLogger.logError("LG", "LGEASAccountHelper bad record: " + ex.getMessage());
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // A failed read leaves tempAccounts empty, so callers get an empty list rather than an
            // exception.
            DebugLogger.logError("LG", "LGEASAccountHelper IOException: " + ex.getMessage());
        }

        return tempAccounts;
    }


    public static void applyAccountByEmail(Context context, String emailAddress)
    {
        initialize(context);
        if (initialized)
        {
            // Reads a fresh list from the file instead of the static one; this local variable
            // hides the static field of the same name.
            ArrayList<ExchangeAccount> accounts = loadAccounts(context);
            if (accounts == null)
                return;

            int indexOfAccount = -1;
            for (int i = 0; i < accounts.size(); ++i)
            {
                String strEmailAddress = accounts.get(i).getEmailAddress();
                // Case-insensitive comparison through toUpperCase on both sides; the first
                // matching account wins and later duplicates are ignored.
                if (strEmailAddress.toUpperCase().equals(emailAddress.toUpperCase()))
                {
                    indexOfAccount = i;
                    break;
                }
            }
            if (indexOfAccount != -1)
            {
                LGMDMEXCHANGEConfig config =
                        buildExchangeConfig(accounts.get(indexOfAccount).emailAddress,
                                accounts.get(indexOfAccount).serverAddress,
                                accounts.get(indexOfAccount).domain, accounts.get(indexOfAccount).useSSL,
                                accounts.get(indexOfAccount).userName, accounts.get(indexOfAccount).password,
                                accounts.get(indexOfAccount).syncContacts,
                                accounts.get(indexOfAccount).syncCalendar,
                                accounts.get(indexOfAccount).syncEmail, accounts.get(indexOfAccount).syncTasks,
                                accounts.get(indexOfAccount).mailAgeDays,
                                accounts.get(indexOfAccount).syncInterval,
                                accounts.get(indexOfAccount).syncAttachments,
                                accounts.get(indexOfAccount).allowHTMLEmail,
                                accounts.get(indexOfAccount).maxAttachmentSize,
                                accounts.get(indexOfAccount).maxTruncationSize);

                // Goes through addExchangeConfig, not modify, so the stored account is pushed as a
                // new configuration.
                applyConfig(config);
            }
            else
            {
                DebugLogger.logInfo("LG",
                        "emailAddress not found in order to create new EAS account.");
            }
        }
    }


    private void updateAccount(ExchangeAccount existingAccount, String emailAddress, String serverAddress,
            String domain, boolean useSSL, String userName, String password, boolean syncContacts,
            boolean syncCalendar, boolean syncEmail, boolean syncTasks, int mailAgeDays, int syncInterval,
            boolean syncAttachments, boolean allowHTMLEmail, int maxAttachmentSize, int maxTruncationSize,
            int accountHash)
    {
        // Keeps the existing UUID so later lookups still find the record, and stores the new field
        // hash encrypted by AesStore.
        ExchangeAccount updatedAccount =
                new ExchangeAccount(existingAccount.getUuid(), emailAddress, serverAddress, domain, useSSL, userName,
                        password, syncContacts, syncCalendar, syncEmail, syncTasks, mailAgeDays, syncInterval,
                        syncAttachments, allowHTMLEmail, maxAttachmentSize, maxTruncationSize,
                        AesStore.getInstance().encryptString(Integer.toString(accountHash)));

        LGMDMEXCHANGEConfig config =
                buildExchangeConfig(emailAddress, serverAddress, domain, useSSL, userName, password, syncContacts,
                        syncCalendar, syncEmail, syncTasks, mailAgeDays, syncInterval, syncAttachments,
                        allowHTMLEmail, maxAttachmentSize, maxTruncationSize);

        // The device is updated before the list, so the saved record always describes a
        // configuration that was sent.
        applyConfigToDevice(config);
        // existingAccount is the element findAccount returned, so remove finds it; the replacement
        // is appended, moving the account to the end of the list and the file.
        accounts.remove(existingAccount);
        accounts.add(updatedAccount);
        saveAccounts(accounts);
    }


    private static void applyConfig(LGMDMEXCHANGEConfig config)
    {
        if (initialized)
        {
            // Adds a new configuration; applyConfigToDevice is the counterpart that modifies an
            // existing one.
            exchangeManager.addExchangeConfig(config);
        }
    }


    public static void saveAccounts(ArrayList<ExchangeAccount> accountList)
    {
        // Builds the path from getFilesDir() with no Context argument, while loadAccounts uses
        // getFilesDirFor(context).
        String StorePath = SessionController.getFilesDir() + File.separator + "LGEASInfo.dat";

        String infoToEncrypt = "";


        try
        {
            for (int i = 0; i < accountList.size(); ++i)
            {
                // Records are concatenated in list order, one per line, each followed by the
                // platform line separator.
                infoToEncrypt += accountList.get(i).toRecordString();
                infoToEncrypt += System.getProperty("line.separator");
            }
            // An empty text is not written, so without the last account the file itself goes.
            if (accountList.isEmpty())
            {
                new File(StorePath).delete();
            }
            else
            {
                AesStore.getInstance().writeEncryptedFile(StorePath, infoToEncrypt);
            }
            String msgBuf =
                    "Write EAS Info Complete" + System.getProperty("line.separator") + "======================="
                            + System.getProperty("line.separator") + accountList.size() + " account(s)";
            DebugLogger.logInfo("LG", msgBuf);
        }
        catch (Exception e)
        {
            // Any failure is only logged; the in-memory list has already been changed and stays
            // so.
            DebugLogger.logError("LG", "Exception: " + e.getMessage());
        }
    }


    protected static boolean isNotEmpty(final String pValue)
    {
        // False for both null and the empty string, true for any other string, including one made
        // only of spaces.
        return (pValue != null) && (pValue.length() > 0);
    }


    /**
     * Removes braces and parentheses, then hyphenates a bare 32-character id into 8-4-4-4-12
     * groups; for example "{0123456789abcdef0123456789abcdef}" becomes
     * "01234567-89ab-cdef-0123-456789abcdef". Ids of any other length, such as ones already
     * hyphenated, come back only stripped.
     */
    protected static String normalizeUuid(String pAccountId)
    {
        if ((pAccountId.indexOf("{") != -1) || (pAccountId.indexOf("}") != -1))
        {
            pAccountId = pAccountId.replace("{", "").replace("}", "");
        }
        if ((pAccountId.indexOf("(") != -1) || (pAccountId.indexOf(")") != -1))
        {
            pAccountId = pAccountId.replace("(", "").replace(")", "");
        }
        // Each insert shifts later characters by one, which is why the offsets 8, 13, 18 and 23
        // already count the hyphens added before them.
        if (pAccountId.length() == 32)
        {
            pAccountId = new StringBuffer(pAccountId).insert(8, "-").toString();
            pAccountId = new StringBuffer(pAccountId).insert(13, "-").toString();
            pAccountId = new StringBuffer(pAccountId).insert(18, "-").toString();
            pAccountId = new StringBuffer(pAccountId).insert(23, "-").toString();
        }


        return pAccountId;
    }


    private static void initialize(Context incomingContext)
    {
        context = incomingContext;

        // Cleared first so a failed lookup leaves every device call disabled until a later
        // initialize succeeds.
        initialized = false;
        try
        {
            mdmManager = LGMDMManager.getInstance();
            exchangeManager = new LgMdmAdapter(context);
            initialized = true;

            // Runs after initialized is set; loadAccounts catches its own failures, so a missing
            // or unreadable file still leaves initialization successful with an empty list.
            accounts = loadAccounts(context);

        }
        catch (NoClassDefFoundError ndcfe)
        {
            DebugLogger.logWarning("LG", "NoClassDefFoundError: " + ndcfe.getMessage());
        }
        catch (NullPointerException npe)
        {
            DebugLogger.logError("LG", "NullPointerException: " + npe.getMessage());
        }
        catch (Exception e)
        {
            DebugLogger.logException("LG", "Exception: " + e.getLocalizedMessage(), e);
        }
    }


    private void applyConfigToDevice(LGMDMEXCHANGEConfig config)
    {
        if (initialized)
        {
            exchangeManager.modifyExchangeConfig(config);
        }
    }


    private void deleteAccount(String uuid)
    {
        try
        {
            if (initialized)
            {
                ExchangeAccount existingAccount = findAccount(uuid);
                if (existingAccount != null)
                {
                    String easAccountId = existingAccount.getEmailAddress();
                    if (easAccountId != null)
                    {
                        // The device configuration is deleted by email address, while the local
                        // record is removed by UUID.
                        exchangeManager.deleteExchangeConfig(easAccountId);
                        removeAccountRecord(uuid);
                        DebugLogger.logInfo("LG",
                                "Exchange account deleted. Account ID:-1");
                    }
                }
            }
        }
        catch (NumberFormatException e)
        {
            // Only NumberFormatException is handled here; other exceptions rise to the catch in
            // addOrUpdateAccount.
            DebugLogger.logError("LG", "NumberFormatException: " + e.getMessage());
        }
    }


    private void removeAccountRecord(String uuid)
    {
        int indexToRemove = -1;

        for (int i = 0; i < accounts.size(); ++i)
        {
            // Matches the first record whose UUID equals the argument exactly, case included.
            if (accounts.get(i).getUuid().equals(uuid))
            {
                indexToRemove = i;
                break;
            }
        }

        if (indexToRemove != -1)
        {
            accounts.remove(indexToRemove);

            DebugLogger.logInfo("LG", "EAS Account information removed for UUID: " + uuid);
            // The file is rewritten only when a record was actually removed.
            saveAccounts(accounts);
        }
        else
        {
            DebugLogger.logInfo("LG", "UUID " + uuid + "not found in order to delete.");
        }
    }


    private ExchangeAccount findAccount(String uuid)
    {
        ExchangeAccount existingAccount = null;
        int accountIndex = -1;
        // A null list, possible only if initialize never got that far, is treated the same as no
        // match.
        if (accounts != null)
        {
            for (int i = 0; i < accounts.size(); ++i)
            {
                String uuidString = accounts.get(i).getUuid();

                if (uuidString.equals(uuid))
                {
                    accountIndex = i;
                    break;
                }
            }
        }

        if (accountIndex != -1)
        {
            existingAccount = accounts.get(accountIndex);
            DebugLogger.logInfo("LG", "UUID found: " + existingAccount.getUuid());
        }
        else
        {
            DebugLogger.logInfo("LG", "UUID " + uuid + " not found.");
        }
        return existingAccount;
    }


    /**
     * Expects at least 17 comma-separated fields in the order uuid, email, server, domain, SSL,
     * user name, password, sync contacts, calendar, email and tasks, mail age days, sync interval,
     * attachments, HTML email, max attachment size and max truncation size; extra fields are
     * ignored. Does nothing when not initialized.
     */
    public void addOrUpdateAccount(String incomingAccountInfo)
    {
        try
        {
            if (initialized)
            {
                // Too few fields or a non-numeric number throws here, before any device call, and
                // the catch at the end only logs it, so nothing is applied or saved.
                String[] incomingAccountValues = incomingAccountInfo.trim().split(",");
                String uuid = incomingAccountValues[0];
                String emailAddress = incomingAccountValues[1];
                String serverAddress = incomingAccountValues[2];
                // An empty domain field becomes null, which is passed on to the device
                // configuration and also appears as "null" in the hash text.
                String domain = null;
                if ((incomingAccountValues[3] != null) && (incomingAccountValues[3].length() != 0))
                {
                    domain = incomingAccountValues[3];
                }
                boolean useSSL = LgPolicyApplier.parseBoolean(incomingAccountValues[4]);
                String userName = incomingAccountValues[5];
                String password = incomingAccountValues[6];
                boolean syncContacts = LgPolicyApplier.parseBoolean(incomingAccountValues[7]);
                boolean syncCalendar = LgPolicyApplier.parseBoolean(incomingAccountValues[8]);
                boolean syncEmail = LgPolicyApplier.parseBoolean(incomingAccountValues[9]);
                boolean syncTasks = LgPolicyApplier.parseBoolean(incomingAccountValues[10]);
                int mailAgeDays = Integer.parseInt(incomingAccountValues[11]);
                int syncInterval = Integer.parseInt(incomingAccountValues[12]);
                boolean syncAttachments = LgPolicyApplier.parseBoolean(incomingAccountValues[13]);
                boolean allowHTMLEmail = LgPolicyApplier.parseBoolean(incomingAccountValues[14]);
                int maxAttachmentSize = Integer.parseInt(incomingAccountValues[15]);
                // Converts the size to thousands by integer division, raising results below one to
                // 1 while zero stays 0; for example 500 becomes 1, 2500 becomes 2 and 999999
                // becomes 999.
                if (maxAttachmentSize != 0)
                {
                    if ((maxAttachmentSize / 1000) == 0)
                    {
                        maxAttachmentSize = 1;
                    }
                    else
                    {
                        maxAttachmentSize = maxAttachmentSize / 1000;
                    }
                }
                int maxTruncationSize = Integer.parseInt(incomingAccountValues[16]);
                // Hashes the string concatenation of every field except the UUID, using the
                // converted attachment size; the result is stored encrypted with the record.
                int accountHash =
                        (emailAddress + serverAddress + domain + useSSL + userName + password + syncContacts
                                + syncCalendar + syncEmail + syncTasks + mailAgeDays + syncInterval
                                + syncAttachments + allowHTMLEmail + maxAttachmentSize + maxTruncationSize)
                                .hashCode();

                // An empty or missing UUID stops processing before the server, user name or email
                // address are checked.
                if (!isNotEmpty(uuid))
                {
                    DebugLogger.logError("LG", "EAS account UUID " + uuid + " invalid.");

                    return;
                }

                // A server address and a user name are required even to delete, since the deletion
                // check comes after this test.
                if (isNotEmpty(serverAddress) && isNotEmpty(userName))
                {
                    // Normalized before any lookup, so a braced or unhyphenated id matches a
                    // record stored in hyphenated form.
                    uuid = normalizeUuid(uuid);

                    // Delete the account if the emailAddress is empty...
                    if (!isNotEmpty(emailAddress))
                    {
                        deleteAccount(uuid);
                        return;
                    }

                    // Otherwise, determine if this is a new account.
                    ExchangeAccount existingAccount = findAccount(uuid);

                    if (existingAccount == null)
                    {
                        LGMDMEXCHANGEConfig config =
                                buildExchangeConfig(emailAddress, serverAddress, domain, useSSL, userName,
                                        password, syncContacts, syncCalendar, syncEmail, syncTasks, mailAgeDays,
                                        syncInterval, syncAttachments, allowHTMLEmail, maxAttachmentSize,
                                        maxTruncationSize);

                        // New accounts go through addExchangeConfig first; the record is then
                        // appended and the whole list is saved.
                        applyConfig(config);
                        accounts.add(new ExchangeAccount(uuid, emailAddress, serverAddress, domain, useSSL,
                                userName, password, syncContacts, syncCalendar, syncEmail, syncTasks,
                                mailAgeDays, syncInterval, syncAttachments, allowHTMLEmail, maxAttachmentSize,
                                maxTruncationSize, AesStore.getInstance().encryptString(
                                        Integer.toString(accountHash))));
                        saveAccounts(accounts);
                    }
                    else
                    {
                        updateAccount(existingAccount, emailAddress, serverAddress, domain, useSSL, userName,
                                password, syncContacts, syncCalendar, syncEmail, syncTasks, mailAgeDays,
                                syncInterval, syncAttachments, allowHTMLEmail, maxAttachmentSize,
                                maxTruncationSize, accountHash);
                    }
                }
                else
                {
                    DebugLogger.logError("LG", "EAS account contained invalid data.");
                }
            }
        }
        catch (Exception ex)
        {
            DebugLogger.logError("LG", "Exception: " + ex.getMessage());
        }
    }

}
