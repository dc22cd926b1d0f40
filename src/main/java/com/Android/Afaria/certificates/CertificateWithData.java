/*
 * PkcsCertificate that also carries an extra byte array. The constructor copies the certificate,
 * chain, private key and expiry from an existing PkcsCertificate, and parseCertificate keeps the
 * given array without copying it.
 */
package com.Android.Afaria.certificates;

import com.Android.Afaria.exception.AfariaException;

public class CertificateWithData extends PkcsCertificate{
	private byte[] data = null;

	public CertificateWithData(PkcsCertificate cert, byte[] data) throws AfariaException {
		super(cert.getCertificate(),cert.getPassword());
	
		certificate   = cert.getCertificate();
		certificates  = cert.getCertificates();
		setPrivateKey(cert.getPrivateKey());
		setExpiryDate(cert.getExpiryDate());
		parseCertificate(data);
	}
	
	public void parseCertificate(byte[] certificate) {
		data = certificate;		
	}

	public byte[] getData() {
		return data;
	}	
}
