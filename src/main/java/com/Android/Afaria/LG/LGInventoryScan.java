/*
 * Extends the generic inventory scanner with LG device-management state, writing each policy
 * setting as an XML element into the shared msaOut output list. The constructor builds one wrapper
 * per policy area from the application context. The overridden addHardware and addSoftware hooks
 * first run the base scan, then, only when msaOut exists, call the add* helpers in a fixed order,
 * so elements appear in that order. Most helpers read one wrapper getter and turn its integer or
 * boolean result into Yes, No or Unsupported text through convertToYesNo. The helpers call
 * msaOut.add without a null check of their own, so they rely on their callers' check.
 */
package com.Android.Afaria.LG;

import android.content.Context;

import com.Android.Afaria.Afaria;
import com.Android.Afaria.core.request.InventoryScanner;
import com.lge.mdm.config.LGMDMVpnProfile;

import java.util.List;

public class LGInventoryScan extends InventoryScanner {
	/**
	 * Initialized before the constructor body runs, so every policy wrapper created there receives
	 * this application context.
	 */
	private Context mContext = Afaria.getAppContext();

	/**
	 * Each wrapper is assigned once in the constructor and reused by every later scan on this
	 * instance; none is reassigned afterwards.
	 */
	private LGDevicePolicy LGDP = null;
	private LGRestrictionPolicy LGRP = null;
	private LGApplicationPolicy LGAP = null;
	private LGEmailPolicy LGEP = null;
	private LGVPNPolicy LGVPNP = null;
	private LGCertificatePolicy LGCP = null;
	private LGLocationPolicy LGLP = null;
	
	private static final String TAG = "LG";
	
	/**
	 * Element names written into the inventory XML; changing a value changes the tag name in the
	 * output, not the setting it reports.
	 */
	private static final String sXmlAllowHotspot = "AllowHotspot";
	private static final String sXmlAllowMobileNetwork = "AllowMobileNetwork";
	private static final String sXmlAutoSyncWhenRoaming = "AutoSyncWhenRoaming";
	private static final String sXmlEMSEnabled = "AllowExternalMemorySlot";
	private static final String sXmlApplicationBlacklist = "BlackListedApplications";
	private static final String sXmlBlockingConsumerEmailList = "BlockingConsumerEmailList";
	private static final String sXmlCertificateList = "CertificateList";
	private static final String sXmlAllowBluetooth = "AllowBluetooth";
	private static final String sXmlAllowDataRoaming = "AllowDataRoaming";
	private static final String sXmlEnforcePasswordChange = "EnforcePasswordChange";
	private static final String sXmlAllowWifi = "AllowWiFi";
	private static final String sXmlAllowTethering = "AllowTethering";
	private static final String sXmlHotspotStatus = "HotspotStatus";
	private static final String sXmlTetheringStatus = "TetheringStatus";
	private static final String sXmlPasswordRecoveryEnabled = "PasswordRecoveryEnabled";
	private static final String sXmlTemporaryRecoveryPassword = "TemporaryRecoveryPassword";
	private static final String sXmlStorageEncryptionStatus = "LGStorageEncryptionStatus";
	private static final String sXmlAllowMicrophone = "AllowMicrophone";
	private static final String sXmlAllowBrowser = "AllowBrowser";
	private static final String sXmlAllowPOPIMAPEmail = "AllowPOPIMAPEmail";
	private static final String sXmlAllowSimplePassword = "AllowSimplePassword";
	private static final String sXmlAllowFactoryReset = "AllowFactoryReset";
	private static final String sXmlScreenCaptureEnabled = "AllowScreenCapture";
	private static final String sXmlAllowSendingSMS = "AllowSendingSMS";
	private static final String sXmlApplicationWhitelist = "WhiteListedApplications";
	private static final String sXmlAllowUSB = "AllowUSB";
	private static final String sXmlUnknownSourceInstallationPolicy = "UnknownSourceInstallationPolicy";
	private static final String sXmlAllowUnsignedApplication = "AllowUnsignedApplication";
	private static final String sXmlAllowInstallApplication = "AllowInstallApplication";
	private static final String sXmlAllowUninstallApplication = "AllowUninstallApplication";
	
	//////////////////////////////////////////////////////////////
	// Top level XMLs
	//////////////////////////////////////////////////////////////

