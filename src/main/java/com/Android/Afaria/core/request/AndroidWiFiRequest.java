/*
 * Applies Wi-Fi settings from AndroidWiFi.* keys. loadConfig switches Wi-Fi on or off with the
 * helper call that matches the API level. It also copies the SSID, hidden flag, security type and
 * key into a shared WifiProfile, keeping the key AES-encrypted, and marks a reconfiguration as
 * pending. loadVersionOne must run afterwards. When the profile is ready, it adds a network
 * suggestion (Android 10 and later) or adds or updates a legacy configuration and enables it, then
 * clears the pending mark.
 */
package com.Android.Afaria.core.request;

import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;

import com.Android.Afaria.core.ConfigFileReader;
import com.Android.Afaria.security.AfariaAes.AesStore;
import com.Android.Afaria.wifi.AfariaWifiConfiguration;
import com.Android.Afaria.wifi.WifiHelper;
import com.Android.Afaria.wifi.WifiProfile;

public class AndroidWiFiRequest extends ConfigFileReader {

    /**
     * Set by any profile key in loadConfig and cleared only once loadVersionOne has applied the
     * profile, so a later call with no new keys does nothing.
     */
    private boolean needsReconfig = false;
    /**
     * True on API 29 (Q) and later. It selects suggestions and the Android 10 helper calls instead
     * of device-wide toggles.
     */
    private boolean apiAbove29 = false;

    private final WifiHelper wifiHelper;
    private final WifiProfile profile;

    public AndroidWiFiRequest(String fileName) {
        super(fileName);

        this.wifiHelper = new WifiHelper();
        this.profile = new WifiProfile();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {//elevated api, let's try newer connection configuration
            this.apiAbove29 = true;
        }
    }



    /**
     * Decrypts the stored key back to the plain passphrase and always passes it as a WPA2
     * passphrase. A null SSID or key is simply left unset, while the hidden flag is always set.
     */
    private WifiNetworkSuggestion toWifiNetworkSuggestion(){

        WifiNetworkSuggestion.Builder builder = new WifiNetworkSuggestion.Builder();

        if(this.profile.ssid != null){
            builder.setSsid(this.profile.ssid);
        }
        if(this.profile.encryptedKey != null){
            builder.setWpa2Passphrase(AesStore.getInstance().decrypt(this.profile.encryptedKey));
        }
        builder.setIsHiddenSsid(this.profile.hiddenSsid);

        return builder.build();
    }

    private boolean  isReadyToConfig(){
        // Example: an SSID with security "WPA" and no key gives false. The same profile with
        // security "none", in any case, gives true.
        return needsReconfig
                //has a password, or specified as None in Security
                && ( (this.profile.encryptedKey != null && this.profile.encryptedKey.length() > 0)
                || "None".equalsIgnoreCase(this.profile.securityType) );
    }

    private void markReconfigNeeded (){
        this.needsReconfig = true;
    }
    private void markReconfigSaved(){
        this.needsReconfig = false;
    }

    public void loadConfig(){

        if(valueMap.containsKey("AndroidWiFi.EnableWifi")) {
            String mode = getValue("AndroidWiFi.EnableWifi");
            // Any value other than "1" turns Wi-Fi off.
            if(mode.equals("1")){
                if (apiAbove29){  //elevated api, let's try newer connection configuration
                    WifiHelper.enableWifiAndroid10();
                }else{
                    WifiHelper.enableDeviceWideWifi();
                }

            } else {
                if (this.apiAbove29){
                    WifiHelper.disableWifiAndroid10();
                }else{
                    WifiHelper.disableDeviceWideWifi();
                }

            }
        }

        if(valueMap.containsKey("AndroidWiFi.WiFiSSID")) {
            final String string = getValue("AndroidWiFi.WiFiSSID");
            markReconfigNeeded();
            this.profile.ssid = string;

        }
        if(valueMap.containsKey("AndroidWiFi.HiddenSSID")){
            final String checked = getValue("AndroidWiFi.HiddenSSID");
            markReconfigNeeded();
            this.profile.hiddenSsid = checked.equals("1");
        }

        if(valueMap.containsKey("AndroidWiFi.WiFiSecurity")) {
            final String string  = getValue("AndroidWiFi.WiFiSecurity");
            markReconfigNeeded();
            this.profile.securityType = string;
        }
        //can have either a shared key or a pre-shared key
        if (    valueMap.containsKey("AndroidWiFi.WiFiSharedKey")
                ||  valueMap.containsKey("AndroidWiFi.WiFiPreSharedKey")    ){

            // When the shared-key value is empty, the pre-shared key is read instead, so a shared
            // key wins when both are given.
            String string  = getValue("AndroidWiFi.WiFiSharedKey");
            if ("".equals(string)){
                string  = getValue("AndroidWiFi.WiFiPreSharedKey");
            }
            markReconfigNeeded();
            AesStore encryptor = AesStore.getInstance();
            String encrypted = encryptor.encryptString(string);
            this.profile.encryptedKey = encrypted;
        }

        // Read after the shared keys, so a WEP key present alongside them overwrites the profile's
        // key.
        if(valueMap.containsKey("AndroidWiFi.WiFiWEPKey1")) {
            String string  = getValue("AndroidWiFi.WiFiWEPKey1");
            markReconfigNeeded();
            AesStore encryptor = AesStore.getInstance();
            String encrypted = encryptor.encryptString(string);
            this.profile.encryptedKey = encrypted;
        }

    }

    public void loadVersionOne(){
        if (this.isReadyToConfig()){
            if (this.apiAbove29){  //elevated api, let's try newer connection configuration
                // WifiNetworkSuggestion exists only from API 29, which this branch ensures.
                // loadVersionTwo itself checks neither the API level nor readiness.
                loadVersionTwo();

            }else{
                //converts on the fly to WifiConfiguration
                AfariaWifiConfiguration connection_configuration = new AfariaWifiConfiguration(this.profile);
                // An existing network is updated and a new one is added. Either way it is enabled
                // afterwards.
                if(connection_configuration.alreadyConfigured){
                    // attempt to upgrade network
                    this.wifiHelper.updateNetwork(connection_configuration);
                }else{ // attempt to add network
                    this.wifiHelper.addNetwork(connection_configuration);
                }
                this.wifiHelper.enableNetwork(connection_configuration);
            }

            // Cleared after either path, so the same profile is not pushed again until loadConfig
            // sees another key.
            this.markReconfigSaved();
        }
    }

    public void loadVersionTwo(){

        WifiNetworkSuggestion suggestion = this.toWifiNetworkSuggestion();
        this.wifiHelper.addNetworkSuggestion(suggestion);
    }
}
