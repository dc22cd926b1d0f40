/*
 * Reaches Samsung Knox's EnterpriseDeviceManager entirely through reflection. The constructor
 * tries to build that manager from the application context; on any reflective failure it logs the
 * error and leaves enterpriseManager null, and isAvailable and isSupported report exactly that
 * state. Each action method looks up the platform method by name and exact parameter types with
 * ReflectionHelper.findMethod, invokes it with ReflectionHelper.invokeMethod, and logs the checked
 * exceptions instead of rethrowing them. The policy getters pass the same manager to each policy
 * wrapper's getInstance factory.
 */
package com.Android.Afaria.knoxstandard;

import android.content.ComponentName;
import android.content.Context;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.DisableKeyguardFeaturesMissingException;
import com.Android.Afaria.tools.ReflectionHelper;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class KnoxPolicyManager
{

	/**
	 * Assigned only in the constructor, so it stays null for the whole life of an instance whose
	 * construction failed. Every action method calls getClass() on it and therefore throws
	 * NullPointerException unless isAvailable() is true.
	 */
	private Object enterpriseManager = null;

	// Create an instance of the Knox EnterpriseDeviceManager
	public KnoxPolicyManager()
	{
		Context context = AfariaMain.getAppContext();
		try
		{
			// Looking the class up by name keeps Knox out of compile-time linkage; on a device
			// without this class, ClassNotFoundException is what follows.
			Class<?> appClass = Class.forName("com.samsung.android.knox.EnterpriseDeviceManager");

			Constructor<?> c;
			// Selects the public constructor that takes a single Context, and passes it the
			// application context obtained above.
			c = appClass.getConstructor(new Class[]{Context.class});
			this.enterpriseManager = c.newInstance(new Object[]{context});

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

	// Remove the given active device admin
	public void removeActiveAdmin(ComponentName comp)
	{
		// The lookup key is the method name plus its exact parameter types, here a single
		// ComponentName.
		Method setMethod = ReflectionHelper.findMethod(this.enterpriseManager.getClass(), "removeActiveAdmin", new Class<?>[]{ComponentName.class});
		try
		{
			ReflectionHelper.invokeMethod(this.enterpriseManager, setMethod, comp);
		}
		catch (IOException e)
		{
			DebugLogger.logError("Samsung", "KnoxStandardDevicePolicyManager IOException: " + e.getMessage());
		}
		catch (DisableKeyguardFeaturesMissingException e)
		{
			DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
		}
	}

	@Deprecated
	public void setMinPasswordComplexChars(ComponentName admin, int comp)
	{
		Method setMethod = ReflectionHelper.findMethod(this.enterpriseManager.getClass(), "setMinPasswordComplexChars", new Class<?>[]{ComponentName.class, int.class});
		try
		{
			ReflectionHelper.invokeMethod(this.enterpriseManager, setMethod, admin, comp);
		}
		catch (IOException e)
		{
			// In this deprecated method and the two others, an IOException only prints a stack
			// trace and is not passed to DebugLogger.
			e.printStackTrace();
		}
		catch (DisableKeyguardFeaturesMissingException e)
		{
			DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
		}
	}

	@Deprecated
	public void reboot(String comp)
	{
		Method setMethod = ReflectionHelper.findMethod(this.enterpriseManager.getClass(), "reboot", new Class<?>[]{String.class});
		try
		{
			ReflectionHelper.invokeMethod(this.enterpriseManager, setMethod, comp);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (DisableKeyguardFeaturesMissingException e)
		{
			DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
		}
	}

	/**
	 * True exactly when the constructor created the manager; creation is never retried.
	 */
	public boolean isAvailable()
	{
		boolean result = false;
		if (this.enterpriseManager != null) result = true;
		return result;
	}

	public boolean isSupported()
	{
		return isAvailable();
	}

	/**
	 * Boolean.parseBoolean returns true only for the text "true" in any letter case, so any other
	 * reply maps to false, and so does a caught exception.
	 */
	public boolean setAdminRemovable(boolean comp)
	{
		Method method = ReflectionHelper.findMethod(this.enterpriseManager.getClass(), "setAdminRemovable", new Class<?>[]{boolean.class});
		try
		{
			Object result = ReflectionHelper.invokeMethod(this.enterpriseManager, method, comp);
			return Boolean.parseBoolean(result.toString());
		}
		catch (IOException e)
		{
			DebugLogger.logError("Samsung", "KnoxStandardDevicePolicyManager IOException: " + e.getMessage());
		}
		catch (DisableKeyguardFeaturesMissingException e)
		{
			DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
		}
		return false;
	}

	public boolean setAdminRemovableWithMessage(boolean comp, String msg)
	{
		// Looks up the same platform name, setAdminRemovable, but with a trailing String
		// parameter, so it selects a different overload from setAdminRemovable above.
		Method method = ReflectionHelper.findMethod(this.enterpriseManager.getClass(), "setAdminRemovable", new Class<?>[]{boolean.class, String.class});
		try
		{
			Object result = ReflectionHelper.invokeMethod(this.enterpriseManager, method, comp, msg);
			// Parse the result and return it
			return Boolean.parseBoolean(result.toString());
		}
		catch (IOException e)
		{
			DebugLogger.logError("Samsung", "KnoxStandardDevicePolicyManager IOException: " + e.getMessage());
		}
		catch (DisableKeyguardFeaturesMissingException e)
		{
			DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
		}
		return false;
	}

	@Deprecated
	public void setPasswordHistory(ComponentName admin, int comp)
	{
		Method setMethod = ReflectionHelper.findMethod(this.enterpriseManager.getClass(), "setPasswordHistory", new Class<?>[]{ComponentName.class, int.class});
		try
		{
			ReflectionHelper.invokeMethod(this.enterpriseManager, setMethod, admin, comp);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (DisableKeyguardFeaturesMissingException e)
		{
			DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
		}
	}

	public boolean getAdminRemovable()
	{
		Method method = ReflectionHelper.findMethod(this.enterpriseManager.getClass(), "getAdminRemovable", (Class<?>[]) null);
		try
		{
			Object result = ReflectionHelper.invokeMethod(this.enterpriseManager, method);
			if (result != null)
			{
				// Parse the result and return it
				return Boolean.parseBoolean(result.toString());
			}
		}
		catch (IOException e)
		{
			DebugLogger.logError("Samsung", "KnoxStandardDevicePolicyManager IOException: " + e.getMessage());
		}
		catch (DisableKeyguardFeaturesMissingException e)
		{
			DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
		}
		// A null reply or a caught exception falls through to true, so callers see the admin as
		// removable whenever the answer is unknown.
		return true;
	}

	/**
	 * Maps the platform's version constant to an ordinal of its own: a missing method gives 1,
	 * "ENTERPRISE_SDK_VERSION_2" 2, "..._2_1" 3, "..._2_2" 4 and "..._3" 5. Any other non-null
	 * reply gives 6, and a null reply or a caught exception gives 0. Example: a reply whose text
	 * is "ENTERPRISE_SDK_VERSION_2_2" returns 4.
	 */
	public int getEnterpriseSdkVersion()
	{
		Method method = ReflectionHelper.findMethod(this.enterpriseManager.getClass(), "getEnterpriseSdkVer", (Class<?>[]) null);
		if (method == null)
		{
			return 1;    // SDK version 1 does not have a getEnterpriseSdkVer method.
		}

		try
		{
			Object result = ReflectionHelper.invokeMethod(this.enterpriseManager, method);
			// The match uses the reply's toString and ignores case, so an enum constant and a
			// String with the same text map to the same number.
			if (result != null)
			{
				// Parse the result and return it
				if (result.toString().equalsIgnoreCase("ENTERPRISE_SDK_VERSION_2")) return 2;
				else if (result.toString().equalsIgnoreCase("ENTERPRISE_SDK_VERSION_2_1")) return 3;
				else if (result.toString().equalsIgnoreCase("ENTERPRISE_SDK_VERSION_2_2")) return 4;
				else if (result.toString().equalsIgnoreCase("ENTERPRISE_SDK_VERSION_3")) return 5;
				else return 6;
			}
		}
		catch (IOException e)
		{
			DebugLogger.logError("Samsung", "KnoxStandardDevicePolicyManager IOException: " + e.getMessage());
		}
		catch (DisableKeyguardFeaturesMissingException e)
		{
			DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
		}
		return 0;
	}

	/**
	 * Returns the same ordinal, including 0 on failure and 6 for any reply not in the list.
	 */
	public int getApiVersion()
	{
		return getEnterpriseSdkVersion();
	}

	// *** Policy Wrapper "Getters"

	public KnoxApplicationPolicy getApplicationPolicy()
	{
		// Each wrapper getter passes the same manager object, null included when Knox is
		// unavailable.
		return KnoxApplicationPolicy.getInstance(this.enterpriseManager);
	}

	public BluetoothPolicy getBluetoothPolicy()
	{
		return BluetoothPolicy.getInstance(this.enterpriseManager);
	}

	public BrowserPolicy2 getBrowserPolicy()
	{
		return BrowserPolicy2.getInstance(this.enterpriseManager);
	}

	public ExchangeAccountPolicy2 getExchangeAccountPolicy()
	{
		return ExchangeAccountPolicy2.getInstance(this.enterpriseManager);
	}

	public SamsungRoamingPolicy getRoamingPolicy()
	{
		return SamsungRoamingPolicy.getInstance(this.enterpriseManager);
	}

	public MiscPolicyAccess getMiscPolicy()
	{
		return MiscPolicyAccess.getInstance(this.enterpriseManager);
	}

	public SamsungDeviceInventory getDeviceInventory()
	{
		return SamsungDeviceInventory.getInstance(this.enterpriseManager);
	}

	public PasswordPolicy getPasswordPolicy()
	{
		return PasswordPolicy.getInstance(this.enterpriseManager);
	}

	public KnoxRestrictionPolicy getRestrictionPolicy()
	{
		return KnoxRestrictionPolicy.getInstance(this.enterpriseManager);
	}

	public PhoneRestrictionPolicy getPhoneRestrictionPolicy()
	{
		return PhoneRestrictionPolicy.getInstance(this.enterpriseManager);
	}

	public SamsungSecurityPolicy getSecurityPolicy()
	{
		return SamsungSecurityPolicy.getInstance(this.enterpriseManager);
	}

	public ApnSettingsPolicy getApnSettingsPolicy()
	{
		return ApnSettingsPolicy.getInstance(this.enterpriseManager);
	}

	public EmailAccountPolicy2 getEmailAccountPolicy()
	{
		return EmailAccountPolicy2.getInstance(this.enterpriseManager);
	}


	public SamsungVpnPolicy getVpnPolicy()
	{
		return SamsungVpnPolicy.getInstance(this.enterpriseManager);
	}

	public SamsungWifiPolicy getWifiPolicy()
	{
		return SamsungWifiPolicy.getInstance(this.enterpriseManager);
	}

	public LocationPolicyAccess getLocationPolicy()
	{
		return LocationPolicyAccess.getInstance(this.enterpriseManager);
	}

	public FirewallPolicyAccess getFirewallPolicy()
	{
		return FirewallPolicyAccess.getInstance(this.enterpriseManager);
	}
}
