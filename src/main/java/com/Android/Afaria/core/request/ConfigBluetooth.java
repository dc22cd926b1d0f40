package com.Android.Afaria.core.request;

import android.bluetooth.BluetoothAdapter;

import com.Android.Afaria.core.ReadConfigFile;
import com.Android.Afaria.tools.DebugLogger;

/**
 * <b>ConfigBluetooth</b> &larr; ReadConfigFile
 * <br>A class to handle parsing & setting options from the
 * config file for controlling the Bluetooth
 */
public class ConfigBluetooth extends ReadConfigFile
{
	private static final String TAG = "Bluetooth";

	private static BluetoothAdapter m_BTA = null;
	
	/**
	 * Constructor for ConfigBluetooth
	 * @param filename The name of the config file
	 */
	public ConfigBluetooth(String filename)
	{
		super(filename);
	}

	@Override
	public void setConfiguration()
	{
        m_BTA = BluetoothAdapter.getDefaultAdapter();

        if (hashMap.containsKey("AndroidBluetooth.EnableBluetooth"))
        {
        	setEnableBluetooth(pullFromHash("AndroidBluetooth.EnableBluetooth").equals("1"));
        }
        if (hashMap.containsKey("AndroidBluetooth.StartDiscovery"))
        {
        	setEnableDiscovery(pullFromHash("AndroidBluetooth.StartDiscovery").equals("1"));
        }
	}

	/**
	 * When we enable the bluetooth, we actually have to wait for it to be enabled.
	 * When we disable it, we actually have to wait for it to be disabled.
	 * @param enabled If we should try to turn on or off the Bluetooth
	 */
	public static void setEnableBluetooth(boolean enabled)
	{
		DebugLogger.logInfo(TAG, "AndroidBluetooth.EnableBluetooth");
		if(m_BTA == null)
		{
	        m_BTA = BluetoothAdapter.getDefaultAdapter();
		}
		if (m_BTA != null)
		{
			DebugLogger.logInfo(TAG, "BluetoothAdapter != null");

			if (enabled)
			{
				m_BTA.enable();
				for (int count = 60; (m_BTA.getState() == BluetoothAdapter.STATE_TURNING_ON) && (count > 0); count--)
				{
					try
					{
						/* sleep long enough to allow the system to turn on the
						 * bluetooth.  If it took longer than 60 seconds, then
						 * there may be a real issue.
						 */
						Thread.sleep(1000);
					}
					catch (InterruptedException e)
					{
						DebugLogger.logError(TAG, "InterruptedException: " + e.getMessage());
					}
					DebugLogger.logInfo(TAG, "Bluetooth turning on.");
				}
				DebugLogger.logInfo(TAG, "Bluetooth enabled");
			}
			else
			{
				m_BTA.disable();
				for (int count = 60; (m_BTA.getState() == BluetoothAdapter.STATE_TURNING_OFF) && (count > 0); count--)
				{
					try
					{
						/* sleep a maximum of 60 seconds until the Bluetooth has
						 * been turned off.  If it takes longer, then there may
						 * be a real issue.
						 */
						Thread.sleep(1000);
					}
					catch (InterruptedException e)
					{
						DebugLogger.logError(TAG, "InterruptedException: " + e.getMessage());
					}
					DebugLogger.logInfo(TAG, "Bluetooth turning off.");
				}
				DebugLogger.logInfo(TAG, "Bluetooth disabled");
			}
		}
		else
		{
			DebugLogger.logInfo(TAG, "BluetoothAdapter == null");
		}
	}

	/**
	 * Gets if the Bluetooth is turned on or not.
	 * @return If the bluetooth is on or off
	 */
	public static boolean getEnableBluetooth()
	{
		boolean bluetoothEnabled = false;
		
		if(m_BTA == null)
		{
	        m_BTA = BluetoothAdapter.getDefaultAdapter();
		}
		if (m_BTA != null)
		{
			bluetoothEnabled =  m_BTA.isEnabled();
		}
		return(bluetoothEnabled);
	}

	/**
	 * Starts or cancels the Bluetooth discovery.
	 * @param enabled If we should start or cancel the discovery
	 */
	public static void setEnableDiscovery(boolean enabled)
	{
		DebugLogger.logInfo(TAG, "AndroidBluetooth.StartDiscovery");
		if(m_BTA == null)
		{
	        m_BTA = BluetoothAdapter.getDefaultAdapter();
		}
		if (m_BTA != null)
		{
			DebugLogger.logInfo(TAG, "BluetoothAdapter != null");

			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				DebugLogger.logError(TAG, "InterruptedException: " + e.getMessage());
			}

			if (enabled)
			{
				boolean temp = m_BTA.startDiscovery();
				DebugLogger.logInfo(TAG, "Bluetooth starting discovery: " + temp);
			}
			else
			{
				m_BTA.cancelDiscovery();
				DebugLogger.logInfo(TAG, "Bluetooth canceling discovery");
			}
		}
		else
		{
			DebugLogger.logInfo(TAG, "BluetoothAdapter == null");
		}
	}

	/**
	 * Gets if the Bluetooth is trying to discover other bluetooth hosts.
	 * @return If the bluetooth is discovering others or not.
	 */
	public static boolean getEnableDiscovery()
	{
		boolean bluetoothDiscovering = false;
		
		if(m_BTA == null)
		{
	        m_BTA = BluetoothAdapter.getDefaultAdapter();
		}
		if (m_BTA != null)
		{
			bluetoothDiscovering = m_BTA.isDiscovering();
		}
		return(bluetoothDiscovering);
	}
}
