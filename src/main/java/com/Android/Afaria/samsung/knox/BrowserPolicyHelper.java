/*
 * Reads and writes the browser settings of the Knox container: autofill, cookies, JavaScript,
 * pop-ups and HTTP proxy. Getters fetch the policy through getBrowserPolicy3 with createIfMissing
 * false and turn a SecurityException into a logged error plus a default of false or the empty
 * string. Setters use getContainerBrowserPolicy, which passes true, and let exceptions through.
 * getBrowserPolicy3 resolves the container id through the base class and asks the enterprise
 * container manager for its BrowserPolicy.
 */
package com.Android.Afaria.samsung.knox;

import android.app.enterprise.BrowserPolicy;

import com.Android.Afaria.tools.DebugLogger;
import com.sec.enterprise.knox.EnterpriseKnoxManager;

public class BrowserPolicyHelper extends KnoxPolicyBase {
	
	protected BrowserPolicyHelper (KnoxContainerCallback callback) {
		super(callback);
	}
	
	public boolean getAutoFillSetting() throws KnoxContainerNotReadyException {
		BrowserPolicy policy = getBrowserPolicy3(false);
		try {
			return policy.getAutoFillSetting();
		}
		catch (SecurityException ex) {
			DebugLogger.logError("Knox", "getAutoFillSetting SecurityException", ex);
			// A SecurityException reads as the setting being off.
			return false;
		}
	}
	
	public boolean setHttpProxy(String proxyAddress) throws KnoxContainerNotReadyException {
		BrowserPolicy policy = getContainerBrowserPolicy();
		// An empty address clears the proxy instead of setting it; a null address throws
		// NullPointerException from length().
		if (proxyAddress.length() > 0) {
			return policy.setHttpProxy(proxyAddress);
		}
		else {
			return policy.clearHttpProxy();
		}
	}

	public boolean setAutoFillSetting2(boolean setting) throws KnoxContainerNotReadyException {
		// Unlike the getters, no SecurityException is caught here.
		return getContainerBrowserPolicy().setAutoFillSetting(setting);
	}

	public boolean getCookiesSetting() throws KnoxContainerNotReadyException {
		BrowserPolicy policy = getBrowserPolicy3(false);
		try {
			return policy.getCookiesSetting();
		}
		catch (SecurityException ex) {
			DebugLogger.logError("Knox", "getCookiesSetting SecurityException", ex);
			return false;
		}
	}

	public boolean setCookiesSetting2(boolean setting) throws KnoxContainerNotReadyException {
		return getContainerBrowserPolicy().setCookiesSetting(setting);
	}

	public String getHttpProxy() throws KnoxContainerNotReadyException {
		BrowserPolicy policy = getBrowserPolicy3(false);
		try {
			String address = policy.getHttpProxy();
			// A null address from Knox is reported as the empty string, which setHttpProxy treats
			// as no proxy.
			if (address == null)
				address = "";
			return address;
		}
		catch (SecurityException ex) {
			DebugLogger.logError("Knox", "getHttpProxy SecurityException", ex);
			return "";
		}
	}
	
	public boolean setJavaScriptSetting2(boolean setting) throws KnoxContainerNotReadyException {
		return getContainerBrowserPolicy().setJavaScriptSetting(setting);
	}
	
	public boolean getJavaScriptSetting() throws KnoxContainerNotReadyException {
		BrowserPolicy policy = getBrowserPolicy3(false);
		try {
			return policy.getJavaScriptSetting();
		}
		catch (SecurityException ex) {
			DebugLogger.logError("Knox", "getJavaScriptSetting SecurityException", ex);
			return false;
		}
	}
	
	public boolean setPopupsSetting2(boolean setting) throws KnoxContainerNotReadyException {
		return getContainerBrowserPolicy().setPopupsSetting(setting);
	}

	public BrowserPolicy getBrowserPolicy3(boolean createIfMissing)
			throws KnoxContainerNotReadyException {
		try {
			int containerId = getContainerIdChecked(createIfMissing);
			return EnterpriseKnoxManager.getInstance()
					.getEnterpriseContainerManager(containerId)
					.getBrowserPolicy();
		} catch (KnoxContainerNotReadyException ex) {
			// Rethrown with a prefixed message, keeping the cause and the container status.
			throw new KnoxContainerNotReadyException(
					"getBrowserPolicy: " + ex.getMessage(), ex,
					ex.getContainerStatus());
		}
	}
	
	public boolean getPopupsSetting() throws KnoxContainerNotReadyException {
		BrowserPolicy policy = getBrowserPolicy3(false);
		try {
			return policy.getPopupsSetting();
		}
		catch (SecurityException ex) {
			DebugLogger.logError("Knox", "isPopupsSettingEnabled SecurityException", ex);
			return false;
		}
	}
	
	public BrowserPolicy getContainerBrowserPolicy() throws KnoxContainerNotReadyException {
		return getBrowserPolicy3(true);
	}
}
