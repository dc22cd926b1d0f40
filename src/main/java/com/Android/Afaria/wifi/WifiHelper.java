package com.Android.Afaria.wifi;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.provider.Settings;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.ToastHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The wifi helper provides an interface for the programmatic creation,
 * modification, and deletion of wifi network configurations.
 *
 */
public class WifiHelper
{
    /**
     * A manager for interacting with aspects of the wifi subsystem.
     * Retrieved from the application context.
     */
    private WifiManager wifiManager = null;
	
    /**
     * The wifi helper class constructor. Instantiates the wifi manager.
     */
    public WifiHelper(){
		// Only the instance methods below use this manager; the static methods fetch their own on
		// each call.
		wifiManager = (WifiManager)AfariaMain.getAppContext().getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * Gets the id of the existing, already configured, network with the provided ssid.
	 *
	 * @param ssid case-sensitive network ssid.
	 * @return the network id or -1.
	 */
	public static int getExistingNetworkId(String ssid)
	{
		// The comparison is exact, so ssid must be in the stored form, for example quoted as
		// quoteSsid returns it. The first match wins; a null ssid or no match gives -1.
		DebugLogger.logDebug("Wifi", "getExistingNetworkId: " + ssid);
		
		int netId = -1;
		
		// Never null, so the loop needs no null check.
		List<WifiConfiguration> configuredNetworks = getConfiguredNetworks();

		try
		{
			for (WifiConfiguration config : configuredNetworks)
			{
				if (ssid != null && ssid.equals(config.SSID))
				{
					netId = config.networkId;
					
					break;
				}
			}
		}
		catch (Exception e)
		{				
			DebugLogger.logError("Wifi", "getExistingNetworkId: " + e.getMessage());
		}		
		
		DebugLogger.logDebug("Wifi", "getExistingNetworkId: " + netId);
		
		return netId;
	}

	/**
	 * Enables device-wide wifi functionality.
	 *
	 * @return true if the wifi is enabled.
	 */
	public static boolean enableDeviceWideWifi()
	{
		DebugLogger.logDebug("Wifi", "enableDeviceWideWifi:");

		WifiManager wifiManager = (WifiManager)AfariaMain.getAppContext().getSystemService(Context.WIFI_SERVICE);
		
		boolean isEnabled = true;
		
		try
		{
			wifiManager.setWifiEnabled(true);
		}
		catch (Exception e)
		{
			DebugLogger.logDebug("Wifi", "enableDeviceWideWifi: " + e.getMessage());
		}

		// Polls the state five times and sleeps one second after each check that finds wifi not
		// yet enabled, so the wait is at most about five seconds. Only the final check decides the
		// result; a setWifiEnabled failure is just logged.
		for (int i = 0; i < 5; i++)
		{
			int wifiState = wifiManager.getWifiState();
			
			if (wifiState != WifiManager.WIFI_STATE_ENABLED)
			{
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					DebugLogger.logError("Wifi", "InterruptedException: " + e.getMessage());
				}
			}
		}
		
		if (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED)
		{
			isEnabled = false;
		}

		DebugLogger.logDebug("Wifi", "enableDeviceWideWifi: " + isEnabled);
		
		return isEnabled;
	}

    /**
     * Enables device-wide Wi-Fi functionality for devices running android 10
     */
    public static void enableWifiAndroid10(){
    	// Opens the system Wi-Fi settings panel, available from API level 29, instead of switching
    	// wifi directly, and does nothing when wifi is already on. FLAG_ACTIVITY_NEW_TASK is
    	// needed because the activity starts from the application context. The logged state is
    	// read right after the panel opens, before the user acts.
    	DebugLogger.logDebug("Wifi", "enableDeviceWideWifi for Android10:");

    	WifiManager wifiManager = (WifiManager) AfariaMain.getAppContext().getSystemService(Context.WIFI_SERVICE);
    	if(!wifiManager.isWifiEnabled()){
            ToastHelper.showToast("Enabling Wifi is required", 0);
            Intent intent = new Intent(Settings.Panel.ACTION_WIFI);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AfariaMain.getAppContext().startActivity(intent);
        }
        DebugLogger.logDebug("Wifi", "Wifi enabled for Android10: " + wifiManager.isWifiEnabled());
    	
    }
	
