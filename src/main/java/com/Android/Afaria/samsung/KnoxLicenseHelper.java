/*
 * Fetches Samsung license keys from the enrollment service and activates them through the Knox
 * license managers, and offers a static probe of whether the older license API answers.
 * activateLicenseForType picks the key type from the premium flag, getLicenseKey fetches and trims
 * the key, and applyLicense sends it to the Knox manager for premium or the older manager
 * otherwise. A premium activation that throws falls back once to fetching and applying a standard
 * key for version 1.0.0. Activation failures are logged and turned into false or nothing rather
 * than thrown.
 */
package com.Android.Afaria.samsung;

import android.content.Context;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.certificates.CertificatesAPI;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.enrollment.EnrollmentAPI;
import com.Android.Afaria.exception.AfariaException;
import com.Android.Afaria.policy.PolicyBundle;
import com.Android.Afaria.policy.PolicyManager;
import com.Android.Afaria.policy.PolicyType;
import com.Android.Afaria.security.AuthenticationUI;
import com.Android.Afaria.tools.DebugLogger;
import com.samsung.android.knox.license.EnterpriseLicenseManager;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;

import org.json.JSONArray;

public class KnoxLicenseHelper {
	/**
	 * The instance activation methods pass this to the license managers, while the static probe
	 * and getLicenseKey use the application context instead.
	 */
	Context context;
	
	public KnoxLicenseHelper(Context context) {
		this.context = context;
	}
	
	/**
	 * Returns true only when getApiCallDataByAdmin gives a non-empty array; a null or empty
	 * result, or any RuntimeException, leaves it false.
	 */
	public static boolean isKnoxLicenseApiUsable() {
		boolean knoxLicenseApiUsable = false;

		try {
			EnterpriseLicenseManager enterpriseLicenseManager = EnterpriseLicenseManager.getInstance(AfariaMain.getAppContext());
			
			// Try getApiCallDataByAdmin to see if the call is supported.
			JSONArray apiCallData = enterpriseLicenseManager.getApiCallDataByAdmin("com.Android.Afaria");
			
			// See what the call results returned (if anything). If anything, then it seems to be supported.
			if ((apiCallData != null) && (apiCallData.length() > 0)) {
				DebugLogger.logDebug("Knox", "EnterpriseLicenseManager.getApiCallDataByAdmin() succeeded");
				DebugLogger.logVerbose("Knox", "EnterpriseLicenseManager.getApiCallDataByAdmin() result = " + apiCallData.toString());

				knoxLicenseApiUsable = true;
			}
		}
		catch (RuntimeException e) {
			//                          This is not an issue, work without enterpriseLicenseManager
		}
		
		return knoxLicenseApiUsable;
	}
	
	private boolean activateKnoxLicense(String key) {
		
		try {
			KnoxEnterpriseLicenseManager.getInstance(context).activateLicense(key);
			return true;
		}
		catch (RuntimeException e) {
			DebugLogger.logError("Samsung", "activateKnoxLicense runtimeException (unsupported device rom?)", e);
			return false;
		}
	}
	
	private boolean activateElmLicense(String key) {
		
		try {
			EnterpriseLicenseManager.getInstance(context).activateLicense(key);
			return true;
		}
		catch (RuntimeException e) {
			DebugLogger.logError("Samsung", "activateElmLicense runtimeException (unsupported device rom?)", e);
			return false;
		}
	}
	
	public String getLicenseKey(String licenseType, String version) {
		String key = null;
		
		try {
			byte[] byte_key = EnrollmentAPI.getSamsungLicense(licenseType, version);
			
			if (byte_key != null) {
				// The bytes are decoded with the platform default charset and trimmed, so a reply
				// of only whitespace becomes empty and is rejected below.
				key = new String(byte_key).trim();
			}
			if ((key == null) || (key.length() <= 0)) {
				// This plain Exception is caught by the last catch block, so a missing key is only
				// logged and null is returned.
				throw new Exception("Failed to receive a licence key of type: " + licenseType + " and version: " + version);
			}
		}
		catch (AfariaException e) {
			DebugLogger.logError("Samsung", "SamsungELM.getLicenseKey():", e);
			// Only error code 110 is acted on: sub-code 1110 sends a rejection notice, and any
			// other sub-code queues an Authentication policy carrying the requested type and
			// version.
			if (e.getErrorCode() == 110) {
				Context context = AfariaMain.getAppContext();
				if (e.getSubErrorCode() == 1110) {
					CertificatesAPI.notifyRejected(context);
				}
				else {
					PolicyBundle policyBundle = new PolicyBundle(AuthenticationUI.AuthFailureCause.ELMRequest.getID(), PolicyType.Authentication);
					
					policyBundle.put("ElmLicenseType", licenseType);
					policyBundle.put("ElmVersion", version);
					PolicyManager.addPolicy(context, policyBundle);
				}
				// While a session is active the policy is only queued here, not applied.
				if (!SessionController.isSessionActive()) {
					PolicyManager.applyPolicies(context);
				}
			}
		}
		catch (Exception e) {
			DebugLogger.logError("Samsung", "Error with ELM key: " + e);
		}
		
		return key;
	}
	
	public void applyLicense(String key, boolean premium) {
		if (premium) {
			// The fallback passes premium false, so the nested applyLicense goes straight to
			// activateElmLicense and cannot fall back again.
			if (!activateKnoxLicense(key)) {
				DebugLogger.logWarning("Samsung", "KnoxEnterpriseLicense failed, fallback to EnterpriseLicenseManager");
				activateLicenseForType("1.0.0", false);
			}
		}
		else {
			// The boolean result is not used, so a failure shows only in the log.
			activateElmLicense(key);
		}
	}

	/** The name the authentication screen uses for applyLicense. */
	public void activateLicense(String key, boolean premium) {
		applyLicense(key, premium);
	}

	public boolean activateKpeLicense(String key) {
		try {
			KnoxEnterpriseLicenseManager.getInstance(context).activateLicense(key);
			return true;
		}
		catch (RuntimeException e) {
			DebugLogger.logError("Samsung", "activateKPELicense runtimeException (unsupported device rom?)", e);
			return false;
		}
	}
	
	public void deactivateLicense(String key) {
		try {
			KnoxEnterpriseLicenseManager.getInstance(context).deActivateLicense(key);
		}
		catch (Throwable t) {
			DebugLogger.logError("Samsung", "deactivateLicense exception unsupported rom or already deactivated: ", t);
		}
	}
	
	public void activateLicenseForType(String version, boolean premium_license) {
		// Example: ("2.0", true) fetches a KLMKey of version 2.0 and activates it with the Knox
		// manager; a null key from a failed fetch is passed on unchanged.
		applyLicense(getLicenseKey(premium_license ? "KLMKey" : "ELMKey", version), premium_license);
	}
}
