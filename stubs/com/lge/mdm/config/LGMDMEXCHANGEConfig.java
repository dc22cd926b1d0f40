/*
 * Stand-in for LG's MDM SDK (com.lge.mdm, not served by any registry): one Exchange account handed to
 * LGMDMManager.add/modifyExchangeConfig. Fields as the project's callers set them.
 */
package com.lge.mdm.config;

public class LGMDMEXCHANGEConfig {
    public String name;
    public String userEmail;
    public String serverAddress;
    public String domain;
    public String userName;
    public String password;
    public boolean SSLRequired;
    public boolean ContactsSyncronization;
    public boolean CalendarSyncronization;
    public boolean EmailSyncronization;
    public boolean TasksSyncronization;
    public boolean attachmentsEnabled;
    public boolean allowHTMLEmail;
    public int maxEmailAgeFilter;
    public int retrieveInterval;
    public int maxAttachmentSize;
    public int maxEmailBodyTruncationSize;

    public LGMDMEXCHANGEConfig() {
    }
}
