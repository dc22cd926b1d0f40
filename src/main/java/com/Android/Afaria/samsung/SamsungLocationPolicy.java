/*
 * Forwards location provider queries and changes by reflection to mPolicyInstance, through a
 * lazily created single instance. Each method looks up the target by name and parameter types on
 * that object's runtime class and invokes it through AMethod. An IOException is logged, and the
 * method then does nothing or returns false or null.
 */
package com.Android.Afaria.samsung;

import com.Android.Afaria.tools.ALog;
import com.Android.Afaria.tools.AMethod;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

public class SamsungLocationPolicy extends SamsungPolicyBase
{
	private static SamsungLocationPolicy mInstance = null;
	
	private SamsungLocationPolicy(Object obj)
	{
		super(obj, "getLocationPolicy");
	}
	
	static SamsungLocationPolicy getInstance(Object obj)
	{
		// The argument is used only on the first call; later calls return that first instance
		// whatever object is passed.
		if(mInstance == null)
		{
			mInstance = new SamsungLocationPolicy(obj);
			return mInstance;
		}
		else
		{
			return mInstance;
		}
	}
	
	public void setLocationProviderState(String provider, boolean enable)
	{
		Method method = AMethod.getMethod(mPolicyInstance.getClass(), "setLocationProviderState", new Class[] {String.class, boolean.class});
		try
		{
			AMethod.invokeMethod(mPolicyInstance, method, provider, enable);
		}
		catch(IOException e)
		{
			ALog.e("Samsung", "IOException: " + e.getMessage());
		}		
	}
	
	public boolean getLocationProviderState(String provider)
	{
		Method method = AMethod.getMethod(mPolicyInstance.getClass(), "getLocationProviderState", new Class[] { String.class });
		boolean bLocationProviderEnabled = false;
		try
		{
			Object obj = AMethod.invokeMethod(mPolicyInstance, method, provider);
			if(obj != null)
				bLocationProviderEnabled = Boolean.parseBoolean(obj.toString());
		}
		catch(IOException e)
		{
			ALog.e("Samsung", "IOException: " + e.getMessage());
		}
		return bLocationProviderEnabled;
	}
	
	public List<String> getAllLocationProviders()
	{
		Method method = AMethod.getMethod(mPolicyInstance.getClass(), "getAllLocationProviders", (Class[])null);
		List<String> list = null;
		try
		{
			list = (List<String>)AMethod.invokeMethod(mPolicyInstance, method);
		}
		catch(IOException e)
		{
			ALog.e("Samsung", "IOException: " + e.getMessage());
		}
		return list;
	}
	
}
