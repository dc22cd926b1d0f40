/*
 * Handles a device-administration broadcast and applies its payload through
 * DevicePolicyManagerExt. Function code 4 wipes the SD card. Code 10 reads comma-separated strings
 * from the intent extras to install a certificate, add or remove an email account, and add or
 * delete four kinds of VPN. onReceive first sets the static mDPMExt and mDPM handles that the
 * parsing helpers and WipeSD call through. Each parser indexes its split fields, checks that
 * required ones are non-empty and reports problems as status broadcasts instead of throwing.
 * Configured VPN IDs are kept in a UTF-16 file by the nested MotoVPNId class, and cached
 * ResultReceiver records decide whether a VPN has changed.
 */
package com.Android.Afaria.security;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.motorola.app.admin.CertificateConfig;
import com.Android.Afaria.motorola.app.admin.DevicePolicyManagerExt;
import com.Android.Afaria.motorola.app.admin.EasConfig;
import com.Android.Afaria.motorola.app.admin.L2tpConfig;
import com.Android.Afaria.motorola.app.admin.L2tpIpsecConfig;
import com.Android.Afaria.motorola.app.admin.L2tpIpsecPskConfig;
import com.Android.Afaria.motorola.app.admin.PptpConfig;
import com.Android.Afaria.motorola.app.admin.VpnConfig;
import com.Android.Afaria.tools.DebugLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Broadcast receiver whose instance state lasts only for one onReceive call, apart from the two
 * static SDK handles below.
 */
public class MotorolaController extends BroadcastReceiver {		
	private static final String TAG = "Motorola";
	/**
	 * Static so that WipeSD can use it without an onReceive call; WipeSD creates it lazily, and
	 * onReceive replaces it on every handled broadcast.
	 */
	static DevicePolicyHelper mDPM;
	/**
	 * Null when the extension SDK is unsupported or reports no EDM version, in which case
	 * onReceive does nothing further.
	 */
	static DevicePolicyManagerExt mDPMExt;
	ComponentName mDeviceAdminController;
	/**
	 * Set only by addEmailAccount and read by its caller right after that call, so it reflects
	 * only the most recent add attempt.
	 */
	private boolean mEmailAccountAdded;
	ActivityManager mAM;	

	public void onReceive(Context context, Intent intent) {
		// check headed string
		String headedString = intent.getAction();
		// Any other action is ignored.
		if (headedString.equals("DEVICE_ADMIN_MOTO")) {

			// Stays 0 when there are no extras, which matches neither handled function code.
			int function = 0;
			Bundle extras = intent.getExtras();
			
			// read arguments
			if (extras != null) {
				extras.getString("password");
				function = extras.getInt("function");
			}

			// Rebuilt on each broadcast; when it is null, InitializeDPME has already logged or
			// broadcast the reason.
			mDPMExt = InitializeDPME(context);
			if (mDPMExt != null) {
				
				mAM = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				
				mDeviceAdminController = new ComponentName(context, DeviceAdminController.class);				

				// Every mDPMExt call below takes this helper as its last argument.
				mDPM = new DevicePolicyHelper(context.getSystemService(Context.DEVICE_POLICY_SERVICE));
				
				// Moto -> Wipe SD
				if (4 == function) {
					WipeSD(context);
				}
				// Moto -> Full Config
				else if(10 == function)
				{
					// Only the presence of this extra matters. Its value is not passed on, and a
					// failure is broadcast without stopping the steps after it.
					String activeSyncID = extras.getString("MotoGetActiveSyncId");
					if (activeSyncID != null){
						try {
							mDPMExt.getActiveSyncDeviceId(mDPM);
						}
						catch (Exception ex){
							DeviceAdminController.Controller.broadcastStatusMessage(context, ex.getMessage(), 3, 0);
						}					
					}
					
					// check for certificates
					String certConfig = extras.getString("MotoCert");
					// Each later extra is handled on its own, in the order certificate, email,
					// PPTP, L2TP, L2TP IPSec CRT, L2TP IPSec PSK. A missing or bad entry does not
					// block the others.
					if (certConfig != null)
					{	
						parseAndInstallCert(context, certConfig);
					}
					
					// check for email
					String emailconfig = extras.getString("MotoEAS");
					if (emailconfig != null){
						parseAndAddOrRemoveEmailAccount(context, emailconfig);
					}			

					// check for PPTP VPN
					String PPTPVPNconfig = extras.getString("MotoPPTPVPN");
					if (PPTPVPNconfig != null){
						// All four VPN kinds share parseVPN; the VPNType decides which extra
						// fields are read and which add method is called.
						parseVPN(context, PPTPVPNconfig, VPNType.PPTP);
					}
					
					// check for L2TP VPN
					String L2TPVPNconfig = extras.getString("MotoL2TPVPN");
					if (L2TPVPNconfig != null){
						parseVPN(context, L2TPVPNconfig, VPNType.L2TP);
					}
					
					// check for L2TP IPSec CRT VPN
					String L2TPIpSecCRTVPNconfig = extras.getString("MotoL2TPIPSecCRTVPN");
					if (L2TPIpSecCRTVPNconfig != null)
					{
						parseVPN(context, L2TPIpSecCRTVPNconfig, VPNType.L2TP_IPSEC_CRT);
					}
					
					// check for L2TP IPSec PSK VPN
					String L2TPIpSecPSKVPNconfig = extras.getString("MotoL2TPIPSecPSKVPN");
					if (L2TPIpSecPSKVPNconfig != null)
					{
						parseVPN(context, L2TPIpSecPSKVPNconfig, VPNType.L2TP_IPSEC_PSK);
					}							
				}
			}
		}
	}

