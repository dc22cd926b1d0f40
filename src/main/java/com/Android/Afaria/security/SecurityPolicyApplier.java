/*
 * Applies three groups of settings from a parsed config file: certificate ids are queued as
 * pending in the shared CertificateManager, the Smart Lock and camera switches are sent to the
 * device policy manager for the DeviceAdminController admin, and the screenshot permission is
 * stored in ClientProperties. Each setting is handled only when its key is present, and each
 * device call has its own try block, so a failure logs a warning and the later settings are still
 * applied.
 */
package com.Android.Afaria.security;

import android.content.ComponentName;
import android.content.Context;

import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.core.ConfigFileReader;
import com.Android.Afaria.tools.DebugLogger;

public class SecurityPolicyApplier extends ConfigFileReader {
	private final Context context;
	private final CertificateManager certificateStore;

	public SecurityPolicyApplier(String fileName, Context ctx) {
		super(fileName);
		context = ctx;
		certificateStore = CertificateManager.getInstance();
	}

	public void loadConfig() {
		if (listMap.containsKey("AndroidCertificate.Certificate")) {
			for (String certId : this.getList("AndroidCertificate.Certificate")) {
				// The ids are only queued here; nothing in this class installs them.
				certificateStore.addPending(certId);
			}
		}

		if (valueMap.containsKey("PasswordSecurity.DisableSmartLock")) {
			String value = getValue("PasswordSecurity.DisableSmartLock");
			DebugLogger.logInfo("Security", "Setting disable Smart Lock: " + value);
			// Only "1" disables; any other value, including "true", turns the feature back on.
			boolean disable = value.equals("1");
			try {
				DevicePolicyHelper pwdPolicy = new DevicePolicyHelper(context.getSystemService(Context.DEVICE_POLICY_SERVICE));
				TrustAgentController tac = new TrustAgentController(pwdPolicy);
				ComponentName cn = new ComponentName(context, DeviceAdminController.class);
				// Nothing is sent when the policy manager is unavailable.
				if (pwdPolicy.isManagerAvailable())
					tac.applyTrustAgentState(cn, disable, false);
			}
			catch(NullPointerException npe) {
				DebugLogger.logWarning("Security", "NullPointerException: " + npe.getMessage());
			}
			catch (NoClassDefFoundError ncd) {
			    DebugLogger.logWarning("Security", "NoClassDefFoundError: " + ncd.getMessage());
			}
			catch(Exception e) {
				DebugLogger.logWarning("Security", "Exception: " + e.getMessage());
			}
		}

		if (valueMap.containsKey("PasswordSecurity.DisableCamera")) {
			String value = getValue("PasswordSecurity.DisableCamera");
			DebugLogger.logInfo("Security", "Setting disable Camera: " + value);
			// As with Smart Lock, only "1" disables the camera and every other value re-enables
			// it.
			boolean disable = value.equals("1");

			DevicePolicyHelper dpm = null;
			try {
				dpm = new DevicePolicyHelper(context.getSystemService(Context.DEVICE_POLICY_SERVICE));
				ComponentName cn = new ComponentName(context, DeviceAdminController.class);
				if (dpm.isManagerAvailable())
					dpm.setCameraDisabled2(cn, disable);
			}
			catch(NullPointerException npe) {
				DebugLogger.logWarning("Security", "NullPointerException: " + npe.getMessage());
			}
			catch(NoClassDefFoundError ncd) {
			    DebugLogger.logWarning("Security", "NoClassDefFoundError: " + ncd.getMessage());
			}
			catch(Exception e) {
				DebugLogger.logWarning("Security", "Exception: " + e.getMessage());
			}
		}

		if (valueMap.containsKey("PasswordSecurity.AllowAfariaScreenShots")) {
			String value = getValue("PasswordSecurity.AllowAfariaScreenShots");
			DebugLogger.logInfo("Security", "Setting allow AfariaMain Screenshots: " + value);
			// Stored with the plain setBoolean, unlike the encrypted password settings.
			ClientProperties.setBoolean("PasswordSecurity.AllowAfariaScreenShots", value.equals("1"));
		}
	}
}
