package com.Android.Afaria.LG;

/**
 * One POP/IMAP account pushed to an LG device, as LgEmailAccountHelper keeps it in LGEmailInfo.dat:
 * one comma-separated record per line, the fields in constructor order.
 */
public class LgEmailAccountInfo {
    public String uuid;
    public String userEmail;
    public int accountType;
    public String userName;
    public String password;
    public String serverAddress;
    public String serverPort;
    public boolean sslRequired;
    public String smtpUserName;
    public boolean smtpPasswordAuthentication;
    public String smtpPassword;
    public String smtpServerAddress;
    public String smtpServerPort;
    public boolean smtpSslRequired;
    public int retrieveInterval;
    public boolean attachmentsEnabled;
    public int maxAttachmentSize;
    public int maxMailsToShow;
    /**
     * The account's hash as AesStore encrypted it; it tells whether a later policy changed it.
     */
    public String encryptedHash;

    public LgEmailAccountInfo(String uuid, String userEmail, int accountType, String userName, String password, String serverAddress, String serverPort, boolean sslRequired, String smtpUserName, boolean smtpPasswordAuthentication, String smtpPassword, String smtpServerAddress, String smtpServerPort, boolean smtpSslRequired, int retrieveInterval, boolean attachmentsEnabled, int maxAttachmentSize, int maxMailsToShow, String encryptedHash) {
        this.uuid = uuid;
        this.userEmail = userEmail;
        this.accountType = accountType;
        this.userName = userName;
        this.password = password;
        this.serverAddress = serverAddress;
        this.serverPort = serverPort;
        this.sslRequired = sslRequired;
        this.smtpUserName = smtpUserName;
        this.smtpPasswordAuthentication = smtpPasswordAuthentication;
        this.smtpPassword = smtpPassword;
        this.smtpServerAddress = smtpServerAddress;
        this.smtpServerPort = smtpServerPort;
        this.smtpSslRequired = smtpSslRequired;
        this.retrieveInterval = retrieveInterval;
        this.attachmentsEnabled = attachmentsEnabled;
        this.maxAttachmentSize = maxAttachmentSize;
        this.maxMailsToShow = maxMailsToShow;
        this.encryptedHash = encryptedHash;
    }

    public String getUuid() {
        return uuid;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public int getAccountType() {
        return accountType;
    }

    /**
     * The 19 fields comma-separated in constructor order, booleans as true/false, as
     * loadEmailAccounts reads them back.
     */
    public String toRecord() {
        return uuid + "," + userEmail + "," + accountType + "," + userName + "," + password + "," + serverAddress + "," + serverPort + "," + sslRequired + "," + smtpUserName + "," + smtpPasswordAuthentication + "," + smtpPassword + "," + smtpServerAddress + "," + smtpServerPort + "," + smtpSslRequired + "," + retrieveInterval + "," + attachmentsEnabled + "," + maxAttachmentSize + "," + maxMailsToShow + "," + encryptedHash;
    }
}
