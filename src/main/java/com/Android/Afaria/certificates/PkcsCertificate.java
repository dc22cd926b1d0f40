/*
 * AfariaCertificate that adds an RSA private key, the X.509 certificates of a PKCS#12 bundle, and
 * its password stored only in AesStore-encrypted form. The byte-array constructors first let the
 * superclass parse the data. If that yields no certificate, loadPkcs12 opens the bytes as PKCS#12
 * with the password, and if there is still none an AfariaException is thrown. The expiry uses the
 * superclass date field, and the three byte getters all return the superclass's original data.
 */
package com.Android.Afaria.certificates;

import com.Android.Afaria.exception.AfariaException;
import com.Android.Afaria.security.AfariaAes.AesStore;
import com.Android.Afaria.tools.DebugLogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;

public class PkcsCertificate extends AfariaCertificate {

    private final String logTag = "Certificate";

    protected String encryptedPassword;
    protected RSAPrivateKey privateKey = null;
    /**
     * This stays null unless loadPkcs12 ran or a subclass such as CertificateWithData sets it.
     */
    protected ArrayList<X509Certificate> certificates = null;

    public PkcsCertificate(Certificate cert, String password) throws AfariaException {
    	super(cert);
        // The plain password is not kept, and getPassword decrypts it again on each call.
        encryptedPassword = AesStore.getInstance().encryptString(password);
    }

    public PkcsCertificate(byte[] certData, String password) throws AfariaException {
    	super(certData);

        if (null == certificate) {
            certificate = loadPkcs12(certData, password);
        }
        if (null == certificate) {
            throw new AfariaException("Certificate data is not valid.", 1);
        }
        encryptedPassword = AesStore.getInstance().encryptString(password);
    }

    public PkcsCertificate(byte[] certData, String password, Date expireDate) throws AfariaException {
    	super(certData, expireDate);
        if (null == certificate) {
            certificate = loadPkcs12(certData, password);
        }
        if (null == certificate) {
            throw new AfariaException("Certificate data is not valid.", 1);
        }
        encryptedPassword = AesStore.getInstance().encryptString(password);
    }

    private Certificate loadPkcs12(byte[] certData, String password) {
        // The list is replaced on each call, so only the last loaded bundle's certificates are
        // kept.
        certificates  = new ArrayList<X509Certificate>();

        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(new ByteArrayInputStream(certData), password.toCharArray());
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                // Certificates are added in alias order, and the first one becomes the primary
                // certificate.
                certificates.add(( X509Certificate) keyStore.getCertificate(alias));

                // Only the first key that can be recovered is kept. A failed recovery is logged
                // and the loop goes on to later aliases.
                if (keyStore.isKeyEntry(alias) && null == privateKey) {
                    try {
						privateKey = (RSAPrivateKey) (PrivateKey) keyStore.getKey(alias, password.toCharArray());
					} catch (Exception ioe) {
						DebugLogger.logError(logTag, "Unrecoverage key: " + ioe.getLocalizedMessage());
					}
                }
            }
        }
        catch (KeyStoreException kse) {
            DebugLogger.logError(logTag, "KeyStoreException: " + kse.getMessage());
        }
        catch (NoSuchAlgorithmException nsae) {
            DebugLogger.logError(logTag, "NoSuchAlgorithmException: " + nsae.getMessage());
        }
        catch (CertificateException ce) {
            DebugLogger.logError(logTag, "CertificateException: " + ce.getMessage());
        }
        catch (IOException ioe) {
            DebugLogger.logError(logTag, "PrivateCertificate IOException: " + ioe.getMessage());
        }

        // Any exception caught above ends the loop, so the first certificate collected so far is
        // returned, or null if there is none.
        return certificates.isEmpty() ? null : certificates.get(0);
    }

    public void setPrivateKey(RSAPrivateKey key) {
        // A key given while no certificate is loaded is ignored.
        if (null != certificate) {
            privateKey = key;
        }
    }

    public String getPassword() {
        return AesStore.getInstance().decrypt(encryptedPassword);
    }

    public String getEncryptedPassword() {
        return encryptedPassword;
    }

    public RSAPrivateKey getPrivateKey() {
        return privateKey;
    }

    public ArrayList<X509Certificate> getCertificates() {
        return certificates;
    }


    /**
     * The expiry is the superclass's date field, so setExpiryDate and setDate change the same
     * value.
     */
    public Date getExpiryDate() {
        return getDate();
    }

    public void setExpiryDate(Date expiryDate) {
        setDate(expiryDate);
    }

    /** The bytes the certificate was built from (PKCS#12 for issued certificates). */
    public byte[] getPkcs12Bytes() {
        // This getter, getCertificateBytes and getCertificateData all return the same
        // getOriginalData() array.
        return getOriginalData();
    }

    public byte[] getCertificateBytes() {
        return getOriginalData();
    }

    public byte[] getCertificateData() {
        return getOriginalData();
    }

    public RSAPrivateKey getKey() {
        return privateKey;
    }
}
