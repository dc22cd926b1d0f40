/*
 * Wraps the LG MDM manager for GPS and wireless location control, passing a device-admin component
 * name built from DeviceAdminController to each call. The constructor sets the inherited support
 * flag only when both the LG manager and the device policy service are obtained, and it logs any
 * failure rather than propagating it. Setters act only when supported; getters return 1 or 0, or
 * -9000 when the manager is absent.
 */
package com.Android.Afaria.LG;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.Android.Afaria.security.DeviceAdminController;
import com.Android.Afaria.tools.DebugLogger;
import com.lge.mdm.LGMDMManager;

public class LGLocationPolicy extends LGPolicyBase {
	private static final String TAG = "LG";
	private LGMDMManager mLGMDMManager = null;
	private ComponentName mCompName = null;
	private DevicePolicyManager mDPM = null;

	public LGLocationPolicy(Context context) {
		bSupported = false;
		// Built before the try, so it exists even when the LG lookup fails; every manager call
		// passes it as the admin component.
		mCompName = new ComponentName(context, DeviceAdminController.class);

		try {			
			mLGMDMManager = LGMDMManager.getInstance();

			mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
			// mDPM is only read here, as part of the support check.
			if (mLGMDMManager != null && mDPM != null)
				bSupported = true;
		}
		catch(NullPointerException e) {
			// Not supported
			DebugLogger.logError(TAG, "NullPointerException: " + e.getMessage());
		}
		catch(NoClassDefFoundError e) {
			// Not supported
			DebugLogger.logError(TAG, "NoClassDefFoundError: " + e.getMessage());
		}
		catch(Exception ex) {
			// Any other failure is logged and leaves bSupported false.
			DebugLogger.logError(TAG, "Exception: " + ex.getMessage());
		}
		catch(Throwable et) 
		{
			// Errors beyond NoClassDefFoundError are caught too, so no failure inside the try
			// escapes the constructor.
			DebugLogger.logError(TAG,"Throwable: ",et);
		}		
	}
	
	public void setAllowGPS(boolean value) {
		if (isSupported()) {	
			mLGMDMManager.setAllowGPSLocation(mCompName, value);
			DebugLogger.logInfo(TAG, "GPS enabled:" + value);
		}
	}
	
	public int getAllowGPS() {
		// Checks only the manager, not bSupported, so a 1 or 0 is returned even if the policy
		// service was missing; -9000 marks an absent manager.
		final int retVal = -9000;
		
		if (null != mLGMDMManager) {
			boolean ret = mLGMDMManager.getAllowGPSLocation(mCompName);
			return (ret ? 1 : 0);
		}

		return retVal;
	}
	
	public void setAllowWireless(boolean value) {
		if (isSupported()) {	
			mLGMDMManager.setAllowWirelessLocation(mCompName, value);
			DebugLogger.logInfo(TAG, "Location by Wireless enabled:" + value);
		}
	}
	
	public int getAllowWirelessLocation() {
		final int retVal = -9000;
		
		if (null != mLGMDMManager) {
			boolean ret = mLGMDMManager.getAllowWirelessLocation(mCompName);
			return (ret ? 1 : 0);
		}

		return retVal;
	}
}
