/*
 * Forwards miscellaneous device policy calls by reflection to mPolicyInstance, through a lazily
 * created single instance. Every method follows one pattern: it looks up the target by name and
 * exact parameter types on that object's runtime class, invokes it through AMethod with the
 * caller's arguments, and converts any result. Boolean results are parsed from the returned
 * object's text, the SIM change result is wrapped in an info object, and the remaining methods
 * discard the result. On IOException each method logs it, or prints the stack trace for the two
 * enabled queries, and returns false, null or nothing.
 */
package com.Android.Afaria.samsung;

import android.content.ComponentName;

import com.Android.Afaria.tools.ALog;
import com.Android.Afaria.tools.AMethod;

import java.io.IOException;
import java.lang.reflect.Method;

public class SamsungMiscPolicy extends SamsungPolicyBase
{
	private static SamsungMiscPolicy mInstance = null;
	
	private SamsungMiscPolicy(Object o)
	{
		super(o, "getMiscPolicy");
	}
	
	/**
	 * Only the first call's argument is used; later calls return the existing instance and ignore
	 * o.
	 */
	static SamsungMiscPolicy getInstance(final Object o)
	{
		if (mInstance == null)
			mInstance = new SamsungMiscPolicy(o);
		return mInstance;
	}
	
	/**
	 * The array and type are passed through unchanged, and nothing reports whether the target
	 * accepted them.
	 */
	public void setRingerBytes(final byte[] array, final String type)
	{
		Method method = AMethod.getMethod(mPolicyInstance.getClass(), "setRingerBytes", new Class[] {byte[].class, String.class});			
		try
		{
			AMethod.invokeMethod(mPolicyInstance, method, array, type);
		}
		catch (IOException e)
		{
			ALog.e("Samsung", "IOException: " + e.getMessage());
		}		
	}
	
	/**
	 * Works the same way as setRingerBytes, taking only the image bytes.
	 */
	public void setDefaultBackgroundBytes(final byte[] array)
	{
		Method method = AMethod.getMethod(mPolicyInstance.getClass(), "setDefaultBackgroundBytes", new Class[] {byte[].class});			
		try
		{
			AMethod.invokeMethod(mPolicyInstance, method, array);
		}
		catch (IOException e)
		{
			ALog.e("Samsung", "IOException: " + e.getMessage());
		}		
	}

	/**
	 * Returns null both when the target returns null and when invocation fails, so callers cannot
	 * tell the two apart.
	 */
	public SamsungSimChangeInfo getLastSimChangeInfo()
	{
		Method method = AMethod.getMethod(mPolicyInstance.getClass(), "getLastSimChangeInfo", (Class[])null);			
		SamsungSimChangeInfo simChangeInfo = null;
		try
		{
			Object obj = AMethod.invokeMethod(mPolicyInstance, method);
			if(obj != null)
				simChangeInfo = new SamsungSimChangeInfo(obj);
		}
		catch (IOException e)
		{
			ALog.e("Samsung", "IOException: " + e.getMessage());
		}
		return simChangeInfo;
	}	
	
	/**
	 * Returns true only when the result's text is a case-insensitive "true"; an IOException also
	 * yields false.
	 */
	@Deprecated
	public boolean setBluetoothState(boolean state)
	{
		Method method = AMethod.getMethod(mPolicyInstance.getClass(), "setBluetoothState", new Class[] {boolean.class});			
		boolean bSetBluetoothState = false;
		try
		{
			bSetBluetoothState = (Boolean.parseBoolean(AMethod.invokeMethod(mPolicyInstance, method, state).toString()));						
		}
		catch (IOException e)
		{
			ALog.e("Samsung", "IOException: " + e.getMessage());			
		}
		return bSetBluetoothState;		
	}
	
	@Deprecated
	public boolean setWiFiState(boolean state)
	{
		Method method = AMethod.getMethod(mPolicyInstance.getClass(), "setWiFiState", new Class[] {boolean.class});			
		boolean bSetWiFiState = false;
		try
		{
			bSetWiFiState = (Boolean.parseBoolean(AMethod.invokeMethod(mPolicyInstance, method, state).toString()));						
		}
		catch (IOException e)
		{
			ALog.e("Samsung", "IOException: " + e.getMessage());			
		}
		return bSetWiFiState;		
	}
	
	/**
	 * A false result from the target and a failed invocation both come back as false.
	 */
	@Deprecated
	public boolean setCameraState(boolean state)
	{
		Method method = AMethod.getMethod(mPolicyInstance.getClass(), "setCameraState", new Class[] {boolean.class});			
		boolean bSetCameraState = false;
		try
		{
			bSetCameraState = (Boolean.parseBoolean(AMethod.invokeMethod(mPolicyInstance, method, state).toString()));						
		}
		catch (IOException e)
		{
			ALog.e("Samsung", "IOException: " + e.getMessage());			
		}
		return bSetCameraState;		
	}
	
