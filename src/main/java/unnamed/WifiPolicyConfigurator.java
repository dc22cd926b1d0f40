/*
 * Turns the Wi-Fi part of a command map into pending networks on the saved WifiPolicy.
 * loadVersionOne loads the policy, applies the enable flag from valueMap, parses each network
 * record from listMap into a WifiProfileData keyed by GUID, then saves; loadConfig only logs any
 * error it raises.
 */
package unnamed;

import android.os.Build;

import com.Android.Afaria.core.ConfigFileReader;
import com.Android.Afaria.policy.PolicyType;
import com.Android.Afaria.security.AfariaAes.AesStore;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.wifi.AfariaWifiConfiguration;

import java.util.ArrayList;
import java.util.HashMap;

public class WifiPolicyConfigurator extends ConfigFileReader {
  public WifiPolicyConfigurator(HashMap<String, String> myRootCommandMap) {
    valueMap = myRootCommandMap;
  }

  public void loadConfig() {
    DebugLogger.logVerbose("AndroidForWork", "setConfiguration: Start");
    DebugLogger.logVerbose("AndroidForWork", "setConfiguration: policyType=" + PolicyType.AfW_WIFI);
    try {
        loadVersionOne();
    } catch (Exception er) {
      DebugLogger.logError("AndroidForWork", "setConfiguration: ", er);
    }
    DebugLogger.logVerbose("AndroidForWork", "setConfiguration: Done");

  }

  public void loadVersionOne() {

    WifiPolicy  wifiPolicy = WifiPolicy.createInstance();

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // load this policy only on Android 5.0 (Lollipop) and later

      //--- Wireless Networks enabled/disabled
      String wifiCommand = "AndroidWork.WiFi.EnableWifi";

      // Without the enable command, a previously enabled policy is switched off and its pending
      // networks cleared, which makes every configured SSID stale for removeStaleNetworks.
      if (valueMap.containsKey(wifiCommand)) {
        // This does not toggle the listed value.
        String wifiStatus = getValue(wifiCommand);
        wifiPolicy.setWifiEnabled(wifiStatus);
      } else  {
        // turn off wifi if no wifi command set for this policy...
        if (wifiPolicy.enabled) {
          wifiPolicy.enabled = false;
          wifiPolicy.serverNetworks.clear();
          wifiPolicy.changed = true;
        }
      }

      //--- Wireless Network Profile
      wifiCommand = "AndroidWork.Wifi.Network";
      if (listMap.containsKey(wifiCommand)) {
        ArrayList<String> wireless_network_commands = getList(wifiCommand);

        for (String network: wireless_network_commands) {
          // The GUID lies between the first character and the one before the first comma: for
          // "abc",... the comma is at 5, so substring(1, 4) gives abc.
          int quote_position = network.indexOf(",") - 1;
          String guid_id = network.substring(1, quote_position);
          WifiProfileData af1WifiConfig = wifiPolicy.clientNetworks.get(guid_id);
          if (af1WifiConfig == null) {
              af1WifiConfig = new WifiProfileData();
              af1WifiConfig.setGuid(guid_id);
          }

          String[] recordStrings = network.split("\\{");

          //- patch for SCEP wireless config
          if (recordStrings != null && recordStrings.length >= 3 && recordStrings[2].contains("scep")) {
            recordStrings[1] += "{" + recordStrings[2];
            recordStrings[2] = "";
          }
          for (String net: recordStrings) {
            if (net.contains(",")) {
                // Every segment holding a comma, the first included, is parsed into the same
                // profile; fewer than ten fields throw, ending loadVersionOne before the save
                // below.
                String[] str = net.split(",",16);

              af1WifiConfig.ssid = AfariaWifiConfiguration.quoteSsid(str[1]);
                // Only No, in any case, marks the SSID visible.
                if (str[2].equalsIgnoreCase("No")){
                    af1WifiConfig.hiddenSsid = false;
                }
                else{
                  af1WifiConfig.hiddenSsid = true;
                 }
                af1WifiConfig.securityType = str[3];
                af1WifiConfig.eapMethod = str[4];
                af1WifiConfig.setClientCert(str[5]);
              af1WifiConfig.phase2Method = str[6];
              af1WifiConfig.identity = str[7];

              // Whichever of fields 8 and 9 is non-empty gets encrypted and stored; both empty
              // encrypts the empty field 8, and both set leaves the previous password in place.
              if ("".equals(str[9])){
                  af1WifiConfig.encryptedPassword = AesStore.getInstance().encryptString(str[8]);
              }else if ( "".equals(str[8])){
                  af1WifiConfig.encryptedPassword = AesStore.getInstance().encryptString(str[9]);
                  }

                if(! "".equals(af1WifiConfig.ssid)){
                    wifiPolicy.serverNetworks.put(af1WifiConfig.getGuid(), af1WifiConfig);
                }
            }
          }
        }
      }
    }
    // Runs on every SDK level, so the state loaded at the start is saved even when parsing was
    // skipped.
    wifiPolicy.savePolicy(false);
  }
}
