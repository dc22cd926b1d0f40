/*
 * Holds an instance of android.app.enterprise.WifiAdminProfile created through reflection, so that
 * class is needed only at run time. The constructor loads the class through
 * loadWifiAdminProfileClass and calls its public no-argument constructor. Any failure is logged
 * and leaves the instance null. setSsid and setSecurity write the ssid and security fields through
 * ReflectionUtils, getSsid reads ssid back, and getAdminProfile hands the raw object to callers.
 */
package com.Android.Afaria.knoxstandard;

import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.ReflectionUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

public class WifiAdminProfileWrapper
{
    /**
     * Stays null when the class is absent or construction failed, so users of getAdminProfile must
     * allow for null.
     */
    private Object adminProfile = null;

    public Object getAdminProfile()
    {
        return adminProfile;
    }

    public WifiAdminProfileWrapper()
    {
        try
        {
            Class<?> clazz = loadWifiAdminProfileClass();
            // A missing class gives null here, and the profile stays null without an exception
            // being thrown.
            if (clazz != null) adminProfile = clazz.getConstructor().newInstance();
        }
        catch (SecurityException e)
        {
            DebugLogger.logError("Samsung", "SecurityException: " + e.getMessage());
        }
        catch (NoSuchMethodException e)
        {
            DebugLogger.logError("Samsung", "NoSuchMethodException: " + e.getMessage());
        }
        catch (IllegalArgumentException e)
        {
            DebugLogger.logError("Samsung", "IllegalArgumentException: " + e.getMessage());
        }
        catch (InstantiationException e)
        {
            DebugLogger.logError("Samsung", "InstantiationException: " + e.getMessage());
        }
        catch (IllegalAccessException e)
        {
            DebugLogger.logError("Samsung", "IllegalAccessException: " + e.getMessage());
        }
        catch (InvocationTargetException e)
        {
            DebugLogger.logError("Samsung", "InvocationTargetException: " + e.getMessage());
        }
    }

    /**
     * Looks the class up by name on each call, logging and returning null when it cannot be
     * loaded.
     */
    public static Class<?> loadWifiAdminProfileClass()
    {
        Class<?> clazz = null;
        try
        {
            clazz = Class.forName("android.app.enterprise.WifiAdminProfile");
        }
        catch (ClassNotFoundException e)
        {
            DebugLogger.logError("Samsung", "ClassNotFoundException: " + e.getMessage());
        }
        catch (NullPointerException e)
        {
            DebugLogger.logError("Samsung", "NullPointerException: " + e.getMessage());
        }
        catch (SecurityException e)
        {
            DebugLogger.logError("Samsung", "SecurityException: " + e.getMessage());
        }
        return clazz;
    }

    public void setSsid(String profileSsid)
    {
        ReflectionUtils.setFieldValue(adminProfile, "ssid", profileSsid);
    }

    public String getSsid()
    {
        // The class and field are looked up again on every call. Any failure while reading is
        // logged, and null is returned.
        Class<?> cls = loadWifiAdminProfileClass();
        Field fld = ReflectionUtils.findField(cls, "ssid");
        String ssid = null;
        try
        {
            ssid = (String) ReflectionUtils.getFieldValue(adminProfile, fld);
        }
        catch (Exception e)
        {
            DebugLogger.logError("Samsung", "SamsungWifiAdminProfile IOException: " + e.getMessage());
        }
        return ssid;
    }

    public void setSecurity(String profileSecurity)
    {
        ReflectionUtils.setFieldValue(adminProfile, "security", profileSecurity);
    }
}
