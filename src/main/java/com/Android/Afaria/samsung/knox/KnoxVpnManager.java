/*
 * Wraps the Knox enterprise VPN API for the rest of the program. Premium VPN calls go through
 * EnterpriseKnoxManager's enterprise VPN policy and always pass the type "key_vpn", while
 * container VPN calls first resolve the container id in getContainerVpnPolicy2, turning the
 * container on or not depending on the caller. The remaining methods turn integer codes from that
 * API into display labels, falling back to an "Unknown" label, or "Default" in getGroupName.
 * removeVpnConnection is the only asynchronous call and blocks up to five seconds for its
 * callback. The class keeps no fields of its own besides the static label strings.
 */
package com.Android.Afaria.samsung.knox;

import android.app.enterprise.CertificateInfo;

import com.Android.Afaria.tools.DebugLogger;
import com.sec.enterprise.knox.ContainerVpnPolicy;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.EnterprisePremiumVpnConnection;
import com.sec.enterprise.knox.EnterprisePremiumVpnPolicy;
import com.sec.enterprise.knox.EnterpriseVpnStatusCallback;

import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class KnoxVpnManager extends KnoxPolicyBase {

	public KnoxVpnManager(KnoxContainerCallback callback) {
		super(callback);
	}

    /**
     * Labels for the authentication codes mapped in getAuthenticationName.
     */
    private static String vpnAuthTypeCertificate			= "Certificate";
    private static String vpnAuthTypePreSharedKey 			= "Pre-shared Key";
    private static String vpnAuthTypeHybridRsa 				= "Hybrid RSA";
    private static String vpnAuthTypeEapMd5 				= "EAP MD5";
    private static String vpnAuthTypeEapMsChapV2 			= "EAP MSCHAPv2";
    private static String vpnAuthTypeCacBasedAuthentication = "CAC-based Authentication";
    private static String vpnAuthTypeUnknown 				= "Unknown";
    
    /**
     * Labels for the identifier-type codes mapped in getIdTypeName.
     */
    private static String idTypeDefault		 				= "Default";
    private static String idTypeIpv4 						= "IPv4 Address";
    private static String idTypeFqdn 						= "FQDN";
    private static String idTypeUserFqdn 					= "User FQDN";
    private static String idTypeIkev2KeyId 					= "IKE Key ID";
    private static String idTypeUnknown 					= "Unknown";
    
    /**
     * Labels for getVpnModeName; vpnModeUnknown also serves as the fallback in getIkeModeName.
     */
    private static String vpnModeManual 					= "Manual";
    private static String vpnModeAutomatic 					= "Automatic";
    private static String vpnModeDisabled 					= "Disabled";
    private static String vpnModeUnknown 					= "Unknown";
    
    /**
     * Labels for getFipsModeName; vpnUnknownMode also serves as the fallback in getEncryptionName.
     */
    private static String vpnFipsMode 						= "FIPS";
    private static String vpnNonFipsMode 					= "Non-FIPS";
    private static String vpnErrorMode 						= "Error";
    private static String vpnUnknownMode 					= "Unknown";
    
    private static String vpnEncryptionNone 				= "None";
    private static String vpnEncryptionGCM128 				= "GCM-128";
    private static String vpnEncryptionGCM256 				= "GCM-256";
    private static String vpnEncryptionGMAC128 				= "GMAC-128";
    private static String vpnEncryptionGMAC256 				= "GMAC-256";
    
    private static String vpnIkeModeMain 					= "Main";
    private static String vpnIkeModeAggressive 				= "Aggressive";
    
    /**
     * Resolves the container id, turning the container on when turnContainerOnIfOff is true, and
     * returns that container's VPN policy; a not-ready failure is rethrown with a message prefix,
     * keeping the original cause and container status.
     */
    public ContainerVpnPolicy getContainerVpnPolicy2(boolean turnContainerOnIfOff) throws KnoxContainerNotReadyException {
		int containerId;
        String preMsg = "getContainerRestrictionPolicy: ";
        try {
            containerId = this.getContainerIdChecked(turnContainerOnIfOff);
        } catch (KnoxContainerNotReadyException ex) {
            throw new KnoxContainerNotReadyException(preMsg + ex.getMessage(), ex, ex.getContainerStatus());
        }
		return EnterpriseKnoxManager.getInstance().getEnterpriseContainerManager(containerId).getContainerVpnPolicy();
	}

	/**
	 * Maps codes 1 to 6 to labels, e.g. 5 gives "EAP MSCHAPv2"; 0, negatives and anything above 6
	 * give "Unknown".
	 */
	public String getAuthenticationName(int nAuthType)
	{
		String sStatus = vpnAuthTypeUnknown;
		switch (nAuthType) {
			case 1:
				sStatus = vpnAuthTypeCertificate;
				break;
			case 2:
				sStatus = vpnAuthTypePreSharedKey;
				break;
			case 3:
				sStatus = vpnAuthTypeHybridRsa;
				break;
			case 4:
				sStatus = vpnAuthTypeEapMd5;
				break;
			case 5:
				sStatus = vpnAuthTypeEapMsChapV2;
				break;
			case 6:
				sStatus = vpnAuthTypeCacBasedAuthentication;
				break;
		}
		return sStatus;
	}
	
	/**
	 * Reads the common name from the certificate's text form: among lines containing "Subject:",
	 * the first comma-separated piece holding "CN=" wins, e.g. "Subject: CN=gw1, O=Org" gives
	 * "gw1". Returns "" when certInfo is null or no piece matches; the value is not trimmed and
	 * runs up to the next comma.
	 */
	public String getCertificateCommonName(CertificateInfo certInfo) {
		String sCertName = "";
		boolean bFound = false;
		if (certInfo != null) {
			String sCert = certInfo.getCertificate().toString();
			if (sCert != null) {
				String[] arrCertLines = sCert.split("\n");
				if (arrCertLines != null) {
					for(String val : arrCertLines){
						if (val.contains("Subject:")) {
							String[] arrCertLine = val.split(",");
							if (arrCertLine != null) {
								for(String certName : arrCertLine){
									int index = certName.indexOf("CN=");
									if (index > -1 && bFound == false) {
										sCertName = certName.substring(index + "CN=".length());
										bFound = true;
									}
								}
							}
						}
					}
				}
			}
		}
		return sCertName;
	}

	/**
	 * Lists every enterprise VPN connection of type "key_vpn".
	 */
	public List<EnterprisePremiumVpnConnection> getAllVpnConnections()
	{
		EnterprisePremiumVpnPolicy vpnAdmin = EnterpriseKnoxManager.getInstance().getEnterpriseVpnPolicy();
		return vpnAdmin.getAllEnterpriseVpnConnections("key_vpn"); 	      
	}

	/**
	 * The passed connection is changed in place when its type is null; only
	 * UnsupportedOperationException is turned into false, and any other exception reaches the
	 * caller.
	 */
	public boolean saveVpnConnection(EnterprisePremiumVpnConnection connection, String oldName)
	{
		if (connection.type == null)
		{
			connection.type = "key_vpn";
		}
		EnterprisePremiumVpnPolicy vpnAdmin = EnterpriseKnoxManager.getInstance().getEnterpriseVpnPolicy();
		boolean bResult;
		try {
			bResult = vpnAdmin.setEnterpriseVpnConnection(connection, oldName);
		} catch (UnsupportedOperationException ex) {
			bResult = false;
			ex.printStackTrace();
			DebugLogger.logError("Knox", "Failed to set enterprise VPN Connection. Exception: " + ex.getMessage(), ex);
		}
		return bResult;
	}
	
	/**
	 * Goes through getCurrentContainerVpnPolicy, so the container is turned on if it is off; the
	 * same holds for addVpnProfileToContainerApp.
	 */
	public boolean addVpnProfile2(String sProfileName) throws KnoxContainerNotReadyException {
		return getCurrentContainerVpnPolicy().addVpnProfile(sProfileName);
	}
	
	public boolean addVpnProfileToContainerApp(String sProfileName, String sPackageName) throws KnoxContainerNotReadyException {
		return getCurrentContainerVpnPolicy().addVpnProfileToApp(sProfileName, sPackageName);
	}
	
	public boolean setCaCertificate(String profileName, byte[] cblob, String password)
	{
		EnterprisePremiumVpnPolicy vpnAdmin = EnterpriseKnoxManager.getInstance().getEnterpriseVpnPolicy();
    	return vpnAdmin.setCACertificate("key_vpn", profileName, cblob, password);
	}
	
	/**
	 * Codes 0 to 3 and 11 have labels, e.g. 11 gives "IKE Key ID"; every other code, including 4
	 * to 10, gives "Unknown".
	 */
	public String getIdTypeName(int nIdType) {
		String sIdentifierType = idTypeUnknown;
		switch (nIdType) {
			case 0:
				sIdentifierType = idTypeDefault;
				break;
			case 1:
	             sIdentifierType = idTypeIpv4;
	             break;
			case 2:
	             sIdentifierType = idTypeFqdn;
	             break;
			case 3:
	             sIdentifierType = idTypeUserFqdn;
	             break;
			case 11:
	             sIdentifierType = idTypeIkev2KeyId;
	             break;
		}
		return sIdentifierType;
	}
	
	/**
	 * Does not turn the container on; when the container is not ready the exception is swallowed
	 * and the initial true is returned.
	 */
	public boolean removeVpnProfile() {
		boolean bResult = true;
		try { 
			bResult = getContainerVpnPolicy2(false).removeVPNProfile();
		} catch (KnoxContainerNotReadyException ex) {
			// do nothing
		}
		return bResult;
	}

	/**
	 * The argument order here is package then profile, the reverse of addVpnProfileToContainerApp.
	 */
	public boolean addVpnProfileToApp2(String sPackageName, String sProfileName) {
		EnterprisePremiumVpnPolicy vpnAdmin = EnterpriseKnoxManager.getInstance().getEnterpriseVpnPolicy();
    	return vpnAdmin.addVpnProfileToApp(sPackageName, sProfileName);
	}
	
	public boolean setUserCertificate2(String username, byte[] cblob, String password) {
		EnterprisePremiumVpnPolicy vpnAdmin = EnterpriseKnoxManager.getInstance().getEnterpriseVpnPolicy();
		return vpnAdmin.setUserCertificate("key_vpn", username, cblob, password);
	}
	
	/**
	 * getFipsModeName reports the resulting mode as a label.
	 */
	public boolean setVpnModeOfOperation2(boolean enableFipsMode) {
		EnterprisePremiumVpnPolicy vpnAdmin = EnterpriseKnoxManager.getInstance().getEnterpriseVpnPolicy();
        return vpnAdmin.setVpnModeOfOperation(enableFipsMode);
	}
	
	/**
	 * Does not turn the container on, so a stopped container raises KnoxContainerNotReadyException
	 * to the caller; the two caught exceptions give null instead.
	 */
	public String[] getPackagesForProfileInContainer(String sProfileNeme) throws KnoxContainerNotReadyException {
		String[] allProfilesInContainer = null;
		try {
			allProfilesInContainer  = getContainerVpnPolicy2(false).getAllPackagesForProfile(sProfileNeme);
		} catch (UnsupportedOperationException ex) {
			ex.printStackTrace();
			DebugLogger.logError("Knox", "Failed to get packages for profile container. UnsupportedOperationException: " + ex.getMessage(), ex);
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
			DebugLogger.logError("Knox", "Failed to get packages for profile container. Exception: " + ex.getMessage(), ex);
		}
		return allProfilesInContainer;
	}

	/**
	 * Passes true, so callers of this method may start the container as a side effect.
	 */
	public ContainerVpnPolicy getCurrentContainerVpnPolicy() throws KnoxContainerNotReadyException {
		return getContainerVpnPolicy2(true);
	}
	
	/**
	 * 0 gives "Disabled", 1 "Manual", 2 "Automatic", and anything else "Unknown".
	 */
	public String getVpnModeName(int nVpnMode) {
		String sVpnMode = vpnModeUnknown;
		switch (nVpnMode) {
			case 0 :
				sVpnMode = vpnModeDisabled;
				break;
			case 1 :
				sVpnMode = vpnModeManual;
				break;
			case 2 :
				sVpnMode = vpnModeAutomatic;
				break;
		}
		return sVpnMode;
	}

	/**
	 * Only codes 2 and 4 have labels; all others, including 1 and 3, fall back to the "Unknown"
	 * mode label.
	 */
	public String getIkeModeName(int nIkeMode) {
		String sIkeMode = vpnModeUnknown;
		switch (nIkeMode) {
            case 2:
            	sIkeMode = vpnIkeModeMain;
                break;
            case 4:
            	sIkeMode = vpnIkeModeAggressive;
                break;
		}        
		return sIkeMode;
	}
	
	/**
	 * Unlike getPackagesForProfileInContainer, this asks the premium policy, so no container is
	 * involved and no exception is caught.
	 */
	public String[] getPackagesForProfile(String profileName)
	{
		EnterprisePremiumVpnPolicy vpnAdmin = EnterpriseKnoxManager.getInstance().getEnterpriseVpnPolicy();
		return vpnAdmin.getAllPackagesForProfile(profileName); 
	}
	
	/**
	 * Raw mode code; getFipsModeName turns it into a label.
	 */
	public int getVpnModeOfOperation2() {
		EnterprisePremiumVpnPolicy vpnAdmin = EnterpriseKnoxManager.getInstance().getEnterpriseVpnPolicy();
    	return vpnAdmin.getVpnModeOfOperation(); 
	}
	
	/**
	 * Positive numbers give "Group n", e.g. 3 gives "Group 3"; zero and negatives give "Default".
	 */
	public String getGroupName(int nGroup) {
		String sGroup = "Default";
		if (nGroup > 0){
			sGroup = "Group " + nGroup;
		}
		return sGroup;
	}
    
	/**
	 * Blocks the caller for up to five seconds while the removal completes asynchronously,
	 * returning true only if the callback reports status code 6 for this connection name before
	 * the timeout.
	 */
	public boolean removeVpnConnection(final String connectionName)
	{
		EnterprisePremiumVpnPolicy vpnAdmin = EnterpriseKnoxManager.getInstance().getEnterpriseVpnPolicy();
		// One fair permit, taken at once so the later tryAcquire can succeed only after the
		// callback releases it.
		final Semaphore semaphore = new Semaphore(1, true);
		try {
			semaphore.acquire();
		} catch (InterruptedException ex) {

		}
		boolean requested = vpnAdmin.removeEnterpriseVpnConnection("key_vpn", connectionName, new EnterpriseVpnStatusCallback() {
			@Override
			public void updateStatus(String name, int code, String message) {
				DebugLogger.logDebug("Knox", "removeEnterpriseVpnConnection: " + name + " code: " + code + " " + message);
				// The name match is case-insensitive; callbacks for other names or codes are only
				// logged.
				if (connectionName.equalsIgnoreCase(name) && code == 6) {
					semaphore.release();
				}
			}
		});
		boolean removed;
		// If the API refuses the request no callback is awaited; the permit is returned and false
		// is reported.
		if (!requested) {
			semaphore.release();
			return false;
		} else {
			removed = false;
			try {
				// Gives false after five seconds without a release, and also on an interrupt while
				// waiting.
				removed = semaphore.tryAcquire(5L, TimeUnit.SECONDS);
			} catch (InterruptedException ex) {
				removed = false;
			}		
		}
		return removed;
	}
	
	/**
	 * Reads the current mode and maps 1 to "FIPS", 0 to "Non-FIPS", -1 to "Error", and anything
	 * else to "Unknown".
	 */
	public String getFipsModeName() {
    	String strMode = vpnUnknownMode;
    	switch (getVpnModeOfOperation2()) {
    		case 1:
    			strMode = vpnFipsMode;
    			break;
    		case 0:
    			strMode = vpnNonFipsMode;
    			break;
    		case -1:
    			strMode = vpnErrorMode;
    			break;
    	}
    	return strMode;
	}

	/**
	 * Forward routes for the "key_vpn" profile of that name.
	 */
	public List<String> getForwardRoutes2(String sProfileName) {
		EnterprisePremiumVpnPolicy vpnAdmin = EnterpriseKnoxManager.getInstance().getEnterpriseVpnPolicy();
    	return vpnAdmin.getForwardRoutes("key_vpn", sProfileName); 
	}

	/**
	 * Codes 0 to 4 give "None", "GCM-128", "GCM-256", "GMAC-128" and "GMAC-256"; any other value
	 * gives "Unknown".
	 */
	public String getEncryptionName(int nEncrType) {
		String strType = vpnUnknownMode;
		switch (nEncrType) {
			case 0:
				strType = vpnEncryptionNone;
				break;
			case 1:
				strType = vpnEncryptionGCM128;
				break;
			case 2:
				strType = vpnEncryptionGCM256;
				break;
			case 3:
				strType = vpnEncryptionGMAC128;
				break;
			case 4:
				strType = vpnEncryptionGMAC256;
				break;
		}
		return strType;
	}

	/**
	 * Does not turn the container on, so a stopped container throws
	 * KnoxContainerNotReadyException.
	 */
	public boolean removeVpnForContainerApp(String sPackageName) throws KnoxContainerNotReadyException {
		return getContainerVpnPolicy2(false).removeVpnForApplication(sPackageName);
	}
	
	/**
	 * Premium-policy counterpart of removeVpnForContainerApp, with no container lookup.
	 */
	public boolean removeVpnForApplication2(String packageName) {
		EnterprisePremiumVpnPolicy vpnAdmin = EnterpriseKnoxManager.getInstance().getEnterpriseVpnPolicy();
    	return vpnAdmin.removeVpnForApplication(packageName);
	}

	/**
	 * Returns null when the API throws UnsupportedOperationException; other exceptions reach the
	 * caller.
	 */
	public EnterprisePremiumVpnConnection getVpnConnection(String profileName) {
		EnterprisePremiumVpnConnection vpnConnection = null;
		EnterprisePremiumVpnPolicy vpnAdmin = EnterpriseKnoxManager.getInstance().getEnterpriseVpnPolicy();
		try {
			vpnConnection =	vpnAdmin.getEnterprisePremiumVpnConnection("key_vpn", profileName);
		} catch (UnsupportedOperationException ex) {
			vpnConnection = null;
			ex.printStackTrace();
			DebugLogger.logError("Knox", "Failed to get the enterprise VPN connection. Exception: " + ex.getMessage(), ex);
		}
		return vpnConnection;
	}
	
	/**
	 * The returned CertificateInfo can be passed to getCertificateCommonName to read its subject
	 * name.
	 */
	public CertificateInfo getCaCertificate(String sProfileName) {
		EnterprisePremiumVpnPolicy vpnAdmin = EnterpriseKnoxManager.getInstance().getEnterpriseVpnPolicy();
		return vpnAdmin.getCACertificate("key_vpn", sProfileName); 
	}

	public CertificateInfo getUserCertificate2(String profileName) {
		EnterprisePremiumVpnPolicy vpnAdmin = EnterpriseKnoxManager.getInstance().getEnterpriseVpnPolicy();
    	return vpnAdmin.getUserCertificate("key_vpn", profileName);
	}

	public boolean isDefaultRouteEnabled2(String profileName) {
		EnterprisePremiumVpnPolicy vpnAdmin = EnterpriseKnoxManager.getInstance().getEnterpriseVpnPolicy();
    	return vpnAdmin.isDefaultRouteEnabled("key_vpn", profileName);
	}
}
