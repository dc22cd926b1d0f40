package com.Android.Afaria.wifi;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;

import com.Android.Afaria.security.AfariaAes.AesStore;
import com.Android.Afaria.tools.DebugLogger;

import java.lang.reflect.Field;
import java.util.regex.Pattern;

import unnamed.WifiEnterpriseConfigWrapper;

/**
 * Encapsulates a Wifi configuration profile
 *
 */
public class AfariaWifiConfiguration extends WifiConfiguration
{
    /**  Indicates whether the wifi configuration profile contained in this object has been added/configured in the device. */
	public boolean alreadyConfigured = false;
	
	/**
	 * Instantiates a new afaria wifi configuration.
	 *
	 * @param ssid the wifi configuration ssid
	 */
	public AfariaWifiConfiguration(String ssid)
	{
		// SSID is quoted before the lookup because isNetworkAlreadyAdded and getExistingNetworkId
		// compare it exactly, case included, against the configured SSIDs.
		this.SSID = quoteSsid(ssid);
		
		alreadyConfigured = WifiHelper.isNetworkAlreadyAdded(SSID);
		
		if (alreadyConfigured)
		{
			// Set only for an existing network; otherwise networkId keeps the value inherited from
			// WifiConfiguration.
			this.networkId = WifiHelper.getExistingNetworkId(SSID);
		}
	}
	
	/**
	 * Instantiates a new afaria wifi configuration.
	 *
	 * @param config the wifi configuration profile
	 */
	public AfariaWifiConfiguration(WifiProfile config)
	{
		this.SSID = quoteSsid(config.ssid);
		
		alreadyConfigured = WifiHelper.isNetworkAlreadyAdded(SSID);
		
		if (alreadyConfigured)
		{
			this.networkId = WifiHelper.getExistingNetworkId(SSID);
		}
		
		// Runs after the lookup and does not touch networkId, so an existing network keeps its id.
		configureFromProfile(config);
	}
	
	/**	
	 * Adds quotes to an ssid, unless it is already quoted or a 0x-prefixed hex string.
	 *
	 * @param ssid The original ssid
	 * @return The ssid surrounded with quotes.
	 */
	public static String quoteSsid(String ssid)
	{
		// Examples: null or "" gives ""; "Lab" gives "\"Lab\""; "\"Lab\"" is returned unchanged;
		// "0x1A2b" gives "1A2b" with no quotes; "0xZZ" is not hex and gives "\"0xZZ\"". A lone
		// quote character starts and ends with a quote and is returned as is.
		String wlanString = "";
		
		if (ssid != null && ssid.length() > 0)
		{
			if (ssid.startsWith("\"") && ssid.endsWith("\""))
			{
				wlanString = ssid;
			}
			else if( ssid.startsWith("0x") && ssid.length() > 2 && isHexString(ssid.substring(2)))
			{
				wlanString = ssid.substring(2);
			}
			else
			{
				wlanString = "\"" + ssid + "\"";					
			}
		}
		
		return wlanString;
	}

	/**
	 * Determines whether or not the given String is a hexadecimal String.
	 *
	 * @param str the string to evaluate.
	 * @return true if we the String consists of valid hex characters.
	 */
	private static boolean isHexString(String str)
	{
		// Checks one character at a time and stops at the first non-hex one. "1aF" gives true,
		// "1g" gives false, and an empty string gives false because the loop never runs.
		Pattern pattern = Pattern.compile("[a-fA-F0-9]");

		boolean rc = false;
		for (int i = 0; i < str.length(); i++)
		{
			if (pattern.matcher(str.substring(i, i+1)).matches())
			{
				rc = true;
			}
			else
			{
				rc = false;
				break;
			}
		}
		
		return rc;
	}

