package com.Android.Afaria.LG;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.Android.Afaria.security.DeviceAdminController;
import com.Android.Afaria.tools.DebugLogger;
import com.lge.mdm.LGMDMManager;

/*
 * This class handles the device policies for LG devices through LGMDMManager.
 * Getters return 1 for allowed, 0 for not allowed and -9000 if the policy is unavailable.
 */
public class LgDevicePolicy extends LgMdmBase
{
	/**
	 * This can be non-null while enabled stays false, for example when DevicePolicyManager was not
	 * returned. Getters that test this field rather than isEnabled() can still answer in that
	 * case.
	 */
	private LGMDMManager mMDMManager = null;
	// LG needs this ComponentName
	private ComponentName mComponentName = null;
	/**
	 * Only the constructor reads this, as part of deciding enabled.
	 */
	private DevicePolicyManager devicePolicyManager = null;
	
	//constructor
	public LgDevicePolicy(Context context)
	{
		// Starts false so that any failure below leaves every setter a no-op. It becomes true only
		// when both the LG manager and the DevicePolicyManager were obtained.
		enabled = false;
		
		// Built before the try so it is never null, even when the LG library is missing. Every
		// LGMDMManager call passes it to name this app's admin component.
		mComponentName = new ComponentName(context, DeviceAdminController.class);
				
		try
		{
			mMDMManager = LGMDMManager.getInstance();
			devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

			if ( mMDMManager != null && devicePolicyManager != null )
				enabled = true;
		}
		catch( NullPointerException ex )
		{
			DebugLogger.logError("LG", "NullPointerException: " + ex.getMessage());
		}
		catch ( NoClassDefFoundError ex )
		{
			// Reached when the com.lge.mdm classes are absent from the device. This is an Error,
			// not an Exception, so the catch below would not take it.
			DebugLogger.logWarning("LG", "NoClassDefFoundError: " + ex.getMessage());
		}
		catch( Exception ex )
		{
			DebugLogger.logError("LG", "Exception: " + ex.getMessage());
		}
	}

	/**
	 * Unlike the other getters, this returns the manager's int unchanged rather than mapping a
	 * boolean to 1 or 0. It is gated on mMDMManager only, not on isEnabled().
	 */
	public int getAllowBluetooth()
	{
		// Stays -9000 when the manager is null or the method is missing from the device's LG
		// library.
		int result = -9000;
		if ( mMDMManager != null )
		{
			try
			{
				result = mMDMManager.getAllowBluetooth(mComponentName);
			}
			catch ( NoSuchMethodError ex ) { DebugLogger.logWarning("LG", "No such method error on getAllowedBluetooth. This is likely a newer device.", ex); }
		}
		return result;
	}

	/*
	 * Set if Bluetooth is allowed to be used.
	 *
	 * @param _enabled - Bluetooth policy value passed to LGMDMManager
	 */
	public void setAllowBluetooth( int _enabled )
	{
		// Without the manager this call does nothing, and the caller gets no sign of it. The int
		// is passed through as-is, matching getAllowBluetooth.
		if( isEnabled() )
		{
			try
			{
				mMDMManager.setAllowBluetooth(mComponentName, _enabled);
				DebugLogger.logInfo("LG", "setAllowBluetooth, enabled:" + _enabled);
			}
			catch( NoSuchMethodError ex ) { DebugLogger.logWarning("LG", "No such method error on setAllowBluetooth. This is likely a newer device.", ex); }
		}
	}
	
	/*
	 * Set if External Memory Slot is allowed to be used.
	 *
	 * @param _enabled - true for allowed
	 */
	public void setAllowExternalMemorySlot( boolean _enabled )
	{
		if( isEnabled() )
		{
			try
			{
				mMDMManager.setAllowExternalMemorySlot(mComponentName, _enabled);
				DebugLogger.logInfo("LG", "External Memory Slot enabled:" + _enabled);
			}
			catch( NoSuchMethodError ex ) { DebugLogger.logWarning("LG", "No such method error on setAllowExternalMemorySlot. This is likely a newer device.", ex); }
		}
	}

