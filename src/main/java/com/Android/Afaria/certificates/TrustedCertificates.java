/*
 * Installs, checks and removes certificates in the device's credential stores through
 * DevicePolicyHelper, acting as the app's DeviceAdminController component; each method builds its
 * own helper and component from the application context. For a PKCS certificate, installation
 * stores the certificate and private key as a key pair under the data's alias and the certificate
 * also as a CA certificate. Other certificates are installed as CA certificates only, using their
 * original bytes when present. Checking and removal use the certificate saved on the client and
 * pick bytes the same way, and removal judges success by checking again afterwards.
 */
package com.Android.Afaria.certificates;

import android.content.ComponentName;
import android.content.Context;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.security.DeviceAdminController;
import com.Android.Afaria.security.DevicePolicyHelper;
import com.Android.Afaria.tools.DebugLogger;

import unnamed.ScepCertificateData;
import unnamed.CertificateData;

public class TrustedCertificates {

    public boolean installTrustedCert(CertificateData certificate) {
    	DebugLogger.logDebug(CertificateState.TAG, "installTrustedCert: Start");
    	DevicePolicyHelper dpHelper = new DevicePolicyHelper(AfariaMain.getAppContext().getSystemService(Context.DEVICE_POLICY_SERVICE));
    	ComponentName deviceAdmin = new ComponentName(AfariaMain.getAppContext(), DeviceAdminController.class);
		boolean installed = false;
		// Retrieve the trusted certificate from the certificate data.
		AfariaCertificate cert = certificate.getTrustedCert();
		// A null trusted certificate skips installation and returns false.
		if (cert != null) {
			try {
				if (cert instanceof PkcsCertificate) {
					PkcsCertificate pkcsCertificate = (PkcsCertificate)cert;
					byte[] buff=pkcsCertificate.getCertificate().getEncoded();
					// This is a PKCS12 certificate.
					boolean privateKey = dpHelper.installKeyPair(deviceAdmin, pkcsCertificate.getCertificate(), pkcsCertificate.getPrivateKey(), certificate.getAlias());
					installed = dpHelper.installCaCert(deviceAdmin, buff);					
					DebugLogger.logDebug(CertificateState.TAG, "installTrustedCert: privateKeyInstalled=" + privateKey);
					DebugLogger.logDebug(CertificateState.TAG, "installTrustedCert: caCertInstalled=" + installed);
					installed = privateKey && installed ? true : false;
				} else {
					// This is any other certificate.
					byte[] cert2;
					// Original bytes are preferred over re-encoding, the same choice the check and
					// removal make when they send bytes.
					if(cert.getOriginalData() == null){
						cert2 = cert.getCertificate().getEncoded();
					} else {
						cert2 = cert.getOriginalData();
					}
					installed = dpHelper.installCaCert(deviceAdmin, cert2);
				}
			} catch(Exception exception) {
			    DebugLogger.logError(CertificateState.TAG, "Exception: ", exception);
			}
		}
		DebugLogger.logDebug(CertificateState.TAG, "installTrustedCert: " + installed);

    	return installed;
    }

    public boolean isTrustedCertInstalled(CertificateData certificate) {
    	DevicePolicyHelper dpHelper = new DevicePolicyHelper(AfariaMain.getAppContext().getSystemService(Context.DEVICE_POLICY_SERVICE));
    	ComponentName deviceAdmin = new ComponentName(AfariaMain.getAppContext(), DeviceAdminController.class);

        boolean returnValue = false;
        // Retrieve the trusted certificate saved on the client
		AfariaCertificate cert = certificate.getTrustedCertSavedOnClient();
		if (cert != null) {
			try {
				if(cert instanceof PkcsCertificate)
					returnValue = dpHelper.hasCaCertInstalled(deviceAdmin, cert.getCertificate().getEncoded());
				else {
					returnValue = dpHelper.hasCaCertInstalled(deviceAdmin, cert.getOriginalData() == null ? cert.getCertificate().getEncoded() : cert.getOriginalData());
				}
			} catch (Exception exception) {
			    DebugLogger.logError(CertificateState.TAG, "Exception: ", exception);
			}
		}
		DebugLogger.logDebug(CertificateState.TAG, "isTrustedCertInstalled: " + returnValue);
        return returnValue;
    }

    public boolean uninstallTrustedCert(CertificateData certData) {
    	DebugLogger.logDebug(CertificateState.TAG, "uninstallTrustedCert: Start");

    	DevicePolicyHelper dpHelper = new DevicePolicyHelper(AfariaMain.getAppContext().getSystemService(Context.DEVICE_POLICY_SERVICE));
    	ComponentName deviceAdmin = new ComponentName(AfariaMain.getAppContext(), DeviceAdminController.class);
        boolean returnValue = false;
        // Retrieve the trusted certificate saved on the client
		AfariaCertificate cert = certData.getTrustedCertSavedOnClient();
		if (cert != null) {
			try {
				if(cert instanceof PkcsCertificate) {
					// SCEP data also has its key store entry deleted under its alias; other PKCS
					// data only loses the CA certificate.
					dpHelper.uninstallCaCert(deviceAdmin, cert.getCertificate().getEncoded());
					if(certData instanceof ScepCertificateData)
						CertificateKeyStore.deleteCertFromKeyStore(certData.getAlias());
				} else {
					dpHelper.uninstallCaCert(deviceAdmin, cert.getOriginalData() == null ? cert.getCertificate().getEncoded() : cert.getOriginalData());
				}
			} catch (Exception exception) {
			    DebugLogger.logError(CertificateState.TAG, "Exception: ", exception);
			}
		}

		// The uninstall calls' results are ignored; success means the follow-up check no longer
		// finds the certificate. With no saved certificate that check returns false, so this
		// returns true.
		returnValue = !isTrustedCertInstalled(certData);
		DebugLogger.logDebug(CertificateState.TAG, "uninstallTrustedCert: " + returnValue);

        return returnValue;
    }
	
}