	protected static final String sXmlVpn = "VPN";
	/**
	 * VPN type prefixes; the blocks below append fixed suffixes to them, so sXmlPptp joined with
	 * "_VPN_ID" yields "PPTP_VPN_ID".
	 */
	protected static final String sXmlPptp = "PPTP";
	protected static final String sXmlL2tp = "L2TP";
	protected static final String sXmlIpsecCrt = "IPSEC_CRT";
	protected static final String sXmlIpsecPsk = "IPSEC_PSK";
	protected static final String sXmlL2tpIpsec = "L2TP_IPSEC";
	protected static final String sXmlL2tpIpsecPsk = "L2TP_IPSEC_PSK";
	

	//////////////////////////////////////////////////////////////
	// PPTP XMLs
	//////////////////////////////////////////////////////////////
	
	protected static final String sXmlPptpID = sXmlPptp+"_VPN_ID";
	protected static final String sXmlPptpDomain = sXmlPptp+"_VPN_Domain";
	protected static final String sXmlPptpName = sXmlPptp+"_VPN_Name";
	protected static final String sXmlPptpState = sXmlPptp+"_VPN_State";
	protected static final String sXmlPptpServer = sXmlPptp+"_VPN_Server";
	protected static final String sXmlPptpUsername = sXmlPptp+"_VPN_Username";
	protected static final String sXmlPptpEncryptionEnabled = sXmlPptp+"_VPN_EncryptionEnabled";

	//////////////////////////////////////////////////////////////
	// L2TP XMLs
	//////////////////////////////////////////////////////////////
	
	protected static final String sXmlL2tpID = sXmlL2tp+"_VPN_ID";
	protected static final String sXmlL2tpDomain = sXmlL2tp+"_VPN_Domain";
	protected static final String sXmlL2tpName = sXmlL2tp+"_VPN_Name";
	protected static final String sXmlL2tpState = sXmlL2tp+"_VPN_State";
	protected static final String sXmlL2tpServer = sXmlL2tp+"_VPN_Server";
	protected static final String sXmlL2tpUsername = sXmlL2tp+"_VPN_Username";
	protected static final String sXmlL2tpSecretEnabled = sXmlL2tp+"_VPN_SecretEnabled";
	protected static final String sXmlL2tpSecret = sXmlL2tp+"_VPN_Secret";

	//////////////////////////////////////////////////////////////
	// L2TP_IPSEC XMLs
	//////////////////////////////////////////////////////////////
	
	protected static final String sXmlL2tpIpsecID = sXmlL2tpIpsec+"_VPN_ID";
	protected static final String sXmlL2tpIpsecDomain = sXmlL2tpIpsec+"_VPN_Domain";
	protected static final String sXmlL2tpIpsecName = sXmlL2tpIpsec+"_VPN_Name";
	protected static final String sXmlL2tpIpsecState = sXmlL2tpIpsec+"_VPN_State";
	protected static final String sXmlL2tpIpsecServer = sXmlL2tpIpsec+"_VPN_Server";
	protected static final String sXmlL2tpIpsecUsername = sXmlL2tpIpsec+"_VPN_Username";
	protected static final String sXmlL2tpIpsecSecretEnabled = sXmlL2tpIpsec+"_VPN_SecretEnabled";
	protected static final String sXmlL2tpIpsecSecret = sXmlL2tpIpsec+"_VPN_Secret";

	//////////////////////////////////////////////////////////////
	// L2TP_IPSEC_PSK XMLs
	//////////////////////////////////////////////////////////////
	
	protected static final String sXmlL2tpIpsecPskID = sXmlL2tpIpsecPsk+"_VPN_ID";
	protected static final String sXmlL2tpIpsecPskDomain = sXmlL2tpIpsecPsk+"_VPN_Domain";
	protected static final String sXmlL2tpIpsecPskName = sXmlL2tpIpsecPsk+"_VPN_Name";
	protected static final String sXmlL2tpIpsecPskState = sXmlL2tpIpsecPsk+"_VPN_State";
	protected static final String sXmlL2tpIpsecPskServer = sXmlL2tpIpsecPsk+"_VPN_Server";
	protected static final String sXmlL2tpIpsecPskUsername = sXmlL2tpIpsecPsk+"_VPN_Username";
	protected static final String sXmlL2tpIpsecPskSecretEnabled = sXmlL2tpIpsecPsk+"_VPN_SecretEnabled";
	protected static final String sXmlL2tpIpsecPskSecret = sXmlL2tpIpsecPsk+"_VPN_Secret";
	protected static final String sXmlL2tpIpsecPskPresharedKey = sXmlL2tpIpsecPsk+"_VPN_PresharedKey";