	/**
	 * Gated on mMDMManager, like the Bluetooth, USB, microphone and Wi-Fi getters. The remaining
	 * getters require isEnabled().
	 */
	public int getAllowExternalMemorySlot()
	{
		int result = -9000;
		if ( mMDMManager != null )
		{
			try
			{
				// The boolean policy is mapped to 1 or 0 so it shares the int contract with -9000
				// for unavailable.
				result = mMDMManager.getAllowExternalMemorySlot(mComponentName) ? 1 : 0;
			}
			catch ( NoSuchMethodError ex ) { DebugLogger.logWarning("LG", "No such method error on getAllowExternalMemorySlot. This is likely a newer device.", ex); }
		}
		return result;
	}
	
	/*
	 * Set if external USB is allowed
	 *
	 * @param _enabled - true to allow
	 */
	public void setAllowUsb( boolean _enabled )
	{
		if( isEnabled() )
		{
			try
			{
				mMDMManager.setAllowUsb(mComponentName, _enabled);
				DebugLogger.logInfo("LG", "IMSI enabled:" + _enabled);
			}
			catch( NoSuchMethodError ex ) { DebugLogger.logWarning("LG", "No such method error on setAllowUSB. This is likely a newer device.", ex); }
		}
	}

	public int getAllowUsb()
	{
		int result = -9000;
		if ( mMDMManager != null )
		{
			try
			{
				result = mMDMManager.getAllowUsb(mComponentName) ? 1 : 0;
			}
			catch ( NoSuchMethodError ex ) { DebugLogger.logWarning("LG", "No such method error on getAllowUSB. This is likely a newer device.", ex); }
		}
		return result;
	}

	/*
	 * Set if microphone is allowed
	 *
	 * @param _enabled - true to allow
	 */
	public void setAllowMicrophone(boolean _enabled)
	{
		if( isEnabled() )
		{
			try
			{
				mMDMManager.setAllowMicrophone(mComponentName, _enabled);
				DebugLogger.logInfo("LG", "Allow microphone enabled:" + _enabled);
			}
			catch( NoSuchMethodError ex ) { DebugLogger.logWarning("LG", "No such method error on setAllowMicrophone. This is likely a newer device.", ex); }
		}
	}

	public int getAllowMicrophone()
	{
		int result = -9000;
		if ( mMDMManager != null )
		{
			try
			{
				result = mMDMManager.getAllowMicrophone(mComponentName) ? 1 : 0;
			}
			catch ( NoSuchMethodError ex ) { DebugLogger.logWarning("LG", "No such method error on getAllowMicrophone. This is likely a newer device.", ex); }
		}
		return result;
	}

	/*
	 * Set if tethering is allowed.
	 *
	 * @param allow - true for allowed
	 */
	public void setAllowTethering(boolean allow)
	{
		// Of the setters, only this one logs when the policy manager is unavailable.
		if (isEnabled())
		{
			try
			{
				mMDMManager.setAllowTethering(mComponentName, allow);
				DebugLogger.logInfo("LG", "Setting allow tethering: " + allow);
			}
			catch ( NoSuchMethodError ex ) { DebugLogger.logWarning("LG", "No such method error on setAllowTethering. This is likely a newer device.", ex); }
		}
		else
			DebugLogger.logWarning("LG", "setAllowTethering not supported");
	}

	/*
	 * This function gets whether tethering is allowed.
	 * @return - 1 if tethering is allowed, 0 if not, -9000 if unavailable
	 */
	public int getAllowTethering()
	{
		int result = -9000;
		if (isEnabled())
		{
			try
			{
				boolean allowed = mMDMManager.getAllowTethering(mComponentName);
				result = allowed ? 1 : 0;
			}
			catch ( NoSuchMethodError ex ) { DebugLogger.logWarning("LG", "No such method error on getAllowTethering. This is likely a newer device.", ex); }
		}
		return result;
	}

	/*
	 * Set if the browser is allowed.
	 *
	 * @param _enabled - true for allowed
	 */
	public void setAllowBrowser( boolean _enabled )
	{
		if( isEnabled() )
		{
			try
			{
				mMDMManager.setAllowBrowser(mComponentName, _enabled);
				DebugLogger.logInfo("LG", "setAllowBrowser, enabled:" + _enabled);
			}
			catch( NoSuchMethodError ex ) { DebugLogger.logWarning("LG", "No such method error on setAllowBrowser. This is likely a newer device.", ex); }
		}
	}

