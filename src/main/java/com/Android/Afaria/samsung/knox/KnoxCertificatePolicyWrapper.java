/*
 * Thin pass-through to the Knox CertificatePolicy: each public method forwards its arguments to
 * one policy method and returns that result unchanged. KnoxCertificateConfig mostly logs these
 * booleans. The exception is enableRevocationCheck, whose result decides whether the OCSP call is
 * made.
 */
package com.Android.Afaria.samsung.knox;

import android.content.Context;

import com.sec.enterprise.knox.certificate.CertificateControlInfo;
import com.sec.enterprise.knox.certificate.CertificatePolicy;

import java.security.cert.X509Certificate;
import java.util.List;

public class KnoxCertificatePolicyWrapper extends KnoxPolicyBase {

    /**
     * Obtained once in the constructor for the given context and shared by every method.
     */
    private CertificatePolicy policy = null;
    
    /**
     * Instances are obtained through the container's getCertificatePolicy, as KnoxCertificateConfig
     * does. The policy is bound to the given context.
     */
    protected KnoxCertificatePolicyWrapper(Context context) {
        policy = CertificatePolicy.getInstance(context);
    }
    
    public boolean clearTrustedCertificates() {
        return policy.clearTrustedCaCertificateList();
    }
    
    public boolean enableOcspCheck(String packageName, boolean enable) {
        return policy.enableOcspCheck(packageName, enable);
    }
    
    public boolean addTrustedCertificates(List<X509Certificate> trustedCaCertificates) {
        return policy.addTrustedCaCertificateList(trustedCaCertificates);
    }
    
    public boolean enableValidationAtInstall(boolean enable) {
        return policy.enableCertificateValidationAtInstall(enable);
    }
    
    public boolean clearUntrustedCertificates() {
        return policy.clearUntrustedCertificateList();
    }
    
    public boolean enableRevocationCheck(String packageName, boolean enable) {
        return policy.enableRevocationCheck(packageName, enable);
    }
    
    public boolean addUntrustedCertificates(List<X509Certificate> untrustedCaCertificates) {
        return policy.addUntrustedCertificateList(untrustedCaCertificates);
    }
    
    public boolean enableSignatureIdentityInfo(boolean enable) {
        try {
            return policy.enableSignatureIdentityInformation(enable);

        } catch (SecurityException exc) {
            // The SecurityException is rethrown unchanged. When it comes from
            // KnoxCertificateConfig.apply, it propagates through runPolicies to
            // KnoxConfig.applyPolicies, whose SecurityException handler applies the Samsung ELM
            // licence policy.
            throw exc;
        }
    }
    
    public List<CertificateControlInfo> getTrustedCertificateList() {
        return policy.getTrustedCaCertificateList();
    }
    
    public boolean enableFailureNotification(boolean enable) {
        return policy.enableCertificateFailureNotification(enable);
    }
    
    public List<CertificateControlInfo> getUntrustedCertificateList() {
        return policy.getUntrustedCertificateList();
    }
    
    public boolean isFailureNotificationEnabled() {
        return policy.isCertificateFailureNotificationEnabled();
    }

    public boolean isValidationAtInstallEnabled() {
        return policy.isCertificateValidationAtInstallEnabled();
    }

    public boolean isSignatureIdentityInfoEnabled() {
        return policy.isSignatureIdentityInformationEnabled();
    }


}
