/*
 * Exposes platform Bluetooth restrictions through a wrapper that calls the wrapped policy object's
 * methods by name via ReflectionHelper. Every method follows one pattern: look up the method with
 * its exact primitive parameter types, invoke it, print the reply and parse it with
 * Boolean.parseBoolean. Only the text "true", in any letter case, gives true; any other reply or
 * any caught exception gives false. A false from a query can therefore mean either off or failed,
 * and only the log tells them apart. getInstance keeps one shared wrapper.
 */
package com.Android.Afaria.knoxstandard;

import java.lang.reflect.Method;

import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.ReflectionHelper;

public class BluetoothPolicy extends ReflectivePolicyBase
{	
	private BluetoothPolicy(Object policy)
	{
		super(policy, "getBluetoothPolicy");
	}
	
	private static BluetoothPolicy instance = null;
	/**
	 * The first caller's policy object is kept in the static field for all later calls, and their
	 * arguments are ignored.
	 */
	static BluetoothPolicy getInstance(Object policy)
	{
		if(instance == null)
		{
			instance = new BluetoothPolicy(policy);
		}
		return instance;
	}	
	
	public boolean isOutgoingCallsAllowed()
	{
		// Passing null as the parameter-type array selects the method that takes no arguments. A
		// Boolean.TRUE reply prints as "true" and yields true.
		Method method = ReflectionHelper.findMethod(policy.getClass(), "isOutgoingCallsAllowed", (Class[]) null);
		boolean result = false;
		
		try
		{
			// A null reply makes toString throw a NullPointerException inside the try, which is
			// logged and leaves false.
			result = Boolean.parseBoolean((ReflectionHelper.invokeMethod(policy, method)).toString());
		}
		catch (Exception exception) 
		{
			DebugLogger.logError("Samsung", "Exception: " + exception.getMessage());
		}
		return result;
	}
	
	public boolean isProfileEnabled(int profileId)
	{
		// Integer.TYPE matches a method taking a primitive int, not Integer; profileId is
		// autoboxed for the reflective call.
		Method method = ReflectionHelper.findMethod(policy.getClass(), "isProfileEnabled", new Class[]{Integer.TYPE});
		boolean result = false;
		try
		{
			result = Boolean.parseBoolean((ReflectionHelper.invokeMethod(policy, method, profileId)).toString());
		}
		catch (Exception exception) 
		{
			DebugLogger.logError("Samsung", "Exception: " + exception.getMessage());
		}		
		return result;		
	}
	
	public boolean allowOutgoingCalls(boolean enable)
	{
		// For setters the result is whatever flag the platform method returns, parsed as above,
		// not the value of enable.
		Method method = ReflectionHelper.findMethod(policy.getClass(), "allowOutgoingCalls", new Class[]{Boolean.TYPE});
		boolean result = false;
		
		try
		{
			result = Boolean.parseBoolean((ReflectionHelper.invokeMethod(policy, method, enable)).toString());
		}
		catch (Exception exception) 
		{
			DebugLogger.logError("Samsung", "Exception: " + exception.getMessage());
		}		
		return result;		
	}
	
	public boolean setProfileState(boolean enable, int profileId)
	{
		// The type array order, boolean then int, must match the order of the arguments handed to
		// invokeMethod below, enable then profileId.
		Method method = ReflectionHelper.findMethod(policy.getClass(), "setProfileState", new Class[]{Boolean.TYPE, Integer.TYPE});
		boolean result = false;
		try
		{
			result = Boolean.parseBoolean(ReflectionHelper.invokeMethod(policy, method, enable, profileId).toString());
		}
		catch (Exception exception) 
		{
			DebugLogger.logError("Samsung", "Exception: " + exception.getMessage());
		}
		return result;	
	}
	
	public boolean isPairingEnabled()
	{
		Method method = ReflectionHelper.findMethod(policy.getClass(), "isPairingEnabled", (Class[]) null);
		boolean result = false;
		try
		{
			result = Boolean.parseBoolean((ReflectionHelper.invokeMethod(policy, method)).toString());
		}
		catch (Exception exception) 
		{
			DebugLogger.logError("Samsung", "Exception: " + exception.getMessage());
		}
		return result;
	}
	
	public boolean setPairingState(boolean enable)
	{
		Method method = ReflectionHelper.findMethod(policy.getClass(), "setPairingState", new Class[]{Boolean.TYPE});
		boolean result = false;
		try
		{
			result = Boolean.parseBoolean((ReflectionHelper.invokeMethod(policy, method, enable)).toString());
		}
		catch (Exception exception) 
		{
			DebugLogger.logError("Samsung", "Exception: " + exception.getMessage());
		}			
		return result;
	}

