/*
 * Wraps a device application-policy object and reaches each of its operations by name through
 * reflection on the runtime class of the shared policy field. Each public method looks up one
 * target method by name and parameter types, invokes it on the policy, and converts the raw
 * result: booleans through toString and Boolean.parseBoolean or a Boolean cast, sizes through
 * Long.parseLong, and arrays or lists by passing each element to the constructor of a matching
 * wrapper type. Every method catches Exception around the invocation and conversion, logs its
 * message, and returns a default of false, 0, null or an empty list. A single wrapper is kept in a
 * static field and built on the first getInstance call. The clear methods combine a list read with
 * per-entry removals, and the market toggles follow their reflective call with an enable or
 * disable of a fixed package.
 */
package com.Android.Afaria.knoxstandard;

import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.ReflectionUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

// Calls the device's application policy object through reflection; failures are logged and mapped to default results.
public class KnoxApplicationPolicy extends ReflectivePolicyBase
{
    /**
     * Shared wrapper, set by the first getInstance call and never reset anywhere in this class.
     */
    private static KnoxApplicationPolicy instance;
    /**
     * Integer constants 0 and 1, declared as instance fields rather than static ones, so they can
     * only be read through an instance.
     */
    public final int modeDisabled = 0;
    public final int modeEnabled = 1;

    /**
     * Private, so instances come only from getInstance. Passes the raw policy object and the
     * string "getApplicationPolicy" to the base class constructor; every method below reads the
     * policy back through this.policy.
     */
    private KnoxApplicationPolicy(Object policy)
    {
        super(policy, "getApplicationPolicy");
    }

    /**
     * Lazy singleton: the first call builds the wrapper from its argument, and every later call
     * returns that same wrapper and ignores its argument, so passing a different policy object
     * afterwards has no effect. Package-private, so only code in this package can obtain it.
     */
    static KnoxApplicationPolicy getInstance(Object policy)
    {
        if(instance == null)
        {
            instance = new KnoxApplicationPolicy(policy);
            return instance;
        }
        return instance;
    }