	/**
	 * Turns a parse failure kind into a fixed status broadcast. The default branch is silent.
	 */
	private void LogParseError(Context context, ParseType pt)
	{
		// log that the received information is incomplete
		switch (pt)
		{
			case Certificate:
				DeviceAdminController.Controller.broadcastStatusMessage(context, "Certificate information incomplete. Certificate not installed.", 3, 0);
				break;
			case Email:
				DeviceAdminController.Controller.broadcastStatusMessage(context, "Email Account information incomplete. Email Account not added.", 3, 0);
				break;
			case VPN: 
				DeviceAdminController.Controller.broadcastStatusMessage(context, "VPN information incomplete. VPN not added.", 3, 0);
				break;
			default: 
				break;
		}				
	}
	
	private static void BroadcastVersionError(Context context)
	{
		DeviceAdminController.Controller.broadcastStatusMessage(context,"EDM SDK not present.", 3, 0);
	}
	
	/**
	 * Treats any non-null EDM version string as proof that the SDK exists. A null dpm or a null
	 * version both broadcast the missing-SDK message and return false.
	 */
	private static Boolean CheckSDKVersion(Context context, DevicePolicyManagerExt dpm)
	{
		Boolean returnCode = false;
		String version = null;
		
		if (null != dpm)
			version = dpm.getEdmVersion();
		
		if (null != version)
			returnCode = true;	 
		else
			BroadcastVersionError(context);
		
		return returnCode;
	}
	
	/**
	 * Returns a usable extension manager or null. Null is returned when isSupported is false, when
	 * CheckSDKVersion fails, or when construction or either check throws.
	 */
	public static DevicePolicyManagerExt InitializeDPME(Context context)
	{
		DevicePolicyManagerExt ae = null;
		try {
			ae = new DevicePolicyManagerExt();

			// determine if this phone supports the Motorola Enterprise SDK
			if (!ae.isSupported()) {
				// this phone does not support this sdk
				ae = null;
			}
			// valid sdk and version is not null i.e. EDM SDK exists
			else if (!CheckSDKVersion(context, ae)) {
				// this phone does not support this sdk 
				ae = null;
			}
		}
		catch (Exception ex)
		{
			// Exceptions are only logged here, not broadcast, so the caller sees just the null.
			ae = null;
			DebugLogger.logError(TAG, ex.getMessage());
		}
		
		return ae;
	}
	
	/**
	 * Field layout is id,name,server,dnsDomain followed by type-specific fields. An empty name
	 * means "delete the VPN with this id" instead of adding it.
	 */
	private void parseVPN(Context context, String config_in, VPNType vpnType) 
	{	
		String id = null;
		String name = null;
		String server = null;
		String dnsDomain = null;
		String secretEnabled = null;
		String secretStr = null;
		String userCert = null;
		String certAuth = null;
		String preshared = null;
		String encryption = null;
		
		String config = config_in.trim();		
	    // String.split drops trailing empty fields. So "7,,srv,corp,No" keeps five entries, but
	    // "7,,,," yields one entry, and indexing past it lands in the catch below.
	    String[] profile = config.split(",");	    
		try{			
			id = profile[0];
			name = profile[1];		
			server = profile[2];
			dnsDomain = profile[3];
			
			// PPTP reads field 4 as the encryption flag. The L2TP kinds read field 4 as the secret
			// flag and field 5 only when it equals "Yes" ignoring case. CRT also needs fields 6
			// and 7, and PSK needs field 6. For example, "7,Office,srv,corp,No" is complete for
			// L2TP.
			switch (vpnType)
			{
				case PPTP:
					encryption = profile[4];
					break;
				case L2TP:
					secretEnabled = profile[4];
					if (secretEnabled.equalsIgnoreCase("Yes"))
						secretStr = profile[5];
					break;
				case L2TP_IPSEC_CRT:
					secretEnabled = profile[4];
					if (secretEnabled.equalsIgnoreCase("Yes"))
						secretStr = profile[5];
					userCert = profile[6];				
					certAuth = profile[7];
					break;
				case L2TP_IPSEC_PSK:
					secretEnabled = profile[4];
					if (secretEnabled.equalsIgnoreCase("Yes"))
						secretStr = profile[5];					
					preshared = profile[6];	
					break;
			}
		}
		catch(Exception ex)
		{
			// Reached mainly when the split produced too few fields for the chosen type.
			LogParseError(context, ParseType.VPN);
			return;
		}
		
		// check each output, 
		// null check, and no empty strings
		if (!validateStr(id))
		{
			// Without an id, neither add nor delete can target a profile.
			LogParseError(context, ParseType.VPN);
		}
		else if (!validateStr(name))
		{
			// The remaining fields must still have been present for the indexing above to succeed,
			// even though only the id is used for deletion.
			deleteVPN(context, vpnType, id);
		}
		else
		{
			// Add VPN
			switch(vpnType)
			{
				case PPTP:
					add_PPTP_VPN(context, id, name, server, dnsDomain, encryption);
					break;
				case L2TP:
					add_L2TP_VPN(context, id, name, server, dnsDomain, secretEnabled, secretStr);
					break;					
				case L2TP_IPSEC_CRT:
					add_L2TPIpsecCRT_VPN(context, id, name, server, dnsDomain, secretEnabled, secretStr, userCert, certAuth);
					break;
				case L2TP_IPSEC_PSK:
					add_L2TPIpsecPSK_VPN(context, id, name, server, dnsDomain, secretEnabled, secretStr, preshared);
					break;
			}			
		}
	}		

