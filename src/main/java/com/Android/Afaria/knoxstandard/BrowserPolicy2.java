/*
 * Wraps the platform browser policy object and reads or writes five browser settings: autofill,
 * cookies, forced fraud warnings, JavaScript and pop-ups. It does so by calling the object's
 * getter and setter methods by name through ReflectionHelper. Each reply is printed and parsed
 * with Boolean.parseBoolean, so only "true" in any case gives true. Exceptions are logged and
 * turned into false, which callers cannot tell apart from a disabled setting.
 */
package com.Android.Afaria.knoxstandard;

import java.lang.reflect.Method;

import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.ReflectionHelper;

public final class BrowserPolicy2 extends ReflectivePolicyBase
{	
	private BrowserPolicy2(Object policy)
	{
		super(policy, "getBrowserPolicy");
	}
	
	private static BrowserPolicy2 instance = null;
	/**
	 * Lazily creates the single wrapper; the policy passed on the first call is the one every
	 * later call uses.
	 */
	static BrowserPolicy2 getInstance(Object policy)
	{
		if(instance == null)
		{
			instance = new BrowserPolicy2(policy);
		}
		return instance;
	}
	
	public boolean getAutoFillSetting()
	{
		// The null parameter-type array selects the no-argument getter. If the platform returns
		// Boolean.FALSE, toString gives "false" and the result is false, the same value a caught
		// exception gives.
		Method method = ReflectionHelper.findMethod(policy.getClass(), "getAutoFillSetting", (Class[]) null);
		boolean result = false;
		try
		{
			result = Boolean.parseBoolean(ReflectionHelper.invokeMethod(policy, method).toString());
		}
		catch (Exception exception) 
		{
			DebugLogger.logError("Samsung", "Exception: " + exception.getMessage());
		}		
		return result;
	}
	
	public boolean setAutoFillSetting(boolean setting)
	{
		// Boolean.TYPE selects the method taking a primitive boolean, and setting is autoboxed for
		// the reflective call. The returned flag is the platform's reply, not an echo of setting.
		Method method = ReflectionHelper.findMethod(policy.getClass(), "setAutoFillSetting", new Class[]{Boolean.TYPE});
		boolean result = false;
		try
		{
			result = Boolean.parseBoolean((ReflectionHelper.invokeMethod(policy, method, setting)).toString());
		}
		catch (Exception exception) 
		{
			DebugLogger.logError("Samsung", "Exception: " + exception.getMessage());
		}
		return result;		
	}
	
	public boolean getCookiesSetting()
	{
		Method method = ReflectionHelper.findMethod(policy.getClass(), "getCookiesSetting", (Class[]) null);
		boolean result = false;
		try
		{
			result = Boolean.parseBoolean(ReflectionHelper.invokeMethod(policy, method).toString());
		}
		catch (Exception exception) 
		{
			DebugLogger.logError("Samsung", "Exception: " + exception.getMessage());
		}		
		return result;
	}
	
	public boolean setCookiesSetting(boolean setting)
	{
		Method method = ReflectionHelper.findMethod(policy.getClass(), "setCookiesSetting", new Class[]{Boolean.TYPE});
		boolean result = false;
		try
		{
			result = Boolean.parseBoolean((ReflectionHelper.invokeMethod(policy, method, setting)).toString());
		}
		catch (Exception exception) 
		{
			DebugLogger.logError("Samsung", "Exception: " + exception.getMessage());
		}
		return result;		
	}
	
	public boolean getForceFraudWarningSetting()
	{
		Method method = ReflectionHelper.findMethod(policy.getClass(), "getForceFraudWarningSetting", (Class[]) null);
		boolean result = false;
		try
		{
			result = Boolean.parseBoolean(ReflectionHelper.invokeMethod(policy, method).toString());
		}
		catch (Exception exception) 
		{
			DebugLogger.logError("Samsung", "Exception: " + exception.getMessage());
		}		
		return result;
	}
	
	public boolean setForceFraudWarningSetting(boolean setting)
	{
		// The lookup name must match the platform method exactly, since findMethod searches by
		// name and parameter types on the wrapped object's class.
		Method method = ReflectionHelper.findMethod(policy.getClass(), "setForceFraudWarningSetting", new Class[]{Boolean.TYPE});
		boolean result = false;
		try
		{
			result = Boolean.parseBoolean((ReflectionHelper.invokeMethod(policy, method, setting)).toString());
		}
		catch (Exception exception) 
		{
			DebugLogger.logError("Samsung", "Exception: " + exception.getMessage());
		}		
		return result;	
	}
	
	public boolean getJavaScriptSetting()
	{
		Method method = ReflectionHelper.findMethod(policy.getClass(), "getJavaScriptSetting", (Class[]) null);
		boolean result = false;
		try
		{
			result = Boolean.parseBoolean(ReflectionHelper.invokeMethod(policy, method).toString());
		}
		catch (Exception exception) 
		{
			DebugLogger.logError("Samsung", "Exception: " + exception.getMessage());
		}		
		return result;
	}
	
	public boolean setJavaScriptSetting(boolean setting)
	{
		Method method = ReflectionHelper.findMethod(policy.getClass(), "setJavaScriptSetting", new Class[]{Boolean.TYPE});
		boolean result = false;
		try
		{
			result = Boolean.parseBoolean((ReflectionHelper.invokeMethod(policy, method, setting)).toString());
		}
		catch (Exception exception) 
		{
			DebugLogger.logError("Samsung", "Exception: " + exception.getMessage());
		}
		return result;
	}
	
	public boolean getPopupsSetting()
	{
		Method method = ReflectionHelper.findMethod(policy.getClass(), "getPopupsSetting", (Class[]) null);
		boolean result = false;
		try
		{
			// A null reply throws at toString within the try and is logged, leaving false.
			result = Boolean.parseBoolean(ReflectionHelper.invokeMethod(policy, method).toString());
		}
		catch (Exception exception)
		{
			DebugLogger.logError("Samsung", "Exception: " + exception.getMessage());
		}
		return result;
	}
	
	public boolean setPopupsSetting(boolean setting)
	{
		Method method = ReflectionHelper.findMethod(policy.getClass(), "setPopupsSetting", new Class[]{Boolean.TYPE});
		boolean result = false;
		try
		{
			result = Boolean.parseBoolean((ReflectionHelper.invokeMethod(policy, method, setting)).toString());
		}
		catch (Exception exception) 
		{
			DebugLogger.logError("Samsung", "Exception: " + exception.getMessage());
		}
		return result;
	}
}
