package com.Android.Afaria.LG;

/**
 * One Exchange account pushed to an LG device, as LGEasAccountHelper keeps it in LGEASInfo.dat: one
 * comma-separated record per line, the fields in constructor order.
 */
public class ExchangeAccount
{
    public String uuid;
    public String emailAddress;
    public String serverAddress;
    public String domain;
    public boolean useSSL;
    public String userName;
    public String password;
    public boolean syncContacts;
    public boolean syncCalendar;
    public boolean syncEmail;
    public boolean syncTasks;
    public int mailAgeDays;
    public int syncInterval;
    public boolean syncAttachments;
    public boolean allowHTMLEmail;
    public int maxAttachmentSize;
    public int maxTruncationSize;
    /**
     * The account's hash as AesStore encrypted it; it tells whether a later policy changed it.
     */
    public String encryptedHash;

    public ExchangeAccount(String uuid, String emailAddress, String serverAddress, String domain, boolean useSSL,
            String userName, String password, boolean syncContacts, boolean syncCalendar, boolean syncEmail,
            boolean syncTasks, int mailAgeDays, int syncInterval, boolean syncAttachments, boolean allowHTMLEmail,
            int maxAttachmentSize, int maxTruncationSize, String encryptedHash)
    {
        this.uuid = uuid;
        this.emailAddress = emailAddress;
        this.serverAddress = serverAddress;
        this.domain = domain;
        this.useSSL = useSSL;
        this.userName = userName;
        this.password = password;
        this.syncContacts = syncContacts;
        this.syncCalendar = syncCalendar;
        this.syncEmail = syncEmail;
        this.syncTasks = syncTasks;
        this.mailAgeDays = mailAgeDays;
        this.syncInterval = syncInterval;
        this.syncAttachments = syncAttachments;
        this.allowHTMLEmail = allowHTMLEmail;
        this.maxAttachmentSize = maxAttachmentSize;
        this.maxTruncationSize = maxTruncationSize;
        this.encryptedHash = encryptedHash;
    }

    public String getUuid()
    {
        return uuid;
    }

    public String getEmailAddress()
    {
        return emailAddress;
    }

    /**
     * The 18 fields comma-separated in constructor order, booleans as true/false, as loadAccounts
     * reads them back. No domain is written as an empty field.
     */
    public String toRecordString()
    {
        return uuid + "," + emailAddress + "," + serverAddress + "," + (domain == null ? "" : domain) + "," + useSSL + "," + userName + ","
                + password + "," + syncContacts + "," + syncCalendar + "," + syncEmail + "," + syncTasks + ","
                + mailAgeDays + "," + syncInterval + "," + syncAttachments + "," + allowHTMLEmail + ","
                + maxAttachmentSize + "," + maxTruncationSize + "," + encryptedHash;
    }
}
