/*
 * Adds or updates Wi-Fi networks through the LG MDM manager, using Android's WifiManager to look
 * up stored networks and to restart the radio. The constructor sets the inherited enabled flag
 * only when both the LG manager and an LG Wi-Fi configuration can be created. addNetwork does all
 * the work. It looks for a stored network with the same SSID, normalises the SSID and key, and
 * fills the security BitSets from the security type. It then either adds and saves a new network,
 * or updates the matched one and restarts Wi-Fi; isHexString serves both the SSID and the WEP key
 * handling.
 */
package com.Android.Afaria.LG;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.tools.DebugLogger;
import com.lge.mdm.LGMDMManager;
import com.lge.mdm.config.LGMDMWifiConfiguration;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LgWifiPolicy extends LgMdmBase
{

	/**
	 * Obtained from the application-wide context when the object is built, independent of the
	 * context passed to the constructor.
	 */
	private final WifiManager androidWifiManager = (WifiManager)AfariaMain.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);	
	private LGMDMManager mMDMManager = null;
	private LGMDMWifiConfiguration wifiConfiguration = null;
	private boolean isAvailable = false;
	private String lastState = null;
	
	public LgWifiPolicy( Context context )
	{
		// Stays false if the LG classes are missing or getInstance fails, leaving the object built
		// but disabled.
		enabled = false;
		try
		{
			mMDMManager = LGMDMManager.getInstance();
			wifiConfiguration = new LGMDMWifiConfiguration();

			if ( mMDMManager != null && wifiConfiguration != null )					
				enabled = true;
		}
		catch( NullPointerException ex )
		{
			DebugLogger.logError("LG", "NullPointerException(WifiPolicy): ", ex);
		}
		catch ( NoClassDefFoundError ex )
		{
			// Thrown when the LG MDM library classes cannot be loaded at runtime, so the failure
			// is logged as a warning rather than an error.
			DebugLogger.logWarning("LG", "NoClassDefFoundError: " + ex.getMessage());
		}
		catch( Exception ex )
		{
			DebugLogger.logError("LG", "Exception(WifiPolicy): ", ex);
		}
	}

	/**
	 * Method checks if a string contains a hexadecimal number.
	 *
	 * @param hex
	 * @return true if the string is not empty and contains only hexadecimal digits.
	 */
	private boolean isHexString( String hex )
	{
		boolean rval = false;
		Pattern pattern = Pattern.compile("[a-fA-F0-9]");
		Matcher hexMatcher;
		int x = 0;
		// Each character is matched on its own; an empty string never enters the loop and yields
		// false, and the first non-hex character ends the scan, e.g. "1A2g" gives false at "g".
		while( x < hex.length() )
		{
			hexMatcher = pattern.matcher(hex.substring(x, x+1));
			if( hexMatcher.matches() )
			{
				rval = true;
			}
			else
			{
				rval = false;
				break;
			}
			x++;
		}
		return rval;
	}

	private boolean negate(boolean input)
	{
		if (input) return false;
		return input;
	}

	/**
	 * Adds or updates a wifi network.
	 *
	 * @return the network ID, -2 if an existing network was updated,
	 *         -3 if not enabled, -4 if the passphrase is empty
	 */
	public int addNetwork(com.lge.mdm.config.LGMDMWifiConfiguration config, String securityValue, boolean enabled)
	{
		// This tests the parameter, which shadows the inherited enabled field, so the
		// constructor's outcome is not consulted here.
		if( !enabled )
		{
			return -3;
		}
		// An empty key is rejected for every security type except "None", while a null key passes
		// this check.
		if( config.preSharedKey != null && config.preSharedKey.length() <= 0 && !securityValue.equalsIgnoreCase("None") )
		{
			return -4;
		}

		// Stays -2 when a stored network matches, because addWifiNetwork is then skipped; the
		// second block uses -2 together with result false to choose the update path.
		int networkID = -2;
		boolean result = true;
		try
		{
			List<WifiConfiguration> existingConfigs = androidWifiManager.getConfiguredNetworks();
			// null while Wi-Fi is off: then no stored network matches
			if ( existingConfigs != null )
			for ( WifiConfiguration configuration : existingConfigs )
			{
				DebugLogger.logInfo("LG",
					"c.SSID: " + configuration.SSID + " m.SSID: " + config.SSID);
				// A stored SSID matches in its raw form, in quotes, or against the requested SSID
				// minus its first two characters, so "0x4142" matches a stored "4142"; the loop
				// does not break, so the last match supplies the network ID.
				if( configuration.SSID.equalsIgnoreCase(config.SSID)
					|| configuration.SSID.equalsIgnoreCase( "\"" + config.SSID + "\"" )
					|| configuration.SSID.equalsIgnoreCase( config.SSID.substring(2) ))
				{
					result = false;
					DebugLogger.logInfo("LG","newNetwork = false NetworkID = " + configuration.networkId);

					config.networkId = configuration.networkId;
				}
			}

			// Checks for a quoted SSID; the SSID is left unchanged
			if(!( (config.SSID.charAt(0) != '"') || (config.SSID.charAt(config.SSID.length() -1) != '"') ))
			{
			}

			// Quote the SSID unless it is a 0x-prefixed hexadecimal SSID
			if( !config.SSID.startsWith("0x") ||  !(isHexString(config.SSID.substring(2))) )
			{
				config.SSID = "\"" + config.SSID + "\"";

			}
			else
			{
				// For example "0x4142" becomes the bare "4142", while "Office" or "0xZZ" are
				// wrapped in quotes instead.
				config.SSID = config.SSID.substring(2);
			}                

			// All five BitSets are cleared first so bits already in the passed-in config do not
			// mix with those set for the chosen security type; an unrecognised securityValue
			// leaves them all empty.
			config.priority = 40;
			config.allowedAuthAlgorithms.clear();
			config.allowedKeyManagement.clear();
			config.allowedGroupCiphers.clear();
			config.allowedProtocols.clear();
			config.allowedPairwiseCiphers.clear();

			if( securityValue.equalsIgnoreCase("None") )
			{
				config.allowedKeyManagement.set(0);
				config.allowedProtocols.set(1);
				config.allowedProtocols.set(0);
				config.allowedPairwiseCiphers.set(2);
				config.allowedPairwiseCiphers.set(1);
				config.allowedGroupCiphers.set(0);
				config.allowedGroupCiphers.set(1);
				config.allowedGroupCiphers.set(3);
				config.allowedGroupCiphers.set(2);
			}
			else if( securityValue.equalsIgnoreCase("WEP") )
			{
				config.allowedKeyManagement.set(0);
				config.allowedProtocols.set(1);
				config.allowedProtocols.set(0);
				config.allowedAuthAlgorithms.set(0);
				config.allowedAuthAlgorithms.set(1);
				config.allowedPairwiseCiphers.set(2);
				config.allowedPairwiseCiphers.set(1);
				config.allowedGroupCiphers.set(0);
				config.allowedGroupCiphers.set(1);

				// A WEP key of 10, 26 or 58 hex digits is stored bare, and any other key is quoted as ASCII text.
				int keyLength = config.preSharedKey.length();
				if((keyLength == 10 || keyLength == 26 || keyLength == 58) && isHexString(config.preSharedKey))
				{
					config.wepKeys[0] = config.preSharedKey;
				}
				else
				{
					config.wepKeys[0] = "\"" + config.preSharedKey + "\"";
				}
				config.wepTxKeyIndex =0;
			}
			else if(securityValue.equalsIgnoreCase("WPA/WPA2 PSK"))
			{
				config.allowedProtocols.set(1);
				config.allowedProtocols.set(0);
				config.allowedKeyManagement.set(1);
				config.allowedPairwiseCiphers.set(2);
				config.allowedPairwiseCiphers.set(1);
				config.allowedGroupCiphers.set(0);
				config.allowedGroupCiphers.set(1);
				config.allowedGroupCiphers.set(3);
				config.allowedGroupCiphers.set(2);
				// Unlike WEP, WPA and enterprise keys are always wrapped in quotes, whether hex or
				// not.
				config.preSharedKey = "\"".concat(config.preSharedKey).concat("\"");
			}
			else if(securityValue.equalsIgnoreCase("802.1x Enterprise"))
			{
				config.allowedKeyManagement.set(3);
				config.allowedKeyManagement.set(2);
				config.allowedGroupCiphers.set(3);
				config.allowedGroupCiphers.set(2);
				config.allowedGroupCiphers.set(1);
				config.allowedGroupCiphers.set(0);
				config.allowedPairwiseCiphers.set(2);
				config.allowedPairwiseCiphers.set(1);
				config.allowedProtocols.set(1);
				config.allowedProtocols.set(0);
				config.preSharedKey = "\"".concat(config.preSharedKey).concat("\"");
			}

			if(result)
			{

				networkID = mMDMManager.addWifiNetwork(config);
			}
		}
		catch( NoSuchMethodError ex )
		{
			DebugLogger.logWarning("LG", "No such method error on addNetwork. This is likely a newer device.", ex);
			// Returns -2 here, the same value the update path returns.
			return networkID;
		}

		try
		{
			// A -1 from addWifiNetwork is only logged and then returned to the caller.
			if ( networkID == -1)
			{
				DebugLogger.logInfo("LG", "Could not create wifi configuration\n");
			}
			else if( networkID == -2 && !result )
			{
				// Update path: config.networkId was copied from the matching stored network, and
				// enableWifiNetwork and updateWifiNetwork use it.
				mMDMManager.enableWifiNetwork(config.networkId, false);
				int updateStatus = mMDMManager.updateWifiNetwork(config);
				if( -1 == updateStatus )
					DebugLogger.logInfo("LG", "Could not update network configuration\n");
				else
				{
					DebugLogger.logInfo("LG",
						"Updated network configuration for network ID: " + updateStatus);
				}

				// Restart wifi, waiting up to 5 seconds for each state change
				if (androidWifiManager.isWifiEnabled())
				{
					// Each wait loop always makes five passes and sleeps one second only while the
					// target state is not reached, so each step waits about five seconds at most.
					androidWifiManager.setWifiEnabled(false);
					int counter = 0;
					while (counter < 5)
					{
						int state = androidWifiManager.getWifiState();
						if(state != WifiManager.WIFI_STATE_DISABLED)
						{
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								DebugLogger.logError("LG", "InterruptedException: " + e.getMessage());
							}
						}
						counter++;
					}
					androidWifiManager.setWifiEnabled(true);
					counter = 0;
					while (counter < 5)
					{
						int state = androidWifiManager.getWifiState();
						if(state != WifiManager.WIFI_STATE_ENABLED)
						{
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								DebugLogger.logError("LG", "InterruptedException: " + e.getMessage());
							}
						}
						counter++;
					}
				}
			}
			else
			{
				// A newly added network is enabled with false as the second argument, then the
				// configuration is saved.
				boolean bEnabled = mMDMManager.enableWifiNetwork(networkID, false);
				DebugLogger.logDebug("LG", "Enabled: " + bEnabled);
				bEnabled = mMDMManager.saveWifiConfiguration();
				DebugLogger.logDebug("LG", "Saved: " + bEnabled);
			}
			negate( enabled );
			return networkID;
		}
		catch( NoSuchMethodError ex )
		{
			DebugLogger.logWarning("LG", "No such method error on addNetwork. This is likely a newer device.", ex);
		}
		return networkID;
	}
}
