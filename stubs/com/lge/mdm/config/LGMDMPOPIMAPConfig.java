/*
 * Stand-in for LG's MDM SDK (com.lge.mdm, not served by any registry): one POP/IMAP account handed to
 * LGMDMManager.add/modifyPOPIMAPConfig. Fields as the project's callers set them.
 */
package com.lge.mdm.config;

public class LGMDMPOPIMAPConfig {
    public String name;
    public String userEmail;
    public String POPIMAPuserName;
    public String POPIMAPpassword;
    public String POPIMAPserverAddress;
    public String POPIMAPserverPort;
    public String SMTPuserName;
    public String SMTPPassword;
    public String SMTPServerAddress;
    public String SMTPServerPort;
    public int accountType;
    public int retrieveInterval;
    public int maxAttachmentSize;
    public int maxMailsToShow;
    public boolean POPIMAPSSLRequired;
    public boolean SMTPpasswordAuthentication;
    public boolean SMTPSSLRequired;
    public boolean attachmentsEnabled;

    public LGMDMPOPIMAPConfig() {
    }
}
