/*
 * Stand-in for the Motorola enterprise device-management (EDM) SDK, which the app carried in its own
 * namespace and no registry serves. Written from the project's callers only.
 */
package com.Android.Afaria.motorola.app.admin;

/** L2TP over IPsec with certificates. */
public class L2tpIpsecConfig extends L2tpConfig {
    String caCertificate;
    String userCertificate;

    public void setCaCertificate(String caCertificate) { this.caCertificate = caCertificate; }
    public void setUserCertificate(String userCertificate) { this.userCertificate = userCertificate; }
}