	public int getAllowBrowser()
	{
		int result = -9000;
		if( isEnabled() )
		{
			try
			{
				boolean enabled = mMDMManager.getAllowBrowser(mComponentName);
				result = enabled ? 1 : 0;
			}
			catch( NoSuchMethodError ex ) { DebugLogger.logWarning("LG", "No such method error on getAllowBrowser. This is likely a newer device.", ex); }
		}
		return result;
	}

	public void setAllowScreenCapture(boolean enabled)
	{
		if( isEnabled() )
		{
			try
			{
				mMDMManager.setAllowScreenCapture(mComponentName, enabled);
				DebugLogger.logInfo("LG", "setAllowScreenCapture, enabled:" + enabled);
			}
			catch( NoSuchMethodError ex ) { DebugLogger.logWarning("LG", "No such method error on setAllowScreenCapture. This is likely a newer device.", ex); }
		}
	}

	public int getAllowScreenCapture()
	{
		int result = -9000;
		if( isEnabled() )
		{
			try
			{
				boolean enabled = mMDMManager.getAllowScreenCapture(mComponentName);
				result = enabled ? 1 : 0;
			}
			catch( NoSuchMethodError ex ) { DebugLogger.logWarning("LG", "No such method error on getAllowScreenCapture. This is likely a newer device.", ex); }
		}
		return result;
	}

	

	/*
	 * Lets the user determine if sending sms is allowed
	 * @param _enabled
	 */
	public void setAllowSendingSms(boolean _enabled)
	{
		if( isEnabled() )
		{
			try
			{
				mMDMManager.setAllowSendingSms(mComponentName, _enabled);
				DebugLogger.logInfo("LG", "setAllowSendingSms, enabled:" + _enabled);
			}
			catch( NoSuchMethodError ex ) { DebugLogger.logWarning("LG", "No such method error on setAllowSendingSMS. This is likely a newer device.", ex); }
		}
	}

	public int getAllowSendingSms()
	{
		int result = -9000;
		if( isEnabled() )
		{
			try
			{
				boolean enabled = mMDMManager.getAllowSendingSms(mComponentName);
				result = enabled ? 1 : 0;
			}
			catch(NoSuchMethodError ex ) { DebugLogger.logWarning("LG", "No such method error on getAllowSendingSMS. This is likely a newer device.", ex); }
		}
		return result;
	}

	/*
	 * Lets the user determine if using mobile networks is allowed
	 * @param enabled - true if mobile network is allowed
	 */

	public void setAllowMobileNetwork(boolean enabled)
	{
		if (isEnabled())
		{
			try
			{
				mMDMManager.setAllowMobileNetwork(mComponentName, enabled);
				DebugLogger.logInfo("LG", "setAllowMobileNetwork: " + enabled);
			}
			catch( NoSuchMethodError ex ) { DebugLogger.logWarning("LG", "No such method error on setAllowMobileNetwork. This is likely a newer device.", ex); }
		}
	}

	/*
	 * Set if the user is allowed to remove device admin.
	 *
	 * @param enabled - true to allow
	 */
	public void setAllowRemoveDeviceAdmin(boolean enabled)
	{
		if (isEnabled())
		{
			try
			{
				mMDMManager.setAllowRemoveDeviceAdmin(mComponentName, enabled);
				DebugLogger.logInfo("LG", "setAllowRemoveDeviceAdmin: " + enabled);
			}
			catch ( NoSuchMethodError ex ) { DebugLogger.logWarning("LG", "No such method error on setAllowRemoveDeviceAdmin. This is likely a newer device.", ex); }
		}
	}

	/*
	 * This function checks if the device is restricting mobile networks
	 *
	 * @return - 1 if the device allows mobile network access, 0 if not, -9000 if unavailable
	 */
	public int getAllowMobileNetwork()
	{
		int result = -9000;
		if (isEnabled())
		{
			try
			{
				boolean allowed = mMDMManager.getAllowMobileNetwork(mComponentName);
				result = allowed ? 1 : 0;
			}
			catch ( NoSuchMethodError ex ) { DebugLogger.logWarning("LG", "No such method error on getAllowMobileNetwork. This is likely a newer device.", ex); }
		}
		return result;
	}

