package com.Android.Afaria.wifi;

import unnamed.WifiProfileData;

import com.Android.Afaria.tools.DebugLogger;

/**
 * The wifi profile class encapsulates and wraps the WifiProfileData class
 *
 */
public class WifiProfile
{
	/** The profile ssid. */
	public String ssid;
	
	/** The security type. */
	public String securityType;

	/** The encrypted network password or client certificate passphrase encrypted by aesstore. */
	public String encryptedKey;
	
	/**  The network ssid hidden flag. */
	public boolean hiddenSsid;

	/**  The caCertificate EAP TLS CA certificate. */
	public String caCertificate;

	/** The EAP domain. */
	public String eapDomain;

	/** The user EAP identity for TLS or the PEAP identity field. */
	public String identity;

	/** The user PEAP password. */
	public String password;

	/** The client certificate configuration of EAP TLS. */
	public String clientCert = "";

	/** if client certificate data within this profile has changed. */
	private boolean clientCertDataChanged = false;

	/** True if the client certificate used by this profile is expiring soon. */
	private boolean clientCertExpiringSoon = false;

	/** The certificate guid. */
	private String guid = null;

	/**
	 * Instantiates a new wifi profile.
	 */
	public WifiProfile()
	{
		// With these defaults an empty securityType matches no named type, so a bare profile goes
		// through the EAP fallback of AfariaWifiConfiguration with no enterprise config.
		// encryptedKey and password stay null rather than empty.
		this.ssid = "";
		this.securityType = "";
		this.encryptedKey = null;
		this.hiddenSsid = false;
		this.caCertificate = "";
		this.eapDomain ="";
		this.identity = "";
		this.password = null;
	}
	
	/**
	 * Instantiates a new wifi profile.
	 *
	 * @param profile the wifi profile data
	 */
	public WifiProfile(WifiProfileData profile)
	{
		// Field values are taken as they are from WifiProfileData; the certificate flags and guid
		// can only be set here.
		this.ssid = profile.ssid;
		this.securityType = profile.securityType;
		this.encryptedKey = profile.encryptedPassword;
		this.hiddenSsid = profile.hiddenSsid;
		this.caCertificate = profile.caCertificate;
		this.eapDomain = profile.eapDomain;
		this.identity = profile.identity;
		this.password = profile.password;
		this.clientCert = profile.clientCert;
		this.clientCertDataChanged = profile.isClientCertDataChanged();
		this.clientCertExpiringSoon = profile.isClientCertExpiringSoon();
		this.guid = profile.getGuid();
	}

	/**
	 * Whether or not this profile contains a clientCertificate that has changed.
	 * @return the status of clientCertDataChanged.
	 */
	public boolean clientCertDataChanged()
	{
		DebugLogger.logDebug("Wifi", "clientCertDataChanged=" + clientCertDataChanged);
		return clientCertDataChanged;
	}

	/**
	 * Whether or not this profile contains a clientCertificate that is expiring soon.
	 * @return the status of clientCertificateExpiringSoon.
	 */
	public boolean clientCertExpiringSoon()
	{
		DebugLogger.logDebug("Wifi", "clientCertExpiringSoon=" + clientCertExpiringSoon);
		return clientCertExpiringSoon;
	}
}
