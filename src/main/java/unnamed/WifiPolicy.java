/*
 * Keeps Wi-Fi networks on the device in step with those sent by the server. Pending server
 * networks, applied networks and the SSIDs this policy put on the device live in three
 * collections, saved to and restored from a PolicyBundle under fixed keys. Applying turns Wi-Fi
 * on, removes configured SSIDs the server no longer lists, then adds or updates each pending
 * network and clears the pending map; removing the policy tries to delete every SSID it
 * configured. removeStaleNetworks must run before configureNetworks, because configureNetworks
 * empties serverNetworks and every configured SSID would then look stale.
 */
package unnamed;

import com.Android.Afaria.androidwork.AndroidWorkPolicy;
import com.Android.Afaria.policy.PolicyBundle;
import com.Android.Afaria.policy.PolicyType;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.wifi.AfariaWifiConfiguration;
import com.Android.Afaria.wifi.WifiHelper;
import com.Android.Afaria.wifi.WifiProfile;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class WifiPolicy extends AndroidWorkPolicy
{

    // Class variables
    private final WifiHelper wifiHelper = new WifiHelper();
    //- WiFi networks configured on server for the client. Key is GUID of the WiFi record.
    public HashMap<String, WifiProfileData>  serverNetworks = new HashMap <String, WifiProfileData>();
    //- WiFi networks configured on the client. Key is GUID of the WiFi record.
    public HashMap<String, WifiProfileData>  clientNetworks = new HashMap<String, WifiProfileData>();
    //- The SSIDs of the networks configured on the device by this policy.
    public Set <String> ssidsConfiguredByAfaria = new HashSet<String>();

    /*****************************************************************************************************************************************
     * Set the Policy Type
     ****************************************************************************************************************************************/
    public WifiPolicy()
    {
        policyType = PolicyType.AfW_WIFI;
    }

    /*****************************************************************************************************************************************
     * Remove the Wifi policy.
     ****************************************************************************************************************************************/
    @Override
    public boolean removePolicy()
    {
        DebugLogger.logInfo("Wifi", "Wifi.removePolicy:");

        boolean success = false;
        // Removals are collected and applied after the loop, since changing the configured-SSID
        // set while iterating it would throw ConcurrentModificationException.
        Set<String> removedSsids = new HashSet<>();
        try
        {
          for (String ssid : ssidsConfiguredByAfaria) {
            // An SSID the device refuses to remove stays in the set, so a later removal can retry
            // it; an exception ends the loop, but SSIDs removed before it are still dropped.
            if (removeNetworkFromDevice(ssid)) {
              removedSsids.add(ssid);
            }
          }
        }
        catch (Exception er)
        {
            DebugLogger.logError("Wifi", "Wifi.removePolicy: " + er.getMessage());
        }

        for (String ssid : removedSsids) {
          ssidsConfiguredByAfaria.remove(ssid);
        }
        // Success means nothing this policy configured is left; an empty set from the start counts
        // as success.
        success = ssidsConfiguredByAfaria.isEmpty();
        DebugLogger.logInfo("Wifi", "Wifi.removePolicy: " + success);

        if(success)
        {
            isPolicyEnabled();
        }

        return success;
    }

    /*****************************************************************************************************************************************
     * Apply the Wifi policy.
     ****************************************************************************************************************************************/
    @Override
    protected boolean applyPolicy()
    {
        boolean success = false;

        // If Wi-Fi cannot be turned on, no network is touched and false is returned.
        if(WifiHelper.enableDeviceWideWifi())
        {
          removeStaleNetworks();
          configureNetworks();
          success = true;
        }

        return success;
    }
    
    @Override
	protected PolicyBundle getPolicyForSave() {
	    PolicyBundle dataBundle = new PolicyBundle(PolicyType.AfW_WIFI);

	    // These keys must match those read in getPolicyForLoad, or saved networks are lost on the
	    // next load.
	    dataBundle.putValue("wifiNetworksHashMapConfiguredOnServer", serverNetworks);
        dataBundle.putValue("wifiNetworksHashMapConfiguredOnClient", clientNetworks);
        dataBundle.addData("wifiSSIDsConfiguredOnClientByAfaria", ssidsConfiguredByAfaria);
        dataBundle.putValue("wifiEnabled", enabled);

	    return dataBundle;
    }

    @Override
    public PolicyBundle getPolicyForLoad() {
      PolicyBundle dataBundle = new PolicyBundle(PolicyType.AfW_WIFI);

      if (dataBundle.load()) {
        serverNetworks = (HashMap<String, WifiProfileData>) dataBundle.getValue("wifiNetworksHashMapConfiguredOnServer");
        clientNetworks = (HashMap<String, WifiProfileData>) dataBundle.getValue("wifiNetworksHashMapConfiguredOnClient");
        ssidsConfiguredByAfaria = (Set<String>) dataBundle.getSetData("wifiSSIDsConfiguredOnClientByAfaria");
      }

      // Entries that come back null are replaced with empty collections, so the loops elsewhere
      // never meet null.
      if (serverNetworks == null) {
        serverNetworks = new HashMap<String, WifiProfileData>();
      }

      if (clientNetworks == null) {
        clientNetworks = new HashMap<String, WifiProfileData>();
      }

      if (ssidsConfiguredByAfaria == null) {
        ssidsConfiguredByAfaria = new HashSet<String>();
      }

      return dataBundle;
    }

    
    public static WifiPolicy createInstance() {
    	// Callers such as the configurator get the policy only after loadPolicy has run.
    	WifiPolicy policy = new WifiPolicy();
        policy.loadPolicy();
        return policy;
    }

    private Set<String> getSsidsToRemove() {
      Set<String> ssidsConfiguredOnServer = new HashSet<>();
      // Example: configured {A, B} with only A among server networks gives {B}; an empty
      // serverNetworks marks every configured SSID for removal.
      for (WifiProfileData networkOnServer: serverNetworks.values()) {
        ssidsConfiguredOnServer.add(networkOnServer.ssid);
      }

      Set<String> ssidsToRemove = new HashSet<>();
      for (String ssid: ssidsConfiguredByAfaria) {
        if (!ssidsConfiguredOnServer.contains(ssid)) {
          ssidsToRemove.add(ssid);
        }
      }
      return ssidsToRemove;
    }

    public void setWifiEnabled(String wifiEnabledOption) {
        // Only the exact text "1" enables; anything else, such as "0" or "true", disables, and a
        // null argument throws.
        enabled = wifiEnabledOption.equals("1");
        changed = true;
    }

    public void configureNetworks() {
      if (serverNetworks != null) {
        for (WifiProfileData networkToConfigure : serverNetworks.values()) {
          DebugLogger.logInfo("Wifi", "Configuring WiFi network: Start");
          WifiProfile profile = new WifiProfile(networkToConfigure);
          AfariaWifiConfiguration wifiConfig = new AfariaWifiConfiguration(profile);
          // This flag only feeds the log; add versus update is decided by alreadyConfigured.
          final boolean isConfiguredByAfaria = ssidsConfiguredByAfaria.contains(wifiConfig.SSID);
          DebugLogger.logInfo("Wifi", "Configuring WiFi network: " + wifiConfig.SSID + " isConfiguredByAfaria=" + isConfiguredByAfaria);
          boolean applySuccess = false;
          if (wifiConfig.alreadyConfigured) {
            applySuccess = wifiHelper.updateNetwork(wifiConfig);
          } else {
            applySuccess = wifiHelper.addNetwork(wifiConfig);
          }
          DebugLogger.logInfo("Wifi", "Configuring WiFi network: " + wifiConfig.SSID + " isConfiguredByAfaria=" + applySuccess);
          // On success the SSID is recorded for later removal and the profile moves to
          // clientNetworks under its GUID; a failed network is recorded in neither.
          if (applySuccess) {
            ssidsConfiguredByAfaria.add(wifiConfig.SSID);
            clientNetworks.put(networkToConfigure.getGuid(), networkToConfigure);
            wifiHelper.enableNetwork(wifiConfig);
          }
          DebugLogger.logInfo("Wifi", "Configuring WiFi network: Done");
        }
        // Pending networks are cleared after every pass, failures included, so a failed network is
        // tried again only if the server sends it again.
        serverNetworks.clear();
      }
  }

  public void removeStaleNetworks() {
    DebugLogger.logInfo("Wifi", "removeNetworksNoLongerConfiguredOnServer: Start");

    try {
      Set<String> ssidsToRemove = getSsidsToRemove();
      for (String unconfiguredSsid: ssidsToRemove) {
        // Only SSIDs actually removed are dropped; iterating the separate ssidsToRemove set keeps
        // the removal safe during the loop.
        if (removeNetworkFromDevice(unconfiguredSsid)) {
          ssidsConfiguredByAfaria.remove(unconfiguredSsid);
        }
      }

      // Remove names from clientNetworks
      Set<String> clientNetworksToRemove = new HashSet<>();
      // clientNetworks entries whose GUID is no longer pending are dropped; this relies on
      // serverNetworks not yet being cleared by configureNetworks.
      for (String guid : clientNetworks.keySet()) {
        if (!serverNetworks.containsKey(guid)) {
          clientNetworksToRemove.add(guid);

        }
      }
      for (String guid : clientNetworksToRemove) {
        DebugLogger.logDebug("Wifi", "Removing network: guid=" + guid);
        clientNetworks.remove(guid);
      }
    }
    catch (Exception er) {
      DebugLogger.logError("Wifi", "Wifi.removeNetworksNoLongerConfiguredOnServer: " + er.getMessage());
    }

    DebugLogger.logInfo("Wifi", "removeNetworksNoLongerConfiguredOnServer: Done");
  }

  private boolean removeNetworkFromDevice(String ssid) {
    DebugLogger.logDebug("Wifi", "removeNetworkFromDevice: Start");
    boolean success = false;

    AfariaWifiConfiguration wifiConfigToRemove = new AfariaWifiConfiguration(ssid);
    // An SSID already gone from the device counts as removed, so its entry can leave the
    // configured set.
    if (wifiConfigToRemove.alreadyConfigured) {
      success = wifiHelper.removeNetwork(wifiConfigToRemove);
    } else {
      DebugLogger.logDebug("Wifi", "removeNetworkFromDevice: " + wifiConfigToRemove.SSID + " already removed.");
      success = true;
    }
    DebugLogger.logDebug("Wifi", "removeNetworkFromDevice: Done");
    return success;
  }
}