	// PPTP VPN
	private void add_PPTP_VPN(Context context, String id, String name, String server, String dnsDomain, String encryption) 
	{		
		// Name and id were already checked by parseVPN. The other PPTP fields must be non-empty
		// before a config is built.
		if (!validateStr(server) || !validateStr(dnsDomain) || !validateStr(encryption))
		{
			LogParseError(context, ParseType.VPN);
		}
		else
		{
			try
			{
				PptpConfig pptpconfig = new PptpConfig();
				pptpconfig.setId(id); 
				pptpconfig.setName(name);
				pptpconfig.setServer(server);
				pptpconfig.setDnsSearchDomain(dnsDomain);
				// Only "yes" in any letter case enables encryption; any other value disables it.
				pptpconfig.setEncryptionEnabled(encryption.equalsIgnoreCase("YES") ? true : false);
				
				// configure the device only if this vpn does not already exist or has changed
				ResultReceiver.MotoVPN motoVPN;
				// The cached record, if any, comes from ResultReceiver. Null means the ID is
				// unknown there, so the VPN is always configured.
				motoVPN = ResultReceiver.findVPNById(id);
				if (motoVPN != null){
					// The cached record holds the flag as text, so the input is mapped to "true"
					// or "false" before comparing. For example, "YES" compares as "true".
					String MotoEncryptionEnabled = encryption.equalsIgnoreCase("Yes") ? "true" : "false";
		        	boolean compareAll = (motoVPN.Name.equals(name) && 
		        	   motoVPN.Server.equals(server) && 
		        	   motoVPN.EncryptionEnabled.equals(MotoEncryptionEnabled) && 
		        	   motoVPN.Domain.equals(dnsDomain));
		        	// Skipping an unchanged VPN avoids reconfiguring it on every broadcast.
		        	if (!compareAll)
		        		configure_PPTP_VPN(context, pptpconfig, id);
		        }
		        else
		        	configure_PPTP_VPN(context, pptpconfig, id);

			}
			catch (Exception ex)
			{
				DeviceAdminController.Controller.broadcastStatusMessage(context, ex.getMessage(), 3, 0);
			}
		}
	}

	/**
	 * Steps run in order: broadcast, configure, record the ID. If configureVpn throws, the ID is
	 * not recorded and the exception reaches the caller's catch.
	 */
	private void configure_PPTP_VPN(Context context, PptpConfig pptpconfig, String id)
	{
		DeviceAdminController.Controller.broadcastStatusMessage(context, "Configuring PPTP VPN...", 5, 0);            				
		mDPMExt.configureVpn(pptpconfig, mDPM);
		MotoVPNId.UpdateVPNFile(UpdateVPNFileType.Add, id);
	}
	
	// L2TP VPN
	private void add_L2TP_VPN(Context context, String id, String name, String server, String dnsDomain, String secretEnabled, String secretStr) 
	{
		// The secret string is not checked because parseVPN leaves it null unless the secret flag
		// is "Yes".
		if (!validateStr(server) || !validateStr(dnsDomain) || !validateStr(secretEnabled))
		{
			LogParseError(context, ParseType.VPN);
		}
		else
		{
			try
			{
				L2tpConfig l2tpconfig = new L2tpConfig();
				l2tpconfig.setId(id); 
				l2tpconfig.setName(name);
				l2tpconfig.setServer(server);
				l2tpconfig.setDnsSearchDomain(dnsDomain);
				l2tpconfig.setSecretEnabled(secretEnabled.equalsIgnoreCase("YES") ? true : false);
				l2tpconfig.setSecretString(secretStr);
				
				// configure the device only if this vpn does not already exist or has changed
				ResultReceiver.MotoVPN motoVPN;
				motoVPN = ResultReceiver.findVPNById(id);
				if (motoVPN != null){
					// Same text mapping as the PPTP case, applied to the secret flag.
					String MotoSecretEnabled = secretEnabled.equalsIgnoreCase("Yes") ? "true" : "false";
		        	boolean compareAll = (motoVPN.Name.equals(name) && 
		        	   motoVPN.Server.equals(server) && 
		        	   motoVPN.SecretEnabled.equals(MotoSecretEnabled) && 
		        	   motoVPN.Domain.equals(dnsDomain) && 
		        	   motoVPN.Secret.equals(secretStr));
		        	if (!compareAll)
		        		configure_L2TP_VPN(context, l2tpconfig, id);
		        }
		        else
		        	configure_L2TP_VPN(context, l2tpconfig, id);				
			}
			catch (Exception ex)
			{
				DeviceAdminController.Controller.broadcastStatusMessage(context, ex.getMessage(), 3, 0);
			}
		}
	}

	/**
	 * Records the ID only after configureVpn returns, as the PPTP variant does.
	 */
	private void configure_L2TP_VPN(Context context, L2tpConfig l2tpconfig, String id)
	{
		DeviceAdminController.Controller.broadcastStatusMessage(context, "Configuring L2TP VPN...", 5, 0);            				
		mDPMExt.configureVpn(l2tpconfig, mDPM);
		MotoVPNId.UpdateVPNFile(UpdateVPNFileType.Add, id);
	}
	