	/**
	 * The boolean passed in is forwarded as-is, and the parsed result is returned.
	 */
	@Deprecated
	public boolean setMicrophoneState(boolean state)
	{
		Method method = AMethod.getMethod(mPolicyInstance.getClass(), "setMicrophoneState", new Class[] {boolean.class});			
		boolean bSetMicrophoneState = false;
		try
		{
			bSetMicrophoneState = (Boolean.parseBoolean(AMethod.invokeMethod(mPolicyInstance, method, state).toString()));						
		}
		catch (IOException e)
		{
			ALog.e("Samsung", "IOException: " + e.getMessage());			
		}
		return bSetMicrophoneState;		
	}
	
	/**
	 * The key and certificate bytes are forwarded unchanged. Only IOException is caught, and
	 * nothing reports whether the install succeeded.
	 */
	@Deprecated
	public void installCertificateWithType(String key, byte[] cert)
	{
		Method method = AMethod.getMethod(mPolicyInstance.getClass(), "installCertificateWithType", new Class[] {String.class, byte[].class});			
		try
		{
			AMethod.invokeMethod(mPolicyInstance, method, key, cert);
		}
		catch (IOException e)
		{
			ALog.e("Samsung", "IOException: " + e.getMessage());			
		}				
	}
	
	/**
	 * This method and setRequireStorageCardEncryption pass the admin ComponentName along with the
	 * flag, while the two StorageEncryption setters pass only the mode flag.
	 */
	@Deprecated
	public void setRequireDeviceEncryption(ComponentName admin, boolean requireEncryption)
	{
		Method method = AMethod.getMethod(mPolicyInstance.getClass(), "setRequireDeviceEncryption", new Class[] {ComponentName.class, boolean.class});			
		try
		{
			AMethod.invokeMethod(mPolicyInstance, method, admin, requireEncryption);
		}
		catch (IOException e)
		{
			ALog.e("Samsung", "IOException: " + e.getMessage());			
		}				
	}
	
	/**
	 * Returns nothing, so a caller cannot tell whether the change took effect; an IOException is
	 * only logged.
	 */
	@Deprecated
	public void setInternalStorageEncryption(boolean encryptionMode)
	{
		Method method = AMethod.getMethod(mPolicyInstance.getClass(), "setInternalStorageEncryption", new Class[] {boolean.class});			
		try
		{
			AMethod.invokeMethod(mPolicyInstance, method, encryptionMode);
		}
		catch (IOException e)
		{
			ALog.e("Samsung", "IOException: " + e.getMessage());			
		}				
	}
	
	@Deprecated
	public void setRequireStorageCardEncryption(ComponentName admin, boolean requireEncryption)
	{
		Method method = AMethod.getMethod(mPolicyInstance.getClass(), "setRequireStorageCardEncryption", new Class[] {ComponentName.class, boolean.class});			
		try
		{
			AMethod.invokeMethod(mPolicyInstance, method, admin, requireEncryption);
		}
		catch (IOException e)
		{
			ALog.e("Samsung", "IOException: " + e.getMessage());			
		}				
	}
	
	@Deprecated
	public void setExternalStorageEncryption(boolean encryptionMode)
	{
		Method method = AMethod.getMethod(mPolicyInstance.getClass(), "setExternalStorageEncryption", new Class[] {boolean.class});			
		try
		{
			AMethod.invokeMethod(mPolicyInstance, method, encryptionMode);
		}
		catch (IOException e)
		{
			ALog.e("Samsung", "IOException: " + e.getMessage());			
		}				
	}
	
	/**
	 * Uses printStackTrace instead of ALog, so a failure does not reach the app log. showToast is
	 * forwarded to the target, and the result falls back to false.
	 */
	@Deprecated
	public boolean isMicrophoneEnabled(boolean showToast)
	{
		Method method = AMethod.getMethod(mPolicyInstance.getClass(), "isMicrophoneEnabled", new Class[] {boolean.class});			
		boolean bMicrophoneEnabled = false;
		try
		{
			bMicrophoneEnabled = (Boolean.parseBoolean(AMethod.invokeMethod(mPolicyInstance, method, showToast).toString()));						
		}
		catch (IOException e)
		{
			e.printStackTrace();			
		}
		return bMicrophoneEnabled;		
	}

	/**
	 * Behaves like isMicrophoneEnabled: the result's text is parsed, and false is returned when
	 * invocation fails.
	 */
	@Deprecated
	public boolean isCameraEnabled(boolean showToast)
	{
		Method method = AMethod.getMethod(mPolicyInstance.getClass(), "isCameraEnabled", new Class[] {boolean.class});			
		boolean bCameraEnabled = false;
		try
		{
			bCameraEnabled = (Boolean.parseBoolean(AMethod.invokeMethod(mPolicyInstance, method, showToast).toString()));						
		}
		catch (IOException e)
		{
			e.printStackTrace();			
		}
		return bCameraEnabled;		
	}
	
}
