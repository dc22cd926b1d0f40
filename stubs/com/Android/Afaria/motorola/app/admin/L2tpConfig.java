/*
 * Stand-in for the Motorola enterprise device-management (EDM) SDK, which the app carried in its own
 * namespace and no registry serves. Written from the project's callers only.
 */
package com.Android.Afaria.motorola.app.admin;

public class L2tpConfig extends VpnConfig {
    boolean secretEnabled;
    String secretString;

    public void setSecretEnabled(boolean secretEnabled) { this.secretEnabled = secretEnabled; }
    public void setSecretString(String secretString) { this.secretString = secretString; }
}