	//////////////////////////////////////////////////////////////
	// IPSEC_CRT XMLs
	//////////////////////////////////////////////////////////////
	
	protected static final String sXmlIpsecCrtID = sXmlIpsecCrt+"_VPN_ID";
	protected static final String sXmlIpsecCrtDomain = sXmlIpsecCrt+"_VPN_Domain";
	protected static final String sXmlIpsecCrtName = sXmlIpsecCrt+"_VPN_Name";
	protected static final String sXmlIpsecCrtState = sXmlIpsecCrt+"_VPN_State";
	protected static final String sXmlIpsecCrtServer = sXmlIpsecCrt+"_VPN_Server";
	/**
	 * Only the two IPSEC types define subnet and IKE/IPsec negotiation element names; the PSK
	 * variants add PresharedKey, and IPSEC_PSK also has OwnType and OwnValue.
	 */
	protected static final String sXmlIpsecCrtInternalSubnetIP = sXmlIpsecCrt+"_VPN_InternalSubnetIP";
	protected static final String sXmlIpsecCrtIKEEncryption = sXmlIpsecCrt+"_VPN_IKEEncryption";
	protected static final String sXmlIpsecCrtIKEIntegrity = sXmlIpsecCrt+"_VPN_IKEIntegrity";
	protected static final String sXmlIpsecCrtIKEGroup = sXmlIpsecCrt+"_VPN_IKEGroup";
	protected static final String sXmlIpsecCrtIKEVersion = sXmlIpsecCrt+"_VPN_IKEVersion";
	protected static final String sXmlIpsecCrtIKEAggressiveMode = sXmlIpsecCrt+"_VPN_IKEAggressiveMode";
	protected static final String sXmlIpsecCrtIPSecEncryption = sXmlIpsecCrt+"_VPN_IPSecEncryption";
	protected static final String sXmlIpsecCrtIPSecIntegrity = sXmlIpsecCrt+"_VPN_IPSecIntegrity";
	protected static final String sXmlIpsecCrtIPSecAntireply = sXmlIpsecCrt+"_VPN_IPSecAntireply";
	protected static final String sXmlIpsecCrtIPSecPFS = sXmlIpsecCrt+"_VPN_IPSecPFS";
	protected static final String sXmlIpsecCrtMOBIKE = sXmlIpsecCrt+"_VPN_MOBIKE";
	protected static final String sXmlIpsecCrtUserAuthEnabled = sXmlIpsecCrt+"_VPN_UserAuthEnabled";
	protected static final String sXmlIpsecCrtUsername = sXmlIpsecCrt+"_VPN_Username";

	//////////////////////////////////////////////////////////////
	// IPSEC_PSK XMLs
	//////////////////////////////////////////////////////////////
	
