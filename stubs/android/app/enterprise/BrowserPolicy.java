package android.app.enterprise;

import com.samsung.android.knox.StandInPolicy;

/**
 * Stand-in for Samsung's BrowserPolicy (Samsung SDK, not served by any registry): keeps the browser settings and proxy it is told and answers from them.
 */
public class BrowserPolicy extends StandInPolicy
{
	public boolean setAutoFillSetting(boolean enable) { return put("autoFill", enable); }
	public boolean getAutoFillSetting() { return bool("autoFill", true); }
	public boolean setCookiesSetting(boolean enable) { return put("cookies", enable); }
	public boolean getCookiesSetting() { return bool("cookies", true); }
	public boolean setForceFraudWarningSetting(boolean enable) { return put("fraudWarning", enable); }
	public boolean getForceFraudWarningSetting() { return bool("fraudWarning", false); }
	public boolean setJavaScriptSetting(boolean enable) { return put("javaScript", enable); }
	public boolean getJavaScriptSetting() { return bool("javaScript", true); }
	public boolean setPopupsSetting(boolean enable) { return put("popups", enable); }
	public boolean getPopupsSetting() { return bool("popups", true); }
	public boolean setHttpProxy(String proxy) { return put("httpProxy", proxy); }
	public boolean clearHttpProxy() { return put("httpProxy", null); }
	public String getHttpProxy() { return string("httpProxy"); }
}
