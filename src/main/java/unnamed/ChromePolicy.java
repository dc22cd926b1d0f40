/*
 * Holds a managed browser app's restriction settings, lets callers change them one at a time, and
 * turns them into an Android application-restrictions Bundle for that app. Each setter parses or
 * copies its input, compares it with the current value, and sets the inherited changed flag only
 * when they differ, so sending the same input again leaves the policy unchanged. applyPolicy
 * builds the Bundle with buildBundle, enables and unhides the app through the device-admin helper,
 * pushes the Bundle and records the app in AppRestrictionsDb. removePolicy hides the app, gives it
 * an empty Bundle and deletes that record. getPolicyForSave and getPolicyForLoad move the same
 * fields to and from a PolicyBundle under matching keys.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.androidwork.AndroidWorkPolicy;
import com.Android.Afaria.policy.PolicyBundle;
import com.Android.Afaria.policy.PolicyType;
import com.Android.Afaria.security.DeviceAdminController;
import com.Android.Afaria.security.DevicePolicyHelper;
import com.Android.Afaria.tools.DebugLogger;

import java.util.ArrayList;

/**
 * Optional settings start at NotEnforced, so buildBundle leaves their keys out until a setter
 * supplies a concrete value. The boolean fields, incognitoAvailability and proxyMode have concrete
 * defaults and reach the Bundle even if no setter is ever called.
 */
public class ChromePolicy extends AndroidWorkPolicy {

    /**
     * Always written as IncognitoModeAvailability, so the default Available is pushed even when no
     * setter has run.
     */
    protected FeatureAvailability incognitoAvailability = FeatureAvailability.Available;
    /**
     * Kept as an allow flag but sent inverted: the default true goes out as
     * SavingBrowserHistoryDisabled=false.
     */
    protected boolean saveBrowserHistory = true;
    protected boolean forceSafeSearch = false;
    protected SettingState passwordManager = SettingState.NotEnforced;
    protected SettingState autofill = SettingState.NotEnforced;
    /**
     * The default is None, not NotEnforced, so a fresh policy already writes a ProxyMode key. Only
     * NotEnforced suppresses every proxy key.
     */
    protected ProxyMode proxyMode = ProxyMode.None;
    /**
     * Read by buildBundle only in Fixed mode, and setProxyServer ignores null, so once set this
     * can be replaced but not cleared by a setter.
     */
    protected String proxyServer = null;
    /**
     * In Fixed mode the entries are joined into one ';'-separated string, unlike the URL lists,
     * which go into the Bundle as string arrays.
     */
    protected String[] proxyBypassList = null;
    protected String proxyPacUrl = null;                                            // valid only for ProxyMode.PAC
    protected boolean editBookmarksAllowed = true;
    protected SettingState alternateErrorPage = SettingState.NotEnforced;
    protected SettingState searchSuggest = SettingState.NotEnforced;
    /**
     * Sent under the DnsPrefetchingEnabled key rather than a key named after prerendering.
     */
    protected SettingState prerenderWebpages = SettingState.NotEnforced;
    protected SettingState defaultSearchProvider = SettingState.NotEnforced;
    protected SettingState safeBrowsing = SettingState.NotEnforced;
    protected SettingState translate = SettingState.NotEnforced;
    protected SettingState dataCompressionProxy = SettingState.NotEnforced;
    /**
     * Null means not configured, and putPolicyStrings skips null. The list setters replace these
     * with fresh arrays but never set them back to null.
     */
    protected String[] urlBlacklist = null;
    protected String[] urlWhitelist = null;
    /**
     * setManagedBookmarks changes this list in place, while getPolicyForLoad swaps in a different
     * list object. buildBundle checks it for null before use.
     */
    protected ArrayList<ManagedBookmark> managedBookmarks = new ArrayList<ManagedBookmark>();

    /**
     * Uses putPolicyChoice in buildBundle and, like the settings below, is left out of the Bundle
     * while NotEnforced.
     */
    protected CookiePolicy defaultCookieSetting = CookiePolicy.NotEnforced;
    protected String[] cookiesSessionOnlyUrl = null;
    protected String[] cookiesBlockedUrl = null;
    protected String[] cookiesAllowedUrl = null;

    protected ContentSetting defaultImageSetting = ContentSetting.NotEnforced;
    protected String[] imagesBlockedUrl = null;
    protected String[] imagesAllowedUrl = null;

    protected ContentSetting defaultJavascriptSetting = ContentSetting.NotEnforced;
    protected String[] javascriptBlockedUrl = null;
    protected String[] javascriptAllowedUrl = null;

    protected ContentSetting defaultPopupsSetting = ContentSetting.NotEnforced;
    protected String[] popupsBlockedUrl = null;
    protected String[] popupsAllowedUrl = null;

    /**
     * Written through putPolicyGeolocation and omitted while NotEnforced.
     */
    protected PermissionPolicy defaultGeolocationSetting = PermissionPolicy.NotEnforced;

