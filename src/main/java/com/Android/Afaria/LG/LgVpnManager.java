/*
 * Applies VPN profiles, each sent as one comma-separated payload, to an LG device through the LG
 * MDM manager, and keeps a per-type record of the profiles it created so later payloads can add,
 * modify, rename or delete them. Each apply method checks isEnabled, reloads that type's record
 * from encrypted client properties through loadProfiles when its map is empty, validates the field
 * count and builds an LGMDMVpnProfile for storeProfile. storeProfile compares a SHA-256 hash of
 * the payload with the stored one to choose the device call. saveProfiles then writes the record
 * back under the type's key and empties the map, so the next apply of that type reads storage
 * again. The numeric profile type selects both the map and the storage key, so the two lookups
 * must agree.
 */
package com.Android.Afaria.LG;

import android.content.ComponentName;
import android.content.Context;
import android.util.Base64;
import android.util.Base64OutputStream;

import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.security.AfariaAes.AesStore;
import com.Android.Afaria.security.DeviceAdminController;
import com.Android.Afaria.tools.DebugLogger;
import com.lge.mdm.LGMDMManager;
import com.lge.mdm.config.LGMDMVpnProfile;
import com.lge.mdm.config.LGMDMVpnProfile.IKE_ENCRYPTION_TYPES;
import com.lge.mdm.config.LGMDMVpnProfile.IKE_GROUP_TYPES;
import com.lge.mdm.config.LGMDMVpnProfile.IKE_INTEGRITY_TYPES;
import com.lge.mdm.config.LGMDMVpnProfile.IPSEC_ENCRYPTION_TYPES;
import com.lge.mdm.config.LGMDMVpnProfile.IPSEC_IKE_ID_TYPES;
import com.lge.mdm.config.LGMDMVpnProfile.IPSEC_INTEGRITY_TYPES;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LgVpnManager extends LgMdmBase 
{
	private Context context  = null;
	private ComponentName adminComponent = null;
	/**
	 * Stays null when the LG MDM classes are missing; every device call goes through it, so public
	 * entry points check isEnabled before touching it.
	 */
	private LGMDMManager vpnManager = null;
	
	/**
	 * One map per profile type, keyed by the Afaria id from the payload's first field. Each starts
	 * null, is filled by loadProfiles on the first apply of its type and is emptied again by
	 * saveProfiles after every store.
	 */
	private HashMap<String, StoredProfile> pptpProfiles = null;
	private HashMap<String, StoredProfile> l2tpIpsecProfiles = null;
	private HashMap<String, StoredProfile> l2tpIpsecPskProfiles = null;
	private HashMap<String, StoredProfile> ipsecCrtProfiles = null;
	private HashMap<String, StoredProfile> ipsecPskProfiles = null;
	private HashMap<String, StoredProfile> ipsecEapProfiles = null ;
	private HashMap<String, StoredProfile> ipsecHybridRsaProfiles = null ;
	
	
	public LgVpnManager(Context context)
	{
		this.context = context;
		// The component names DeviceAdminController and is passed to every LGMDMManager call as
		// the administering component.
		this.adminComponent = new ComponentName(this.context, DeviceAdminController.class);
		enabled = false;
		
		try
		{
			// enabled turns true only when an instance comes back; NoClassDefFoundError is caught
			// for devices without the LG MDM library, so construction still succeeds and the
			// manager just reports itself unsupported.
			vpnManager = LGMDMManager.getInstance();
			if (vpnManager != null)
				enabled = true;
		}
		catch (NoClassDefFoundError e)
		{
			DebugLogger.logWarning("LG", "NoClassDefFoundError: " + e.getMessage());
		}
		catch (NullPointerException e)
		{
			DebugLogger.logError("LG", "NullPointerException: " + e.getMessage());
		}
		catch (Exception e)
		{
			DebugLogger.logError("LG", "Exception: ", e);
		}	
	}
	
	/**
	 * Serialises every StoredProfile with toString, ending each with ':'. For example, two
	 * profiles give "A1~~N1~H1:A2~~N2~H2:"; the trailing colon is harmless because String.split
	 * drops trailing empty strings when loadProfiles reads it back. The string is stored encrypted
	 * under the key chosen by type.
	 */
	private void saveProfiles(int type, HashMap<String, StoredProfile> currentProfiles)
	{
		try
		{
			if (currentProfiles != null)
			{
				// Create the string to save
				String storedData = "";
				for (Iterator<Map.Entry<String, StoredProfile>> it = currentProfiles.entrySet().iterator(); it.hasNext();)
				{
					storedData += (it.next()).getValue().toString() + ":";
					it.remove(); // the cached map is emptied; it is reloaded from storage on next use
				}

				String key = null;
				
				// 0 = PPTP, 2 = L2TP/IPSec CRT, 1 = L2TP/IPSec PSK, 4 = IPSec CRT, 3 = IPSec PSK, 5 = IPSec EAP, 6 = IPSec hybrid RSA
				if (type == 0)
					key = "LG_PPTP_Data";	
				else if (type == 2)
					key = "LG_L2TP_IPSEC_Data";
				else if (type == 1)
					key = "LG_L2TP_IPSEC_PSK_Data";
				else if (type == 4)
					key = "LG_IPSEC_CRT_Data";
				else if (type == 3)
					key = "LG_IPSEC_PSK_Data";
				else if (type == 5)
					key = "LG_IPSEC_EAP_Data";
				else if (type == 6)
					key = "LG_IPSEC_HYBRID_RSA_Data";
				
				// A type outside 0 to 6 leaves key null, so nothing is written, although the loop
				// above has already emptied the map.
				if ( key != null)
				{
					// And then save it under the type's key
					ClientProperties.setEncryptedString(key, storedData);
				}
				
				DebugLogger.logInfo("LG", "Saved out '" + storedData + "' to '" + "'");
			}
		}
		catch (Exception ex)
		{
			DebugLogger.logError("LG", "Exception: " + ex.getMessage());
		}
	}
	
	/**
	 * A NoSuchMethodError from a device whose MDM API lacks addVpnProfile is only logged, so
	 * nothing is added while storeProfile still records the profile as present.
	 */
	private void addProfile(LGMDMVpnProfile profile)
	{
		try
		{
			vpnManager.addVpnProfile(adminComponent, profile);
		}
		catch (NoSuchMethodError e)
		{
			DebugLogger.logInfo("LG", "No such method error on addVPN. This is likely a newer device.", e);
		}
	}
	
	/**
	 * Digests the payload's bytes in the platform default charset and Base64-encodes them without
	 * line breaks; a 32-byte digest becomes 44 characters (11 groups of 4, one '=' pad). The
	 * Base64 alphabet has no '~' or ':', so the result can sit inside the stored record. Any
	 * exception yields null.
	 */
	private String sha256Base64(String payload)
	{
		String hash = null;
		
		try
		{
			MessageDigest md = MessageDigest.getInstance("SHA256");
			md.update(payload.getBytes());
			byte[] data = md.digest();
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			Base64OutputStream b64out = new Base64OutputStream(output, Base64.NO_WRAP);
			b64out.write(data);
			b64out.close();
			hash = output.toString();
		}
		catch (Exception ex)
		{
			DebugLogger.logError("LG", "Exception: " + ex.getMessage());
			hash = null;
		}
		return hash;
	}
	
	/**
	 * Matches the name case-insensitively against the enum constant names. An unknown name is
	 * logged, and a null name throws inside the try; both leave the EMAIL_ADDRESS default.
	 */
	private IPSEC_IKE_ID_TYPES parseIkeIdType(String ikeIdType)
	{
		IPSEC_IKE_ID_TYPES value = IPSEC_IKE_ID_TYPES.IPSEC_IKE_ID_TYPE_EMAIL_ADDRESS;
		
		try
		{
			if (ikeIdType.equalsIgnoreCase("IPSEC_IKE_ID_TYPE_EMAIL_ADDRESS"))
				value = IPSEC_IKE_ID_TYPES.IPSEC_IKE_ID_TYPE_EMAIL_ADDRESS;
			else if (ikeIdType.equalsIgnoreCase("IPSEC_IKE_ID_TYPE_DN"))
				value = IPSEC_IKE_ID_TYPES.IPSEC_IKE_ID_TYPE_DN;
			else if (ikeIdType.equalsIgnoreCase("IPSEC_IKE_ID_TYPE_DNS"))
				value = IPSEC_IKE_ID_TYPES.IPSEC_IKE_ID_TYPE_DNS;
			else if (ikeIdType.equalsIgnoreCase("IPSEC_IKE_ID_TYPE_IP"))
				value = IPSEC_IKE_ID_TYPES.IPSEC_IKE_ID_TYPE_IP;
			else if (ikeIdType.equalsIgnoreCase("IPSEC_IKE_ID_TYPE_KEY_ID"))
				value = IPSEC_IKE_ID_TYPES.IPSEC_IKE_ID_TYPE_KEY_ID;
			else
				DebugLogger.logError("LG", "Invalid IPSEC_IKE_ID Type: " + ikeIdType);
		}
		catch (Exception ex)
		{
			DebugLogger.logError("LG", "Exception: " + ex.getMessage());
		}
		
		return value;
	}
	
	/**
	 * Unmatched names fall back to AUTO. "IKE_GROUP_TYPE_AUTO" has no branch of its own, so it
	 * reaches the else, logs the invalid-type error, and still returns the AUTO default.
	 */
	private  IKE_GROUP_TYPES parseIkeGroup(String ikeGroup)
	{
		IKE_GROUP_TYPES value = IKE_GROUP_TYPES.IKE_GROUP_TYPE_AUTO;
		
		try
		{
			if (ikeGroup.equalsIgnoreCase("IKE_GROUP_TYPE_GROUP_1"))
				value = IKE_GROUP_TYPES.IKE_GROUP_TYPE_GROUP_1;
			else if (ikeGroup.equalsIgnoreCase("IKE_GROUP_TYPE_GROUP_2"))
				value = IKE_GROUP_TYPES.IKE_GROUP_TYPE_GROUP_2;
			else if (ikeGroup.equalsIgnoreCase("IKE_GROUP_TYPE_GROUP_5"))
				value = IKE_GROUP_TYPES.IKE_GROUP_TYPE_GROUP_5;
			else if (ikeGroup.equalsIgnoreCase("IKE_GROUP_TYPE_GROUP_14"))
				value = IKE_GROUP_TYPES.IKE_GROUP_TYPE_GROUP_14;
			else if (ikeGroup.equalsIgnoreCase("IKE_GROUP_TYPE_GROUP_15"))
				value = IKE_GROUP_TYPES.IKE_GROUP_TYPE_GROUP_15;
			else if (ikeGroup.equalsIgnoreCase("IKE_GROUP_TYPE_GROUP_16"))
				value = IKE_GROUP_TYPES.IKE_GROUP_TYPE_GROUP_16;
			else if (ikeGroup.equalsIgnoreCase("IKE_GROUP_TYPE_GROUP_17"))
				value = IKE_GROUP_TYPES.IKE_GROUP_TYPE_GROUP_17;
			else if (ikeGroup.equalsIgnoreCase("IKE_GROUP_TYPE_GROUP_18"))
				value = IKE_GROUP_TYPES.IKE_GROUP_TYPE_GROUP_18;
			else if (ikeGroup.equalsIgnoreCase("IKE_GROUP_TYPE_GROUP_19"))
				value = IKE_GROUP_TYPES.IKE_GROUP_TYPE_GROUP_19;
			else if (ikeGroup.equalsIgnoreCase("IKE_GROUP_TYPE_GROUP_20"))
				value = IKE_GROUP_TYPES.IKE_GROUP_TYPE_GROUP_20;
			else if (ikeGroup.equalsIgnoreCase("IKE_GROUP_TYPE_GROUP_21"))
				value = IKE_GROUP_TYPES.IKE_GROUP_TYPE_GROUP_21;
			else if (ikeGroup.equalsIgnoreCase("IKE_GROUP_TYPE_GROUP_22"))
				value = IKE_GROUP_TYPES.IKE_GROUP_TYPE_GROUP_22;
			else if (ikeGroup.equalsIgnoreCase("IKE_GROUP_TYPE_GROUP_23"))
				value = IKE_GROUP_TYPES.IKE_GROUP_TYPE_GROUP_23;
			else if (ikeGroup.equalsIgnoreCase("IKE_GROUP_TYPE_GROUP_24"))
				value = IKE_GROUP_TYPES.IKE_GROUP_TYPE_GROUP_24;
			else if (ikeGroup.equalsIgnoreCase("IKE_GROUP_TYPE_GROUP_25"))
				value = IKE_GROUP_TYPES.IKE_GROUP_TYPE_GROUP_25;
			else if (ikeGroup.equalsIgnoreCase("IKE_GROUP_TYPE_GROUP_26"))
				value = IKE_GROUP_TYPES.IKE_GROUP_TYPE_GROUP_26;
			else
				DebugLogger.logError("LG", "Invalid IKE_GROUP Type: " + ikeGroup);
		}
		catch (Exception ex)
		{
			DebugLogger.logError("LG", "Exception: " + ex.getMessage());
		}
	
		return value;
	}
	
	/**
	 * Case-insensitive match on the constant name; unknown or null input is logged and yields
	 * AUTO.
	 */
	private  IPSEC_ENCRYPTION_TYPES parseIpsecEncryption(String ipsecEncryption)
	{
		IPSEC_ENCRYPTION_TYPES value = IPSEC_ENCRYPTION_TYPES.IPSEC_ENCRYPTION_TYPE_AUTO;
		
		try
		{
			if (ipsecEncryption.equalsIgnoreCase("IPSEC_ENCRYPTION_TYPE_3DES_CBC"))
				value = IPSEC_ENCRYPTION_TYPES.IPSEC_ENCRYPTION_TYPE_3DES_CBC;
			else if (ipsecEncryption.equalsIgnoreCase("IPSEC_ENCRYPTION_TYPE_AUTO"))
				value = IPSEC_ENCRYPTION_TYPES.IPSEC_ENCRYPTION_TYPE_AUTO;
			else if (ipsecEncryption.equalsIgnoreCase("IPSEC_ENCRYPTION_TYPE_AES_CBC_128"))
				value = IPSEC_ENCRYPTION_TYPES.IPSEC_ENCRYPTION_TYPE_AES_CBC_128;
			else if (ipsecEncryption.equalsIgnoreCase("IPSEC_ENCRYPTION_TYPE_AES_CBC_192"))
				value = IPSEC_ENCRYPTION_TYPES.IPSEC_ENCRYPTION_TYPE_AES_CBC_192;	
			else if (ipsecEncryption.equalsIgnoreCase("IPSEC_ENCRYPTION_TYPE_AES_CBC_256"))
				value = IPSEC_ENCRYPTION_TYPES.IPSEC_ENCRYPTION_TYPE_AES_CBC_256;
			else if (ipsecEncryption.equalsIgnoreCase("IPSEC_ENCRYPTION_TYPE_AES_CTR_128"))
				value = IPSEC_ENCRYPTION_TYPES.IPSEC_ENCRYPTION_TYPE_AES_CTR_128;
			else if (ipsecEncryption.equalsIgnoreCase("IPSEC_ENCRYPTION_TYPE_AES_CTR_192"))
				value = IPSEC_ENCRYPTION_TYPES.IPSEC_ENCRYPTION_TYPE_AES_CTR_192;
			else if (ipsecEncryption.equalsIgnoreCase("IPSEC_ENCRYPTION_TYPE_AES_CTR_256"))
				value = IPSEC_ENCRYPTION_TYPES.IPSEC_ENCRYPTION_TYPE_AES_CTR_256;
			else if (ipsecEncryption.equalsIgnoreCase("IPSEC_ENCRYPTION_TYPE_AES_GCM_128"))
				value = IPSEC_ENCRYPTION_TYPES.IPSEC_ENCRYPTION_TYPE_AES_GCM_128;
			else if (ipsecEncryption.equalsIgnoreCase("IPSEC_ENCRYPTION_TYPE_AES_GCM_192"))
				value = IPSEC_ENCRYPTION_TYPES.IPSEC_ENCRYPTION_TYPE_AES_GCM_192;
			else if (ipsecEncryption.equalsIgnoreCase("IPSEC_ENCRYPTION_TYPE_AES_GCM_256"))
				value = IPSEC_ENCRYPTION_TYPES.IPSEC_ENCRYPTION_TYPE_AES_GCM_256;
			else
				DebugLogger.logError("LG", "Invalid IPSEC_ENCRYPTION_TYPES Type: " + ipsecEncryption);
		}
		catch (Exception ex)
		{
			DebugLogger.logError("LG", "Exception: " + ex.getMessage());
		}
	
		return value;
	}
	
	/**
	 * Case-insensitive match on the constant name; unknown or null input is logged and yields
	 * AUTO.
	 */
	private  IPSEC_INTEGRITY_TYPES parseIpsecIntegrity(String ipsecIntegrity)
	{
		IPSEC_INTEGRITY_TYPES value = IPSEC_INTEGRITY_TYPES.IPSEC_INTEGRITY_TYPE_AUTO;
		
		try
		{
			if (ipsecIntegrity.equalsIgnoreCase("IPSEC_INTEGRITY_TYPE_AUTO"))
				value = IPSEC_INTEGRITY_TYPES.IPSEC_INTEGRITY_TYPE_AUTO;
			else if (ipsecIntegrity.equalsIgnoreCase("IPSEC_INTEGRITY_TYPE_AES_XCBC_MAC_96_IKEV2_ONLY"))
				value = IPSEC_INTEGRITY_TYPES.IPSEC_INTEGRITY_TYPE_AES_XCBC_MAC_96_IKEV2_ONLY;
			else if (ipsecIntegrity.equalsIgnoreCase("IPSEC_INTEGRITY_TYPE_HMAC_MD5_96"))
				value = IPSEC_INTEGRITY_TYPES.IPSEC_INTEGRITY_TYPE_HMAC_MD5_96;
			else if (ipsecIntegrity.equalsIgnoreCase("IPSEC_INTEGRITY_TYPE_HMAC_SHA1_96"))
				value = IPSEC_INTEGRITY_TYPES.IPSEC_INTEGRITY_TYPE_HMAC_SHA1_96;	
			else if (ipsecIntegrity.equalsIgnoreCase("IPSEC_INTEGRITY_TYPE_HMAC_SHA_256_128"))
				value = IPSEC_INTEGRITY_TYPES.IPSEC_INTEGRITY_TYPE_HMAC_SHA_256_128;
			else if (ipsecIntegrity.equalsIgnoreCase("IPSEC_INTEGRITY_TYPE_HMAC_SHA_384_192"))
				value = IPSEC_INTEGRITY_TYPES.IPSEC_INTEGRITY_TYPE_HMAC_SHA_384_192;
			else if (ipsecIntegrity.equalsIgnoreCase("IPSEC_INTEGRITY_TYPE_HMAC_SHA_512_256"))
				value = IPSEC_INTEGRITY_TYPES.IPSEC_INTEGRITY_TYPE_HMAC_SHA_512_256;
			else if (ipsecIntegrity.equalsIgnoreCase("IPSEC_INTEGRITY_TYPE_NULL"))
				value = IPSEC_INTEGRITY_TYPES.IPSEC_INTEGRITY_TYPE_NULL;
			else
				DebugLogger.logError("LG", "Invalid IPSEC_INTEGRITY_TYPES Type: " + ipsecIntegrity);
		}
		catch (Exception ex)
		{
			DebugLogger.logError("LG", "Exception: " + ex.getMessage());
		}
	
		return value;
	}
	
	/**
	 * Case-insensitive match on the constant name; unknown or null input is logged and yields
	 * AUTO.
	 */
	private  IKE_ENCRYPTION_TYPES parseIkeEncryption(String ikeEncryption)
	{
		IKE_ENCRYPTION_TYPES value = IKE_ENCRYPTION_TYPES.IKE_ENCRYPTION_TYPE_AUTO;
		
		try
		{
			if (ikeEncryption.equalsIgnoreCase("IKE_ENCRYPTION_TYPE_AUTO"))
				value = IKE_ENCRYPTION_TYPES.IKE_ENCRYPTION_TYPE_AUTO;
			else if (ikeEncryption.equalsIgnoreCase("IKE_ENCRYPTION_TYPE_3DES_CBC"))
				value = IKE_ENCRYPTION_TYPES.IKE_ENCRYPTION_TYPE_3DES_CBC;
			else if (ikeEncryption.equalsIgnoreCase("IKE_ENCRYPTION_TYPE_AES_CBC_128"))
				value = IKE_ENCRYPTION_TYPES.IKE_ENCRYPTION_TYPE_AES_CBC_128;
			else if (ikeEncryption.equalsIgnoreCase("IKE_ENCRYPTION_TYPE_AES_CBC_192"))
				value = IKE_ENCRYPTION_TYPES.IKE_ENCRYPTION_TYPE_AES_CBC_192;
			else if (ikeEncryption.equalsIgnoreCase("IKE_ENCRYPTION_TYPE_AES_CBC_256"))
				value = IKE_ENCRYPTION_TYPES.IKE_ENCRYPTION_TYPE_AES_CBC_256;	
			else if (ikeEncryption.equalsIgnoreCase("IKE_ENCRYPTION_TYPE_AES_CTR_128"))
				value = IKE_ENCRYPTION_TYPES.IKE_ENCRYPTION_TYPE_AES_CTR_128;
			else if (ikeEncryption.equalsIgnoreCase("IKE_ENCRYPTION_TYPE_AES_CTR_192"))
				value = IKE_ENCRYPTION_TYPES.IKE_ENCRYPTION_TYPE_AES_CTR_192;
			else if (ikeEncryption.equalsIgnoreCase("IKE_ENCRYPTION_TYPE_AES_CTR_256"))
				value = IKE_ENCRYPTION_TYPES.IKE_ENCRYPTION_TYPE_AES_CTR_256;
			else if (ikeEncryption.equalsIgnoreCase("IKE_ENCRYPTION_TYPE_AES_GCM_128"))
				value = IKE_ENCRYPTION_TYPES.IKE_ENCRYPTION_TYPE_AES_GCM_128;
			else if (ikeEncryption.equalsIgnoreCase("IKE_ENCRYPTION_TYPE_AES_GCM_192"))
				value = IKE_ENCRYPTION_TYPES.IKE_ENCRYPTION_TYPE_AES_GCM_192;
			else if (ikeEncryption.equalsIgnoreCase("IKE_ENCRYPTION_TYPE_AES_GCM_256"))
				value = IKE_ENCRYPTION_TYPES.IKE_ENCRYPTION_TYPE_AES_GCM_256;
			else
				DebugLogger.logError("LG", "Invalid IKE_ENCRYPTION_TYPES Type: " + ikeEncryption);
		}
		catch (Exception ex)
		{
			DebugLogger.logError("LG", "Exception: " + ex.getMessage());
		}
	
		return value;
	}
	
	/**
	 * Case-insensitive match on the constant name; unknown or null input is logged and yields
	 * AUTO.
	 */
	private  IKE_INTEGRITY_TYPES parseIkeIntegrity(String ikeIntegrity)
	{
		IKE_INTEGRITY_TYPES value = IKE_INTEGRITY_TYPES.IKE_INTEGRITY_TYPE_AUTO;
		
		try
		{
			if (ikeIntegrity.equalsIgnoreCase("IKE_INTEGRITY_TYPE_AES_XCBC_MAC_96_IKEV2_ONLY"))
				value = IKE_INTEGRITY_TYPES.IKE_INTEGRITY_TYPE_AES_XCBC_MAC_96_IKEV2_ONLY;
			else if (ikeIntegrity.equalsIgnoreCase("IKE_INTEGRITY_TYPE_HMAC_MD5_96"))
				value = IKE_INTEGRITY_TYPES.IKE_INTEGRITY_TYPE_HMAC_MD5_96;
			else if (ikeIntegrity.equalsIgnoreCase("IKE_INTEGRITY_TYPE_HMAC_SHA1_96"))
				value = IKE_INTEGRITY_TYPES.IKE_INTEGRITY_TYPE_HMAC_SHA1_96;
			else if (ikeIntegrity.equalsIgnoreCase("IKE_INTEGRITY_TYPE_HMAC_SHA_256_128"))
				value = IKE_INTEGRITY_TYPES.IKE_INTEGRITY_TYPE_HMAC_SHA_256_128;	
			else if (ikeIntegrity.equalsIgnoreCase("IKE_INTEGRITY_TYPE_HMAC_SHA_384_192"))
				value = IKE_INTEGRITY_TYPES.IKE_INTEGRITY_TYPE_HMAC_SHA_384_192;
			else if (ikeIntegrity.equalsIgnoreCase("IKE_INTEGRITY_TYPE_HMAC_SHA_512_256"))
				value = IKE_INTEGRITY_TYPES.IKE_INTEGRITY_TYPE_HMAC_SHA_512_256;
			else if (ikeIntegrity.equalsIgnoreCase("IKE_INTEGRITY_TYPE_AUTO"))
				value = IKE_INTEGRITY_TYPES.IKE_INTEGRITY_TYPE_AUTO;
			else
				DebugLogger.logError("LG", "Invalid IKE_ENCRYPTION_TYPES Type: " + ikeIntegrity);
		}
		catch (Exception ex)
		{
			DebugLogger.logError("LG", "Exception: " + ex.getMessage());
		}
	
		return value;
	}
	
	/**
	 * Same mapping as parseIkeGroup plus an explicit AUTO branch, so "IKE_GROUP_TYPE_AUTO" returns
	 * AUTO without logging an error; used only by the EAP payload.
	 */
	private  IKE_GROUP_TYPES parseEapIkeGroup(String eapIkeGroup)
	{
		IKE_GROUP_TYPES value = IKE_GROUP_TYPES.IKE_GROUP_TYPE_AUTO;
		
		try
		{
			if (eapIkeGroup.equalsIgnoreCase("IKE_GROUP_TYPE_AUTO"))
				value = IKE_GROUP_TYPES.IKE_GROUP_TYPE_AUTO;
			else if (eapIkeGroup.equalsIgnoreCase("IKE_GROUP_TYPE_GROUP_1"))
				value = IKE_GROUP_TYPES.IKE_GROUP_TYPE_GROUP_1;
			else if (eapIkeGroup.equalsIgnoreCase("IKE_GROUP_TYPE_GROUP_2"))
				value = IKE_GROUP_TYPES.IKE_GROUP_TYPE_GROUP_2;
			else if (eapIkeGroup.equalsIgnoreCase("IKE_GROUP_TYPE_GROUP_5"))
				value = IKE_GROUP_TYPES.IKE_GROUP_TYPE_GROUP_5;
			else if (eapIkeGroup.equalsIgnoreCase("IKE_GROUP_TYPE_GROUP_14"))
				value = IKE_GROUP_TYPES.IKE_GROUP_TYPE_GROUP_14;
			else if (eapIkeGroup.equalsIgnoreCase("IKE_GROUP_TYPE_GROUP_15"))
				value = IKE_GROUP_TYPES.IKE_GROUP_TYPE_GROUP_15;
			else if (eapIkeGroup.equalsIgnoreCase("IKE_GROUP_TYPE_GROUP_16"))
				value = IKE_GROUP_TYPES.IKE_GROUP_TYPE_GROUP_16;
			else if (eapIkeGroup.equalsIgnoreCase("IKE_GROUP_TYPE_GROUP_17"))
				value = IKE_GROUP_TYPES.IKE_GROUP_TYPE_GROUP_17;
			else if (eapIkeGroup.equalsIgnoreCase("IKE_GROUP_TYPE_GROUP_18"))
				value = IKE_GROUP_TYPES.IKE_GROUP_TYPE_GROUP_18;	
			else if (eapIkeGroup.equalsIgnoreCase("IKE_GROUP_TYPE_GROUP_19"))
				value = IKE_GROUP_TYPES.IKE_GROUP_TYPE_GROUP_19;
			else if (eapIkeGroup.equalsIgnoreCase("IKE_GROUP_TYPE_GROUP_20"))
				value = IKE_GROUP_TYPES.IKE_GROUP_TYPE_GROUP_20;
			else if (eapIkeGroup.equalsIgnoreCase("IKE_GROUP_TYPE_GROUP_21"))
				value = IKE_GROUP_TYPES.IKE_GROUP_TYPE_GROUP_21;
			else if (eapIkeGroup.equalsIgnoreCase("IKE_GROUP_TYPE_GROUP_22"))
				value = IKE_GROUP_TYPES.IKE_GROUP_TYPE_GROUP_22;
			else if (eapIkeGroup.equalsIgnoreCase("IKE_GROUP_TYPE_GROUP_23"))
				value = IKE_GROUP_TYPES.IKE_GROUP_TYPE_GROUP_23;	
			else if (eapIkeGroup.equalsIgnoreCase("IKE_GROUP_TYPE_GROUP_24"))
				value = IKE_GROUP_TYPES.IKE_GROUP_TYPE_GROUP_24;
			else if (eapIkeGroup.equalsIgnoreCase("IKE_GROUP_TYPE_GROUP_25"))
				value = IKE_GROUP_TYPES.IKE_GROUP_TYPE_GROUP_25;
			else if (eapIkeGroup.equalsIgnoreCase("IKE_GROUP_TYPE_GROUP_26"))
				value = IKE_GROUP_TYPES.IKE_GROUP_TYPE_GROUP_26;
			else
				DebugLogger.logError("LG", "Invalid IKE_ENCRYPTION_TYPES Type: " + eapIkeGroup);
		}
		catch (Exception ex)
		{
			DebugLogger.logError("LG", "Exception: " + ex.getMessage());
		}
	
		return value;
	}
	
	/**
	 * Rebuilds a type's map from the record saveProfiles wrote. Each ':'-separated entry "A~~N~H"
	 * splits on '~' into ["A", "", "N", "H"], which is why exactly four parts are required and the
	 * name sits at index 2. A missing key gives an empty map; an exception returns whatever was
	 * parsed before it.
	 */
	private HashMap<String, StoredProfile> loadProfiles(String key)
	{
		HashMap<String, StoredProfile> profiles = new HashMap<String, StoredProfile>();
		
		try
		{
			String storedData = ClientProperties.getDecryptedString(key, null);
			
			if (storedData != null)
			{
				String[] profileData = storedData.split(":");
				
				for (int i=0; i < profileData.length; i++)
				{
					String[] data = profileData[i].split("~");
					
					// Entries of any other shape, such as the text "null" from a StoredProfile
					// whose toString returned null, are skipped without a log line.
					if (data.length == 4)
					{
						String afariaId = new String(Base64.decode(data[0], Base64.NO_WRAP));
						String profileName = new String(Base64.decode(data[2], Base64.NO_WRAP));
						// The hash is kept as stored text; only the id and name were
						// Base64-encoded by toString.
						String profileHash = data[3];
						
						// The constructor encrypts the hash again, so the in-memory copy is held
						// encrypted just as a freshly stored one is.
						StoredProfile profile = new StoredProfile(afariaId, profileName, profileHash);
						profiles.put(afariaId, profile);
						DebugLogger.logInfo("LG", key + " Clear Info (" + i + "): " +  profile.toLogString());
						DebugLogger.logInfo("LG", key + " Info (" + i + "): " +  profile.toString());
					}
				}
				
			}
		}
		catch (Exception ex)
		{
			DebugLogger.logError("LG", "Exception: " + ex.getMessage());
		}
		
		return profiles;
	}
	
	/**
	 * Lists the device's profiles and returns the first whose name matches case-insensitively. It
	 * returns null when none match, the list is null, or the device lacks enumVpnProfile.
	 */
	private LGMDMVpnProfile findVpnProfile (String name)
	{
		LGMDMVpnProfile profile = null;
		
		try
		{
			List<LGMDMVpnProfile> profiles = vpnManager.enumVpnProfile(adminComponent);
			
			if (profiles != null)
			{
				for (int i=0; i < profiles.size(); i++)
				{
					if (name.equalsIgnoreCase(profiles.get(i).name))
					{
						profile = profiles.get(i);
						break;
					}
				}
			}
			
		}
		catch (NoSuchMethodError e)
		{
			DebugLogger.logInfo("LG", "No such method error on getVPN. This is likely a newer device.", e);
		}
			
		return profile;
	}
	
	/**
	 * Removes a device profile by name, doing nothing when findVpnProfile finds no match.
	 */
	private void deleteVpnProfile(String name)
	{
		LGMDMVpnProfile profile = findVpnProfile(name);
		// delete the VPN profile if it exists on the device
		if (profile != null)
		{
			try
			{
				vpnManager.deleteVpnProfile(adminComponent, profile);
			}
			catch (NoSuchMethodError e)
			{
				DebugLogger.logInfo("LG", "No such method error on deleteVPN. This is likely a newer device.", e);
			}
		}
		
	}
	
	/**
	 * Reconciles one incoming profile with the record for its type, keyed by afariaId. An empty
	 * name deletes the recorded profile. A known id with an unchanged hash is left alone. A
	 * changed hash modifies in place when the name is the same, or deletes the old profile and
	 * adds the new one when the name differs. An unknown id is added. The record is then saved.
	 */
	public void storeProfile(LGMDMVpnProfile profile, String afariaId, String hash)
	{
		HashMap<String, StoredProfile> currentProfiles = null;
		// The type numbers here must pick the same map that the matching apply method loaded and
		// the same key saveProfiles writes. An unlisted type leaves currentProfiles null.
		int profileType = profile.type;
		
		// Get the list we want to work on
		if (profileType == 0)
			currentProfiles = pptpProfiles;
		else if (profileType == 2)
			currentProfiles = l2tpIpsecProfiles;
		else if (profileType == 4)
			currentProfiles = ipsecCrtProfiles;
		else if (profileType == 3)
			currentProfiles = ipsecPskProfiles;
		else if (profileType == 1)
			currentProfiles = l2tpIpsecPskProfiles;
		else if (profileType == 5)
			currentProfiles = ipsecEapProfiles;
		else if (profileType == 6)
			currentProfiles = ipsecHybridRsaProfiles;
		
		// Example: the PPTP payload "7,,srv,u,p,YES" splits into six fields because split keeps
		// inner empty strings, so the name is "" and the profile recorded for id 7 is deleted.
		if (profile.name.length() == 0) {
			// should delete this profile
			if (currentProfiles.containsKey(afariaId))
			{
				// The stored name is used because the incoming name is empty; the device profile
				// is found by that name.
				StoredProfile existingProfile = currentProfiles.get(afariaId);
				deleteVpnProfile(existingProfile.getProfileName());
				currentProfiles.remove(afariaId);
			}
			else
			{
				DebugLogger.logError("LG", "Afaria ID not found in " + profile.name + " Stored Data: " + afariaId);
			}
		}
		// See if we have this profile or not
		else if (currentProfiles.containsKey(afariaId))
		{
			StoredProfile existingProfile = currentProfiles.get(afariaId);
			
			// Compare hashes
			if (!hash.equals(existingProfile.getHash()))
			{
				// Compare names
				if (profile.name.equals(existingProfile.getProfileName()))
				{
					// update profile
					try
					{
						// modifyVpnProfile is used only when the name is unchanged; a
						// NoSuchMethodError is logged and the record is still updated below.
						vpnManager.modifyVpnProfile(adminComponent, profile);
					}
					catch (NoSuchMethodError e)
					{
						DebugLogger.logInfo("LG", "No such method error on modifyVpnProfile. This is likely a newer device.", e);
					}
					
					// Copy of the modified profile; it is not used afterwards
					LGMDMVpnProfile profileCopy = new LGMDMVpnProfile();
					profileCopy.name = profile.name;
					profileCopy.server = profile.server;
					profileCopy.username = profile.username;
					profileCopy.password = profile.password;
                    profileCopy.mppe = profile.mppe;
                    profileCopy.type = profile.type;
                    profileCopy.ipsecSecret = profile.ipsecSecret;
                    profileCopy.ikeIdType = profile.ikeIdType;
					profileCopy.IkeIdValue = profile.IkeIdValue;
					profileCopy.ikeGroup = profile.ikeGroup;
                    profileCopy.template = profile.template;
					currentProfiles.remove(afariaId);
				}
				else
				{
					// delete VPN profile and update local copy of the profile
					deleteVpnProfile(existingProfile.getProfileName());
					currentProfiles.remove(afariaId);
					
					DebugLogger.logInfo("LG", "Deleted VPN : " + profile.name);
					
					// add VPN profile and update local copy of the profile 
					addProfile(profile);
					DebugLogger.logInfo("LG", "Add VPN Successful");
					currentProfiles.remove(afariaId);
				}
				
				// The replacement record carries the new name and hash, so the next payload for
				// this id is compared against what was just applied.
				existingProfile = new StoredProfile(afariaId, profile.name, hash);
				
				// Now add the previous profile back in with the updated info that it has
				currentProfiles.put(afariaId, existingProfile);
			}
			else
			{
				DebugLogger.logInfo("LG", "Hashes match: No need to update VPN");
			}
		}
		else
		{
			// add VPN profile and update local copy of the profile 
			addProfile(profile);
			// The record is written even if addProfile hit NoSuchMethodError, so an identical
			// later payload matches the hash and is not retried.
			StoredProfile newProfile = new StoredProfile(afariaId, profile.name, hash);
			currentProfiles.put(afariaId, newProfile);
		}
		
		// Save the profiles
		saveProfiles (profileType, currentProfiles);
	}

	/**
	 * Expects exactly nine fields: id, name, server, username, password, IPsec secret, IKE id
	 * type, IKE id value, IKE group; stored as type 3.
	 */
	public void applyIpsecPsk(String payload)
	{
		try
		{
			if (isEnabled())
			{
				// saveProfiles empties this map after each store, so in practice every call
				// reloads the record from storage here.
				if (ipsecPskProfiles == null || ipsecPskProfiles.isEmpty())
				{
					ipsecPskProfiles = loadProfiles("LG_IPSEC_PSK_Data");
				}
				
				// String.split drops trailing empty strings, so a payload whose last field is
				// empty yields eight parts and is rejected as an invalid count.
				String[] data = payload.split(",");
				if (data.length == 9)
				{
					// The hash is taken over the raw payload before any field is parsed, so it
					// reflects exactly what was sent.
					String hash = sha256Base64(payload);
					
					String afariaId = data[0];
					String profileName = data[1];
					
					LGMDMVpnProfile profile = new LGMDMVpnProfile();
					
					profile.name        = profileName;
					profile.server      = data[2];
					profile.username    = data[3];
					profile.password    = data[4];
					profile.ipsecSecret = data[5];
					profile.ikeIdType   = parseIkeIdType(data[6]);
					profile.IkeIdValue  = data[7];
					profile.ikeGroup    = parseIkeGroup(data[8]);
					profile.type        = 3;
					profile.template    = LGMDMVpnProfile.TEMPLATES.IPSEC_PSK_TEMPLATE_V1;
					
					storeProfile(profile, afariaId, hash);
				}
				else
				{
					DebugLogger.logError("LG", "Parse IPSEC-PSK VPN: Invalid value count (" + data.length + ")");
				}
			}
		}
		catch (Exception ex)
		{
			DebugLogger.logError("LG", "Exception: " + ex.getMessage());
		}
	}
	
	/**
	 * Expects exactly seven fields: id, name, server, username, password, user certificate, CA
	 * certificate; stored as type 4 with the certificate template.
	 */
	public void applyIpsecCrt(String payload)
	{
		try
		{
			if (isEnabled())
			{
				if (ipsecCrtProfiles == null || ipsecCrtProfiles.isEmpty())
				{
					ipsecCrtProfiles = loadProfiles("LG_IPSEC_CRT_Data");
				}
				
				String[] data = payload.split(",");
				if (data.length == 7)
				{
					String hash = sha256Base64(payload);
					
					String afariaId = data[0];
					
					LGMDMVpnProfile profile = new LGMDMVpnProfile();
					
					profile.name         = data[1];
					profile.server       = data[2];
					profile.username     = data[3];
					profile.password     = data[4];
					profile.ipsecUserCert= data[5];
					profile.ipsecCaCert  = data[6];
					profile.type         = 4;
					profile.template     = LGMDMVpnProfile.TEMPLATES.IPSEC_CRT_TEMPLATE_V1;
					
					storeProfile(profile, afariaId, hash);
				}
				else
				{
					DebugLogger.logError("LG", "Parse IPSEC-CRT VPN: Invalid value count (" + data.length + ")");
				}
			}
		}
		catch (Exception ex)
		{
			DebugLogger.logError("LG", "Exception: " + ex.getMessage());
		}
	}
	
	/**
	 * Same nine-field layout and PSK template as applyIpsecPsk, but recorded as type 1 in its own
	 * map and storage key.
	 */
	public void applyL2tpIpsecPsk(String payload)
	{
		try
		{
			if (isEnabled())
			{
				if (l2tpIpsecPskProfiles == null || l2tpIpsecPskProfiles.isEmpty())
				{
					l2tpIpsecPskProfiles = loadProfiles("LG_L2TP_IPSEC_PSK_Data");
				}

				String[] data = payload.split(",");
				if (data.length == 9)
				{
					String hash = sha256Base64(payload);
					String afariaId = data[0];
					String profileName = data[1];

					LGMDMVpnProfile profile = new LGMDMVpnProfile();

					profile.name        = profileName;
					profile.server      = data[2];
					profile.username    = data[3];
					profile.password    = data[4];
					profile.ipsecSecret = data[5];
					profile.ikeIdType   = parseIkeIdType(data[6]);
					profile.IkeIdValue  = data[7];
					profile.ikeGroup    = parseIkeGroup(data[8]);
					profile.type        = 1;
					profile.template    = LGMDMVpnProfile.TEMPLATES.IPSEC_PSK_TEMPLATE_V1;

					storeProfile(profile, afariaId, hash);
				}
				else
				{
					DebugLogger.logError("LG", "Parse L2TP-IPSEC-PSK VPN: Invalid value count (" + data.length + ")");
				}
			}
		}
		catch (Exception ex)
		{
			DebugLogger.logError("LG", "Exception: " + ex.getMessage());
		}
	}
	
	/**
	 * Expects exactly fifteen fields: id, name, server, IKE id value, IKE id type, CA certificate,
	 * username, password, IPsec encryption, IPsec integrity, PFS flag, MOBIKE flag, IKE
	 * encryption, IKE integrity, IKE group; stored as type 5 with no template set.
	 */
	public void applyIpsecEap(String payload)
	{
		try
		{
			if (isEnabled())
			{
				if (ipsecEapProfiles == null || ipsecEapProfiles.isEmpty())
				{
					ipsecEapProfiles = loadProfiles("LG_IPSEC_EAP_Data");
				}
				
				String[] data = payload.split(",");
				if (data.length == 15)
				{
					String hash 		= sha256Base64(payload);
					String afariaId 	= data[0];
					String profileName  = data[1];
					
					LGMDMVpnProfile profile = new LGMDMVpnProfile();

					profile.name                       = profileName;
					profile.server                     = data[2];
					profile.IkeIdValue                 = data[3];
					profile.ikeIdType           	   = parseIkeIdType(data[4]);
					profile.ipsecCaCert                = data[5];
					profile.username                   = data[6];
					profile.password                   = data[7];
					profile.type       		    	   = 5;
					profile.ipsecEncryption            = parseIpsecEncryption(data[8]);
					profile.ipsecIntegrity             = parseIpsecIntegrity(data[9]);
					// A flag is true only for the exact text "1"; anything else, "true" included,
					// is false.
					profile.ipsecPerfectForwardSecrecy = data[10].equals("1");
					profile.ikeMobike                  = data[11].equals("1");
					profile.ikeEncryption              = parseIkeEncryption(data[12]);
					profile.ikeIntegrity               = parseIkeIntegrity(data[13]);
					profile.ikeGroup                   = parseEapIkeGroup(data[14]);
					
					storeProfile(profile, afariaId, hash);
				}
				else
				{
					DebugLogger.logError("LG", "Parse IPSEC-EAP-VPN VPN: Invalid value count (" + data.length + ")");
				}
			}
		}
		catch (Exception ex)
		{
			DebugLogger.logError("LG", "Exception: " + ex.getMessage());
		}
	}
	
	/**
	 * Expects exactly ten fields: id, name, server, CA certificate, server certificate, username,
	 * password, search domains, DNS servers, routes; stored as type 6 with no template set.
	 */
	public void applyIpsecHybridRsa(String payload)
	{
		try
		{
			if (isEnabled())
			{
				if (ipsecHybridRsaProfiles == null || ipsecHybridRsaProfiles.isEmpty())
				{
					ipsecHybridRsaProfiles = loadProfiles("LG_IPSEC_HYBRID_RSA_Data");
				}
				
				String[] data = payload.split(",");
				// Because trailing empty strings are dropped by split, an empty routes field makes
				// the count nine and the payload is rejected.
				if (data.length == 10)
				{
					String hash 		= sha256Base64(payload);
					String afariaId 	= data[0];
					String profileName  = data[1];
					
					LGMDMVpnProfile profile = new LGMDMVpnProfile();

					profile.name         = profileName;
					profile.type       	 = 6;
					profile.server       = data[2];
					profile.ipsecCaCert  = data[3];
					profile.ipsecServerCert = data[4];
					profile.username     = data[5];
					profile.password     = data[6];
					profile.searchDomains = data[7]; //searchDomains
					profile.dnsServers    = data[8]; //dnsServers
					profile.routes       = data[9]; //routes
					
					storeProfile(profile, afariaId, hash);
				}
				else
				{
					DebugLogger.logError("LG", "Parse IPSEC-HYBRID-RSA VPN: Invalid value count (" + data.length + ")");
				}
			}
		}
		catch (Exception ex)
		{
			DebugLogger.logError("LG", "Exception: " + ex.getMessage());
		}
	}
	
	/**
	 * Expects exactly seven fields in the same order as applyIpsecCrt; stored as type 2 with the
	 * certificate template.
	 */
	public void applyL2tpIpsec(String payload)
	{
		try
		{
			if (isEnabled())
			{
				if (l2tpIpsecProfiles == null || l2tpIpsecProfiles.isEmpty())
				{
					l2tpIpsecProfiles = loadProfiles("LG_L2TP_IPSEC_Data");
					
				}
				
				// Parse the comma-separated profile fields
				String[] data = payload.split(",");
				
				if (data.length == 7)
				{
					String hash = sha256Base64(payload);
					String afariaId = data[0];
					String profileName = data[1];
					
					LGMDMVpnProfile profile = new LGMDMVpnProfile();

					profile.name         = profileName;
					profile.server       = data[2];
					profile.username     = data[3];
					profile.password     = data[4];
					profile.ipsecUserCert= data[5];
					profile.ipsecCaCert  = data[6];
					profile.type         = 2;
					profile.template     = LGMDMVpnProfile.TEMPLATES.IPSEC_CRT_TEMPLATE_V1;
					
					storeProfile(profile, afariaId, hash);
				}
				else
				{
					DebugLogger.logError("LG", "Parse L2TP-IPSEC VPN: Invalid value count (" + data.length + ")");
				}
			}
		}
		catch (Exception ex)
		{
			DebugLogger.logError("LG", "Exception: " + ex.getMessage());
		}
	}
	
	/**
	 * Expects exactly six fields: id, name, server, username, password, MPPE flag; stored as type
	 * 0 with no template.
	 */
	public void applyPptp(String payload)
	{
		try
		{
			if (isEnabled())
			{
				if (pptpProfiles == null || pptpProfiles.isEmpty())
				{
					pptpProfiles = loadProfiles("LG_PPTP_Data");
					
				}
				
				// Parse the comma-separated profile fields
				String[] data = payload.split(",");
				
				if (data.length == 6)
				{
					String hash = sha256Base64(payload);
					String afariaId = data[0];
					
					LGMDMVpnProfile profile = new LGMDMVpnProfile();

					profile.name         = data[1];
					profile.server       = data[2];
					profile.username     = data[3];
					profile.password     = data[4];
					profile.type         = 0;
					// MPPE is on only for "YES" in any letter case; any other text turns it off.
					profile.mppe         = data[5].equalsIgnoreCase("YES") ? true : false;
					
					storeProfile(profile, afariaId, hash);
				}
				else
				{
					DebugLogger.logError("LG", "Parse PPTP VPN: Invalid value count (" + data.length + ")");
				}
			}
		}
		catch (Exception ex)
		{
			DebugLogger.logError("LG", "Exception: " + ex.getMessage());
		}
	}
	
	/**
	 * One record of a profile this class created: the Afaria id, the device profile name and the
	 * payload hash. The hash is held encrypted through AesStore and decrypted on each read.
	 */
	public class StoredProfile
	{
		private String afariaId = null;
		private String profileName = null;
		private String encryptedHash = null;
		
		public StoredProfile(String afariaId, String profileName, String hash)
		{
			this.afariaId = afariaId;
			this.profileName = profileName;
			// The hash is encrypted as soon as the record is built, and getHash decrypts it on
			// each read.
			this.encryptedHash = AesStore.getInstance().encryptString(hash);
		}
		
		public String getProfileName()
		{
			return profileName;
		}
		
		public String getHash()
		{
			return AesStore.getInstance().decrypt(encryptedHash);
		}
		
		/**
		 * Same layout as toString but with the id and name in clear; used only for logging.
		 */
		public String toLogString()
		{
			if (afariaId != null && profileName != null && encryptedHash != null)
			{
				String afariaStr = afariaId;
				String nameStr   = profileName;
				String data      = AesStore.getInstance().decrypt(encryptedHash);
				return afariaStr + "~~" + nameStr + "~" + data;
			}
			
			return null;
		}
		
		@Override
		public String toString()
		{
			// Returns null if any field is null; saveProfiles then writes the text "null", which
			// loadProfiles skips as a one-part entry.
			if (afariaId != null && profileName != null && encryptedHash != null)
			{
				// The id and name are Base64-encoded so that any '~' or ':' they contain cannot
				// break the record's separators; loadProfiles decodes them with the same default
				// charset.
				String afariaStr = Base64.encodeToString(afariaId.getBytes(), Base64.NO_WRAP);
				String nameStr  = Base64.encodeToString(profileName.getBytes(), Base64.NO_WRAP);
				String data      = AesStore.getInstance().decrypt(encryptedHash);
				return afariaStr + "~~" + nameStr + "~" + data;
			}
			return null;
		}
	}

	/**
	 * Logs the support state on every call, so each apply method writes one of these two lines per
	 * payload.
	 */
	@Override
	public boolean isEnabled() 
	{	
		if (this.enabled)
			DebugLogger.logInfo("LG", "LG VPN Manager supported");
		else
			DebugLogger.logError("LG", "LG VPN Manager not supported");
		
		return this.enabled;
	}
	
	
}