	/**
	 * Determines if the network with the provided ssid is already added or not.
	 *
	 * @param ssid the case-sensitive ssid to be searched.
	 * @return true if the network is already added.
	 */
	public static boolean isNetworkAlreadyAdded(String ssid)
	{
		DebugLogger.logDebug("Wifi", "isNetworkAlreadyAdded: " + ssid);
		
		boolean alreadyAdded = false;
		List<WifiConfiguration> configuredNetworks = getConfiguredNetworks();

		try
		{
			for (WifiConfiguration config : configuredNetworks)
			{
				if (ssid != null && ssid.equals(config.SSID))
				{
					alreadyAdded = true;
					
					break;
				}
			}
		}
		catch (Exception e)
		{				
			DebugLogger.logError("Wifi", "isNetworkAlreadyAdded: " + e.getMessage());
		}		
		
		DebugLogger.logDebug("Wifi", "isNetworkAlreadyAdded: " + alreadyAdded);
		
		return alreadyAdded;
	}
	
	/**
	 * Disable device-wide Wifi
	 */
	public static boolean disableDeviceWideWifi()
	{
		DebugLogger.logDebug("Wifi", "disableDeviceWideWifi:");

		boolean isDisabled = false;
		WifiManager wifiManager = (WifiManager)AfariaMain.getAppContext().getSystemService(Context.WIFI_SERVICE);
		
		try
		{
			wifiManager.setWifiEnabled(false);
		}
		catch (Exception e)
		{
			DebugLogger.logDebug("Wifi", "disableDeviceWideWifi: " + e.getMessage());
		}
		
		// Same five-check polling as enableDeviceWideWifi; true only if the final state is
		// WIFI_STATE_DISABLED.
		for (int i = 0; i < 5; i++)
		{
			int wifiState = wifiManager.getWifiState();
			
			if (wifiState != WifiManager.WIFI_STATE_DISABLED)
			{
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					DebugLogger.logError("Wifi", "InterruptedException: " + e.getMessage());
				}
			}
		}
		