    /**
     * Sets the policy type that the inherited code uses. Because the constructor is protected,
     * outside callers get instances from createDefault.
     */
    protected ChromePolicy() {
        policyType = PolicyType.AfW_Chrome;
    }

    // true when the current list is missing or does not hold the same entries as the new one
    private boolean bookmarkListsDiffer(ArrayList<ManagedBookmark> list1,
                                        ArrayList<ManagedBookmark> list2) {
        // A null current list counts as different, so the first assignment always marks the policy
        // changed. list2 is dereferenced without a check and must not be null.
        if (list1 != null) {
            // Equal sizes plus every new item found in the current list means no difference,
            // whatever the order: [A,B] against [B,A] returns false.
            if (list1.size() != list2.size()) {
                return true;
            }
            for (ManagedBookmark item2 : list2) {
                boolean found = false;
                for (ManagedBookmark item1 : list1) {
                    // Matching relies on ManagedBookmark.equals.
                    if (item1.equals(item2)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    // true when the current array is missing or does not hold the same entries as the new one
    private boolean stringArraysDiffer(String[] array1, String[] array2) {
        // Same rule as bookmarkListsDiffer, applied to strings. With a null current array, the
        // first call with {"a"} returns true. With equal lengths and every new entry present it
        // returns false, so {"a","b"} against {"b","a"} is not a change.
        if (array1 != null) {
            if (array1.length != array2.length) {
                return true;
            }
            for (String str2 : array2) {
                boolean found = false;
                for (String str1 : array1) {
                    // str1 comes from the current array. array2 is the copy a setter has just
                    // built from a non-null list, so it is never null at the call sites here.
                    if (str1.equals(str2)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Gives callers outside the package a way to get an instance, and runs the inherited
     * loadPolicy before returning, so callers never see an instance that has not been loaded.
     */
    public static ChromePolicy createDefault() {
        // create an empty Policy and load current configuration
        ChromePolicy policy = new ChromePolicy();
        policy.loadPolicy();
        return policy;
    }

    /**
     * Reverses pushChromePolicy: it hides the browser package, gives it an empty restrictions
     * Bundle in place of the keys pushed earlier, and removes the package's AppRestrictionsDb
     * record. None of the calls is checked, and the method always returns true.
     */
    private boolean clearChromePolicy() {
        // The helper wraps the platform's device-policy service. The ComponentName names
        // DeviceAdminController as the admin on whose behalf each call is made.
        DevicePolicyHelper dpm = new DevicePolicyHelper(AfariaMain.getAppContext()
                .getSystemService(Context.DEVICE_POLICY_SERVICE));
        ComponentName admin = new ComponentName(AfariaMain.getAppContext(), DeviceAdminController.class);
        dpm.setApplicationHidden2(admin, "com.android.chrome", true);
        dpm.setApplicationRestrictions2(admin, "com.android.chrome", new Bundle());
        new AppRestrictionsDb().removeApp("com.android.chrome");
        return true;
    }

    /**
     * Builds the restrictions from the current fields and pushes them. It also enables and unhides
     * the package, which undoes the hide done by clearChromePolicy. It always returns true.
     */
    private boolean pushChromePolicy() {
        DebugLogger.logInfo("AndroidForWork", "Setting Chrome policy");
        // Building and logging the Bundle before any device call means the log shows exactly the
        // values that are pushed next.
        Bundle restrictions = buildBundle();
        logBundle("Chrome", restrictions);

        DevicePolicyHelper dpm = new DevicePolicyHelper(AfariaMain.getAppContext()
                .getSystemService(Context.DEVICE_POLICY_SERVICE));
        ComponentName admin = new ComponentName(AfariaMain.getAppContext(), DeviceAdminController.class);
        // Enabling and unhiding come before setting restrictions, so an app hidden by an earlier
        // removePolicy becomes reachable again when the policy is reapplied.
        dpm.enableSystemApp2(admin, "com.android.chrome");
        dpm.setApplicationHidden2(admin, "com.android.chrome", false);
        dpm.setApplicationRestrictions2(admin, "com.android.chrome", restrictions);
        // Matches the removeApp call in clearChromePolicy, so the record exists only while the
        // policy is applied.
        new AppRestrictionsDb().insertApp2("com.android.chrome");

        return true;
    }

    /**
     * Each putPolicy helper writes its key only for an enforced value. A NotEnforced setting
     * leaves the key out of the Bundle instead of sending some default.
     */
    protected void putPolicyInt(Bundle bundle, String name, ContentSetting policy) {
        if (policy != ContentSetting.NotEnforced)
            bundle.putInt(name, policy.getValue());
    }

    protected void putPolicyBool(Bundle bundle, String name, SettingState policy) {
        if (policy != SettingState.NotEnforced)
            bundle.putBoolean(name, policy.isEnabled());
    }

    protected void putPolicyChoice(Bundle bundle, String name, CookiePolicy policy) {
        if (policy != CookiePolicy.NotEnforced)
            bundle.putInt(name, policy.getValue());
    }

    protected void putPolicyGeolocation(Bundle bundle, String name, PermissionPolicy policy) {
        if (policy != PermissionPolicy.NotEnforced)
            bundle.putInt(name, policy.getValue());
    }

    /**
     * Skips only null. An empty array is still written, as an empty string array.
     */
    protected void putPolicyStrings(Bundle bundle, String name, String[] array) {
        if (array != null)
            bundle.putStringArray(name, array);
    }


    /**
     * Enum-style setters all follow one pattern: parse with fromString, compare with != against
     * the stored value, and set changed only on a difference. How unknown text is parsed is
     * decided by each type's fromString.
     */
    public void setIncognitoAvailability(String value)
    {
        DebugLogger.logVerbose("AndroidForWork", "Chrome.setIncognitoAvailability: " + value);
        FeatureAvailability featureAvailability = FeatureAvailability.fromString(value);
        if (featureAvailability != this.incognitoAvailability) {
            this.incognitoAvailability = featureAvailability;
            changed = true;
        }
    }

    /**
     * List setters ignore null and leave both the field and changed alone. Any non-null list
     * becomes a new array, so even an empty list counts as a change while the field is still null.
     */
    public void setProxyBypassList(ArrayList<String> bypassList)
    {
        DebugLogger.logVerbose("AndroidForWork", "Chrome.setProxyBypassList: " + bypassList);
        if (bypassList != null) {
            String[] pList = bypassList.toArray(new String[bypassList.size()]);
            if (stringArraysDiffer(proxyBypassList, pList)) {
                proxyBypassList = pList;
                changed = true;
            }
        }
    }

    /**
     * Reports success only because clearChromePolicy always returns true.
     */
    @Override
    public boolean removePolicy() {
        return clearChromePolicy();
    }

    public void setPasswordManager(String value)
    {
        DebugLogger.logVerbose("AndroidForWork", "Chrome.setPasswordManager: " + value);
        SettingState passwordManagerSetting = SettingState.fromString(value);
        if (passwordManagerSetting != this.passwordManager) {
            this.passwordManager = passwordManagerSetting;
            changed = true;
        }
    }

    /**
     * Order alone is not a change: resending the same URLs shuffled leaves changed false.
     */
    public void setUrlBlackList(ArrayList<String> urlList)
    {
        DebugLogger.logVerbose("AndroidForWork", "Chrome.setUrlBlackList: " + urlList);
        if (urlList != null) {
            String[] pList = urlList.toArray(new String[urlList.size()]);
            if (stringArraysDiffer(urlBlacklist, pList)) {
                urlBlacklist = pList;
                changed = true;
            }
        }
    }

    /**
     * Returns pushChromePolicy's result, which is always true.
     */
    @Override
    public boolean applyPolicy()
    {
        return pushChromePolicy();
    }

    @Override
    public PolicyBundle getPolicyForSave() {
        // Every setting is stored under a prefixed key, and getPolicyForLoad reads the same keys
        // back, so renaming a key here means renaming it there as well.
        PolicyBundle policy = new PolicyBundle(PolicyType.AfW_Chrome);

        // Enum values and booleans go in through put. The two proxy strings use putString, the URL
        // lists are stored as string arrays and the bookmarks as a list.
        policy.put("AndroidWork.Chrome.IncognitoAvailability", incognitoAvailability);
        policy.put("AndroidWork.Chrome.SaveBrowserHistory", saveBrowserHistory);
        policy.put("AndroidWork.Chrome.ForceSafeSearch", forceSafeSearch);
        policy.put("AndroidWork.Chrome.EditBookmarksAllowed", editBookmarksAllowed);
        policy.put("AndroidWork.Chrome.PasswordManager", passwordManager);
        policy.put("AndroidWork.Chrome.Autofill", autofill);
        policy.put("AndroidWork.Chrome.AlternateErrorPage", alternateErrorPage);
        policy.put("AndroidWork.Chrome.SearchSuggest", searchSuggest);
        policy.put("AndroidWork.Chrome.PrerenderWebpages", prerenderWebpages);
        policy.put("AndroidWork.Chrome.SafeBrowsing", safeBrowsing);
        policy.put("AndroidWork.Chrome.Translate", translate);
        policy.put("AndroidWork.Chrome.DataCompressionProxy", dataCompressionProxy);
        policy.put("AndroidWork.Chrome.DefaultSearchProviderEnabled", defaultSearchProvider);
        policy.put("AndroidWork.Chrome.ProxyMode", proxyMode);
        policy.putString("AndroidWork.Chrome.ProxyServer", proxyServer);
        policy.put("AndroidWork.Chrome.ProxyBypassList", proxyBypassList);
        policy.putString("AndroidWork.Chrome.ProxyPacUrl", proxyPacUrl);
        policy.put("AndroidWork.Chrome.UrlBlacklist", urlBlacklist);
        policy.put("AndroidWork.Chrome.UrlWhitelist", urlWhitelist);
        policy.put("AndroidWork.Chrome.ManagedBookmarks", managedBookmarks);
        policy.put("AndroidWork.Chrome.DefaultCookieSetting", defaultCookieSetting);
        policy.put("AndroidWork.Chrome.CookiesSessionOnlyUrl", cookiesSessionOnlyUrl);
        policy.put("AndroidWork.Chrome.CookiesBlockedUrl", cookiesBlockedUrl);
        policy.put("AndroidWork.Chrome.CookiesAllowedUrl", cookiesAllowedUrl);
        policy.put("AndroidWork.Chrome.DefaultImageSetting", defaultImageSetting);
        policy.put("AndroidWork.Chrome.ImagesBlockedUrl", imagesBlockedUrl);
        policy.put("AndroidWork.Chrome.ImagesAllowedUrl", imagesAllowedUrl);
        policy.put("AndroidWork.Chrome.DefaultJavascriptSetting", defaultJavascriptSetting);
        policy.put("AndroidWork.Chrome.JavascriptBlockedUrl", javascriptBlockedUrl);
        policy.put("AndroidWork.Chrome.JavascriptAllowedUrl", javascriptAllowedUrl);
        policy.put("AndroidWork.Chrome.DefaultPopupsSetting", defaultPopupsSetting);
        policy.put("AndroidWork.Chrome.PopupsBlockedUrl", popupsBlockedUrl);
        policy.put("AndroidWork.Chrome.PopupsAllowedUrl", popupsAllowedUrl);
        policy.put("AndroidWork.Chrome.DefaultGeolocationSetting", defaultGeolocationSetting);
        return policy;
    }

    /**
     * Same parse, compare and flag pattern as setPasswordManager.
     */
    public void setAutofill(String value)
    {
        DebugLogger.logVerbose("AndroidForWork", "Chrome.setAutofill: " + value);
        SettingState autofillSetting = SettingState.fromString(value);
        if (autofillSetting != this.autofill) {
            this.autofill = autofillSetting;
            changed = true;
        }
    }

    public void setUrlWhiteList(ArrayList<String> urlList)
    {
        DebugLogger.logVerbose("AndroidForWork", "Chrome.setUrlWhiteList: " + urlList);
        if (urlList != null) {
            String[] pList = urlList.toArray(new String[urlList.size()]);
            if (stringArraysDiffer(urlWhitelist, pList)) {
                urlWhitelist = pList;
                changed = true;
            }
        }
    }

    /**
     * Changes the inherited enabled flag rather than a browser setting. buildBundle does not read
     * this flag.
     */
    public void setEnableChrome(boolean enabled)
    {
        DebugLogger.logVerbose("AndroidForWork", "Chrome.setEnableChrome: " + enabled);
        if (enabled != this.enabled) {
            this.enabled = enabled;
            changed = true;
        }
    }

    /**
     * Fields are read back only when the freshly built PolicyBundle reports stored data. Otherwise
     * they keep their current values, and the bundle is returned either way.
     */
    @Override
    public PolicyBundle getPolicyForLoad() {
        PolicyBundle policy = new PolicyBundle(PolicyType.AfW_Chrome);
        if (policy.hasPolicy()) {
            // Enum entries are cast straight from get. The booleans use getBooleanData and fall
            // back to the current field value.
            incognitoAvailability = (FeatureAvailability) policy.get("AndroidWork.Chrome.IncognitoAvailability");
            saveBrowserHistory = policy.getBooleanData("AndroidWork.Chrome.SaveBrowserHistory", saveBrowserHistory);
            forceSafeSearch = policy.getBooleanData("AndroidWork.Chrome.ForceSafeSearch", forceSafeSearch);
            editBookmarksAllowed = policy.getBooleanData("AndroidWork.Chrome.EditBookmarksAllowed", editBookmarksAllowed);
            passwordManager = (SettingState) policy.get("AndroidWork.Chrome.PasswordManager");
            autofill = (SettingState) policy.get("AndroidWork.Chrome.Autofill");
            alternateErrorPage = (SettingState) policy.get("AndroidWork.Chrome.AlternateErrorPage");
            searchSuggest = (SettingState) policy.get("AndroidWork.Chrome.SearchSuggest");
            prerenderWebpages = (SettingState) policy.get("AndroidWork.Chrome.PrerenderWebpages");
            safeBrowsing = (SettingState) policy.get("AndroidWork.Chrome.SafeBrowsing");
            translate = (SettingState) policy.get("AndroidWork.Chrome.Translate");
            dataCompressionProxy = (SettingState) policy.get("AndroidWork.Chrome.DataCompressionProxy");
            defaultSearchProvider = (SettingState) policy.get("AndroidWork.Chrome.DefaultSearchProviderEnabled");
            proxyMode = (ProxyMode) policy.get("AndroidWork.Chrome.ProxyMode");
            proxyServer = policy.getString("AndroidWork.Chrome.ProxyServer");
            proxyBypassList = policy.getStringArray("AndroidWork.Chrome.ProxyBypassList");
            proxyPacUrl = policy.getString("AndroidWork.Chrome.ProxyPacUrl");
            urlBlacklist = policy.getStringArray("AndroidWork.Chrome.UrlBlacklist");
            urlWhitelist = policy.getStringArray("AndroidWork.Chrome.UrlWhitelist");
            // Replaces the list reference rather than filling the existing list. The cast to
            // ArrayList of ManagedBookmark is unchecked.
            managedBookmarks = (ArrayList<ManagedBookmark>) policy.getList("AndroidWork.Chrome.ManagedBookmarks");
            defaultCookieSetting = (CookiePolicy) policy.get("AndroidWork.Chrome.DefaultCookieSetting");
            cookiesSessionOnlyUrl = policy.getStringArray("AndroidWork.Chrome.CookiesSessionOnlyUrl");
            cookiesBlockedUrl = policy.getStringArray("AndroidWork.Chrome.CookiesBlockedUrl");
            cookiesAllowedUrl = policy.getStringArray("AndroidWork.Chrome.CookiesAllowedUrl");
            defaultImageSetting = (ContentSetting) policy.get("AndroidWork.Chrome.DefaultImageSetting");
            imagesBlockedUrl = policy.getStringArray("AndroidWork.Chrome.ImagesBlockedUrl");
            imagesAllowedUrl = policy.getStringArray("AndroidWork.Chrome.ImagesAllowedUrl");
            defaultJavascriptSetting = (ContentSetting) policy.get("AndroidWork.Chrome.DefaultJavascriptSetting");
            javascriptBlockedUrl = policy.getStringArray("AndroidWork.Chrome.JavascriptBlockedUrl");
            javascriptAllowedUrl = policy.getStringArray("AndroidWork.Chrome.JavascriptAllowedUrl");
            defaultPopupsSetting = (ContentSetting) policy.get("AndroidWork.Chrome.DefaultPopupsSetting");
            popupsBlockedUrl = policy.getStringArray("AndroidWork.Chrome.PopupsBlockedUrl");
            popupsAllowedUrl = policy.getStringArray("AndroidWork.Chrome.PopupsAllowedUrl");
            defaultGeolocationSetting = (PermissionPolicy) policy.get("AndroidWork.Chrome.DefaultGeolocationSetting");
        }
        return policy;
    }

    public void setAlternateErrorPage(String value)
    {
        DebugLogger.logVerbose("AndroidForWork", "Chrome.setAlternateErrorPage: " + value);
        SettingState alternateErrorPageSetting = SettingState.fromString(value);
        if (alternateErrorPageSetting != this.alternateErrorPage) {
            this.alternateErrorPage = alternateErrorPageSetting;
            changed = true;
        }
    }

    /**
     * Each string goes through ManagedBookmark.fromString, and null results are dropped, so three
     * inputs with one unparsable entry give a two-item list. That list is compared with the stored
     * one before anything is modified.
     */
    public void setManagedBookmarks(ArrayList<String> values)
    {
        DebugLogger.logVerbose("AndroidForWork", "Chrome.setManagedBookmarks: " + values);
        if (values != null) {
            ArrayList<ManagedBookmark> tmpList = new ArrayList<ManagedBookmark>(values.size());
            for (String bookmarkValue : values) {
                ManagedBookmark bookmark = ManagedBookmark.fromString(bookmarkValue);
                if (bookmark != null)
                    tmpList.add(bookmark);
            }

            if (bookmarkListsDiffer(managedBookmarks, tmpList)) {
                // Clearing and refilling keeps the same list object, so anything holding the
                // managedBookmarks reference sees the new contents.
                managedBookmarks.clear();
                managedBookmarks.addAll(tmpList);
                changed = true;
            }
        }
    }

    /**
     * Boolean setters compare directly and mark changed only when the value flips.
     */
    public void setSaveBrowserHistory(boolean enabled)
    {
        DebugLogger.logVerbose("AndroidForWork", "Chrome.setSaveBrowserHistory: " + enabled);
        if (enabled != this.saveBrowserHistory) {
            this.saveBrowserHistory = enabled;
            changed = true;
        }
    }

    public void setSearchSuggest(String value)
    {
        DebugLogger.logVerbose("AndroidForWork", "Chrome.setSearchSuggest: " + value);
        SettingState searchSuggestSetting = SettingState.fromString(value);
        if (searchSuggestSetting != this.searchSuggest) {
            this.searchSuggest = searchSuggestSetting;
            changed = true;
        }
    }

    /**
     * Same null-ignoring, order-insensitive list rule as setProxyBypassList.
     */
    public void setCookieSessionOnlyUrl(ArrayList<String> urlList)
    {
        DebugLogger.logVerbose("AndroidForWork", "Chrome.setCookieSessionOnlyUrl: " + urlList);
        if (urlList != null) {
            String[] pList = urlList.toArray(new String[urlList.size()]);
            if (stringArraysDiffer(cookiesSessionOnlyUrl, pList)) {
                cookiesSessionOnlyUrl = pList;
                changed = true;
            }
        }
    }

    public void setForceSafeSearch(boolean enabled)
    {
        DebugLogger.logVerbose("AndroidForWork", "Chrome.setForceSafeSearch: " + enabled);
        if (enabled != this.forceSafeSearch) {
            this.forceSafeSearch = enabled;
            changed = true;
        }
    }

    public void setPrerenderWebpages(String value)
    {
        DebugLogger.logVerbose("AndroidForWork", "Chrome.setPrerenderWebpages: " + value);
        SettingState prerenderSetting = SettingState.fromString(value);
        if (prerenderSetting != this.prerenderWebpages) {
            this.prerenderWebpages = prerenderSetting;
            changed = true;
        }
    }

    public void setCookieBlockedUrl(ArrayList<String> urlList)
    {
        DebugLogger.logVerbose("AndroidForWork", "Chrome.setCookieBlockedUrl: " + urlList);
        if (urlList != null) {
            String[] pList = urlList.toArray(new String[urlList.size()]);
            if (stringArraysDiffer(cookiesBlockedUrl, pList)) {
                cookiesBlockedUrl = pList;
                changed = true;
            }
        }
    }

    public void setEditBookmarksAllowed(boolean enabled)
    {
        DebugLogger.logVerbose("AndroidForWork", "Chrome.setEditBookmarksAllowed: " + enabled);
        if (enabled != this.editBookmarksAllowed) {
            this.editBookmarksAllowed = enabled;
            changed = true;
        }
    }

    public void setSafeBrowsing(String value)
    {
        DebugLogger.logVerbose("AndroidForWork", "Chrome.setSafeBrowsing: " + value);
        SettingState safeBrowsingSetting = SettingState.fromString(value);
        if (safeBrowsingSetting != this.safeBrowsing) {
            this.safeBrowsing = safeBrowsingSetting;
            changed = true;
        }
    }

    public void setCookieAllowedUrl(ArrayList<String> urlList)
    {
        DebugLogger.logVerbose("AndroidForWork", "Chrome.setCookieAllowedUrl: " + urlList);
        if (urlList != null) {
            String[] pList = urlList.toArray(new String[urlList.size()]);
            if (stringArraysDiffer(cookiesAllowedUrl, pList)) {
                cookiesAllowedUrl = pList;
                changed = true;
            }
        }
    }

    /**
     * Maps fields to the browser's restriction keys. Boolean fields and incognitoAvailability are
     * always written. SettingState, ContentSetting, CookiePolicy and PermissionPolicy values pass
     * through helpers that skip NotEnforced, and which proxy keys appear depends on proxyMode.
     */
    protected Bundle buildBundle()
    {
        Bundle bundle = new Bundle();

        bundle.putInt("IncognitoModeAvailability", incognitoAvailability.getValue());
        // Inverted because the key names the disabled state: saveBrowserHistory=false is sent as
        // true.
        bundle.putBoolean("SavingBrowserHistoryDisabled", !saveBrowserHistory);
        bundle.putBoolean("ForceSafeSearch", forceSafeSearch);
        bundle.putBoolean("EditBookmarksEnabled", editBookmarksAllowed);
        putPolicyBool(bundle, "PasswordManagerEnabled", passwordManager);
        putPolicyBool(bundle, "AutoFillEnabled", autofill);
        putPolicyBool(bundle, "AlternateErrorPagesEnabled", alternateErrorPage);
        putPolicyBool(bundle, "SearchSuggestEnabled", searchSuggest);
        putPolicyBool(bundle, "DnsPrefetchingEnabled", prerenderWebpages);
        putPolicyBool(bundle, "SafeBrowsingEnabled", safeBrowsing);
        putPolicyBool(bundle, "TranslateEnabled", translate);
        putPolicyBool(bundle, "DataCompressionProxyEnabled", dataCompressionProxy);
        putPolicyBool(bundle, "DefaultSearchProviderEnabled", defaultSearchProvider);

        // NotEnforced writes no proxy keys at all. Any other mode writes its ProxyMode value and
        // then only the extra keys that mode reads.
        if (proxyMode != ProxyMode.NotEnforced) {
            bundle.putString("ProxyMode", proxyMode.getValue());
            switch (proxyMode) {
                case Fixed:
                    bundle.putString("ProxyServer", proxyServer);
                    // The bypass entries are joined with ';' and the trailing separator is
                    // removed, so {"a","b"} becomes "a;b". The length check keeps deleteCharAt
                    // from running on an empty builder.
                    if (this.proxyBypassList != null && this.proxyBypassList.length > 0) {
                        StringBuilder sb = new StringBuilder();
                        for (String proxyAddress : this.proxyBypassList) {
                            sb.append(proxyAddress);
                            sb.append(';');
                        }
                        sb.deleteCharAt(sb.length() - 1);
                        bundle.putString("ProxyBypassList", sb.toString());
                    }
                    break;
                // PAC sends only the PAC URL. ProxyServer and the bypass list stay out even if
                // they were set.
                case PAC:
                    bundle.putString("ProxyPacUrl", proxyPacUrl);
                    break;
                // Any other mode, including the default None, sends just the ProxyMode value.
                default:
                    break;
            }
        }
        putPolicyStrings(bundle, "URLBlacklist", urlBlacklist);
        putPolicyStrings(bundle, "URLWhitelist", urlWhitelist);
        // join the bookmarks into a bracketed, comma-separated list
        if (managedBookmarks != null && managedBookmarks.size() > 0) {
            // The size check matters: with no bookmarks, deleteCharAt would remove the opening
            // bracket instead of a trailing comma. Bookmarks whose getValue returns x and y
            // produce [x,y].
            StringBuilder sb = new StringBuilder();
            sb.append('[');
            for (ManagedBookmark bookmark : managedBookmarks) {
                sb.append(bookmark.getValue());
                sb.append(',');
            }
            sb.deleteCharAt(sb.length() - 1);
            sb.append(']');
            bundle.putString("ManagedBookmarks", sb.toString());
        }
        // Cookie, image, JavaScript, popup and geolocation defaults are sent as the int from each
        // type's getValue, and only when enforced.
        putPolicyChoice(bundle, "DefaultCookiesSetting", defaultCookieSetting);
        putPolicyStrings(bundle, "CookiesSessionOnlyForUrls", cookiesSessionOnlyUrl);
        putPolicyStrings(bundle, "CookiesBlockedForUrls", cookiesBlockedUrl);
        putPolicyStrings(bundle, "CookiesAllowedForUrls", cookiesAllowedUrl);
        putPolicyInt(bundle, "DefaultImagesSetting", defaultImageSetting);
        putPolicyStrings(bundle, "ImagesBlockedForUrls", imagesBlockedUrl);
        putPolicyStrings(bundle, "ImagesAllowedForUrls", imagesAllowedUrl);
        putPolicyInt(bundle, "DefaultJavaScriptSetting", defaultJavascriptSetting);
        putPolicyStrings(bundle, "JavaScriptBlockedForUrls", javascriptBlockedUrl);
        putPolicyStrings(bundle, "JavaScriptAllowedForUrls", javascriptAllowedUrl);
        putPolicyInt(bundle, "DefaultPopupsSetting", defaultPopupsSetting);
        putPolicyStrings(bundle, "PopupsBlockedForUrls", popupsBlockedUrl);
        putPolicyStrings(bundle, "PopupsAllowedForUrls", popupsAllowedUrl);
        putPolicyGeolocation(bundle, "DefaultGeolocationSetting", defaultGeolocationSetting);

        return bundle;
    }

    public void setTranslate(String value)
    {
        DebugLogger.logVerbose("AndroidForWork", "Chrome.setTranslate: " + value);
        SettingState translateSetting = SettingState.fromString(value);
        if (translateSetting != this.translate) {
            this.translate = translateSetting;
            changed = true;
        }
    }

    /**
     * Same list rule: null is ignored, order is not compared, and any other difference replaces
     * the array.
     */
    public void setImageBlockedUrl(ArrayList<String> urlList)
    {
        DebugLogger.logVerbose("AndroidForWork", "Chrome.setImageBlockedUrl: " + urlList);
        if (urlList != null) {
            String[] pList = urlList.toArray(new String[urlList.size()]);
            if (stringArraysDiffer(imagesBlockedUrl, pList)) {
                imagesBlockedUrl = pList;
                changed = true;
            }
        }
    }

    public void setDataCompressionProxy(String value)
    {
        DebugLogger.logVerbose("AndroidForWork", "Chrome.setDataCompressionProxy: " + value);
        SettingState dataCompressionProxySetting = SettingState.fromString(value);
        if (dataCompressionProxySetting != this.dataCompressionProxy) {
            this.dataCompressionProxy = dataCompressionProxySetting;
            changed = true;
        }
    }

    public void setImageAllowedUrl(ArrayList<String> urlList)
    {
        DebugLogger.logVerbose("AndroidForWork", "Chrome.setImageAllowedUrl: " + urlList);
        if (urlList != null) {
            String[] pList = urlList.toArray(new String[urlList.size()]);
            if (stringArraysDiffer(imagesAllowedUrl, pList)) {
                imagesAllowedUrl = pList;
                changed = true;
            }
        }
    }

    public void setDefaultSearchProvider(String value)
    {
        DebugLogger.logVerbose("AndroidForWork", "Chrome.setDefaultSearchProvider: " + value);
        SettingState defaultSearchProviderSetting = SettingState.fromString(value);
        if (defaultSearchProviderSetting != this.defaultSearchProvider) {
            this.defaultSearchProvider = defaultSearchProviderSetting;
            changed = true;
        }
    }

    public void setJavascriptBlockedUrl(ArrayList<String> urlList)
    {
        DebugLogger.logVerbose("AndroidForWork", "Chrome.setJavascriptBlockedUrl: " + urlList);
        if (urlList != null) {
            String[] pList = urlList.toArray(new String[urlList.size()]);
            if (stringArraysDiffer(javascriptBlockedUrl, pList)) {
                javascriptBlockedUrl = pList;
                changed = true;
            }
        }
    }

    /**
     * Changing the mode alone decides whether buildBundle sends ProxyServer and ProxyBypassList
     * (Fixed), ProxyPacUrl (PAC) or neither.
     */
    public void setProxyMode(String value)
    {
        DebugLogger.logVerbose("AndroidForWork", "Chrome.setProxyMode: " + value);
        ProxyMode proxyModeSetting = ProxyMode.fromString(value);
        if (proxyModeSetting != this.proxyMode) {
            this.proxyMode = proxyModeSetting;
            changed = true;
        }
    }

    public void setJavascriptAllowedUrl(ArrayList<String> urlList)
    {
        DebugLogger.logVerbose("AndroidForWork", "Chrome.setJavascriptAllowedUrl: " + urlList);
        if (urlList != null) {
            String[] pList = urlList.toArray(new String[urlList.size()]);
            if (stringArraysDiffer(javascriptAllowedUrl, pList)) {
                javascriptAllowedUrl = pList;
                changed = true;
            }
        }
    }

    /**
     * Null is ignored, so the server can be changed but not cleared here. equals is called on the
     * new, non-null value, so a null current value is handled.
     */
    public void setProxyServer(String proxyServer)
    {
        DebugLogger.logVerbose("AndroidForWork", "Chrome.setProxyServer: " + proxyServer);
        if (proxyServer != null && !proxyServer.equals(this.proxyServer)) {
            this.proxyServer = proxyServer;
            changed = true;
        }
    }

    public void setPopupBlockedUrl(ArrayList<String> urlList)
    {
        DebugLogger.logVerbose("AndroidForWork", "Chrome.setPopupBlockedUrl: " + urlList);
        if (urlList != null) {
            String[] pList = urlList.toArray(new String[urlList.size()]);
            if (stringArraysDiffer(popupsBlockedUrl, pList)) {
                popupsBlockedUrl = pList;
                changed = true;
            }
        }
    }

    /**
     * Same null rule as setProxyServer. The stored URL is used only when proxyMode is PAC.
     */
    public void setProxyPacUrl(String proxyPacUrl)
    {
        DebugLogger.logVerbose("AndroidForWork", "Chrome.setProxyPacUrl: " + proxyPacUrl);
        if (proxyPacUrl != null && !proxyPacUrl.equals(this.proxyPacUrl)) {
            this.proxyPacUrl = proxyPacUrl;
            changed = true;
        }
    }

    public void setPopupAllowedUrl(ArrayList<String> urlList)
    {
        DebugLogger.logVerbose("AndroidForWork", "Chrome.setPopupAllowedUrl: " + urlList);
        if (urlList != null) {
            String[] pList = urlList.toArray(new String[urlList.size()]);
            if (stringArraysDiffer(popupsAllowedUrl, pList)) {
                popupsAllowedUrl = pList;
                changed = true;
            }
        }
    }

    /**
     * The local variable shadows the field, so this. is needed to reach the stored setting.
     */
    public void setDefaultCookie(String value)
    {
        DebugLogger.logVerbose("AndroidForWork", "Chrome.setDefaultCookie: " + value);
        CookiePolicy defaultCookieSetting = CookiePolicy.fromString(value);
        if (defaultCookieSetting != this.defaultCookieSetting) {
            this.defaultCookieSetting = defaultCookieSetting;
            changed = true;
        }
    }

    /**
     * Same shadowing pattern as setDefaultCookie, using ContentSetting.fromString.
     */
    public void setDefaultImage(String value)
    {
        DebugLogger.logVerbose("AndroidForWork", "Chrome.setDefaultImage: " + value);
        ContentSetting defaultImageSetting = ContentSetting.fromString(value);
        if (defaultImageSetting != this.defaultImageSetting) {
            this.defaultImageSetting = defaultImageSetting;
            changed = true;
        }
    }

    public void setDefaultJavascript(String value)
    {
        DebugLogger.logVerbose("AndroidForWork", "Chrome.setDefaultJavascript: " + value);
        ContentSetting defaultJavascriptSetting = ContentSetting.fromString(value);
        if (defaultJavascriptSetting != this.defaultJavascriptSetting) {
            this.defaultJavascriptSetting = defaultJavascriptSetting;
            changed = true;
        }
    }

    public void setDefaultPopup(String value)
    {
        DebugLogger.logVerbose("AndroidForWork", "Chrome.setDefaultPopup: " + value);
        ContentSetting defaultPopupsSetting = ContentSetting.fromString(value);
        if (defaultPopupsSetting != this.defaultPopupsSetting) {
            this.defaultPopupsSetting = defaultPopupsSetting;
            changed = true;
        }
    }

    /**
     * Same parse, compare and flag pattern, using PermissionPolicy.fromString. The result reaches
     * the Bundle through putPolicyGeolocation.
     */
    public void setDefaultGeolocation(String value)
    {
        DebugLogger.logVerbose("AndroidForWork", "Chrome.setDefaultGeolocation: " + value);
        PermissionPolicy defaultGeolocationSetting = PermissionPolicy.fromString(value);
        if (defaultGeolocationSetting != this.defaultGeolocationSetting) {
            this.defaultGeolocationSetting = defaultGeolocationSetting;
            changed = true;
        }
    }

}