    /**
     * Pattern shared by most boolean methods: look up a one-String-parameter method, invoke it
     * with the argument, and parse the result's text. Boolean.parseBoolean yields true only for
     * "true" in any letter case, so a raw Boolean.TRUE gives true while "1" or "yes" give false.
     */
    public boolean addPermissionToBlackList(String name)
    {
        boolean result = false;

        // The lookup sits outside the try, so this catch block covers only the invocation and the
        // conversion that follow.
        Method method = ReflectionUtils.findMethod(this.policy.getClass(), "addAppPermissionToBlackList", new Class[] {String.class});
        try
        {
            Object rawValue = ReflectionUtils.invokeMethod(this.policy, method, name);
            // A null result throws NullPointerException here; the catch logs it and the method
            // returns the false it started with.
            String tempValue = rawValue.toString();

            result = Boolean.parseBoolean(tempValue);
        }
        catch (Exception e)
        {
            // getMessage can be null, in which case the logged text reads "Exception: null". The
            // caller cannot tell a logged failure from a refused request, because both return
            // false.
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
        return result;
    }

    /**
     * Same lookup, invoke and parse sequence as the permission variant, but for a signature
     * string.
     */
    public boolean addSignatureToBlackList(String name)
    {
        boolean result = false;

        Method method = ReflectionUtils.findMethod(this.policy.getClass(), "addAppSignatureToBlackList", new Class[] {String.class});
        try
        {
            Object rawValue = ReflectionUtils.invokeMethod(this.policy, method, name);
            String tempValue = rawValue.toString();

            result = Boolean.parseBoolean(tempValue);
        }
        catch (Exception e)
        {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
        return result;
    }

    /**
     * Adds one package name to the black list. It is not a counterpart of removeFromBlackList
     * inside clearBlackList, which only removes.
     */
    public boolean addToBlackList(String name)
    {
        boolean result = false;

        Method method = ReflectionUtils.findMethod(this.policy.getClass(), "addAppPackageNameToBlackList", new Class[] {String.class});
        try
        {
            Object rawValue = ReflectionUtils.invokeMethod(this.policy, method, name);
            String tempValue = rawValue.toString();

            result = Boolean.parseBoolean(tempValue);
        }
        catch (Exception e)
        {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
        return result;
    }

    /**
     * Adds one package name to the white list. A null or non-"true" result gives false.
     */
    public boolean addToWhiteList(String name)
    {
        boolean result = false;

        Method method = ReflectionUtils.findMethod(this.policy.getClass(), "addAppPackageNameToWhiteList", new Class[] {String.class});
        try
        {
            Object rawValue = ReflectionUtils.invokeMethod(this.policy, method, name);
            String tempValue = rawValue.toString();

            result = Boolean.parseBoolean(tempValue);
        }
        catch (Exception e)
        {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
        return result;
    }

    /**
     * Reads all black lists, then removes each listed package name with one call per entry and
     * logs each result. A failed removal does not stop the loop. Example: two infos with entries
     * {a, b} and {c} give three removal calls. The collection being walked is the local list built
     * by getBlackListPackages, so removals on the device do not change it during iteration.
     */
    public void clearBlackList()
    {
        List<AppControlInfo> appControlInfo = getBlackListPackages();
        // getBlackListPackages as shown always returns a list, which is empty when its read fails,
        // so a failed read makes this method do nothing.
        if(appControlInfo != null)
        {
            for(AppControlInfo lc : appControlInfo)
            {
                // Null wrappers and wrappers without entries are skipped rather than failing the
                // whole clear.
                if(lc == null)
                    continue;
                if(lc.entries == null)
                    continue;
                for(String id : lc.entries)
                {
                    boolean result = removeFromBlackList(id);
                    DebugLogger.logInfo("Samsung", "removeAppPackageNameFromBlackList: " + id + " result: " + result);
                }
            }
        }
    }

    /**
     * White-list mirror of clearBlackList: each entry of each non-null wrapper is passed to
     * removeFromWhiteList and the result is logged.
     */
    public void clearWhiteList()
    {
        List<AppControlInfo> appControlInfo = getWhiteListPackages();
        if(appControlInfo != null)
        {
            for(AppControlInfo lc : appControlInfo)
            {
                if(lc == null)
                    continue;
                if(lc.entries == null)
                    continue;
                for(String id : lc.entries)
                {
                    boolean result = removeFromWhiteList(id);
                    DebugLogger.logInfo("Samsung", "removeAppPackageNameFromWhiteList: " + id + " result: " + result);
                }
            }
        }
    }

    /**
     * The invocation's return value is discarded. Callers learn of a failure only through the log.
     */
    public void deleteManagedInfo(String pkg)
    {
        Method method = ReflectionUtils.findMethod(this.policy.getClass(), "deleteManagedAppInfo", new Class[] {String.class});
        try
        {
            ReflectionUtils.invokeMethod(this.policy, method, pkg);
        }
        catch (Exception e)
        {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
    }

    public void disableBrowser()
    {
        // Looked up with null parameter types and invoked with no arguments. Any result is
        // dropped.
        Method method = ReflectionUtils.findMethod(this.policy.getClass(), "disableAndroidBrowser", null);
        try
        {
            ReflectionUtils.invokeMethod(this.policy, method);
        }
        catch (Exception e)
        {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
    }

    /**
     * Per-package variant. The package string is passed through unchecked, and the result is
     * dropped.
     */
    public void disableInstallation(String pkg)
    {
        Method method = ReflectionUtils.findMethod(this.policy.getClass(), "setApplicationInstallationDisabled", new Class[] {String.class});
        try
        {
            ReflectionUtils.invokeMethod(this.policy, method, pkg);
        }
        catch (Exception e)
        {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
    }

    /**
     * Two steps: the reflective market call, then disabling a fixed package through
     * setAppDisabled.
     */
    public void disableMarket()
    {
        Method method = ReflectionUtils.findMethod(this.policy.getClass(), "disableAndroidMarket", null);
        try
        {
            ReflectionUtils.invokeMethod(this.policy, method);
        }
        catch (Exception e)
        {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
        // Runs after the try/catch, so it still happens when the first call threw. Its boolean
        // result is discarded.
        setAppDisabled("com.android.vending");
    }

    /**
     * No-argument toggle. Failures are logged and nothing is returned.
     */
    public void disableVoiceDialer()
    {
        Method method = ReflectionUtils.findMethod(this.policy.getClass(), "disableVoiceDialer", null);
        try
        {
            ReflectionUtils.invokeMethod(this.policy, method);
        }
        catch (Exception e)
        {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
    }

    public void disableYouTube()
    {
        Method method = ReflectionUtils.findMethod(this.policy.getClass(), "disableYouTube", null);
        try
        {
            ReflectionUtils.invokeMethod(this.policy, method);
        }
        catch (Exception e)
        {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
    }

    /**
     * Counterpart of disableBrowser, with the same null parameter types and the same dropped
     * result.
     */
    public void enableBrowser()
    {
        Method method = ReflectionUtils.findMethod(this.policy.getClass(), "enableAndroidBrowser", null);
        try
        {
            ReflectionUtils.invokeMethod(this.policy, method);
        }
        catch (Exception e)
        {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
    }

    /**
     * Counterpart of disableInstallation for the same package string.
     */
    public void enableInstallation(String pkg)
    {
        Method method = ReflectionUtils.findMethod(this.policy.getClass(), "setApplicationInstallationEnabled", new Class[] {String.class});
        try
        {
            ReflectionUtils.invokeMethod(this.policy, method, pkg);
        }
        catch (Exception e)
        {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
    }

    /**
     * Mirror of disableMarket: the reflective enable call, then re-enabling the same fixed
     * package.
     */
    public void enableMarket()
    {
        Method method = ReflectionUtils.findMethod(this.policy.getClass(), "enableAndroidMarket", null);
        try
        {
            ReflectionUtils.invokeMethod(this.policy, method);
        }
        catch (Exception e)
        {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
        // Runs regardless of whether the first call failed. Its result is discarded.
        setAppEnabled("com.android.vending");
    }

    public void enableVoiceDialer()
    {
        Method method = ReflectionUtils.findMethod(this.policy.getClass(), "enableVoiceDialer", null);
        try
        {
            ReflectionUtils.invokeMethod(this.policy, method);
        }
        catch (Exception e)
        {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
    }

    public void enableYouTube()
    {
        Method method = ReflectionUtils.findMethod(this.policy.getClass(), "enableYouTube", null);
        try
        {
            ReflectionUtils.invokeMethod(this.policy, method);
        }
        catch (Exception e)
        {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
    }

    /**
     * Returns null when the raw result is null or when the call or cast fails before the array is
     * allocated. The Object[] cast accepts any reference array, and each element is wrapped in
     * order. If a wrapper constructor throws at index 2 of 5, the array has already been assigned,
     * so it is returned with slots 2 to 4 left null.
     */
    public ManagedAppInfo[] getManagedStatus(String pkg)
    {
        ManagedAppInfo[] remotePermissions = null;
        Method method = ReflectionUtils.findMethod(this.policy.getClass(), "getManagedApplicationStatus", new Class[] {String.class});
        try {
            Object rawValue = ReflectionUtils.invokeMethod(this.policy, method, pkg);
            if(rawValue != null)
            {
                Object[] value = (Object[])rawValue;
                remotePermissions = new ManagedAppInfo[value.length];
                for(int i = 0; i < value.length; i++)
                {
                    ManagedAppInfo temp = new ManagedAppInfo(value[i]);
                    remotePermissions[i] = temp;
                }
            }
        } catch (Exception e) {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
        return remotePermissions;
    }

    /**
     * Direct String[] cast: a null result passes the cast and is returned as null, and a result of
     * another type throws ClassCastException, which also returns null. A null return therefore
     * covers both cases.
     */
    public String[] getPermissionBlackList()
    {
        String[] remotePermissions = null;
        Method method = ReflectionUtils.findMethod(this.policy.getClass(), "getAppPermissionsBlackList", null);
        try {
            remotePermissions = (String[])ReflectionUtils.invokeMethod(this.policy, method);
        } catch (Exception e) {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
        return remotePermissions;
    }

    /**
     * Same null-on-failure contract as getPermissionBlackList.
     */
    public String[] getSignatureBlackList()
    {
        String[] remotePermissions = null;
        Method method = ReflectionUtils.findMethod(this.policy.getClass(), "getAppSignaturesBlackList", null);
        try {
            remotePermissions = (String[])ReflectionUtils.invokeMethod(this.policy, method);
        } catch (Exception e) {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
        return remotePermissions;
    }

    /**
     * Size methods convert the raw value through its text. Example: a Long 2048 becomes "2048" and
     * then 2048. A null result or text that is not a plain decimal integer throws, and the method
     * returns 0, so 0 also stands for failure.
     */
    public long getCodeSize(String pkg)
    {
        long result = 0;
        Method method = ReflectionUtils.findMethod(this.policy.getClass(), "getApplicationCodeSize", new Class[] {String.class});
        try {
            Object rawValue = ReflectionUtils.invokeMethod(this.policy, method, pkg);
            String tempValue = rawValue.toString();

            result = Long.parseLong(tempValue);
        } catch (Exception e) {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
        return result;
    }

    /**
     * Same text-to-long conversion and 0 default as getCodeSize.
     */
    public long getDataSize(String pkg)
    {
        long result = 0;
        Method method = ReflectionUtils.findMethod(this.policy.getClass(), "getApplicationDataSize", new Class[] {String.class});
        try {
            Object rawValue = ReflectionUtils.invokeMethod(this.policy, method, pkg);
            String tempValue = rawValue.toString();

            result = Long.parseLong(tempValue);
        } catch (Exception e) {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
        return result;
    }

    /**
     * Never returns null. The cast to List is unchecked and only verifies that the result is a
     * List. Elements are wrapped in their original order. If wrapping fails partway, the list
     * keeps the elements already added. A null result gives an empty list.
     */
    public List<AppControlInfo> getBlackListPackages()
    {
        Method method = ReflectionUtils.findMethod(this.policy.getClass(), "getAppPackageNamesAllBlackLists", null);
        List<AppControlInfo> remote = new ArrayList<AppControlInfo>();
        try
        {
            Object rawValue = ReflectionUtils.invokeMethod(this.policy, method);
            if(rawValue != null)
            {
                List<Object> value = (List<Object>)rawValue;
                for(int i = 0; i < value.size(); i++)
                {
                    AppControlInfo temp = new AppControlInfo(value.get(i));
                    remote.add(temp);
                }
            }
        }
        catch (Exception e)
        {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
        return remote;
    }

    /**
     * White-list counterpart, with the same never-null and partial-on-failure behaviour.
     */
    public List<AppControlInfo> getWhiteListPackages()
    {
        Method method = ReflectionUtils.findMethod(this.policy.getClass(), "getAppPackageNamesAllWhiteLists", null);
        List<AppControlInfo> remote = new ArrayList<AppControlInfo>();
        try
        {
            Object rawValue = ReflectionUtils.invokeMethod(this.policy, method);
            if(rawValue != null)
            {
                List<Object> value = (List<Object>)rawValue;
                for(int i = 0; i < value.size(); i++)
                {
                    AppControlInfo temp = new AppControlInfo(value.get(i));
                    remote.add(temp);
                }
            }
        }
        catch (Exception e)
        {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
        return remote;
    }

    /**
     * Same list conversion, wrapping each element as NetworkStats. An empty list can mean either
     * no data or a failed call.
     */
    public List<NetworkStats> getNetworkStats()
    {
        Method method = ReflectionUtils.findMethod(this.policy.getClass(), "getApplicationNetworkStats", null);
        List<NetworkStats> remote = new ArrayList<NetworkStats>();
        try
        {
            Object rawValue = ReflectionUtils.invokeMethod(this.policy, method);
            if(rawValue != null)
            {
                List<Object> value = (List<Object>)rawValue;
                for(int i = 0; i < value.size(); i++)
                {
                    NetworkStats temp = new NetworkStats(value.get(i));
                    remote.add(temp);
                }
            }
        }
        catch (Exception e)
        {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
        return remote;
    }

    /**
     * Same text-to-long conversion and 0 default as getCodeSize.
     */
    public long getCacheSize(String pkg)
    {
        long result = 0;
        Method method = ReflectionUtils.findMethod(this.policy.getClass(), "getApplicationCacheSize", new Class[] {String.class});
        try {
            Object rawValue = ReflectionUtils.invokeMethod(this.policy, method, pkg);
            String tempValue = rawValue.toString();

            result = Long.parseLong(tempValue);
        } catch (Exception e) {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
        return result;
    }

    /**
     * Returns the policy's String[] unchanged, or null after a failed call or a non-String[]
     * result.
     */
    public String[] getInstalledAppIds()
    {
        String[] remoteApps = null;
        Method method = ReflectionUtils.findMethod(this.policy.getClass(), "getInstalledApplicationsIDList", null);
        try {
            remoteApps = (String[])ReflectionUtils.invokeMethod(this.policy, method);
        } catch (Exception e) {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
        return remoteApps;
    }

    /**
     * Same text-to-long conversion and 0 default as the other size methods.
     */
    public long getTotalSize(String pkg)
    {
        long result = 0;
        Method method = ReflectionUtils.findMethod(this.policy.getClass(), "getApplicationTotalSize", new Class[] {String.class});
        try
        {
            Object rawValue = ReflectionUtils.invokeMethod(this.policy, method, pkg);
            String tempValue = rawValue.toString();

            result = Long.parseLong(tempValue);
        }
        catch (Exception e)
        {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
        return result;
    }

    /**
     * The lookup requests primitive int and boolean parameter types, and the two arguments are
     * boxed when passed to invokeMethod. limit is not checked here, so the list size depends only
     * on what the policy returns.
     */
    public List<AppInfo> getTopCpuUsageApps(int limit, boolean ascending)
    {
        Method method = ReflectionUtils.findMethod(this.policy.getClass(), "getMostCpuUsageApps", new Class[] {int.class, boolean.class});
        List<AppInfo> remote = new ArrayList<AppInfo>();
        try
        {
            Object rawValue = ReflectionUtils.invokeMethod(this.policy, method, limit, ascending);
            if(rawValue != null)
            {
                List<Object> value = (List<Object>)rawValue;
                for(int i = 0; i < value.size(); i++)
                {
                    AppInfo temp = new AppInfo(value.get(i));
                    remote.add(temp);
                }
            }
        }
        catch (Exception e)
        {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
        return remote;
    }

    /**
     * Takes only a limit; the lookup requests a single primitive int parameter. Same list
     * conversion as getTopCpuUsageApps.
     */
    public List<AppInfo> getTopDataUsageApps(int limit)
    {
        Method method = ReflectionUtils.findMethod(this.policy.getClass(), "getMostDataUsageApps", new Class[] {int.class});
        List<AppInfo> remote = new ArrayList<AppInfo>();
        try
        {
            Object rawValue = ReflectionUtils.invokeMethod(this.policy, method, limit);
            if(rawValue != null)
            {
                List<Object> value = (List<Object>)rawValue;
                for(int i = 0; i < value.size(); i++)
                {
                    AppInfo temp = new AppInfo(value.get(i));
                    remote.add(temp);
                }
            }
        }
        catch (Exception e)
        {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
        return remote;
    }

    /**
     * Same signature shape and list conversion as getTopCpuUsageApps, wrapping each element as
     * AppInfo.
     */
    public List<AppInfo> getTopMemoryUsageApps(int limit, boolean ascending)
    {
        Method method = ReflectionUtils.findMethod(this.policy.getClass(), "getMostMemoryUsageApps", new Class[] {int.class, boolean.class});
        List<AppInfo> remote = new ArrayList<AppInfo>();
        try
        {
            Object rawValue = ReflectionUtils.invokeMethod(this.policy, method, limit, ascending);
            if(rawValue != null)
            {
                List<Object> value = (List<Object>)rawValue;
                for(int i = 0; i < value.size(); i++)
                {
                    AppInfo temp = new AppInfo(value.get(i));
                    remote.add(temp);
                }
            }
        }
        catch (Exception e)
        {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
        return remote;
    }

    /**
     * Casts the result straight to Boolean instead of parsing text. A Boolean works, null throws
     * on booleanValue, and any other type throws ClassCastException; both failures return false.
     */
    public boolean installApp(String pkg, boolean force)
    {
        boolean result = false;
        Method method = ReflectionUtils.findMethod(this.policy.getClass(), "installApplication", new Class[] {String.class, boolean.class});
        try
        {
            Object rawValue = ReflectionUtils.invokeMethod(this.policy, method, pkg, force);
            Boolean value = (Boolean)rawValue;
            result = value.booleanValue();
        }
        catch (Exception e)
        {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
        return result;
    }

    /**
     * Checks for null before converting, so a null result returns false without logging, unlike
     * the add and remove methods.
     */
    public boolean isInstalled(String pkg)
    {
        boolean result = false;
        Method method = ReflectionUtils.findMethod(this.policy.getClass(), "isApplicationInstalled", new Class[] {String.class});
        try
        {
            Object rawValue = ReflectionUtils.invokeMethod(this.policy, method, pkg);
            if(rawValue != null)
            {
                String tempValue = rawValue.toString();

                result = Boolean.parseBoolean(tempValue);
            }
        }
        catch (Exception e)
        {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
        return result;
    }

    /**
     * Same null-guarded conversion as isInstalled.
     */
    public boolean isRunning(String pkg)
    {
        boolean result = false;
        Method method = ReflectionUtils.findMethod(this.policy.getClass(), "isApplicationRunning", new Class[] {String.class});
        try
        {
            Object rawValue = ReflectionUtils.invokeMethod(this.policy, method, pkg);
            if(rawValue != null)
            {
                String tempValue = rawValue.toString();

                result = Boolean.parseBoolean(tempValue);
            }
        }
        catch (Exception e)
        {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
        return result;
    }

    /**
     * Called by clearBlackList once per listed entry, and its result is what that method logs.
     */
    public boolean removeFromBlackList(String name)
    {
        boolean result = false;
        Method method = ReflectionUtils.findMethod(this.policy.getClass(), "removeAppPackageNameFromBlackList", new Class[] {String.class});
        try
        {
            Object rawValue = ReflectionUtils.invokeMethod(this.policy, method, name);
            String tempValue = rawValue.toString();

            result = Boolean.parseBoolean(tempValue);
        }
        catch (Exception e)
        {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
        return result;
    }

    /**
     * Called by clearWhiteList once per listed entry.
     */
    public boolean removeFromWhiteList(String name)
    {
        boolean result = false;
        Method method = ReflectionUtils.findMethod(this.policy.getClass(), "removeAppPackageNameFromWhiteList", new Class[] {String.class});
        try
        {
            Object rawValue = ReflectionUtils.invokeMethod(this.policy, method, name);
            String tempValue = rawValue.toString();

            result = Boolean.parseBoolean(tempValue);
        }
        catch (Exception e)
        {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
        return result;
    }

    /**
     * Removal counterpart of addPermissionToBlackList, with the same parse rule.
     */
    public boolean removePermissionFromBlackList(String name)
    {
        boolean result = false;

        Method method = ReflectionUtils.findMethod(this.policy.getClass(), "removeAppPermissionFromBlackList", new Class[] {String.class});
        try
        {
            Object rawValue = ReflectionUtils.invokeMethod(this.policy, method, name);
            String tempValue = rawValue.toString();

            result = Boolean.parseBoolean(tempValue);
        }
        catch (Exception e)
        {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
        return result;
    }

    /**
     * Removal counterpart of addSignatureToBlackList.
     */
    public boolean removeSignatureFromBlackList(String name)
    {
        boolean result = false;

        Method method = ReflectionUtils.findMethod(this.policy.getClass(), "removeAppSignatureFromBlackList", new Class[] {String.class});
        try
        {
            Object rawValue = ReflectionUtils.invokeMethod(this.policy, method, name);
            String tempValue = rawValue.toString();

            result = Boolean.parseBoolean(tempValue);
        }
        catch (Exception e)
        {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
        return result;
    }

    /**
     * Also invoked by disableMarket with a fixed package, in which case its result is ignored.
     */
    public boolean setAppDisabled(String pkg)
    {
        boolean result = false;
        Method method = ReflectionUtils.findMethod(this.policy.getClass(), "setDisableApplication", new Class[] {String.class});
        try
        {
            Object rawValue = ReflectionUtils.invokeMethod(this.policy, method, pkg);
            String tempValue = rawValue.toString();

            result = Boolean.parseBoolean(tempValue);
        }
        catch (Exception e)
        {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
        return result;
    }

    /**
     * Also invoked by enableMarket with the same fixed package.
     */
    public boolean setAppEnabled(String pkg)
    {
        boolean result = false;
        Method method = ReflectionUtils.findMethod(this.policy.getClass(), "setEnableApplication", new Class[] {String.class});
        try
        {
            Object rawValue = ReflectionUtils.invokeMethod(this.policy, method, pkg);
            String tempValue = rawValue.toString();

            result = Boolean.parseBoolean(tempValue);
        }
        catch (Exception e)
        {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
        return result;
    }

    /**
     * Passes the package and flag to the policy, and the result is dropped.
     */
    public void setAppState(String pkg, boolean enabled)
    {
        Method method = ReflectionUtils.findMethod(this.policy.getClass(), "setApplicationState", new Class[] {String.class, boolean.class});
        try
        {
            ReflectionUtils.invokeMethod(this.policy, method, pkg, enabled);
        }
        catch (Exception e)
        {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
    }

    /**
     * mode is passed through unchecked, and the lookup requests a primitive int parameter.
     */
    public boolean setInstallationMode(int mode)
    {
        boolean result = false;
        Method method = ReflectionUtils.findMethod(this.policy.getClass(), "setApplicationInstallationMode", new Class[] {int.class});
        try
        {
            Object rawValue = ReflectionUtils.invokeMethod(this.policy, method, mode);
            String tempValue = rawValue.toString();

            result = Boolean.parseBoolean(tempValue);
        }
        catch (Exception e)
        {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
        return result;
    }

    /**
     * Passes the whole array and the flag. It returns the policy's String[] as is, or null on
     * failure or on a non-String[] result.
     */
    public String[] setStateList(String[] pakageList, boolean mode)
    {
        String[] remotePermissions = null;
        Method method = ReflectionUtils.findMethod(this.policy.getClass(), "setApplicationStateList", new Class[] {String[].class, boolean.class});
        try {
            remotePermissions = (String[])ReflectionUtils.invokeMethod(this.policy, method, pakageList, mode);
        } catch (Exception e) {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
        return remotePermissions;
    }

    /**
     * Result dropped; only exceptions are reported, through the log.
     */
    public void setUninstallDisabled(String pkg, boolean disabled)
    {
        Method method = ReflectionUtils.findMethod(this.policy.getClass(), "setApplicationUninstallationDisabled", new Class[] {String.class, boolean.class});
        try
        {
            ReflectionUtils.invokeMethod(this.policy, method, pkg, disabled);
        }
        catch (Exception e)
        {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
    }

    /**
     * Same text-parse conversion as the list add methods.
     */
    public boolean setManagedApp(String pkg)
    {
        boolean result = false;
        Method method = ReflectionUtils.findMethod(this.policy.getClass(), "setAsManagedApp", new Class[] {String.class});
        try
        {
            Object rawValue = ReflectionUtils.invokeMethod(this.policy, method, pkg);
            String tempValue = rawValue.toString();

            result = Boolean.parseBoolean(tempValue);
        }
        catch (Exception e)
        {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
        return result;
    }

    /**
     * Same conversion; a null result returns false after logging.
     */
    public boolean stopApp(String pkg)
    {
        boolean result = false;
        Method method = ReflectionUtils.findMethod(this.policy.getClass(), "stopApp", new Class[] {String.class});
        try
        {
            Object rawValue = ReflectionUtils.invokeMethod(this.policy, method, pkg);
            String tempValue = rawValue.toString();

            result = Boolean.parseBoolean(tempValue);
        }
        catch (Exception e)
        {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
        return result;
    }

    /**
     * Same Boolean-cast conversion as installApp, so a non-Boolean result returns false.
     */
    public boolean uninstallApp(String pkg, boolean force)
    {
        boolean result = false;
        Method method = ReflectionUtils.findMethod(this.policy.getClass(), "uninstallApplication", new Class[] {String.class, boolean.class});
        try
        {
            Object rawValue = ReflectionUtils.invokeMethod(this.policy, method, pkg, force);
            Boolean value = (Boolean)rawValue;
            result = value.booleanValue();
        }
        catch (Exception e)
        {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
        return result;
    }

    /**
     * Text-parse conversion, where only "true" in any case gives true.
     */
    public boolean updateApp(String pkg)
    {
        boolean result = false;
        Method method = ReflectionUtils.findMethod(this.policy.getClass(), "updateApplication", new Class[] {String.class});
        try
        {
            Object rawValue = ReflectionUtils.invokeMethod(this.policy, method, pkg);
            String tempValue = rawValue.toString();

            result = Boolean.parseBoolean(tempValue);
        }
        catch (Exception e)
        {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
        return result;
    }

    /**
     * Text-parse conversion, where a failure and a refusal both return false.
     */
    public boolean wipeData(String pkg)
    {
        boolean result = false;
        Method method = ReflectionUtils.findMethod(this.policy.getClass(), "wipeApplicationData", new Class[] {String.class});
        try
        {
            Object rawValue = ReflectionUtils.invokeMethod(this.policy, method, pkg);
            String tempValue = rawValue.toString();

            result = Boolean.parseBoolean(tempValue);
        }
        catch (Exception e)
        {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
        return result;
    }

    /**
     * The byte array is passed as one argument, and the lookup requests a byte[] parameter type
     * after the String.
     */
    public boolean changeIcon(String pkg, byte[] imageBytes)
    {
        boolean result = false;
        Method method = ReflectionUtils.findMethod(this.policy.getClass(), "changeApplicationIcon", new Class[] {String.class, byte[].class});
        try
        {
            Object rawValue = ReflectionUtils.invokeMethod(this.policy, method, pkg, imageBytes);
            String tempValue = rawValue.toString();

            result = Boolean.parseBoolean(tempValue);
        }
        catch (Exception e)
        {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
        return result;
    }
}
