/*
 * Stand-in for the Motorola enterprise device-management (EDM) SDK, which the app carried in its own
 * namespace and no registry serves. Written from the project's callers only.
 */
package com.Android.Afaria.motorola.app.admin;

/** A certificate ("CERT") or PKCS#12 store ("PKCS12") handed to DevicePolicyManagerExt. */
public class CertificateConfig {
    String certificateId;
    String certType;
    byte[] data;
    String password;

    public void setCertificateId(String certificateId) { this.certificateId = certificateId; }
    public void setCertType(String certType) { this.certType = certType; }
    public void setData(byte[] data) { this.data = data; }
    public void setPassword(String password) { this.password = password; }
}
