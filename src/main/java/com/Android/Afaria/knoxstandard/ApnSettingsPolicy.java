/*
 * Wraps a platform APN settings policy object and calls its methods by name through
 * ReflectionHelper. Each public method looks up its target on the wrapped object's runtime class,
 * invokes it, and converts the reply. Numeric text goes through Long.parseLong, flag text through
 * Boolean.parseBoolean, and objects are wrapped in ApnInfo. Any exception during invocation or
 * conversion is logged and replaced by -1, false or null. getInstance keeps one shared wrapper.
 */
package com.Android.Afaria.knoxstandard;

import java.lang.reflect.Method;

import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.ReflectionHelper;
import unnamed.SamsungApnSettingsDatabase;

public class ApnSettingsPolicy extends ReflectivePolicyBase
{	
	private ApnSettingsPolicy(Object policy)
	{
		super(policy, "getApnSettingsPolicy");
	}
	
	private static ApnSettingsPolicy instance = null;
	/**
	 * Only the first call creates the wrapper, and the policy given then stays in the static
	 * field; arguments passed on later calls are ignored.
	 */
	static ApnSettingsPolicy getInstance(Object policy)
	{
		if(instance == null)
		{
			instance = new ApnSettingsPolicy(policy);
		}
		return instance;
	}
	
	/**
	 * Returns a new SamsungApnSettingsDatabase on every call; nothing is cached.
	 */
	static SamsungApnSettingsDatabase newFactory()
	{
		return new SamsungApnSettingsDatabase();
	}
	
	public long createApnSettings(ApnInfo apnInfo)
	{
		// The parameter type comes from ApnInfo.applyFields(), and the argument passed is
		// apnInfo.getApnSettings(). A reply of 42 prints as "42" and parses to 42. A null or
		// non-numeric reply throws inside the try and leaves -1.
		Method method = ReflectionHelper.findMethod(policy.getClass(), "createApnSettings", new Class[]{ApnInfo.applyFields()});
		long result = -1;
		try
		{			
			result = Long.parseLong(ReflectionHelper.invokeMethod(policy, method, apnInfo.getApnSettings()).toString());
		}
		catch (Exception exception) 
		{
			DebugLogger.logError("Samsung", "Exception: " + exception.getMessage());
		}	
		return result;		
	}
	
	public boolean deleteApn(long apnId)
	{	
		Method method = ReflectionHelper.findMethod(policy.getClass(), "deleteApn", new Class[]{Long.TYPE});
		boolean result = false;
		try
		{
			result = Boolean.parseBoolean(ReflectionHelper.invokeMethod(policy, method, apnId).toString());
		}
		catch(Exception exception)
		{
			DebugLogger.logError("Samsung", "Exception: " + exception.getMessage());
		}
		return result;		
	}

	public ApnInfo getPreferredApnSettings()
	{
		Method method = ReflectionHelper.findMethod(policy.getClass(), "getPreferredApnSettings", (Class[]) null);
		ApnInfo result = null;
		try
		{
			Object objectResult = ReflectionHelper.invokeMethod(policy, method);
			// A null reply is returned as null rather than wrapped, so callers must check for null
			// before use.
			if(objectResult != null)
				result = new ApnInfo (objectResult);
		}
		catch (Exception exception)
		{
			DebugLogger.logError("Samsung", "Exception: " + exception.getMessage());
		}
		return result;
	}
	
	public ApnInfo getApnSettings(long apnId)
	{
		Method method = ReflectionHelper.findMethod(policy.getClass(), "getApnSettings", new Class[]{Long.TYPE});
		ApnInfo result = null;
		try
		{
			Object objectResult = ReflectionHelper.invokeMethod(policy, method, apnId);
			if(objectResult != null)
				result = new ApnInfo (objectResult);
		}
		catch (Exception exception)
		{
			DebugLogger.logError("Samsung", "Exception: " + exception.getMessage());
		}
		return result;
	}

	public boolean updateApnSettings(ApnInfo apnInfo)
	{
		Method method = ReflectionHelper.findMethod(policy.getClass(), "updateApnSettings", new Class[]{ApnInfo.applyFields()});
		boolean result = false;
		try
		{
			result = Boolean.parseBoolean(ReflectionHelper.invokeMethod(policy, method, apnInfo.getApnSettings()).toString());
		}
		catch (Exception exception) 
		{
			DebugLogger.logError("Samsung", "Exception: " + exception.getMessage());
		}
		return result;
	}

}