	// L2TP IPSec CRT
	private void add_L2TPIpsecCRT_VPN(Context context, String id, String name, String server, String dnsDomain, String secretEnabled, String secretStr, String userCert, String certAuth)
	{								
		// The CRT kind also needs both certificate fields non-empty; the secret string is optional
		// as in plain L2TP.
		if (!validateStr(server) || !validateStr(dnsDomain) || !validateStr(secretEnabled) || !validateStr(userCert) || !validateStr(certAuth))
		{
			LogParseError(context, ParseType.VPN);
		}
		else
		{
			try
			{				
				L2tpIpsecConfig l2tpipsecconfig = new L2tpIpsecConfig();
				l2tpipsecconfig.setId(id); 
				l2tpipsecconfig.setName(name);
				l2tpipsecconfig.setServer(server);
				l2tpipsecconfig.setDnsSearchDomain(dnsDomain);
				l2tpipsecconfig.setSecretEnabled(secretEnabled.equalsIgnoreCase("YES") ? true : false);
				l2tpipsecconfig.setSecretString(secretStr);
				l2tpipsecconfig.setCaCertificate(userCert);
				l2tpipsecconfig.setUserCertificate(certAuth);
								
				// configure the device only if this vpn does not already exist or has changed
				ResultReceiver.MotoVPN motoVPN;
				motoVPN = ResultReceiver.findVPNById(id);
				if (motoVPN != null){
					String MotoSecretEnabled = secretEnabled.equalsIgnoreCase("Yes") ? "true" : "false";
		        	// A change in any compared field, including either certificate field, triggers
		        	// reconfiguration.
		        	boolean compareAll = (motoVPN.Name.equals(name) && 
								motoVPN.Server.equals(server) && 
								motoVPN.SecretEnabled.equals(MotoSecretEnabled) && 
								motoVPN.Secret.equals(secretStr) && 
								motoVPN.Domain.equals(dnsDomain) &&
								motoVPN.CACert.equals(userCert) && 
								motoVPN.UserCert.equals(certAuth));
		        	if (!compareAll)
		        		configure_L2TPIpsecCRT_VPN(context, l2tpipsecconfig, id);
		        }
		        else
		        	configure_L2TPIpsecCRT_VPN(context, l2tpipsecconfig, id);
				
			}
			catch (Exception ex)
			{
				DeviceAdminController.Controller.broadcastStatusMessage(context, ex.getMessage(), 3, 0);
			}
		}
	}

	/**
	 * Same broadcast, configure, record sequence as the other configure methods.
	 */
	private void configure_L2TPIpsecCRT_VPN(Context context, L2tpIpsecConfig l2tpipsecconfig, String id)
	{
		DeviceAdminController.Controller.broadcastStatusMessage(context, "Configuring L2TP-IPSec-CRT VPN...", 5, 0);            				
		mDPMExt.configureVpn(l2tpipsecconfig, mDPM);
		MotoVPNId.UpdateVPNFile(UpdateVPNFileType.Add, id);
	}
	
	// L2TP IPSec PSK
	private void add_L2TPIpsecPSK_VPN(Context context, String id, String name, String server, String dnsDomain, String secretEnabled, String secretStr, String presharedKey)
	{		
		// The preshared key is required for this kind, in addition to the common L2TP fields.
		if (!validateStr(server) || !validateStr(dnsDomain) || !validateStr(secretEnabled) || !validateStr(presharedKey))
		{
			LogParseError(context, ParseType.VPN);
		}
		else
		{
			try
			{					
				L2tpIpsecPskConfig l2tpIpsecPskConfig = new L2tpIpsecPskConfig();
				l2tpIpsecPskConfig.setId(id); 
				l2tpIpsecPskConfig.setName(name);
				l2tpIpsecPskConfig.setServer(server);
				l2tpIpsecPskConfig.setDnsSearchDomain(dnsDomain);
				l2tpIpsecPskConfig.setPresharedKey(presharedKey);
				l2tpIpsecPskConfig.setSecretEnabled(secretEnabled.equalsIgnoreCase("YES") ? true : false);
				l2tpIpsecPskConfig.setSecretString(secretStr);				

				// configure the device only if this vpn does not already exist or has changed
				ResultReceiver.MotoVPN motoVPN;
				motoVPN = ResultReceiver.findVPNById(id);
				if (motoVPN != null){
					String MotoSecretEnabled = secretEnabled.equalsIgnoreCase("Yes") ? "true" : "false";
		        	boolean compareAll = (motoVPN.Name.equals(name) && 
		        	   motoVPN.Server.equals(server) && 
		        	   motoVPN.SecretEnabled.equals(MotoSecretEnabled) && 
		        	   motoVPN.Secret.equals(secretStr) && 
		        	   motoVPN.Domain.equals(dnsDomain) &&
		        	   motoVPN.PreSharedKey.equals(presharedKey));
		        	if (!compareAll)
		        		configure_L2TPIpsecPSK_VPN(context, l2tpIpsecPskConfig, id);
		        }
		        else
		        	configure_L2TPIpsecPSK_VPN(context, l2tpIpsecPskConfig, id);				
			}
			catch (Exception ex)
			{
				DeviceAdminController.Controller.broadcastStatusMessage(context, ex.getMessage(), 3, 0);
			}
		}
	}

