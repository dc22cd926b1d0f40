/*
 * Reads Chrome browser settings from a key/value configuration and stores them in a Chrome policy
 * object. loadConfig is the entry point: it logs, then runs loadVersionOne inside a try block.
 * loadVersionOne starts from ChromePolicy.createDefault() and acts only if the enable key is
 * present: it sets the enable flag and copies every other setting whose key exists. Scalar
 * settings come from valueMap through getValue and list settings from listMap through getList, and
 * four boolean settings are parsed with isTruthy. If the enable key is missing, Chrome is disabled
 * instead, and the policy is saved in both cases.
 */
package unnamed;

import java.util.HashMap;

import com.Android.Afaria.core.ConfigFileReader;
import com.Android.Afaria.policy.PolicyType;
import com.Android.Afaria.tools.DebugLogger;

/**
 * Android For Work - Chrome Policy Configurator.
 * 
 * <p>
 * Reads all Chrome settings and applies them to the Chrome policy.
 */
public class ChromePolicyConfigurator extends ConfigFileReader {

	/**
	 * Simple Constructor.
	 */
	public ChromePolicyConfigurator() {
		super();
	}
	
	/**
	 * Constructs this configurator with the provided value map.
	 */
	public ChromePolicyConfigurator(HashMap<String, String> map) {
	    // Only valueMap is replaced here; the implicit super() still runs first and listMap is
	    // left as the base class sets it, so list-valued settings depend on that initialisation.
	    this.valueMap = map;
	}
	
	/**
	 * Interpret certain string values as "truthy".
	 */
	private boolean isTruthy(String value) {
	    // Accepts exactly "1" or, ignoring case, "true", "yes", "enable" or "on". For example
	    // "Yes" and "ON" give true, while "0", "enabled" and a null value give false, since equals
	    // and equalsIgnoreCase return false for null.
	    return "1".equals(value)
            || "true".equalsIgnoreCase(value)
            || "yes".equalsIgnoreCase(value)
            || "enable".equalsIgnoreCase(value)
            || "on".equalsIgnoreCase(value);
	}
	
