/*
 * Binds to the MMEP APN service once at construction and forwards admin, license, feature and
 * capability calls to it using the handle the service returned. The calls that reach the service
 * first check that a handle was obtained and a service exists, and a RemoteException is logged and
 * replaced by false, 0 or no action. The get...Wrapper methods pass the same int handle to each
 * wrapper class's factory. isEnterpriseSdkSupported is a separate static probe of the platform
 * enterprise service, also used to gate the tagged feature call.
 */
package com.Android.Afaria.samsung;

import android.app.enterprise.EnterpriseDeviceManager;
import android.content.ComponentName;
import android.os.RemoteException;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.SamsungMMEP.SamsungMMEP.MmepApnService;
import com.Android.SamsungMMEP.SamsungMMEP.MmepSession;

public class SamsungPolicyHelper {
	/**
	 * Stays 0 when there is no service or getHandle fails, and every service call below is then
	 * skipped.
	 */
	private int handle = 0;
	private MmepApnService service = null;
	
	public SamsungPolicyHelper() {
		service = MmepSession.getService();
		if (service != null) {
			try {
				this.handle = service.getHandle();
			}
			catch (RemoteException e) {
				DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Any Throwable counts as unsupported, covering a missing manager class, a null service lookup
	 * or an older SDK. The check uses enum compareTo, which orders by declaration, so version 4
	 * and any constant declared after it pass.
	 */
	public static boolean isEnterpriseSdkSupported() {
		boolean ret = false;
		
		try {
			EnterpriseDeviceManager enterpriseDeviceManager = (EnterpriseDeviceManager) AfariaMain.getAppContext().getSystemService("enterprise_policy");

			if (enterpriseDeviceManager.getEnterpriseSdkVer().compareTo(EnterpriseDeviceManager.EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_4) >= 0) {
				ret = true;
			}
		}
		catch (Throwable t) {
			//                          No EnterpriseDeviceManager - this is not an issue, work without it
		}
		
		return ret;
	}
	
	public void setAdminComponent(ComponentName name) {
		try {
			if (handle != 0 && service != null) {
				service.setAdminComponent(handle, name);
			}
		}
		catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
	}
	
	public void setAdminPermission(ComponentName name, int ordinal) {
		try {
			if (this.handle != 0 && MmepSession.getService() != null) {
				service.setAdminPermission(handle, name, ordinal);
			}
		}
		catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
	}
	
	public void setLicenseKey(String key) {
		try {
			if (handle != 0 && service != null) {
				service.setLicenseKey(handle, key);
			}
		}
		catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
	}
	
	public boolean setFeatureEnabled(boolean enabled) {
		boolean ret = false;

		try {
			if (handle != 0 && service != null) {
				// False covers both a refusal from the service and a skipped or failed call.
				ret = service.setFeatureEnabled(handle, enabled);
			}
		}
		catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return ret;
	}

	public boolean setFeatureEnabledWithTag(boolean enabled, String extra) {
		boolean ret = false;
		
		try {
			// This also needs enterprise SDK version 4 or later, and it queries the platform
			// service again on every call.
			if (handle != 0 && service != null && isEnterpriseSdkSupported()) {
				ret = service.setFeatureEnabledWithTag(handle, enabled, extra);
			}
		}
		catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return ret;
	}
	
	public AppControlManager getAdminWrapper() {
		// The wrapper factories receive the handle even when it is 0, since these getters do not
		// check it.
		return AppControlManager.getInstance(handle);
	}
	
	public void clearAdminPermission(ComponentName name, int ordinal) {
		try {
			if (handle != 0 && service != null) {
				service.clearAdminPermission(handle, name, ordinal);
			}
		}
		catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
	}
	
	public FeatureManager getBluetoothPolicyWrapper() {
		return FeatureManager.getInstance(handle);
	}
	
	public SamsungPolicyProxy getBrowserPolicyWrapper() {
		return SamsungPolicyProxy.getInstance(handle);
	}
	
	public SamsungAccountService getRestrictionWrapper() {
		return SamsungAccountService.getInstance(handle);
	}
	
	public ScreenPolicyProxy getRoamingWrapper() {
		return ScreenPolicyProxy.obtain(handle);
	}
	
	public SamsungDataPolicy getBluetoothWrapper() {
		return SamsungDataPolicy.getInstance(handle);
	}
	
	public SamsungInfoProxy getBrowserWrapper() {
		// The int handle is boxed for SamsungInfoProxy.getInstance, which reuses its one shared
		// instance and rebinds it to this handle.
		return SamsungInfoProxy.getInstance(handle);
	}
	
	public SamsungComponentPolicy getEmailWrapper() {
		return SamsungComponentPolicy.getInstance(handle);
	}
	
	public BooleanPolicyProxy getApplicationWrapper() {
		return BooleanPolicyProxy.obtain(handle);
	}

	public SamsungReadyPolicy getPhoneRestrictionWrapper() {
		return SamsungReadyPolicy.getInstance(handle);
	}

	public AdminPolicyProxy getSecurityWrapper() {
		return AdminPolicyProxy.obtain(handle);
	}

	public ApnManager getApnWrapper() {
		return ApnManager.getInstance(handle);
	}

	public AccountServiceWrapper getCameraWrapper() {
		return AccountServiceWrapper.getInstance(handle);
	}

	public SamsungCertificateManager getAudioWrapper() {
		return SamsungCertificateManager.getInstance(handle);
	}

	public SamsungWifiAdmin getWifiWrapper() {
		return SamsungWifiAdmin.getInstance(handle);
	}

	public SamsungPackageService getLocationWrapper() {
		return SamsungPackageService.getInstance(handle);
	}
	
	public SamsungSecurityService getFirewallWrapper() {
		return SamsungSecurityService.getInstance(handle);
	}
	
	public boolean isAesSupported() {
		boolean ret = false;
		
		try {
			if (handle != 0 && service != null) {
				ret = service.isAesSupported(handle);
				// The property is written only when the service answered; an unbound helper or a
				// RemoteException leaves any earlier value in place.
				ClientProperties.setBoolean("SamsungAESSupported", ret);
			}
		}
		catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return ret;
	}
	
	public boolean isAdminActive() {
		boolean ret = false;
		
		try {
			if (handle != 0 && service != null) {
				ret = service.isAdminActive(handle);
			}
		}
		catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return ret;
	}
	
	public int getApiVersion() {
		// 0 is also the result for an unbound helper or a failed call.
		int ret = 0;
		
		try {
			if (handle != 0 && service != null) {
				ret = service.getApiVersion(handle);
			}
		}
		catch (RemoteException e) {
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		
		return ret;
	}
}
