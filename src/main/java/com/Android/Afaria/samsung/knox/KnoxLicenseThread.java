package com.Android.Afaria.samsung.knox;

import android.content.Context;

import com.Android.Afaria.R;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.policy.PolicyBundle;
import com.Android.Afaria.policy.PolicyManager;
import com.Android.Afaria.policy.PolicyType;
import com.Android.Afaria.samsung.KnoxLicenseHelper;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.SessionLog;
import com.Android.Afaria.tools.StringResolver;

/**
 * Knox ELM and KLMS activation helper.
 * 
 * Gets license keys and attempts to activate or deactivate that license
 * through the license helper class.
 *
 */
public class KnoxLicenseThread extends Thread {
	/**
	 * The constructor only ever sets ELM or KLMS.
	 */
	private KnoxLicenseType licenseType;
	Context context;
	
	public enum KnoxLicenseType {
		ELM,
		KLMS,
		DEACTIVATION
	};

	/**
	 * Initialize with elm or klms type.
	 * 
	 * @param klms true for klms type, false for elm type
	 */
	public KnoxLicenseThread(boolean klms, Context context) {
		this.context = context;
		licenseType = klms ? KnoxLicenseType.KLMS : KnoxLicenseType.ELM;
	}
	
	@Override
	public void run()
	{
		// DEACTIVATION and KLMS both read the "KLMKey" key.
		String elmName = licenseType == KnoxLicenseType.DEACTIVATION ? "KLMKey" :
			licenseType == KnoxLicenseType.KLMS ? "KLMKey" : "ELMKey";
		
		KnoxLicenseHelper kpeLms = new KnoxLicenseHelper(this.context);
		// The KPE key is fetched for every type but is used only when activating.
		String kpeKey = kpeLms.getLicenseKey("KPEKey", "1.0.0");
		String lmsKey = kpeLms.getLicenseKey(elmName, "1.0.0");
		
		switch (licenseType) {
		case DEACTIVATION:
			if (lmsKey != null && lmsKey.length() > 0) {
				// The flag is set before each license call, so the receiver treats the next status
				// broadcast as one this app triggered.
				ClientProperties.setBoolean("AfariaTriggeredKnoxLicense", true);
				kpeLms.deactivateLicense(lmsKey);
			} else {
				DebugLogger.logError("Knox", "No key received from server to deactivate");
			}
			break;
		default:
			boolean isKLMS = licenseType == KnoxLicenseType.KLMS ? true : false;
			
			// Apply kpe key if we have one
			boolean isLicenseSuccess = false;
			// The KPE key is tried first. The ELM/KLMS key is used only when there is no KPE key
			// or activateKpeLicense returns false.
			if (kpeKey != null && kpeKey.length() > 0) {
				ClientProperties.setBoolean("AfariaTriggeredKnoxLicense", true);
				isLicenseSuccess = kpeLms.activateKpeLicense(kpeKey);
			}
			
			// fall back to the ELM/KLMS key
			if (!isLicenseSuccess) {
				if (lmsKey != null && lmsKey.length() > 0) {
					ClientProperties.setBoolean("AfariaTriggeredKnoxLicense", true);
					kpeLms.applyLicense(lmsKey, isKLMS);
				} else {
					// With no key at all, the error is logged and queued as a SamsungElm policy,
					// processed now only when no session is active.
					String errorMessage = StringResolver.getString2(R.string.IDS_SESS_ELM_ERROR);
					SessionLog.logError(errorMessage);
					DebugLogger.logError("Knox", errorMessage + "KeyType: " + (isKLMS ? "KLMS" : "ELM"));
					
					// nothing available, report the failure
					PolicyBundle bundle = new PolicyBundle(PolicyType.SamsungElm);
					bundle.putBoolean("isKlms", isKLMS);
					bundle.putString("errorMsg", errorMessage);
					PolicyManager.addPolicy(context, bundle);
					
					if (!SessionController.isSessionActive()) {
						PolicyManager.processPolicies(context);
					}
				}
			}
		}

	}
}