	/**
	 * Loads the chrome configuration.
	 */
	private void loadVersionOne() {
	    /*
	     * Get the chrome policy object. The data will be populated from the config values,
	     *   and will be saved when the configuration is complete.
	     */
	    final ChromePolicy chromePolicy = ChromePolicy.createDefault();
	    
	    /*
	     * Check the configuration file and see if there is a Chrome config now.
	     */
	    final String enableChromeValue = "AndroidWork.Chrome.Enable";
	    // The enable flag uses a strict equals("1") rather than isTruthy, so a value of "true" or
	    // "yes" here disables Chrome. Every other setting is read only inside this branch. When
	    // the key is absent, the else branch only sets enable to false, the remaining fields keep
	    // their createDefault values, and the policy is still saved.
	    if (valueMap.containsKey(enableChromeValue)) {
	        /*
	         * Enable or disable Chrome.
	         */
	        chromePolicy.setEnableChrome(getValue(enableChromeValue).equals("1"));
	        
	        /*
	         * Log that a Chrome policy is present.
	         */
	        DebugLogger.logInfo("AndroidForWork", "Chrome Policy present!");
	        
	        /*
	         * Incognito Availability
	         */
	        final String incognitoAvailabilityValue = "AndroidWork.Chrome.IncognitoAvailability";
	        // Each setting is guarded by a containsKey check, so an absent key leaves the default
	        // from createDefault untouched instead of overwriting it.
	        if (valueMap.containsKey(incognitoAvailabilityValue)) {
	            // The raw string is passed through unchanged; interpreting it is left to
	            // ChromePolicy.
	            chromePolicy.setIncognitoAvailability(getValue(incognitoAvailabilityValue));
	        }
	        
	        /*
	         * Save Browser History
	         */
	        final String saveHistoryValue = "AndroidWork.Chrome.SaveBrowserHistory";
            if (valueMap.containsKey(saveHistoryValue)) {
                // Parsed with isTruthy, so "On" stores true and "0" or "off" stores false.
                chromePolicy.setSaveBrowserHistory(isTruthy(getValue(saveHistoryValue)));
            }
	        
	        /*
	         * Forced Safe Search
	         */
	        final String forcedSafeValue = "AndroidWork.Chrome.ForceSafeSearch";
            if (valueMap.containsKey(forcedSafeValue)) {
                // Same isTruthy parsing as the history flag: "yes" turns forced safe search on,
                // and any unrecognised text turns it off.
                chromePolicy.setForceSafeSearch(isTruthy(getValue(forcedSafeValue)));
            }
            
            /*
             * Password Manager
             */
            final String passwordManagerValue = "AndroidWork.Chrome.PasswordManager";
            // Password manager and autofill are passed on as raw strings, not parsed into booleans
            // like the settings above.
            if (valueMap.containsKey(passwordManagerValue)) {
                chromePolicy.setPasswordManager(getValue(passwordManagerValue));
            }
            
            /*
             * Autofill
             */
            final String autofillValue = "AndroidWork.Chrome.Autofill";
            if (valueMap.containsKey(autofillValue)) {
                chromePolicy.setAutofill(getValue(autofillValue));
            }
	        
            /*
             * Proxy Mode
             */
            final String proxyModeValue = "AndroidWork.Chrome.ProxyMode";
            // Proxy mode, server and PAC URL are independent keys; nothing here checks that they
            // agree with each other or with the mode.
            if (valueMap.containsKey(proxyModeValue)) {
                chromePolicy.setProxyMode(getValue(proxyModeValue));
            }
            
            /*
             * Proxy Server
             */
            final String proxyServerValue = "AndroidWork.Chrome.ProxyServer";
            if (valueMap.containsKey(proxyServerValue)) {
                chromePolicy.setProxyServer(getValue(proxyServerValue));
            }

            /*
             * Proxy Bypass List
             */
            final String proxyBypassListValue = "AndroidWork.Chrome.ProxyBypassList";
            // List-valued keys are looked up in listMap, not valueMap, so a list entry stored only
            // as a scalar value is ignored.
            if (listMap.containsKey(proxyBypassListValue)) {
                chromePolicy.setProxyBypassList(getList(proxyBypassListValue));
            }

            /*
             * Proxy PAC URL
             */
            final String proxyPacUrlValue = "AndroidWork.Chrome.ProxyPacUrl";
            if (valueMap.containsKey(proxyPacUrlValue)) {
                chromePolicy.setProxyPacUrl(getValue(proxyPacUrlValue));
            }

            /*
             * Enable Bookmark Editing
             */
            final String enableBookmarksValue = "AndroidWork.Chrome.EditBookmarksAllowed";
            if (valueMap.containsKey(enableBookmarksValue)) {
                // Parsed with isTruthy, so bookmark editing is allowed only for the accepted
                // true-like strings.
                chromePolicy.setEditBookmarksAllowed(isTruthy(getValue(enableBookmarksValue)));
            }

            /*
             * Alternate Error Page
             */
            final String alternateErrorPageValue = "AndroidWork.Chrome.AlternateErrorPage";
            if (valueMap.containsKey(alternateErrorPageValue)) {
                chromePolicy.setAlternateErrorPage(getValue(alternateErrorPageValue));
            }

            /*
             * Search Suggest
             */
            final String searchSuggestValue = "AndroidWork.Chrome.SearchSuggest";
            if (valueMap.containsKey(searchSuggestValue)) {
                chromePolicy.setSearchSuggest(getValue(searchSuggestValue));
            }

            /*
             * Prerender Pages
             */
            final String prerenderWebPagesValue = "AndroidWork.Chrome.PrerenderWebpages";
            if (valueMap.containsKey(prerenderWebPagesValue)) {
                chromePolicy.setPrerenderWebpages(getValue(prerenderWebPagesValue));
            }

            /*
             * Default Search Provider
             */
            final String defaultSearchProviderValue = "AndroidWork.Chrome.DefaultSearchProviderEnabled";
            // Although the key name ends in "Enabled", the value reaches setDefaultSearchProvider
            // as an unparsed string.
            if (valueMap.containsKey(defaultSearchProviderValue)) {
                chromePolicy.setDefaultSearchProvider(getValue(defaultSearchProviderValue));
            }

            /*
             * Safe Browsing
             */
            final String safeBrowsingValue = "AndroidWork.Chrome.SafeBrowsing";
            if (valueMap.containsKey(safeBrowsingValue)) {
                chromePolicy.setSafeBrowsing(getValue(safeBrowsingValue));
            }

            /*
             * Translate
             */
            final String translateValue = "AndroidWork.Chrome.Translate";
            if (valueMap.containsKey(translateValue)) {
                chromePolicy.setTranslate(getValue(translateValue));
            }

            /*
             * Data Compression Proxy
             */
            final String dataCompressionProxyValue = "AndroidWork.Chrome.DataCompressionProxy";
            if (valueMap.containsKey(dataCompressionProxyValue)) {
                chromePolicy.setDataCompressionProxy(getValue(dataCompressionProxyValue));
            }

            /*
             * URL Blacklist
             */
            final String urlBlacklistValue = "AndroidWork.Chrome.UrlBlacklist";
            // The blacklist and whitelist are set independently, with no check for URLs that
            // appear in both lists.
            if (listMap.containsKey(urlBlacklistValue)) {
                chromePolicy.setUrlBlackList(getList(urlBlacklistValue));
            }
            
            /*
             * URL Whitelist
             */
            final String urlWhitelistValue = "AndroidWork.Chrome.UrlWhitelist";
            if (listMap.containsKey(urlWhitelistValue)) {
                chromePolicy.setUrlWhiteList(getList(urlWhitelistValue));
            }

            /*
             * Managed Bookmarks
             */
            final String managedBookmarksValue = "AndroidWork.Chrome.ManagedBookmarks";
            if (listMap.containsKey(managedBookmarksValue)) {
                chromePolicy.setManagedBookmarks(getList(managedBookmarksValue));
            }

            /*
             * Default Cookie Settings
             */
            final String defaultCookieValue = "AndroidWork.Chrome.DefaultCookieSetting";
            // Each content type follows the same pattern: a scalar default from valueMap, then
            // blocked, allowed or session-only URL lists from listMap.
            if (valueMap.containsKey(defaultCookieValue)) {
                chromePolicy.setDefaultCookie(getValue(defaultCookieValue));
            }

            /*
             * Cookie Session Only URLs
             */
            final String cookieSessionOnlyValue = "AndroidWork.Chrome.CookiesSessionOnlyUrl";
            if (listMap.containsKey(cookieSessionOnlyValue)) {
                chromePolicy.setCookieSessionOnlyUrl(getList(cookieSessionOnlyValue));
            }

            /*
             * Cookies Blocked URLs
             */
            final String cookieBlockedValue = "AndroidWork.Chrome.CookiesBlockedUrl";
            if (listMap.containsKey(cookieBlockedValue)) {
                chromePolicy.setCookieBlockedUrl(getList(cookieBlockedValue));
            }

            /*
             * Cookies Allowed URLs
             */
            final String cookieAllowedValue = "AndroidWork.Chrome.CookiesAllowedUrl";
            if (listMap.containsKey(cookieAllowedValue)) {
                chromePolicy.setCookieAllowedUrl(getList(cookieAllowedValue));
            }

            /*
             * Default Image Settings
             */
            final String defaultImageValue = "AndroidWork.Chrome.DefaultImageSetting";
            if (valueMap.containsKey(defaultImageValue)) {
                chromePolicy.setDefaultImage(getValue(defaultImageValue));
            }

            /*
             * Image Blocked URLs
             */
            final String imageBlockedValue = "AndroidWork.Chrome.ImagesBlockedUrl";
            if (listMap.containsKey(imageBlockedValue)) {
                chromePolicy.setImageBlockedUrl(getList(imageBlockedValue));
            }

            /*
             * Image Allowed URLs
             */
            final String imageAllowedValue = "AndroidWork.Chrome.ImagesAllowedUrl";
            if (listMap.containsKey(imageAllowedValue)) {
                chromePolicy.setImageAllowedUrl(getList(imageAllowedValue));
            }

            /*
             * Default JavaScript Settings
             */
            final String defaultJavascriptValue = "AndroidWork.Chrome.DefaultJavascriptSetting";
            if (valueMap.containsKey(defaultJavascriptValue)) {
                chromePolicy.setDefaultJavascript(getValue(defaultJavascriptValue));
            }

            /*
             * JavaScript Blocked URLs
             */
            final String javascriptBlockedValue = "AndroidWork.Chrome.JavascriptBlockedUrl";
            if (listMap.containsKey(javascriptBlockedValue)) {
                chromePolicy.setJavascriptBlockedUrl(getList(javascriptBlockedValue));
            }

            /*
             * JavaScript Allowed URLs
             */
            final String javascriptAllowedValue = "AndroidWork.Chrome.JavascriptAllowedUrl";
            if (listMap.containsKey(javascriptAllowedValue)) {
                chromePolicy.setJavascriptAllowedUrl(getList(javascriptAllowedValue));
            }

            /*
             * Default Popup Settings
             */
            final String defaultPopupValue = "AndroidWork.Chrome.DefaultPopupsSetting";
            if (valueMap.containsKey(defaultPopupValue)) {
                chromePolicy.setDefaultPopup(getValue(defaultPopupValue));
            }

            /*
             * Popup Blocked URLs
             */
            final String popupBlockedValue = "AndroidWork.Chrome.PopupsBlockedUrl";
            if (listMap.containsKey(popupBlockedValue)) {
                chromePolicy.setPopupBlockedUrl(getList(popupBlockedValue));
            }

            /*
             * Popup Allowed URLs
             */
            final String popupAllowedValue = "AndroidWork.Chrome.PopupsAllowedUrl";
            if (listMap.containsKey(popupAllowedValue)) {
                chromePolicy.setPopupAllowedUrl(getList(popupAllowedValue));
            }

            /*
             * Default Geo Location Settings
             */
            final String defaultGeolocationValue = "AndroidWork.Chrome.DefaultGeolocationSetting";
            if (valueMap.containsKey(defaultGeolocationValue)) {
                // This is the last setting copied; after the enable branch, savePolicy runs
                // exactly once whichever branch was taken.
                chromePolicy.setDefaultGeolocation(getValue(defaultGeolocationValue));
            }
        } else {
            /*
             * Disable Chrome
             */
            chromePolicy.setEnableChrome(false);
        }
	    /*
	     * Save the changes.
	     */
	    chromePolicy.savePolicy(false);
	}

    /**
	 * {@inheritDoc}
	 */
    public void loadConfig() {
		// These verbose entries, together with the closing "Done" entry, are logged even when
		// applying the configuration fails.
		DebugLogger.logVerbose("AndroidForWork", "setConfiguration: Start");
		DebugLogger.logVerbose("AndroidForWork",
				"setConfiguration: policyType=" + PolicyType.AfW_Chrome);
        
		// Any exception from loadVersionOne is logged and swallowed, so loadConfig returns
		// normally. Because savePolicy is the last step, a failure partway through means the
		// settings copied so far are not saved.
		try {
            /*
             * Apply the configuration.
             */
		    loadVersionOne();
        } catch (Exception e) {
            /*
             * Log.
             */
            DebugLogger.logError("AndroidForWork", "setConfiguration: ", e);
        }

		// Done
		DebugLogger.logVerbose("AndroidForWork", "setConfiguration: Done");
	}
}
