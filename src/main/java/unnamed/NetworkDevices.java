/*
 * Holds a process-wide device set picked once from Build.DEVICE and Build.MANUFACTURER, and picks
 * the active interface from it. getInstance must run first; the context and location monitor of
 * that first call are kept for all later callers. getActiveCellDevice uses is4gWimaxActive to
 * decide whether to look among WiMAX or non-WiMAX entries, then returns the first available one in
 * array order.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.Android.Afaria.tem.LocationMonitor;
import com.Android.Afaria.tools.DebugLogger;

/**
 *	Provides a central way to enumerate available devices
 */
public abstract class NetworkDevices {
	private final Context context;
	private final CellDataDevice[] cellDevices;
	private final WifiMonitor[] ethernetDevices;
	/**
	 * Holds the same monitor objects as the two arrays, Wi-Fi entries first and then cell entries.
	 */
	private final NetworkMonitor[] allDevices;
	
	/**
	 * Once set, this instance is returned forever, and the arguments of later getInstance calls
	 * are ignored.
	 */
	private static NetworkDevices instance;
	
	protected NetworkDevices(Context context, CellDataDevice[] cellDevices, WifiMonitor[] ethernetDevices)
	{
		this.context = context;
		this.cellDevices = cellDevices;
		this.ethernetDevices = ethernetDevices;
		
		this.allDevices = new NetworkMonitor[ethernetDevices.length + cellDevices.length];
		
		int index = 0;
		for (NetworkMonitor each : this.ethernetDevices) {
			allDevices[index++] = each;
		}
		for (NetworkMonitor each : this.cellDevices) {
			allDevices[index++] = each;
		}
	}

	/**
	 * 	Returns the device set matching Build.DEVICE and Build.MANUFACTURER.
	 * 
	 * 	@param context
	 * 	@return device set specific to the device
	 */
	
	public static synchronized NetworkDevices getInstance(Context context, LocationMonitor locationMonitor)
	{
		if (null == instance)
		{
			DebugLogger.logDebug("TEM", "Device : " + Build.DEVICE);
			DebugLogger.logDebug("TEM", "Manufacturer : " + Build.MANUFACTURER);

			NetworkDevices hal;
			
			// The generic check runs before the manufacturer checks, so a generic build gets
			// GenericNetworkDevices whatever its manufacturer.
			if(Build.DEVICE.equals("generic"))
			{
				hal = new GenericNetworkDevices(context, locationMonitor);
			}
			
			else if (Build.MANUFACTURER.equalsIgnoreCase("Samsung"))
			{
				hal = new SamsungNetworkDevices(context, locationMonitor);
			}
			else if (Build.MANUFACTURER.equalsIgnoreCase("Motorola"))
			{
				hal = new MotorolaNetworkDevices(context, locationMonitor);
			}

			else {
				hal = new DefaultNetworkDevices(context, locationMonitor);
			}
			
			instance = hal;
		}

		return instance;
	}

	public CellDataDevice getActiveCellDevice() 
	{
		// On non-generic builds the WiMAX state decides which type is eligible. For example, on
		// Motorola with ppp0 unavailable and rmnet0 available, rmnet0 is returned. Null comes back
		// when no eligible device is available.
		if (Build.DEVICE.equalsIgnoreCase("generic") == false)
		{
			if (is4gWimaxActive())
			{
				for (CellDataDevice device : cellDevices)
				{
					if (device.getType() == ConnectivityManager.TYPE_WIMAX && device.isAvailable() == true)
					{
						return device;
					}
				}
			}
			else
			{
				for (CellDataDevice device : cellDevices) 
				{
					if (device.getType() != ConnectivityManager.TYPE_WIMAX && device.isAvailable() == true) 
					{
						return device;
					}
				}
			}
		}
		else 
		{
			for (CellDataDevice device : cellDevices) 
			{
				if (device.getType() != ConnectivityManager.TYPE_WIMAX && device.isAvailable() == true) 
				{
					return device;
				}
			}
		}
		return null;
	}

	public WifiMonitor getActiveEthernetDevice()
	{
		for (WifiMonitor device : ethernetDevices) 
		{
			// Array order sets priority, so for the three-entry sets eth0 wins over tiwlan0 and
			// wlan0 when several are available.
			if(device.isAvailable() == true) return device;
		}
		
		return null;
	}

	public boolean is4gWimaxActive()
	{
		try
		{
			ConnectivityManager cm;
			TelephonyManager tm;

			cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// With no active network, getActiveNetworkInfo returns null; the resulting exception
			// is caught below and the method reports false.
			int connectionType = cm.getActiveNetworkInfo().getType();
			int connectionsubType =  cm.getActiveNetworkInfo().getSubtype();
			
			tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			int connectionState = tm.getNetworkType();

			// All three must hold at once: an active WiMAX connection, subtype 0 and a telephony
			// network type of EVDO_A.
			if (connectionType == ConnectivityManager.TYPE_WIMAX
				&& connectionsubType == 0
				&& connectionState == TelephonyManager.NETWORK_TYPE_EVDO_A)
			{
				return true;
			}
		}
		catch (Exception ex)
		{
			DebugLogger.logDebug("TEM", "is4gWimaxActive exception: " + ex.getMessage());
		}
			
		return false;
	}
}