	/**
	 * Same broadcast, configure, record sequence as the other configure methods.
	 */
	private void configure_L2TPIpsecPSK_VPN(Context context, L2tpIpsecPskConfig l2tpIpsecPskConfig, String id)
	{
		DeviceAdminController.Controller.broadcastStatusMessage(context, "Configuring L2TP-IPSec-PSK VPN...", 5, 0);            				
		mDPMExt.configureVpn(l2tpIpsecPskConfig, mDPM);
		MotoVPNId.UpdateVPNFile(UpdateVPNFileType.Add, id);
	}

	/**
	 * Reached from parseVPN with a validated id. The null check here covers any other caller.
	 */
	private void deleteVPN(Context context, VPNType vpnType, String id)
	{
		// a vpn is deleted when an empty name is passed in
		
		if (id == null)
			DeviceAdminController.Controller.broadcastStatusMessage(context, "VPN Removal failed, Identifier cannot be null.", 5, 0); 
		else
		{
			// Remove VPN
			VpnConfig motovpnconfig = null;
			
			// Deletion needs only the ID, so each branch builds an otherwise empty config of the
			// matching class.
			switch (vpnType)
			{
				case PPTP:
					PptpConfig pptpconfig = new PptpConfig();
					pptpconfig.setId(id);
					motovpnconfig = pptpconfig;
					break;
				case L2TP:
					L2tpConfig l2tpconfig = new L2tpConfig();
					l2tpconfig.setId(id);
					motovpnconfig = l2tpconfig;
					break;					
				case L2TP_IPSEC_CRT:
					L2tpIpsecConfig l2tpIpsecConfig = new L2tpIpsecConfig();
					l2tpIpsecConfig.setId(id);
					motovpnconfig = l2tpIpsecConfig;
					break;
				case L2TP_IPSEC_PSK:
					L2tpIpsecPskConfig l2tpIpsecPskConfig = new L2tpIpsecPskConfig();
					l2tpIpsecPskConfig.setId(id);	
					motovpnconfig = l2tpIpsecPskConfig;
					break;
				default:
					DeviceAdminController.Controller.broadcastStatusMessage(context, "Invalid VPN Type for Removal.", 5, 0);
					break;
			}
			
			try 
			{
				// The ID is removed from the tracking file before deleteVpn is called, so it is
				// dropped even when that call throws.
				MotoVPNId.UpdateVPNFile(UpdateVPNFileType.Delete, id);
				DeviceAdminController.Controller.broadcastStatusMessage(context, "Removing " + vpnType.toString() + " VPN...", 5, 0);            				
				mDPMExt.deleteVpn(motovpnconfig, mDPM);                							
			}
			catch (Exception ex){
				DeviceAdminController.Controller.broadcastStatusMessage(context, ex.getMessage(), 3, 0);
			}
		}
	}

	/**
	 * Expects id,path,type and, for PKCS12, a fourth password field. For example,
	 * "c1,/sdcard/a.cer,CERT" is complete, while "c1,/sdcard/a.p12,PKCS12" fails on the missing
	 * password.
	 */
	private void parseAndInstallCert(Context context, String config_in) {		
		
		// id,certPath,CERT or PKCS12,pass
		String config = config_in.trim();		
	    String[] profile = config.split(",");
	    
		String uuid = null;
		String certPath = null;
		String certPassword = null;
		CertType certType = null;
		
		try
		{	
			// When the type text is neither PKCS12 nor CERT, certType stays null, so field 3 is
			// still read. That ends either in the catch or in the unknown-type check below.
			uuid = profile[0];
			certPath = profile[1];
			// get the cert type
			if (profile[2].equalsIgnoreCase("PKCS12"))
		    	certType = CertType.PKCS12;
		    else if (profile[2].equalsIgnoreCase("CERT"))
		    	certType = CertType.CERT;
			// get the password
			if (certType != CertType.CERT)
				certPassword = profile[3];			
		}
		catch(Exception ex)
		{
			// log that certificate information is incomplete
			LogParseError(context, ParseType.Certificate);
			return;
		}
		
		// unknown certificate type
		if (certType == null)
		{
			// Reports a type string that matched neither known value.
			LogParseError(context, ParseType.Certificate);
			return;
		}
		
		// check and validate certificate information
		// certificate path and UUID is required
		switch (certType) 
		{ 
			case CERT: 
				if (!validateStr(certPath) || !validateStr(uuid))
				{
					LogParseError(context, ParseType.Certificate);
				}
				else
				{
					// A CERT entry never carries a password, so an empty one is passed to
					// installCert.
					certPassword = "";
					installCert(context, uuid, certPath, certType.name(), certPassword);
				}
				break;
			case PKCS12: 
				if (!validateStr(certPath) || !validateStr(uuid) || !validateStr(certPassword))
				{
					LogParseError(context, ParseType.Certificate);
				}
				else
				{
					installCert(context, uuid, certPath, certType.name(), certPassword);
				}
				break;
			default:
				LogParseError(context, ParseType.Certificate);
				break;
		}
		
	}