	protected static final String sXmlIpsecPskID = sXmlIpsecPsk+"_VPN_ID";
	protected static final String sXmlIpsecPskDomain = sXmlIpsecPsk+"_VPN_Domain";
	protected static final String sXmlIpsecPskName = sXmlIpsecPsk+"_VPN_Name";
	protected static final String sXmlIpsecPskState = sXmlIpsecPsk+"_VPN_State";
	protected static final String sXmlIpsecPskServer = sXmlIpsecPsk+"_VPN_Server";
	protected static final String sXmlIpsecPskInternalSubnetIP = sXmlIpsecPsk+"_VPN_InternalSubnetIP";
	protected static final String sXmlIpsecPskIKEEncryption = sXmlIpsecPsk+"_VPN_IKEEncryption";
	protected static final String sXmlIpsecPskIKEIntegrity = sXmlIpsecPsk+"_VPN_IKEIntegrity";
	protected static final String sXmlIpsecPskIKEGroup = sXmlIpsecPsk+"_VPN_IKEGroup";
	protected static final String sXmlIpsecPskIKEVersion = sXmlIpsecPsk+"_VPN_IKEVersion";
	protected static final String sXmlIpsecPskIKEAggressiveMode = sXmlIpsecPsk+"_VPN_IKEAggressiveMode";
	protected static final String sXmlIpsecPskIPSecEncryption = sXmlIpsecPsk+"_VPN_IPSecEncryption";
	protected static final String sXmlIpsecPskIPSecIntegrity = sXmlIpsecPsk+"_VPN_IPSecIntegrity";
	protected static final String sXmlIpsecPskIPSecAntireply = sXmlIpsecPsk+"_VPN_IPSecAntireply";
	protected static final String sXmlIpsecPskIPSecPFS = sXmlIpsecPsk+"_VPN_IPSecPFS";
	protected static final String sXmlIpsecPskMOBIKE = sXmlIpsecPsk+"_VPN_MOBIKE";
	protected static final String sXmlIpsecPskUserAuthEnabled = sXmlIpsecPsk+"_VPN_UserAuthEnabled";
	protected static final String sXmlIpsecPskUsername = sXmlIpsecPsk+"_VPN_Username";
	protected static final String sXmlIpsecPskPresharedKey = sXmlIpsecPsk+"_VPN_PresharedKey";
	protected static final String sXmlIpsecPskOwnType = sXmlIpsecPsk+"_VPN_OwnType";
	protected static final String sXmlIpsecPskOwnValue = sXmlIpsecPsk+"_VPN_OwnValue";

	/**
	 * Builds all seven policy wrappers up front, each from the same application context; the add*
	 * helpers use them without null checks, so they must exist before any scan method runs.
	 */
	public LGInventoryScan() {
		LGDP = new LGDevicePolicy(mContext);
		LGRP = new LGRestrictionPolicy(mContext);
		LGAP = new LGApplicationPolicy(mContext);
		LGEP = new LGEmailPolicy(mContext);
		LGVPNP = new LGVPNPolicy(mContext);
		LGCP = new LGCertificatePolicy(mContext);
		LGLP = new LGLocationPolicy(mContext);
	}
	
	@Override
	public boolean addCommonInfo() {
		// Adds nothing beyond the base step; the returned value is whatever super.addCommonInfo
		// reported.
		boolean bRet = super.addCommonInfo();
		if (msaOut != null) {

			bRet &= true;
		}
		return bRet;
	} 
	
	@Override
	public boolean addHardware() {
		// Base hardware elements come first; the LG elements follow only when msaOut is non-null,
		// since every helper below calls msaOut.add directly.
		boolean bRet = super.addHardware();
		if (msaOut != null) {
			addActiveSyncID();
			addAppBlacklistInfo();
			addAppWhitelistInfo();
			addBluetoothInfo();
			addBrowserInfo();
			addCertificateList();
			// Calls the override above, which runs the base common-info step, so its output lands
			// between the certificate list and the data roaming elements.
			addCommonInfo();
			addDataRoamingInfo();
			addLocationInfo();
			addEmailInfo();
			addEMSInfo();
			addFactoryResetInfo();
			addMicrophoneInfo();
			addMobileNetworkInfo();
			addPasswordInfo();
			addScreenCaptureInfo();
			addSendingSMSInfo();
			addStorageEncryptionStatus();
			addUSBInfo();	
			addUSBTetheringInfo();
			addVPNInfo();
			addWifiInfo(); 
			bRet &= true;
		}
		return bRet;
	}
	
	@Override
	public boolean addSoftware() {
		// The software section writes the install policy elements, followed by the same blacklist
		// and whitelist elements that addHardware also writes.
		boolean bRet = super.addSoftware();
		if (msaOut != null) {
			addAppPolicyInfo();
			addAppBlacklistInfo();
			addAppWhitelistInfo();
			bRet &= true;
		}
		return bRet;
	}	
	
	@Override
	public boolean addFriendlyName() {
		// Returns the base result unchanged and adds no LG element.
		boolean bRet = super.addFriendlyName();
		if (msaOut != null) {
			bRet &= true;
		}
		return bRet;
	}	
	
