/*
 * Applies Knox certificate settings from a map of string lists: trusted and untrusted CA lists,
 * signature identity info, validation at install, per-package revocation and OCSP checks, and
 * failure notification. KnoxConfig.applyPolicies calls run, which sets configMap and then calls
 * apply. Each key that is handled is consumed through removeAndMark, so later handlers working on
 * the same map no longer see it. The certificate keys take effect only when the enable key is in
 * the same map; otherwise they are consumed without being applied. Certificate values are base64
 * text after the first "::", decoded with an X.509 factory that the instance caches.
 */
package com.Android.Afaria.samsung.knox;

import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.SecurityPolicy;
import android.content.Context;
import android.util.Base64;

import com.Android.Afaria.tools.DebugLogger;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class KnoxCertificateConfig extends KnoxConfigBase {
    /**
     * Keys read by apply; each contains "Knox", which KnoxConfigBase.getValues requires before it
     * returns anything but an empty list.
     */
    private static String           enabledKey              = "Knox.KnoxCertificatePolicy.Enable";
    private static String           trustedCaKey            = "Knox.KnoxCertificatePolicy.TrustedCACertificates";
    private static String           untrustedCaKey          = "Knox.KnoxCertificatePolicy.UntrustedCACertificates";
    private static String           signatureIdentityKey    = "Knox.KnoxCertificatePolicy.EnableSignatureIdentityInfo";
    private static String           validationAtInstallKey  = "Knox.KnoxCertificatePolicy.EnableValidationAtInstall";
    private static String           revocationCheckingKey   = "Knox.KnoxCertificatePolicy.enabelSSLRevocationChecking";
    private static String           failureNotificationKey  = "Knox.KnoxCertificatePolicy.FailureNotification";

    /**
     * Obtained from the container in the constructor; every policy call in apply goes through it.
     */
    private final KnoxCertificatePolicyWrapper policy;
    private Context context;

    /**
     * Created on first use by getUntrustedCertificateBytes or decodeCertificates and then kept for
     * the life of the instance; parseCertificate relies on it already being set.
     */
    private CertificateFactory factory;

    public KnoxCertificateConfig(KnoxPolicyBase container, Context context) {
        super(container);
        policy = container.getCertificatePolicy(context);
        this.context = context;
    }

    @Override
    protected boolean apply() {
        // When the enable key is present, both device lists are cleared first, so the certificates
        // added below replace the current lists instead of adding to them. When it is absent,
        // every certificate key is consumed here, so none of the containsKey checks below match.
        if (configMap.containsKey(enabledKey)) {
            DebugLogger.logDebug("Knox", "Calling clearTrustedCaCertificateList returned " + policy.clearTrustedCertificates());
            DebugLogger.logDebug("Knox", "Calling clearUntrustedCertificateList returned " + policy.clearUntrustedCertificates());
        } else {
            consumeIfPresent(trustedCaKey);
            consumeIfPresent(untrustedCaKey);
            consumeIfPresent(signatureIdentityKey);
            consumeIfPresent(validationAtInstallKey);
            consumeIfPresent(revocationCheckingKey);
            consumeIfPresent(failureNotificationKey);
        }

        if (configMap.containsKey(trustedCaKey)) {
            // A null result, meaning no value gave a parsable certificate, skips the policy call,
            // but the key is still consumed below.
            List<X509Certificate> certs = decodeCertificates(trustedCaKey);

            if (certs != null) {
                DebugLogger.logDebug("Knox", "Calling addTrustedCaCertificateList returned " + policy.addTrustedCertificates(certs));

                final String CATypescert = "CERT";
                final String alias = "mycert";
                final String pwd = "123456";
                final int intent = 1;

                List<byte[]> trustedCerts = getUntrustedCertificateBytes(trustedCaKey);

                try {
                    // The outer catch handles a SecurityException from getting the device manager
                    // or its SecurityPolicy. The inner one handles the keystore call, where
                    // NoSuchMethodError means the platform lacks installCertificateToKeystore; it
                    // is logged as a warning and apply carries on.
                    EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context.getSystemService("enterprise_policy");
                    SecurityPolicy securityPolicy = edm.getSecurityPolicy();
                    try {
                        securityPolicy.installCertificateToKeystore(CATypescert, trustedCerts.get(0), alias, pwd, intent);
                    } catch (SecurityException e) {
                        DebugLogger.logError("Knox", "installCertificateToKeystore experienced a security exception. Exception: " + e.getLocalizedMessage(), e);
                    } catch (NoSuchMethodError e) {
                        String msg = "You must update your device to use this feature.  Exception: " + e.getLocalizedMessage();
                        DebugLogger.logWarning("Knox", "The method installCertificateToKeystore is not avaiable for this version of Samsung Knox Premium.  " + msg);
                    }

                } catch (SecurityException se) {
                    DebugLogger.logError("Knox", "Failed to get EDM in KnoxCertificateConfig.setConfiguration.  Exception: " + se.getLocalizedMessage(), se);
                }

            }
            removeAndMark(trustedCaKey);
        }


        if (configMap.containsKey(untrustedCaKey)) {
            List<X509Certificate> certs = decodeCertificates(untrustedCaKey);
            if (certs != null) {
                DebugLogger.logDebug("Knox", "Calling addUntrustedCertificateList returned " + policy.addUntrustedCertificates(certs));
            }
            removeAndMark(untrustedCaKey);
        }

        if (configMap.containsKey(signatureIdentityKey)) {
            // Only the first value is used. It is trimmed and read with isTrueValue, so "Yes "
            // enables the setting, while "0" or any unlisted word disables it.
            final String valueString = getValues(signatureIdentityKey, configMap).get(0).trim();
            final boolean value = isTrueValue(valueString);
            final boolean result = policy.enableSignatureIdentityInfo(value);
            DebugLogger.logDebug("Knox", "Calling enableSignatureIdentityInformation with: " + value + " returned " + result);
            removeAndMark(signatureIdentityKey);
        }

        if (configMap.containsKey(validationAtInstallKey)) {
            final boolean value = isTrueValue(getValues(validationAtInstallKey, configMap).get(0).trim());
            final boolean result = policy.enableValidationAtInstall(value);
            DebugLogger.logDebug("Knox", "Calling enableCertificateValidationAtInstall with: " + value + " returned " + result);
            removeAndMark(validationAtInstallKey);
        }

        if (configMap.containsKey(revocationCheckingKey)) {
            List<String> list = getValues(revocationCheckingKey, configMap);

            for (String pkg : list) {
                // Each value has the form "package,mode", and text after a second comma is
                // ignored. A value without a comma logs the invalid-data error and is skipped.
                String[] parts = pkg.split(",");
                String err = null;

                if (parts != null && parts.length >= 2) {
                    String name = parts[0].trim();
                    String result = parts[1].trim();

                    // A mode of "none" turns revocation off. "ocsp-crl" turns it on with OCSP, and
                    // any other mode turns it on without OCSP. For example, "pkg.a, crl" gives
                    // enableRevocationCheck("pkg.a", true) followed by enableOcspCheck("pkg.a",
                    // false).
                    boolean status = result.equals("none") ? false : true;
                    boolean type = result.equals("ocsp-crl") ? true : false;

                    // OCSP is set only after enableRevocationCheck succeeds; a failure logs an
                    // error and the loop moves on to the next package.
                    if (policy.enableRevocationCheck(name, status)) {
                        boolean res = policy.enableOcspCheck(name, type);
                        DebugLogger.logDebug("Knox", "Calling enableOcspCheck with package: " + name + " enable=" + type + " returned " + res);
                    } else {
                        err = "enableRevocationCheck failed on package: " + name;
                    }
                } else {
                    err = "Failed to apply certificate status or revocation checking. Recived invalid data from server.";
                }
                if (err != null) DebugLogger.logError("Knox", err);
            }
            removeAndMark(revocationCheckingKey);
        }

        if (configMap.containsKey(failureNotificationKey)) {
            final boolean value = isTrueValue(getValues(failureNotificationKey, configMap).get(0).trim());
            final boolean result = policy.enableFailureNotification(value);
            DebugLogger.logDebug("Knox", "Calling enableCertificateFailureNotification with: " + value + " returned " + result);
            removeAndMark(failureNotificationKey);
        }
        // The enable key stays in the map until every certificate key has been handled and is
        // queued for removal only now; when it was absent, nothing is queued.
        consumeIfPresent(enabledKey);
        // Always false, so this handler never sets the changed result that KnoxConfig.runPolicies
        // collects.
        return false;
    }

    /**
     * Returns the base64-decoded bytes that follow the first "::" in each value under key, without
     * parsing them as certificates. Values with no "::", or with text the decoder rejects, are
     * skipped. Null is returned when none decode or when the factory cannot be created.
     */
    private List<byte[]>
    getUntrustedCertificateBytes(String key) {
        List<String> encodedCerts = getValues(key, configMap);

        if (encodedCerts == null) {
            return null;
        }

        try {
            // The factory is created lazily and shared with decodeCertificates and parseCertificate. The
            // first caller to succeed sets it for the rest.
            if (factory == null) {
                factory = CertificateFactory.getInstance("X.509");
            }
        } catch (CertificateException e) {
            DebugLogger.logDebug("Knox", e.getMessage());
            return null;
        }

        List<byte[]> certs = new ArrayList<byte[]>();

        for (String encoded : encodedCerts) {
            byte[] decoded = null;

            try {
                String[] parts = encoded.split("::");
                // For example, "name::DATA" splits into parts[1] "DATA", which is decoded.
                // Segments after a second "::" are ignored.
                decoded = parts.length >= 2 ? Base64.decode(parts[1], Base64.NO_PADDING) : null;
            } catch (Exception e) {
                DebugLogger.logDebug("Knox", e.getMessage());
            }
            if (decoded == null)
                continue;
            certs.add(decoded);
        }

        if (certs.isEmpty()) {
            return null;
        }

        return certs;
    }

    /**
     * Decodes each value the same way as getUntrustedCertificateBytes, then parses the bytes into
     * an X509Certificate, dropping entries that fail either step. Returns null instead of an empty
     * list when nothing is left, and apply treats that as nothing to add.
     */
    private List<X509Certificate>
    decodeCertificates(String key) {
        List<String> encodedCerts = getValues(key, configMap);

        if (encodedCerts == null) {
            return null;
        }

        try {
            if (factory == null) {
                factory = CertificateFactory.getInstance("X.509");
            }
        } catch (CertificateException e) {
            DebugLogger.logDebug("Knox", e.getMessage());
            return null;
        }

        List<X509Certificate> certs = new ArrayList<X509Certificate>();

        for (String encoded : encodedCerts) {
            byte[] decoded = null;

            try {
                String[] parts = encoded.split("::");
                decoded = parts.length >= 2 ? Base64.decode(parts[1], Base64.NO_PADDING) : null;
            } catch (Exception e) {
                DebugLogger.logDebug("Knox", e.getMessage());
            }

            if (decoded == null) {
                continue;
            }

            X509Certificate cert = parseCertificate(decoded);

            if (cert != null) {
                certs.add(cert);
            }
        }

        if (certs.isEmpty()) {
            return null;
        }

        return certs;
    }

    private X509Certificate
    parseCertificate(byte[] data) {
        InputStream inputStream;
        X509Certificate certificate = null;

        try {
            inputStream = new ByteArrayInputStream(data);
            certificate = (X509Certificate) factory.generateCertificate(inputStream);
        } catch (CertificateException e) {
            DebugLogger.logDebug("Knox", e.getMessage());
        }

        return certificate;
    }

    /**
     * Consumes a key only when it is present, so an absent key adds no pending DAL removal and
     * does not set the marked flag.
     */
    private void consumeIfPresent(String key) {
        if (configMap.containsKey(key)) {
            removeAndMark(key);
        }
    }
}