	/**
	 * Loads the whole certificate file into memory and hands the bytes, id, type name and password
	 * to installCertificate.
	 */
	private void installCert(Context context, String uuid, String certPath, String certType, String certPassword)
	{
		File file = new File(certPath);
		byte[] data = null;
		
		if (file.exists())
		{
			try {
				// The buffer is sized from the file length cast to int, so the whole file is
				// expected to fit in one array.
				data = new byte[(int) file.length()];

				// Create an input stream to read from the file
				FileInputStream fis = new FileInputStream(file);
				// Whatever a single read call returns is used as the certificate data.
				fis.read(data);
				fis.close();
				if (data != null)
				{		
					try {						
						
						CertificateConfig certificateconfig = new CertificateConfig();
						
						certificateconfig.setCertificateId(uuid);
						certificateconfig.setCertType(certType);
						certificateconfig.setData(data);
						certificateconfig.setPassword(certPassword);
						
						DeviceAdminController.Controller.broadcastStatusMessage(context, "Installing certificate...", 5, 0);            				
						mDPMExt.installCertificate(certificateconfig, mDPM);
					}
					catch (Exception ex){
						DeviceAdminController.Controller.broadcastStatusMessage(context, ex.getMessage(), 3, 0);
					}
				}
			} catch (Exception ex) {
				// File errors are only logged, unlike SDK errors, which are broadcast.
				DebugLogger.logError(TAG, "Exception: " + ex.getMessage());
			}
		}
		else
		{
			// A missing file is reported without any SDK call.
			DeviceAdminController.Controller.broadcastStatusMessage(context, "Certificate file is missing, certificate not installed.", 3, 0);
		}
		
	}

	/**
	 * Builds a config from the stored email address and the incoming server settings, then asks
	 * the SDK to remove the matching account.
	 */
	private void removeEmailAccount(Context context, String email, String hostServer, String userName, String password, String isSSL) 
	{		
		try {						
			EasConfig easconfig = new EasConfig();						
			
			easconfig.setEmailAddress(email);
			easconfig.setHostServer(hostServer);
			easconfig.setUserName(userName);
			easconfig.setPassword(password);
			// Only "yes" in any letter case turns SSL on.
			easconfig.setIsSsl(isSSL.equalsIgnoreCase("YES"));

			DeviceAdminController.Controller.broadcastStatusMessage(context, "Removing Email Account: " + email, 5, 0);
			mDPMExt.removeEmailAccount(easconfig, mDPM);
		}
		catch (Exception ex){
			DeviceAdminController.Controller.broadcastStatusMessage(context, ex.getMessage(), 3, 0);
		}
	}	

	/**
	 * Expects uuid,email,hostserver,username,password,SSL. An empty email removes the account
	 * tracked under that uuid; otherwise the account is added or updated when its settings differ
	 * from the stored ones.
	 */
	private void parseAndAddOrRemoveEmailAccount(Context context, String config)
	{
		String uuid = null;
		String email= null;
		String hostServer= null;
		String userName= null;
		String password= null;
		String isSSL= null;
		
		// uuid,email,hostserver,username,password,SSL
		String temp = config.trim();
	    // Because split drops trailing empty fields, all six fields must be present, with a
	    // non-empty SSL field, or indexing fails into the parse error.
	    String[] profile = temp.split(",");
				
		try 
		{		
			uuid = profile[0];
			email= profile[1];
			hostServer = profile[2];
			userName = profile[3];
			password = profile[4];
			isSSL = profile[5];
		}
		catch (Exception ex) 
		{
			LogParseError(context, ParseType.Email);
			return;
		}
		
		// check uuid (required)
		if (!validateStr(uuid))
		{
			LogParseError(context, ParseType.Email);
		}
		// check for required settings 
		// check for empty/null strings
		else if (!validateStr(hostServer) || !validateStr(userName) || !validateStr(password) || !validateStr(isSSL))
			LogParseError(context, ParseType.Email);
		else
		{
			// load config data if not already loaded
			if (!MotorolaEAS.isEASConfigDataLoaded()){
				// The MotorolaEAS data is loaded once and then marked as loaded, so later
				// broadcasts reuse it.
				MotorolaEAS.EASConfigData = MotorolaEAS.loadEASConfigData();
				MotorolaEAS.setEASConfigDataLoaded(true);
			}
				
			// if email is empty, delete the email account
			if (!validateStr(email))
			{
				// The uuid is normalized the same way on the add path, so a braced and an unbraced
				// form of one uuid match the same stored entry.
				uuid = parseUUID(uuid);
				// check for presence of uuid in Config
				if (MotorolaEAS.isEASPresent(uuid)){
					String storedEmail = MotorolaEAS.getEmail(uuid);
					// The stored address is used because the incoming email field is empty on this
					// path.
					removeEmailAccount(context, storedEmail, hostServer, userName, password, isSSL);
					MotorolaEAS.removeEASConfigData(uuid);
				}				
			}
			else
			{		
				// need to get an id for the configuration
				// set id to hashcode
				String id = Integer.toString((hostServer + userName + password + isSSL).hashCode());
				// setting uuid
				uuid = parseUUID(uuid);
				// The id compared for changes is the decimal hashCode of
				// hostServer+userName+password+isSSL, so changing any of these, or the email,
				// counts as a change.
				if (!MotorolaEAS.isEASPresent(uuid)){
					// add
					addEmailAccount(context, uuid, email, hostServer, userName, password, isSSL);
					// Stored data is written only when the SDK call succeeded, so a failed add is
					// retried on the next broadcast.
					if (mEmailAccountAdded)
						MotorolaEAS.addEASConfigData(uuid, email, id);
				}
				else if (MotorolaEAS.isEASChanged(uuid, email, id ) ){
					// update
					addEmailAccount(context, uuid, email, hostServer, userName, password, isSSL);
					if (mEmailAccountAdded)
						MotorolaEAS.updateEASConfigData(uuid, email, id);					
				}	
			}
		}			
	}