	protected void addPasswordInfo() {
		// Writes four elements in a fixed order; the temporary recovery value is whatever
		// generatePasswordRecoveryKey returns at the moment of this call.
		msaOut.add(buildXmlElement(sXmlPasswordRecoveryEnabled, convertToYesNo(LGDP.getPasswordRecoveryEnabled())));
		msaOut.add(buildXmlElement(sXmlTemporaryRecoveryPassword, LGDP.generatePasswordRecoveryKey()));
		msaOut.add(buildXmlElement(sXmlAllowSimplePassword, convertToYesNo(LGDP.getAllowSimplePassword())));
		msaOut.add(buildXmlElement(sXmlEnforcePasswordChange, convertToYesNo(LGDP.getEnforcePasswordChange())));
	}

	public void addCertificateList() {
		// Writes the certificate list as a single element whose text is LGCP.getCertList, with no
		// Yes/No conversion.
		msaOut.add(buildXmlElement(sXmlCertificateList, LGCP.getCertList()));
	}
	
	public void addVPNInfo() {
		// When VPN management is unsupported, no VPN element is emitted, not even an empty one.
		// When it is supported, the start and end tags are always written, and each profile is
		// passed to addProfile in list order between them.
		if (LGVPNP.isSupported()) {
			msaOut.add(buildXmlStartTag(sXmlVpn));
			List<LGMDMVpnProfile> vpns = LGVPNP.getVPNs();
			for (int i = 0; i < vpns.size(); i++) {
				LGMDMVpnProfile profile = vpns.get(i);
				addProfile(profile);
			}
			msaOut.add(buildXmlEndTag(sXmlVpn));
		}
	}

	// Profile details are not reported
	private void addProfile(LGMDMVpnProfile profile) {
		if (profile.type == 6 || profile.type == 2 || profile.type == 3 || profile.type != 4) {
		}
	}

	@Override
	protected boolean addApplicationInfo(String pkgName) {
		// Overrides the base per-package hook so that it adds nothing and reports success for
		// every package name.
		return true;
	}
	
	public void addEMSInfo() {
		msaOut.add(buildXmlElement(sXmlEMSEnabled, convertToYesNo(LGRP.getAllowExternalMemorySlot())));
	}
	
	@Override
	protected void addBluetoothInfo() {
		// Bluetooth has three known states: 0 maps to No, 2 to Yes, and 1 to the text Audio Only.
		// Any other value, such as an error code, maps to Unsupported. Passing 0 and 1 through
		// convertToYesNo keeps the Yes and No wording identical to the other elements.
		int bluetoothValue = LGRP.getAllowBluetooth();
		if (bluetoothValue == 0) {
			msaOut.add(buildXmlElement(sXmlAllowBluetooth, convertToYesNo(0)));		
		} else if (1 == bluetoothValue) {
			msaOut.add(buildXmlElement(sXmlAllowBluetooth, "Audio Only"));
		} else if (2 == bluetoothValue) {
			msaOut.add(buildXmlElement(sXmlAllowBluetooth, convertToYesNo(1)));
		} else {
			msaOut.add(buildXmlElement(sXmlAllowBluetooth, "Unsupported"));
		}
	}

	protected void addUSBInfo() {
		msaOut.add(buildXmlElement(sXmlAllowUSB, convertToYesNo(LGRP.getAllowUSB())));
	}

	protected void addMicrophoneInfo() {
		msaOut.add(buildXmlElement(sXmlAllowMicrophone, convertToYesNo(LGRP.getAllowMicrophone())));
	}

	protected void addBrowserInfo() {
		msaOut.add(buildXmlElement(sXmlAllowBrowser, convertToYesNo(LGRP.getAllowBrowser())));
	}
	
	public void addUSBTetheringInfo() {
		msaOut.add(buildXmlElement(sXmlAllowTethering, convertToYesNo(LGRP.getAllowTethering())));
	}
	
	public void addActiveSyncID() {
		msaOut.add(buildXmlElement("ActiveSyncID", LGDP.getActiveSyncID()));
	}
	