	/**
	 * Configures the current wifi configuration object with the provided attributes.
	 * 
	 * @param config
	 *            The wifi profile to apply.
	 */
	private void configureFromProfile(WifiProfile config)
	{
		// Every profile is stored disabled with priority 40. securityType must be non-null; it is
		// matched without regard to case, and any value not named below, including the empty
		// default, falls through to the EAP branch.
		DebugLogger.logDebug("Wifi", "setWifiConfig: " + this.SSID);

		final int PRIORITY_PROFILE_ASSIGNMENT = 40;

		status = Status.DISABLED;
		
		priority = PRIORITY_PROFILE_ASSIGNMENT;
			
		hiddenSSID = config.hiddenSsid;
		
		// The five bit sets are cleared first so bits from an earlier configuration never survive
		// into the new security type.
		allowedAuthAlgorithms.clear();
		allowedKeyManagement.clear();
		allowedGroupCiphers.clear();
		allowedProtocols.clear();
		allowedPairwiseCiphers.clear();
		
		String securityType = config.securityType;
		DebugLogger.logVerbose("Wifi", "setWifiConfig: SecurityType=" + securityType);
		if (securityType.equalsIgnoreCase("None"))
		{
			// Open network
			allowedGroupCiphers.set(GroupCipher.CCMP);
			allowedGroupCiphers.set(GroupCipher.TKIP);
			allowedGroupCiphers.set(GroupCipher.WEP104);
			allowedGroupCiphers.set(GroupCipher.WEP40);
			allowedKeyManagement.set(KeyMgmt.NONE);

			allowedPairwiseCiphers.set(PairwiseCipher.CCMP);
			allowedPairwiseCiphers.set(PairwiseCipher.TKIP);

			allowedProtocols.set(Protocol.WPA);
			allowedProtocols.set(Protocol.RSN);
		}
		else if (securityType.equalsIgnoreCase("WEP"))
		{
			// WEP
			allowedAuthAlgorithms.set(AuthAlgorithm.OPEN);
			allowedAuthAlgorithms.set(AuthAlgorithm.SHARED);

			allowedGroupCiphers.set(GroupCipher.WEP104);
			allowedGroupCiphers.set(GroupCipher.WEP40);

			allowedKeyManagement.set(KeyMgmt.NONE);

			allowedPairwiseCiphers.set(PairwiseCipher.CCMP);
			allowedPairwiseCiphers.set(PairwiseCipher.TKIP);

			allowedProtocols.set(Protocol.WPA);
			allowedProtocols.set(Protocol.RSN);

			String decryptedPassword = AesStore.getInstance().decrypt(config.encryptedKey);
			// A key of 10, 26 or 58 hex digits is stored bare as a hex WEP key; anything else,
			// including an empty password, is quoted as an ASCII key.
			int keyLength = decryptedPassword.length();
			if((keyLength == 10 || keyLength == 26 || keyLength == 58) && isHexString(decryptedPassword))
			{
				wepKeys[0] = decryptedPassword;	
			}
			else
			{
				wepKeys[0] = "\"".concat(decryptedPassword).concat("\"");
			}
			
			wepTxKeyIndex = 0;
		}
		else if (((securityType.equalsIgnoreCase("WPA/WPA2-PSK")) || (securityType.equalsIgnoreCase("WPA/WPA2 PSK"))))
		{
			// WPA
			allowedGroupCiphers.set(GroupCipher.CCMP);
			allowedGroupCiphers.set(GroupCipher.TKIP);
			allowedGroupCiphers.set(GroupCipher.WEP104);
			allowedGroupCiphers.set(GroupCipher.WEP40);

			allowedKeyManagement.set(KeyMgmt.WPA_PSK);

			allowedPairwiseCiphers.set(PairwiseCipher.CCMP);
			allowedPairwiseCiphers.set(PairwiseCipher.TKIP);

			allowedProtocols.set(Protocol.WPA);
			allowedProtocols.set(Protocol.RSN);

			// The passphrase is always quoted, so it is treated as ASCII text.
			preSharedKey = "\"".concat(AesStore.getInstance().decrypt(config.encryptedKey)).concat("\"");
		}
		else if (securityType.equalsIgnoreCase("802.1x Enterprise"))
		{
			// 802.1x Enterprise
			allowedGroupCiphers.set(GroupCipher.CCMP);
			allowedGroupCiphers.set(GroupCipher.TKIP);
			allowedGroupCiphers.set(GroupCipher.WEP104);
			allowedGroupCiphers.set(GroupCipher.WEP40);

			allowedKeyManagement.set(KeyMgmt.IEEE8021X);
			allowedKeyManagement.set(KeyMgmt.WPA_EAP);

			allowedPairwiseCiphers.set(PairwiseCipher.CCMP);
			allowedPairwiseCiphers.set(PairwiseCipher.TKIP);

			allowedProtocols.set(Protocol.RSN);
			
			preSharedKey = "\"".concat(AesStore.getInstance().decrypt(config.encryptedKey)).concat("\"");
		}
		else
		{
			// EAP
			allowedGroupCiphers.set(GroupCipher.CCMP);
			allowedGroupCiphers.set(GroupCipher.TKIP);
			allowedGroupCiphers.set(GroupCipher.WEP104);
			allowedGroupCiphers.set(GroupCipher.WEP40);

			allowedKeyManagement.set(KeyMgmt.IEEE8021X);
			allowedKeyManagement.set(KeyMgmt.WPA_EAP);

			allowedPairwiseCiphers.set(PairwiseCipher.CCMP);
			allowedPairwiseCiphers.set(PairwiseCipher.TKIP);

			allowedProtocols.set(Protocol.RSN);
			allowedProtocols.set(Protocol.WPA);
			
			int eapMethod;
			
			if (securityType.equalsIgnoreCase("EAP-PEAP"))
			{
				eapMethod = WifiEnterpriseConfig.Eap.PEAP;					
			}
			else if (securityType.equalsIgnoreCase("EAP-TLS"))
			{
				eapMethod = WifiEnterpriseConfig.Eap.TLS;
			}
			else if (securityType.equalsIgnoreCase("EAP-TTLS"))
			{
				eapMethod = WifiEnterpriseConfig.Eap.TTLS;
			}
			else
			{
				// bad protocol
				eapMethod = -1;
			}
			
			// Only PEAP, TLS and TTLS attach an enterprise config; any other name leaves the EAP
			// key management set with no enterprise settings.
			if (eapMethod != -1)
			{			
				unnamed.WifiEnterpriseConfigWrapper enterpriseConfig = new WifiEnterpriseConfigWrapper();
				
				enterpriseConfig.setIdentity(config.identity);
				enterpriseConfig.setPassword(config.password);
				
				enterpriseConfig.setEapMethod(eapMethod);
				
				// Phase 2 authentication is NONE for every EAP method.
				enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.NONE);
				
				enterpriseConfig.setCaCertificate(config.caCertificate);
				enterpriseConfig.setClientCertificate(config);
				
				setEnterpriseConfig((WifiEnterpriseConfig)enterpriseConfig.wifiConfig);
			}
		}

		DebugLogger.logDebug("Wifi", "setWifiConfig: Done");
	}
	
	/**
	 * Sets enterprise config.
	 *
	 * @param enterpriseConfig the enterprise config
	 */
	public void setEnterpriseConfig(WifiEnterpriseConfig enterpriseConfig)
	{
		// getSuperclass() is WifiConfiguration only while the runtime class is exactly
		// AfariaWifiConfiguration; from a subclass the lookup would search this class, find no
		// enterpriseConfig field and fail.
		Class<?> cls = this.getClass();
		Class<?> superClass = cls.getSuperclass();
		
		boolean enterpriseConfigSet = true;
		
		try
		{
			Field field = superClass.getDeclaredField("enterpriseConfig");
			field.setAccessible(true);
			field.set(this, enterpriseConfig);
		}
		catch (Exception ex)
		{
			// Failure is logged but not thrown, so callers get a configuration without enterprise
			// settings.
			enterpriseConfigSet = false;
			
			DebugLogger.logError("Wifi", "setEnterpriseConfig: " + ex.getMessage());
		}
		
		DebugLogger.logDebug("Wifi", "setEnterpriseConfig: enterpriseConfigSet=" + enterpriseConfigSet);
	}
}