		if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED)
		{
			isDisabled = true;
		}
		
		DebugLogger.logDebug("Wifi", "disableDeviceWideWifi: " + isDisabled);
		
		return isDisabled;
	}

    /**
     * Disable device-wide Wifi for devices running android 10
     */
    public static void disableWifiAndroid10()
    {
        DebugLogger.logDebug("Wifi", "disableDeviceWideWifi for Android10:");

        WifiManager wifiManager = (WifiManager)AfariaMain.getAppContext().getSystemService(Context.WIFI_SERVICE);

        // Opens the panel only when wifi is on; the user turns it off there, so the logged result
        // is read before the user acts.
        if(wifiManager.isWifiEnabled()){
            Intent intent = new Intent(Settings.Panel.ACTION_WIFI);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AfariaMain.getAppContext().startActivity(intent);
        }
        DebugLogger.logDebug("Wifi", "Wifi disabled for Android10: " + !wifiManager.isWifiEnabled());
    }

	/**
	 * Get configured networks.
	 *
	 * @return wifi list . Empty list if unable to retrieve the configuration.
	 */
	public static List<WifiConfiguration>  getConfiguredNetworks()
	{
		WifiManager wifiManager = (WifiManager)AfariaMain.getAppContext().getSystemService(Context.WIFI_SERVICE);
		List<WifiConfiguration> wifiList;
		
		try
		{
			wifiList = wifiManager.getConfiguredNetworks(); 
		}
		catch (Exception e)
		{
			DebugLogger.logError("Wifi", "AfariaWifiManager.getConfiguredNetworks: " + e.getMessage());
			
			wifiList = null;
		}
		
		// Both a thrown exception and a null result become an empty list, so callers can always
		// iterate.
		if (wifiList == null)
		{
			wifiList = new ArrayList<WifiConfiguration>(0);
		}
		
		return wifiList;
	}

	/**
	 * Adds the given network suggestion to the device.
	 *
	 * @param networkSuggestion the network suggestion to be added
	 * @return the status returned by the wifi manager
	 */
	public int addNetworkSuggestion(WifiNetworkSuggestion networkSuggestion)
	{
		// The manager takes a list, so the single suggestion is wrapped. The raw status is
		// returned; a non-success status is only logged.
		final List<WifiNetworkSuggestion> suggestionsList = new ArrayList<>();
		suggestionsList.add(networkSuggestion);

		final WifiManager wifiManager = (WifiManager) AfariaMain.getAppContext().getSystemService(Context.WIFI_SERVICE);
		int addSuggestionsStatus=0;
		addSuggestionsStatus = wifiManager.addNetworkSuggestions(suggestionsList);

		if(addSuggestionsStatus != WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS){
			DebugLogger.logDebug("Wifi", "addNetworkPoc2 for Android10 not complete ");
		}

		return addSuggestionsStatus;
	}

	/**
	 * <p>
	 *     Adds the given network configuration to device Wi-Fi list.
	 * </p>
	 * @param config Wi-Fi network configuration to be added
	 * @return true if the network has been successfully added, false otherwise
	 */
	public boolean addNetwork(WifiConfiguration config)
	{
		boolean rc = false;
		
		DebugLogger.logDebug("Wifi", "addNetwork: " + config.SSID);

		try
		{
			config.networkId = wifiManager.addNetwork(config);
		}
		catch (Exception e)
		{				
			DebugLogger.logError("Wifi", "addNetwork: " + e.getMessage());
		}
		
		// The configuration is saved only when a non-negative network id came back.
		if (config.networkId < 0)
		{
			rc = false;
		}
		else
		{
			wifiManager.saveConfiguration();

			rc = true;
		}

		DebugLogger.logDebug("Wifi", "addNetwork: " + rc);
		
		return rc;
	}
	
	/**
	 * <p>
	 *     Removes the given network configuration from device Wi-Fi list.
	 * </p>
	 * @param config Wi-Fi network configuration to be removed
	 * @return true if the network has been successfully removed, false otherwise
	 */
	public boolean removeNetwork(WifiConfiguration config)
	{
		boolean rc = false;
		
		DebugLogger.logDebug("Wifi", "removeNetwork: " + config.SSID);
		
		try
		{
			rc = wifiManager.removeNetwork(config.networkId); 
		}
		catch (Exception e)
		{				
			DebugLogger.logError("Wifi", "removeNetwork: " + e.getMessage());

			rc = false;
		}
		
		// Saved only when removal succeeded.
		if (rc)
		{
			wifiManager.saveConfiguration();
		}
		
		DebugLogger.logDebug("Wifi", "removeNetwork: " + rc);

		return rc;
	}
	
	/**
	 * <p>
	 *     Updates the given network configuration on the device Wi-Fi list.
	 * </p>
	 * @param config Wi-Fi network configuration to be updated
	 * @return true if the network has been successfully updated, false otherwise
	 */
	public boolean updateNetwork(WifiConfiguration config)
	{
		boolean rc = false;
		
		DebugLogger.logDebug("Wifi", "updateNetwork: " + config.SSID);

		try
		{
			config.networkId = wifiManager.updateNetwork(config);
		}
		catch (Exception e)
		{
			// An exception forces the id to -1 so the method reports failure and skips saving.
			config.networkId = -1;
			
			DebugLogger.logError("Wifi", "updateNetwork: " + e.getMessage());
		}
		
		if (config.networkId < 0)
		{
			rc = false;
		}
		else
		{
			wifiManager.saveConfiguration();

			rc = true;
		}

		DebugLogger.logDebug("Wifi", "updateNetwork: " + rc);
		
		return rc;
	}
	

	/**
	 * <p>
	 *     Enables an existing Wi-Fi network configuration.
	 * </p>
	 * @param config Wi-Fi network configuration to be enabled.
     * @return true if the network configuration has been successfully enabled
	 */
	public boolean enableNetwork(WifiConfiguration config)
	{
		boolean rc = false;
		
		DebugLogger.logDebug("Wifi", "enableNetwork: " + config.SSID);
		
		try
		{				
			// A negative id skips the call and returns false. The false argument leaves other
			// configured networks enabled.
			if (config.networkId >= 0)
			{
				rc = wifiManager.enableNetwork(config.networkId, false);
			}
			else
			{
				DebugLogger.logWarning("Wifi", "enableNetwork: invalid id:" + config.networkId);
			}
		}
		catch (Exception e)
		{				
			DebugLogger.logError("Wifi", "enableNetwork: " + e.getMessage());

			rc = false;
		}

		if (rc)
		{
			wifiManager.saveConfiguration();
		}
		
		DebugLogger.logDebug("Wifi", "enableNetwork: " + rc);

		return rc;
	}
}