	public boolean isLimitedDiscoverableEnabled()
	{
		Method method = ReflectionHelper.findMethod(policy.getClass(), "isLimitedDiscoverableEnabled", (Class[]) null);
		boolean result = false;
		try
		{
			// Same conversion as the other queries: a reply printing as "TRUE" also gives true,
			// because parseBoolean ignores case.
			result = Boolean.parseBoolean((ReflectionHelper.invokeMethod(policy, method)).toString());
		}
		catch (Exception exception)
		{
			DebugLogger.logError("Samsung", "Exception: " + exception.getMessage());
		}
		return result;
	}
	
	public boolean setLimitedDiscoverableState(boolean enable)
	{
		Method method = ReflectionHelper.findMethod(policy.getClass(), "setLimitedDiscoverableState", new Class[]{Boolean.TYPE});
		boolean result = false;
		try
		{
			result = Boolean.parseBoolean((ReflectionHelper.invokeMethod(policy, method, enable)).toString());
		}
		catch (Exception exception)
		{
			DebugLogger.logError("Samsung", "Exception: " + exception.getMessage());
		}
		return result;
	}
	
	public boolean isDesktopConnectivityEnabled()
	{
		Method method = ReflectionHelper.findMethod(policy.getClass(), "isDesktopConnectivityEnabled", (Class[]) null);
		boolean result = false;
		try
		{
			result = Boolean.parseBoolean((ReflectionHelper.invokeMethod(policy, method)).toString());
		}
		catch (Exception exception) 
		{
			DebugLogger.logError("Samsung", "Exception: " + exception.getMessage());
		}	
		return result;
	}
	
	public boolean setRequiredPasswordForDiscovery(boolean required)
	{
		// The required flag is passed through unchanged. The returned value is the platform's
		// reply, with false also standing for any caught failure.
		Method method = ReflectionHelper.findMethod(policy.getClass(), "setRequiredPasswordForDiscovery", new Class[]{Boolean.TYPE});
		boolean result = false;
		try
		{
			result = Boolean.parseBoolean((ReflectionHelper.invokeMethod(policy, method, required)).toString());
		}
		catch (Exception exception) 
		{
			DebugLogger.logError("Samsung", "Exception: " + exception.getMessage());
		}	
		return result;
	}
	
	public boolean isDiscoverableEnabled()
	{
		Method method = ReflectionHelper.findMethod(policy.getClass(), "isDiscoverableEnabled", (Class[]) null);
		boolean result = false;
		try
		{
			result = Boolean.parseBoolean((ReflectionHelper.invokeMethod(policy, method)).toString());
		}
		catch (Exception exception) 
		{
			DebugLogger.logError("Samsung", "Exception: " + exception.getMessage());
		}
		return result;
	}
	
	public boolean setRequiredPasswordForEnable(boolean required)
	{
		Method method = ReflectionHelper.findMethod(policy.getClass(), "setRequiredPasswordForEnable", new Class[]{Boolean.TYPE});
		boolean result = false;
		try
		{
			result = Boolean.parseBoolean((ReflectionHelper.invokeMethod(policy, method, required)).toString());
		}
		catch (Exception exception) 
		{
			DebugLogger.logError("Samsung", "Exception: " + exception.getMessage());
		}	
		return result;
	}	

	public boolean setDiscoverableState(boolean enable)
	{
		Method method = ReflectionHelper.findMethod(policy.getClass(), "setDiscoverableState", new Class[]{Boolean.TYPE});
		boolean result = false;
		try
		{
			result = Boolean.parseBoolean((ReflectionHelper.invokeMethod(policy, method, enable)).toString());
		}
		catch (Exception exception) 
		{
			DebugLogger.logError("Samsung", "Exception: " + exception.getMessage());
		}	
		return result;
	}
	
	public boolean setDesktopConnectivityState(boolean state)
	{
		// state is autoboxed to Boolean for the call, and reflection unboxes it to match the
		// primitive boolean parameter found by the lookup.
		Method method = ReflectionHelper.findMethod(policy.getClass(), "setDesktopConnectivityState", new Class[]{Boolean.TYPE});
		boolean result = false;
		try
		{
			result = Boolean.parseBoolean((ReflectionHelper.invokeMethod(policy, method, state)).toString());
		}
		catch (Exception exception) 
		{
			DebugLogger.logError("Samsung", "Exception: " + exception.getMessage());
		}	
		return result;
	}
}
