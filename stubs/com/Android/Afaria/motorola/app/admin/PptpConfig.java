/*
 * Stand-in for the Motorola enterprise device-management (EDM) SDK, which the app carried in its own
 * namespace and no registry serves. Written from the project's callers only.
 */
package com.Android.Afaria.motorola.app.admin;

public class PptpConfig extends VpnConfig {
    boolean encryptionEnabled;

    public void setEncryptionEnabled(boolean encryptionEnabled) { this.encryptionEnabled = encryptionEnabled; }
}