	/*
	 * Set if wipe data is allowed
	 *
	 * @param _enabled - true to allow
	 */
	public void setAllowWipeData( boolean _enabled )
	{
		if( isEnabled() )
		{
			try
			{
				mMDMManager.setAllowWipeData(mComponentName, _enabled);
				DebugLogger.logInfo("LG", "setAllowWipeData: " + _enabled);
			}
			catch( NoSuchMethodError ex ) { DebugLogger.logWarning("LG", "No such method error on setAllowFactoryReset. This is likely a newer device.", ex); }
		}
	}

	/*
	 * Check if LGMDM currently allows removing device admin.
	 *
	 * @return - 1 if allowed, 0 if not, -9000 if unavailable
	 */
	public int getAllowRemoveDeviceAdmin()
	{
		int result = -9000;
		if (isEnabled())
		{
			try
			{
				// A null second argument is passed, so the query is not narrowed by a second
				// parameter.
				boolean allowed = mMDMManager.getAllowRemoveDeviceAdmin(mComponentName, null);
				result = allowed ? 1 : 0;
			}
			catch ( NoSuchMethodError ex ) { DebugLogger.logWarning("LG", "No such method error on getAllowRemoveDeviceAdmin. This is likely a newer device.", ex); }
		}
		return result;
	}

	/*
	 * Lets the user set if the WIFI is allowed
	 *
	 * @param _enabled - true if wifi is allowed
	 */
	public void setAllowWifi( boolean _enabled )
	{
		if( isEnabled() )
		{
			try
			{
				mMDMManager.setAllowWifi(mComponentName, _enabled);
				boolean isOn = false;
				// The policy is read back after setting so the log shows what the manager reports,
				// not just what was requested.
				isOn = mMDMManager.getAllowWifi(mComponentName);
				DebugLogger.logInfo("LG", "Wifi enabled:" + _enabled + " isAllow:" + isOn);
			}
			catch( NoSuchMethodError ex ) { DebugLogger.logWarning("LG", "No such method error on setAllowWifi. This is likely a newer device.", ex); }
		}
	}

	/*
	 * Check if the LGMDM manager allows the factory reset
	 *
	 * @return - 1 if allowing factory reset, 0 if not, -9000 if unavailable
	 */
	public int getAllowWipeData()
	{
		int result = -9000;
		if( isEnabled() )
		{
			try
			{
				boolean allowed = mMDMManager.getAllowWipeData(mComponentName);
				result = allowed ? 1 : 0;
			}
			catch ( NoSuchMethodError ex ) { DebugLogger.logWarning("LG", "No such method error on getAllowFactoryReset. This is likely a newer device.", ex); }
		}
		return result;
	}
	
	/**
	 * sets If POP/IMAP Email is allowed.
	 * 
	 * @param allow - true if POP/IMAP Email enabled
	 */
	public void setAllowPOPIMAPEmail(boolean allow)
	{
		if (isEnabled())
		{
			try
			{
				mMDMManager.setAllowPOPIMAPEmail(mComponentName, allow);
				DebugLogger.logInfo("LG", "setAllowPOPIMAPEmail, allow:"+ allow);
			}
			catch ( NoSuchMethodError ex ) { DebugLogger.logWarning("LG", "No such method error on setAllowPOPIMAPEmail. This is likely a newer device.", ex); }
		}
	}
	
	/**
	 * The manager's boolean is mapped to 1 or 0, and -9000 is kept when the manager is null or
	 * lacks the method.
	 */
	public int getAllowWifi()
	{
		int result = -9000;
		if( mMDMManager != null )
		{
			try
			{
				result = mMDMManager.getAllowWifi(mComponentName) ? 1 : 0;
			}
			catch ( NoSuchMethodError ex ) { DebugLogger.logWarning("LG", "No such method error on getAllowWifi. This is likely a newer device.", ex); }
		}
		return result;
	}

	/**
	 * gets POP/IMAP Email allow value
	 * @return 1 if POP/IMAP Email enabled/allowed, 0 if not, -9000 if unavailable
	 */
	public int getAllowPOPIMAPEmail()
	{
		int result = -9000;
		if (enabled)
		{
			try
			{
				boolean allowPOPIMAP = mMDMManager.getAllowPOPIMAPEmail(mComponentName);
				result = allowPOPIMAP ? 1 : 0;
			}
			catch ( NoSuchMethodError ex ) { DebugLogger.logWarning("LG", "No such method error on getAllowPOPIMAPEmail. This is likely a newer device.", ex); }
		}
		return result;
	}
	
}