	/**
	 * Clears mEmailAccountAdded first and sets it only after addEmailAccount returns, so any
	 * exception leaves it false.
	 */
	private void addEmailAccount(Context context, String uuid, String email, String hostServer, String userName, String password, String isSSL) 
	{
		mEmailAccountAdded = false;
		try
		{		
			EasConfig easconfig = new EasConfig();
			
			if (uuid != null)
			{
				uuid = parseUUID(uuid);
				// UUID.fromString throws when the normalized text is not in UUID form. The catch
				// then broadcasts the message and the flag stays false.
				UUID profileID = UUID.fromString(uuid);
				easconfig.setConfigurationId(profileID);
			}
			easconfig.setEmailAddress(email);
			easconfig.setHostServer(hostServer);
			easconfig.setUserName(userName);
			easconfig.setPassword(password);
			easconfig.setIsSsl(isSSL.equalsIgnoreCase("YES"));

			DeviceAdminController.Controller.broadcastStatusMessage(context, "Adding an email account...", 5, 0);
			mDPMExt.addEmailAccount(easconfig, mDPM);
			mEmailAccountAdded = true;
		}
		catch (Exception ex){
			DeviceAdminController.Controller.broadcastStatusMessage(context, ex.getMessage(), 3, 0);
		}
	}
	
	/**
	 * Strips braces and parentheses, then hyphenates a bare 32-character value. Text of any other
	 * length is returned with only the brackets removed.
	 */
	private String parseUUID(String uuid)
	{
		// remove { and }
		if (uuid.indexOf("{")!= -1 || uuid.indexOf("}") != -1)
			uuid = uuid.replace("{", "").replace("}", "");
		// remove ( and )
		if (uuid.indexOf("(")!= -1 || uuid.indexOf(")") != -1)
			uuid = uuid.replace("(", "").replace(")", "");
		// check if length equals 32
		if (uuid.length() == 32)
		{
			// Insert positions account for the hyphens already added. For example,
			// "{0123456789abcdef0123456789abcdef}" becomes "01234567-89ab-cdef-0123-456789abcdef".
			uuid = new StringBuffer(uuid).insert(8, "-").toString();
			uuid = new StringBuffer(uuid).insert(13, "-").toString();
			uuid = new StringBuffer(uuid).insert(18, "-").toString();
			uuid = new StringBuffer(uuid).insert(23, "-").toString();
		}
		
		return uuid;
	}
	
	/**
	 * Can run without onReceive, so it creates the shared handles itself when they are missing.
	 * Returns true once the wipe has been requested, false when the SDK is unavailable.
	 */
	static public boolean WipeSD(Context context) 
	{
		boolean bWiping;
		
		if (mDPMExt == null)
		{
			mDPMExt = InitializeDPME(context);		
		}
			
		if (mDPMExt != null)
		{
			// Created only if still null, so a helper set earlier by onReceive is reused.
			if (mDPM == null)
				mDPM = new DevicePolicyHelper(context.getSystemService(Context.DEVICE_POLICY_SERVICE));
			// write a flag file marking that this wipe was requested here
			String str = "true";
			try {
				// MODE_PRIVATE replaces any earlier content of the flag file.
				FileOutputStream f = context.openFileOutput("MOTOWIPEDEVICE.dat", Context.MODE_PRIVATE);
				try {
					f.write(str.getBytes());
				} finally {
					f.close();
				}
			} catch (IOException e) {
				// A failure to write the flag is logged, and the wipe still proceeds.
				DebugLogger.logError("Motorola", "IOException: " + e.getMessage());
			}
	
			DebugLogger.logDebug(TAG, "Wiping SD Card via Motorola SDK...");
			mDPMExt.wipeSdCard(mDPM);
			bWiping = true;
		}
		else
			bWiping = false;
	
		return bWiping;
	}
	
	/**
	 * True for any non-null string with at least one character; a single space counts as valid.
	 */
	private boolean validateStr(String s)
	{
		boolean valid = false;
		
		if (s != null && s.length() > 0)
			valid = true;
		
		return valid;
	}
	
	/**
	 * Keeps the list of configured VPN IDs in a file under the session files directory, as one
	 * UTF-16 line of comma-separated IDs, and requests their details from the SDK.
	 */
	public static class MotoVPNId
	{		
		private static final String MOTO_VPN_ID_FILENAME = "MotoVPNIds.dat";
		/**
		 * Polling step used by requestVPNInfo while it waits for each reply.
		 */
		private static final int MOTO_VPNID_INTERVAL = 10; // time interval in milliseconds
		/**
		 * Wait limit per ID, giving up to 250 polls of 10 ms each.
		 */
		private static final int MOTO_VPNID_TIMEOUT = 2500; // total retry duration
		
		/**
		 * Read-modify-write of the ID file. It rewrites the file only when the list actually
		 * changed.
		 */
		public static void UpdateVPNFile(UpdateVPNFileType updateType, String vpnID)
		{
			File mVpnIdFile;			
			boolean updateFile = false;
			
			mVpnIdFile = new File(SessionController.getFilesDir() + File.separator + MOTO_VPN_ID_FILENAME);
			
			// get existing list
			ArrayList<String> ids = getVPNIds();
			
			switch (updateType)
			{
			case Add:
				// Adding an ID that is already listed leaves the file untouched.
				if (!ids.contains(vpnID)){
					ids.add(vpnID);
					updateFile = true;					
				}	
				break;
			case Delete:
				if (ids.contains(vpnID)){
					ids.remove(vpnID);
					updateFile = true;
				}	
				break;
			}
			
			// check if we made a change to the ids
			if (updateFile)
			{
				// we need to first delete current file
				mVpnIdFile.delete();
				// then we write the contents sep by ,
				writeToFile(mVpnIdFile, createVPNIdString(ids));
			}
		}
		