	public void addLocationInfo() {
		// The provider list is a fixed string, not read from the device.
		msaOut.add(tagIfNotEmpty("LocationProviders", "GPS, Wireless"));
		// Both getters return -9000 when the LG manager is missing, and convertToYesNo turns that
		// into Unsupported, giving "Allow GPS: Unsupported, Allow Wireless: Unsupported". With GPS
		// allowed and wireless blocked, the text is "Allow GPS: Yes, Allow Wireless: No".
		String locationStatus = "Allow GPS: " + convertToYesNo(LGLP.getAllowGPS()) + ", "
							+ "Allow Wireless: " + convertToYesNo(LGLP.getAllowWirelessLocation());
		msaOut.add(tagIfNotEmpty("LocationProviderStates", locationStatus));
	}
	
	public void addStorageEncryptionStatus() {
		msaOut.add(buildXmlElement(sXmlStorageEncryptionStatus, convertToYesNo(LGDP.getStorageEncryptionStatus())));
	}
	
	public void addDataRoamingInfo() {
		msaOut.add(buildXmlElement(sXmlAllowDataRoaming, convertToYesNo(LGDP.getAllowDataRoaming())));
		// AutoSyncWhenRoaming is the inverse of the email policy's manual-sync flag: 1 becomes 0
		// and reads No, while 0 and every other value, including an error code, become 1 and read
		// Yes.
		msaOut.add(buildXmlElement(sXmlAutoSyncWhenRoaming, 
				convertToYesNo((LGEP.getManualSyncWhenRoaming()==1) ? 0 : 1)));
	}
	
	public void addScreenCaptureInfo() {
		msaOut.add(buildXmlElement(sXmlScreenCaptureEnabled, convertToYesNo(LGRP.getAllowScreenCapture())));
	}
	
	public void addSendingSMSInfo() {
		msaOut.add(buildXmlElement(sXmlAllowSendingSMS, convertToYesNo(LGRP.getAllowSendingSMS())));
	}
	
	protected void addEmailInfo() {
		msaOut.add(buildXmlElement(sXmlAllowPOPIMAPEmail, convertToYesNo(LGRP.getAllowPOPIMAPEmail())));
		// The blocked consumer email list is written as returned, without Yes/No conversion.
		msaOut.add(buildXmlElement(sXmlBlockingConsumerEmailList, LGEP.getBlockingConsumerEmailList()));
	}
	
	protected void addWifiInfo() {
		msaOut.add(buildXmlElement(sXmlAllowWifi, convertToYesNo(LGRP.getAllowWifi())));
	}
	
	protected void addMobileNetworkInfo() {
		msaOut.add(buildXmlElement(sXmlAllowMobileNetwork, convertToYesNo(LGRP.getAllowMobileNetwork())));
	}
	
	protected void addFactoryResetInfo() {
		msaOut.add(buildXmlElement(sXmlAllowFactoryReset, convertToYesNo(LGRP.getAllowFactoryReset())));
	}
	
	protected void addAppBlacklistInfo() {
		// Blacklist and whitelist text is passed straight through from LGAP.
		msaOut.add(buildXmlElement(sXmlApplicationBlacklist, LGAP.getBlackList()));
	}
	
	protected void addAppWhitelistInfo() {
		msaOut.add(buildXmlElement(sXmlApplicationWhitelist, LGAP.getWhiteList()));
	}
	
	protected void addAppPolicyInfo() {
		msaOut.add(buildXmlElement(sXmlUnknownSourceInstallationPolicy, convertToYesNo(LGAP.getUnknownSourceInstallationPolicy())));
		msaOut.add(buildXmlElement(sXmlAllowUnsignedApplication, convertToYesNo(LGAP.getAllowUnsignedApplication())));
		msaOut.add(buildXmlElement(sXmlAllowInstallApplication, convertToYesNo(LGAP.getAllowInstallApplication())));
		msaOut.add(buildXmlElement(sXmlAllowUninstallApplication, convertToYesNo(LGAP.getAllowUninstallApplication())));
	}

	private String convertToYesNo(int ret) {
		// Only 1 and 0 count as a known state; any other integer, e.g. the -9000 the location
		// getters return when the manager is absent, becomes Unsupported.
		return (ret==1)?"Yes":((ret==0)?"No":"Unsupported");

	}
	
	private String convertToYesNo(boolean ret) {
		// A boolean argument can only yield Yes or No.
		return (ret)?"Yes":((!ret)?"No":"Unsupported");

	}
	
	private String convertToTrueFalse(int ret) {
		return (ret==1)?"True":((ret==0)?"False":"Unsupported");
	}

}
