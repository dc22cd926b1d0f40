/*
 * Stand-in for the Motorola enterprise device-management (EDM) SDK, which the app carried in its own
 * namespace and no registry serves. Written from the project's callers only.
 */
package com.Android.Afaria.motorola.app.admin;

import java.util.UUID;

/** An Exchange ActiveSync account handed to DevicePolicyManagerExt. */
public class EasConfig {
    UUID configurationId;
    String emailAddress;
    String hostServer;
    String userName;
    String password;
    boolean isSsl;

    public void setConfigurationId(UUID configurationId) { this.configurationId = configurationId; }
    public void setEmailAddress(String emailAddress) { this.emailAddress = emailAddress; }
    public void setHostServer(String hostServer) { this.hostServer = hostServer; }
    public void setUserName(String userName) { this.userName = userName; }
    public void setPassword(String password) { this.password = password; }
    public void setIsSsl(boolean isSsl) { this.isSsl = isSsl; }
}