		/**
		 * Returns the IDs from the file's first line. A missing or empty file makes the reading
		 * fail; the exception is logged and an empty list is returned.
		 */
		public static ArrayList<String> getVPNIds()
		{		
			ArrayList<String> vpnIds = new ArrayList<String>();
			
			File mVpnIdFile;
			mVpnIdFile = new File(SessionController.getFilesDir() + File.separator + MOTO_VPN_ID_FILENAME);
	
			FileInputStream fstream = null;
			try {
				fstream = new FileInputStream(mVpnIdFile);
				// Get the object of DataInputStream
				DataInputStream in = new DataInputStream(fstream);
				// Must use the same charset as writeToFile, or the IDs would not decode.
				BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-16"));
				// Only the first line is read, which matches the single line that writeToFile
				// produces.
				String[] lineData = br.readLine().split(",");
				for (int i = 0; i < lineData.length; i++){
					vpnIds.add(lineData[i]);
				}					
			} catch (Exception e) {
				DebugLogger.logError(TAG, "Exception: " + e.getMessage());
			}
			finally
			{
				// Close the input stream
				try {
					// When opening failed, fstream is still null here, and that exception is also
					// just logged.
					fstream.close();
				} catch (Exception e) {
					DebugLogger.logError(TAG, "Exception: " + e.getMessage());
				}
			}
			
			return vpnIds;
		}		
		
		/**
		 * Joins the IDs with commas and no trailing separator. For example, ["a","b","c"] gives
		 * "a,b,c", and an empty list gives "".
		 */
		public static String createVPNIdString(ArrayList<String> vpnIds)
		{
			String data = "";
			for (int i = 0; i < vpnIds.size(); i++)
			{
				if (i == 0)
					data = vpnIds.get(i);
				else
					data = data + "," + vpnIds.get(i);
			}
			
			return data;
		}
		
		/**
		 * Writes the string as UTF-16 and closes the underlying stream in finally. Errors are
		 * logged, not thrown.
		 */
		public static void writeToFile(File file, String data)
		{
			FileOutputStream fstream = null;
			try {
	
				// Create a new file output stream
				fstream = new FileOutputStream(file);
				DataOutputStream out = new DataOutputStream(fstream);
				BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out, "UTF-16"));
				bw.write(data);
				bw.flush();
	
			} catch (Exception e) {
				DebugLogger.logError(TAG, "Exception: " + e.getMessage());
			} finally {
				try {
					fstream.close();
				} catch (Exception e) {
					DebugLogger.logError(TAG, "Exception: " + e.getMessage());
				}
			}	
		}
		
		/**
		 * Asks the SDK for each listed VPN in turn and waits for ResultReceiver's VPN count to
		 * grow before moving on, so the replies are collected one ID at a time.
		 */
		public static void requestVPNInfo(ArrayList<String> vpnIds)
		{
			Context context = AfariaMain.getAppContext();
			int count = 0;
			for (int i = 0; i < vpnIds.size(); i++){
				try{
					// The handles are rebuilt for every ID and kept local, so the static fields of
					// the outer class are not touched.
					DevicePolicyManagerExt mDPMExt = MotorolaController.InitializeDPME( context );
					DevicePolicyHelper mDPM = new DevicePolicyHelper(context.getSystemService(Context.DEVICE_POLICY_SERVICE));
					PptpConfig pptpconfig = new PptpConfig();
					pptpconfig.setId(vpnIds.get(i));
					DebugLogger.logInfo(TAG, "Requesting VPN Info for ID=" + vpnIds.get(i));
					// The reply is counted by ResultReceiver, so the loop below polls that count
					// instead of using a return value.
					mDPMExt.getVpnById(pptpconfig, mDPM);
					
					// wait for results
					int retry = 0;
					// Waits until the count equals the replies expected so far. For example, with
					// two IDs where the first times out, count becomes -1, and the second waits
					// for a total of 1.
					while (retry < MOTO_VPNID_TIMEOUT && ResultReceiver.getVPNCount() != count+i+1){
						try{Thread.sleep(MOTO_VPNID_INTERVAL);}catch(Exception ex){}
						retry += MOTO_VPNID_INTERVAL;
					}					
					// Each timeout lowers the expected total by one, so later IDs are not waiting
					// for a reply that never arrived.
					if (retry >= MOTO_VPNID_TIMEOUT)
						count=count-1;
					
				}
				catch (Exception ex)
				{
					DebugLogger.logError(TAG, "Exception: " + ex.getMessage());
				}
			}			
		}		
	}	
	
	/**
	 * Selects which fixed message LogParseError broadcasts.
	 */
	enum ParseType
	{
		Certificate,
		Email,
		VPN
	}
	
	/**
	 * Type values accepted in field 2 of the certificate string; name() is passed to the SDK as
	 * the type text.
	 */
	enum CertType
	{
		PKCS12,
		CERT
	}

	/**
	 * Chooses the field layout in parseVPN and the config class used for adding and deleting.
	 */
	enum VPNType
	{
		PPTP,
		L2TP,				
		L2TP_IPSEC_CRT,
		L2TP_IPSEC_PSK
	}
	

	/**
	 * Operation applied to the ID list by UpdateVPNFile.
	 */
	enum UpdateVPNFileType
	{
		Add,
		Delete
	}
}
