/*
 * Applies the browser part of a Knox configuration through BrowserPolicyHelper. apply checks five
 * keys in a fixed order. For each key present, it reads the first value, converts it, calls the
 * helper setter, logs the result and hands the key to removeAndMark. It then returns isMarked().
 */
package com.Android.Afaria.samsung.knox;

import com.Android.Afaria.tools.DebugLogger;

import java.util.ArrayList;

public class BrowserSettingsPolicy extends KnoxConfigBase {

	private static String autoFillSettingKey = "Knox.KnoxBrowserPolicy.SetAutoFillSetting";
	private static String cookiesSettingKey = "Knox.KnoxBrowserPolicy.SetCookiesSetting";
	private static String httpProxyKey = "Knox.KnoxBrowserPolicy.SetHttpProxy";
	private static String javaScriptSettingKey = "Knox.KnoxBrowserPolicy.SetJavaScriptSetting";
	private static String popupsSettingKey = "Knox.KnoxBrowserPolicy.SetPopupsSetting";
	
	private final BrowserPolicyHelper browserHelper;

	public BrowserSettingsPolicy(KnoxPolicyBase base) {
		super(base);
		browserHelper = base.getBrowserPolicy();
	}
	
	@Override
	protected boolean apply() throws KnoxContainerNotReadyException {

		if (configMap.containsKey(autoFillSettingKey)) {
			ArrayList<String> values = getValues(autoFillSettingKey, configMap);
			// A non-numeric value throws NumberFormatException and stops apply before the
			// remaining keys.
			int numberValue = Integer.parseInt(values.get(0).trim());
			// The number is inverted: 0 turns the setting on and any other value turns it off, so
			// "0" gives true and "1" or "2" gives false. Cookies and JavaScript use the same rule.
			boolean enabled = (numberValue == 0) ? true : false;
			boolean results = browserHelper.setAutoFillSetting2(enabled);
			DebugLogger.logDebug("Knox", "Calling setAutofill with: " + enabled + " returned " +  results);
			removeAndMark(autoFillSettingKey);
		}
		if (configMap.containsKey(cookiesSettingKey)) {
			ArrayList<String> values = getValues(cookiesSettingKey, configMap);
			int numberValue = Integer.parseInt(values.get(0).trim());
			boolean enabled = (numberValue == 0) ? true : false;
			boolean results = browserHelper.setCookiesSetting2(enabled);
			DebugLogger.logDebug("Knox", "Calling setCookies with: " + enabled + " returned " +  results);
			removeAndMark(cookiesSettingKey);
		}
		if (configMap.containsKey(httpProxyKey)) {
			ArrayList<String> values = getValues(httpProxyKey, configMap);
			// The trimmed text is the proxy address; an empty value makes the helper clear the
			// proxy.
			String proxyAddress = values.get(0).trim();
			boolean results = browserHelper.setHttpProxy(proxyAddress);
			DebugLogger.logDebug("Knox", "Calling setHttpProxy with: " + proxyAddress + " returned " +  results);
			removeAndMark(httpProxyKey);
		}
		if (configMap.containsKey(javaScriptSettingKey)) {
			ArrayList<String> values = getValues(javaScriptSettingKey, configMap);
			int numberValue = Integer.parseInt(values.get(0).trim());
			boolean enabled = (numberValue == 0) ? true : false;
			boolean results = browserHelper.setJavaScriptSetting2(enabled);
			DebugLogger.logDebug("Knox", "Calling setJavascript with: " + enabled + " returned " +  results);
			removeAndMark(javaScriptSettingKey);
		}
		if (configMap.containsKey(popupsSettingKey)) {
			ArrayList<String> values = getValues(popupsSettingKey, configMap);
			int numberValue = Integer.parseInt(values.get(0).trim());
			// Pop-ups use a different rule: only 1 turns them off, so "0" and "2" both give true.
			boolean enabled = (numberValue != 1) ? true : false;
			boolean results = browserHelper.setPopupsSetting2(enabled);
			DebugLogger.logDebug("Knox", "Calling setPopups with: " + enabled + " returned " +  results);
			removeAndMark(popupsSettingKey);
		}
		return isMarked();
	}
}
