/*
 * Turns a policy map of string lists into calls on device-management policy objects for
 * restrictions, browser, Bluetooth, location, firewall, applications, APNs, security, certificates
 * and Wi‑Fi. configure runs the inherited configuration and then each apply method in a fixed
 * order. Each apply method reads keys from the inherited listMap and acts only when a key is
 * present, and most boolean entries read "1" as true and anything else as false. Icon, ringtone,
 * wallpaper and certificate-removal values are only collected during configure;
 * applyPendingSettings acts on them and then clears them. Certificate installs that fail while
 * credential storage is unavailable are stored as policy bundles, with a password notification,
 * and handed to PolicyManager.processPolicies. Wi‑Fi and APN entries are matched against local
 * databases keyed by UUID or GUID, so repeat runs update, delete or skip entries instead of
 * duplicating them.
 */
package com.Android.Afaria.knoxstandard;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.R;
import com.Android.Afaria.certificates.CertExpirationStore;
import com.Android.Afaria.certificates.CertificatesAPI;
import com.Android.Afaria.certificates.PkcsCertificate;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.enrollment.EnrollmentAPI;
import com.Android.Afaria.policy.PolicyBundle;
import com.Android.Afaria.policy.PolicyManager;
import com.Android.Afaria.policy.PolicyType;
import com.Android.Afaria.samsung.SamsungWifiConfigData;
import com.Android.Afaria.security.AfariaAes.AesStore;
import com.Android.Afaria.security.CertificateManager;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.SessionLog;
import com.sec.enterprise.firewall.Firewall;
import com.sec.enterprise.firewall.FirewallRule;

import java.lang.reflect.Constructor;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import unnamed.SamsungApnSettingsDatabase;
import unnamed.SamsungWifiConfigDatabase;

public class SamsungPolicyHandler extends KnoxStandard
{
   /**
    * Log tag passed with every DebugLogger message written from this class.
    */
   private static final String         TAG                = "Samsung";

   /* Policies */
   private ApnSettingsPolicy           apnSettingsPolicy;
   /**
    * These policy objects are fetched once from policyManager by initFields and reused for the
    * handler's lifetime. Nothing here fetches them again.
    */
   private BluetoothPolicy             bluetoothPolicy;
   private BrowserPolicy2              browserPolicy;
   private SamsungSecurityPolicy       securityPolicy;
   private KnoxRestrictionPolicy       restrictionPolicy;
   private PhoneRestrictionPolicy      phonePolicy;
   private SamsungWifiPolicy           wifiPolicy;
   private FirewallPolicyAccess        firewallPolicy;
   private LocationPolicyAccess        locationPolicy;
   /**
    * Unlike the fields above, this helper comes from MultiUserHelper.getInstance with the stored
    * context rather than from policyManager.
    */
   private MultiUserHelper             multiUserPolicy;

   /* Context */
   private Context                     context2;

   /* Misc */
   private byte[]                      iconBytes          = null;
   /**
    * Pending values are filled during configure and used by applyPendingSettings. The icon name
    * and icon bytes take effect only as a pair. Each value is reset to null after use, so a second
    * applyPendingSettings call does nothing until configure supplies new values.
    */
   private String                      iconPackageName    = null;
   private byte[]                      ringtoneBytes      = null;
   private byte[]                      wallpaperBytes     = null;
   /**
    * The key and the type form one removal request. applyPendingSettings acts only when both are
    * non-null, so a key given without a type stays pending until a later configure run supplies
    * the type.
    */
   private String                      certificateKeyToRemove = null;
   private String                      certificateTypeToRemove = null;
   
   /**
    * super must run first because initFields reads every policy object from the inherited
    * policyManager. context2 is assigned before initFields because MultiUserHelper.getInstance
    * receives it.
    */
   public SamsungPolicyHandler(Context context, KnoxPolicyManager policyStore)
   {
      super(context, policyStore);
      
      context2 = context;
      initFields();
   }

   /**
    * Same setup as the two-argument constructor, with the component name passed on to the base
    * class.
    */
   public SamsungPolicyHandler(String componentName, Context context, KnoxPolicyManager policyStore)
   {
      super(componentName, context, policyStore);

      context2 = context;
      initFields();
   }

   /**
    * Applies the restriction policy.
    */
   private void applyRestrictionPolicy()
   {
      // Each block below checks one key and applies every value in its list in order, so with
      // several entries the device ends on the last one. For example, a ScreenCapture list of
      // ["1","0"] calls setScreenCapture(true) and then setScreenCapture(false). Any text other
      // than "1", including "true", counts as false.
      String key = null;
      ArrayList<String> data = null;

      key = "Samsung.SamsungRestrictionPolicy.ScreenCapture";
      if(listMap.containsKey(key))
      {
         data = getList(key);
         for(int i = 0; i < data.size(); i++)
         {
            String temp = data.get(i);
            boolean enabled = "1".equals(temp);

            // The result of this setter and of most setters in this method is ignored; only the
            // last four keys log what the policy object returned.
            restrictionPolicy.setScreenCapture(enabled);
            DebugLogger.logInfo(TAG, "Screen capture set");
         }
      }

      key = "Samsung.SamsungRestrictionPolicy.UsbTethering";
      if(listMap.containsKey(key))
      {
         data = getList(key);
         for(int i = 0; i < data.size(); i++)
         {
            String temp = data.get(i);
            boolean enabled = "1".equals(temp);

            restrictionPolicy.setUsbTethering(enabled);
            DebugLogger.logInfo(TAG, "USB tethering set");
         }
      }

      key = "Samsung.SamsungRestrictionPolicy.WiFiTethering";
      if(listMap.containsKey(key))
      {
         data = getList(key);
         for(int i = 0; i < data.size(); i++)
         {
            String temp = data.get(i);
            boolean enabled = "1".equals(temp);

            restrictionPolicy.setWifiTethering(enabled);
            DebugLogger.logInfo(TAG, "WiFi tethering set");
         }
      }

      key = "Samsung.SamsungRestrictionPolicy.EnableNFC";
      if(listMap.containsKey(key))
      {
         data = getList(key);
         for(int i = 0; i < data.size(); i++)
         {
            String temp = data.get(i);
            boolean enabled = "1".equals(temp);

            restrictionPolicy.setEnableNFC(enabled);
            DebugLogger.logInfo(TAG, "NFC State set");
         }
      }

      key = "Samsung.SamsungRestrictionPolicy.EnableBackup";
      if(listMap.containsKey(key))
      {
         data = getList(key);
         for(int i = 0; i < data.size(); i++)
         {
            String temp = data.get(i);
            boolean enabled = "1".equals(temp);

            restrictionPolicy.setBackup(enabled);
            DebugLogger.logInfo(TAG, "Backup State set");
         }
      }

      key = "Samsung.SamsungRestrictionPolicy.ClipboardEnabled";
      if(listMap.containsKey(key))
      {
         data = getList(key);
         for(int i = 0; i < data.size(); i++)
         {
            String temp = data.get(i);
            boolean enabled = "1".equals(temp);

            restrictionPolicy.setClipboardEnabled(enabled);
            DebugLogger.logInfo(TAG, "Clipboard State set");
         }
      }

      key = "Samsung.SamsungRestrictionPolicy.AllowNonMarketApps";
      if(listMap.containsKey(key))
      {
         data = getList(key);
         for(int i = 0; i < data.size(); i++)
         {
            String temp = data.get(i);
            boolean enabled = "1".equals(temp);

            restrictionPolicy.setAllowNonMarketApps(enabled);
            DebugLogger.logInfo(TAG, "Allow Non-Market apps State set");
         }
      }

      key = "Samsung.SamsungRestrictionPolicy.AllowSettingsChanges";
      if(listMap.containsKey(key))
      {
         data = getList(key);
         for(int i = 0; i < data.size(); i++)
         {
            String temp = data.get(i);
            boolean enabled = "1".equals(temp);

            restrictionPolicy.allowSettingsChanges(enabled);
            DebugLogger.logInfo(TAG, "Allow settings changes State set");
         }
      }

      key = "Samsung.SamsungRestrictionPolicy.BackgroundData";
      if(listMap.containsKey(key))
      {
         data = getList(key);
         for(int i = 0; i < data.size(); i++)
         {
            String temp = data.get(i);
            boolean enabled = "1".equals(temp);

            restrictionPolicy.setBackgroundData(enabled);
            DebugLogger.logInfo(TAG, "Background data State set");
         }
      }

      key = "Samsung.SamsungRestrictionPolicy.UsbDebuggingEnabled";
      if(listMap.containsKey(key))
      {
         data = getList(key);
         for(int i = 0; i < data.size(); i++)
         {
            String temp = data.get(i);
            boolean enabled = "1".equals(temp);

            restrictionPolicy.setUsbDebuggingEnabled(enabled);
            DebugLogger.logInfo(TAG, "Usb Debugging State set");
         }
      }

      key = "Samsung.SamsungRestrictionPolicy.UsbMediaPlayerAvailability";
      if(listMap.containsKey(key))
      {
         data = getList(key);
         for(int i = 0; i < data.size(); i++)
         {
            String temp = data.get(i);
            boolean enabled = "1".equals(temp);

            restrictionPolicy.setUsbMediaPlayerAvailability(enabled);
            DebugLogger.logInfo(TAG, "Usb Media Player Availability State set");
         }
      }

      key = "Samsung.SamsungRestrictionPolicy.BluetoothTethering";
      if(listMap.containsKey(key))
      {
         data = getList(key);
         for(int i = 0; i < data.size(); i++)
         {
            String temp = data.get(i);
            boolean enabled = "1".equals(temp);

            restrictionPolicy.setBluetoothTethering(enabled);
            DebugLogger.logInfo(TAG, "Bluetooth Tethering State set");
         }
      }

      key = "Samsung.SamsungRestrictionPolicy.SDCardState";
      if(listMap.containsKey(key))
      {
         data = getList(key);
         for(int i = 0; i < data.size(); i++)
         {
            String temp = data.get(i);
            boolean enabled = "1".equals(temp);

            restrictionPolicy.setSdCardState(enabled);
            DebugLogger.logInfo(TAG, "SD Card State set");
         }
      }

      key = "Samsung.SamsungRestrictionPolicy.BluetoothState";
      if(listMap.containsKey(key))
      {
         data = getList(key);
         for(int i = 0; i < data.size(); i++)
         {
            String temp = data.get(i);
            boolean enabled = "1".equals(temp);

            // disableBluetoothAndWait runs before Bluetooth is switched off and only when it is being
            // disabled.
            if(enabled != true)
            {
               disableBluetoothAndWait();
            }

            restrictionPolicy.setBluetoothState(enabled);
            DebugLogger.logInfo(TAG, "Blue Tooth State set");
         }
      }

      key = "Samsung.SamsungRestrictionPolicy.WiFiState";
      if(listMap.containsKey(key))
      {
         data = getList(key);
         for(int i = 0; i < data.size(); i++)
         {
            String temp = data.get(i);
            boolean enabled = "1".equals(temp);

            restrictionPolicy.setWiFiState(enabled);
            DebugLogger.logInfo(TAG, "WiFi State set");
         }
      }

      // This key uses the MiscPolicy prefix, unlike its neighbours, but it is still applied
      // through restrictionPolicy. Keep the exact key text when matching server policies.
      key = "Samsung.SamsungMiscPolicy.CameraState";
      if(listMap.containsKey(key))
      {
         data = getList(key);
         for(int i = 0; i < data.size(); i++)
         {
            String temp = data.get(i);
            boolean enabled = "1".equals(temp);

            restrictionPolicy.setCameraState(enabled);
            DebugLogger.logInfo(TAG, "Camera state set");
         }
      }

      key = "Samsung.SamsungRestrictionPolicy.MicrophoneState";
      if(listMap.containsKey(key))
      {
         data = getList(key);
         for(int i = 0; i < data.size(); i++)
         {
            String temp = data.get(i);
            boolean enabled = "1".equals(temp);

            restrictionPolicy.setMicrophoneState(enabled);
            DebugLogger.logInfo(TAG, "Microphone state set");
         }
      }

      key = "Samsung.SamsungRestrictionPolicy.UsbKiesAvailability";
      if(listMap.containsKey(key))
      {
         data = getList(key);
         for(int i = 0; i < data.size(); i++)
         {
            String temp = data.get(i);
            boolean enabled = "1".equals(temp);

            restrictionPolicy.setUsbKiesAvailability(enabled);
            DebugLogger.logInfo(TAG, "USB Kies state set");
         }
      }

      key = "Samsung.SamsungRestrictionPolicy.AllowMultipleUsers";
      if(listMap.containsKey(key))
      {
         data = getList(key);
         for(int i = 0; i < data.size(); i++)
         {
            String temp = data.get(i);
            boolean enable = "1".equals(temp);

            // AllowMultipleUsers goes to multiUserPolicy rather than restrictionPolicy.
            // applyExchangeAccountPolicy reads the same key again to compute its own result
            // without changing the device.
            multiUserPolicy.allowUserCreation(enable);
            DebugLogger.logInfo(TAG, "Multi User state set");
         }
      }

      key = "Samsung.SamsungRestrictionPolicy.AllowFactoryReset";
      if(listMap.containsKey(key))
      {
         data = getList(key);
         for(int i = 0; i < data.size(); i++)
         {
            String temp = data.get(i);
            boolean enable = "1".equals(temp);

            // From here on the boolean returned by each policy call is logged next to the
            // requested value, so a rejected change shows up in the debug log.
            boolean result = restrictionPolicy.allowFactoryReset(enable);
            DebugLogger.logInfo(TAG, "AllowFactoryReset state set to " + enable + " returned: " + result);
         }
      }

      key = "Samsung.SamsungRestrictionPolicy.AllowOtaUpgrade";
      if(listMap.containsKey(key))
      {
         data = getList(key);
         for(int i = 0; i < data.size(); i++)
         {
            boolean enable = "1".equals(data.get(i));
            boolean result = restrictionPolicy.allowOTAUpgrade(enable);
            DebugLogger.logInfo(TAG, "AllowOTAUpgrade state set to " + enable + " returned: " + result);
         }
      }

      key = "Samsung.SamsungRestrictionPolicy.AllowSdCardWrite";
      if(listMap.containsKey(key))
      {
         data = getList(key);
         for(int i = 0; i < data.size(); i++)
         {
            String temp = data.get(i);
            boolean enable = "1".equals(temp);

            boolean result = restrictionPolicy.allowSDCardWrite(enable);
            DebugLogger.logInfo(TAG, "AllowSDCardWrite state set to " + enable + " returned: " + result);
         }
      }

      key = "Samsung.SamsungPhoneRestrictionPolicy.AllowNonEmergencyCalls";
      if(listMap.containsKey(key))
      {
         data = getList(key);
         for(int i = 0; i < data.size(); i++)
         {
            String temp = data.get(i);
            boolean enable = "1".equals(temp);

            // The value is inverted before use. "1" allows non-emergency calls and so passes false
            // to setEmergencyCallOnly; any other value restricts the phone to emergency calls.
            boolean res = phonePolicy.setEmergencyCallOnly(!enable);
            DebugLogger.logInfo(TAG, "setEmergencyCallOnly state set to " + !enable + " returned: " + res);
         }
      }
   }

   /**
    * Applies the browser policy.
    */
   private void applyBrowserPolicy()
   {
      // Same pattern as the restriction keys: every entry is applied in order, "1" enables the
      // setting, and an absent key leaves the browser setting untouched.
      String key = null;
      ArrayList<String> data = null;

      key = "Samsung.SamsungBrowserPolicy.AutoFillEnabled";
      if(listMap.containsKey(key))
      {
         data = getList(key);
         for(int i = 0; i < data.size(); i++)
         {
            String temp = data.get(i);
            boolean enabled = "1".equals(temp);
            browserPolicy.setAutoFillSetting(enabled);
            DebugLogger.logInfo(TAG, "Browser auto fill set");
         }
      }

      key = "Samsung.SamsungBrowserPolicy.CookiesEnabled";
      if(listMap.containsKey(key))
      {
         data = getList(key);
         for(int i = 0; i < data.size(); i++)
         {
            String temp = data.get(i);
            boolean enabled = "1".equals(temp);
            browserPolicy.setCookiesSetting(enabled);
            DebugLogger.logInfo(TAG, "Browser cookies set");
         }
      }

      key = "Samsung.SamsungBrowserPolicy.ForceFraudWarningEnabled";
      if(listMap.containsKey(key))
      {
         data = getList(key);
         for(int i = 0; i < data.size(); i++)
         {
            String temp = data.get(i);
            boolean enabled = "1".equals(temp);
            browserPolicy.setForceFraudWarningSetting(enabled);
            DebugLogger.logInfo(TAG, "Browser force fraud warning set");
         }
      }

      key = "Samsung.SamsungBrowserPolicy.JavaScriptEnabled";
      if(listMap.containsKey(key))
      {
         data = getList(key);
         for(int i = 0; i < data.size(); i++)
         {
            String temp = data.get(i);
            boolean enabled = "1".equals(temp);
            browserPolicy.setJavaScriptSetting(enabled);
            DebugLogger.logInfo(TAG, "Browser javascript set");
         }
      }

      key = "Samsung.SamsungBrowserPolicy.PopupsEnabled";
      if(listMap.containsKey(key))
      {
         data = getList(key);
         for(int i = 0; i < data.size(); i++)
         {
            String temp = data.get(i);
            boolean enabled = "1".equals(temp);
            browserPolicy.setPopupsSetting(enabled);
            DebugLogger.logInfo(TAG, "Browser popups set");
         }
      }
   }

   /**
    * Applies the Bluetooth policy.
    */
   private void applyBluetoothPolicy()
   {
      // Bluetooth keys follow the same per-entry pattern. Some of the calls below log the returned
      // boolean and the rest ignore it.
      String key = null;
      ArrayList<String> data = null;

      key = "Samsung.SamsungBluetoothPolicy.AllowOutgoingCalls";
      if(listMap.containsKey(key))
      {
         data = getList(key);
         for(int i = 0; i < data.size(); i++)
         {
            String temp = data.get(i);
            boolean enabled = "1".equals(temp);
            bluetoothPolicy.allowOutgoingCalls(enabled);
            DebugLogger.logInfo(TAG, "Bluetooth allow outgoing calls set");
         }
      }

      key = "Samsung.SamsungBluetoothPolicy.DisableAddressBookTransfer";
      if(listMap.containsKey(key))
      {
         data = getList(key);
         for(int i = 0; i < data.size(); i++)
         {
            String temp = data.get(i);
            // This key is inverted: "1" disables the transfer, so setProfileState receives false.
            // The second argument is a fixed profile selector passed unchanged for this key.
            boolean enable = !"1".equals(temp);
            boolean result = bluetoothPolicy.setProfileState(enable, 4);

            if("1".equals(temp))
            {
               DebugLogger.logInfo(TAG, "Disable Address Book Transfer: " + result);
            }
            else
            {
               DebugLogger.logInfo(TAG, "Enable Address Book Transfer: " + result);
            }
         }
      }

      key = "Samsung.SamsungBluetoothPolicy.SetDesktopConnectivityState";
      if(listMap.containsKey(key))
      {
         data = getList(key);
         for(int i = 0; i < data.size(); i++)
         {
            String temp = data.get(i);
            boolean enabled = "1".equals(temp);
            // The policy object's return value is logged, so a refused change shows up in the
            // debug log rather than being silent.
            boolean result = bluetoothPolicy.setDesktopConnectivityState(enabled);

            DebugLogger.logInfo(TAG, "Set desktop connectivity state: " + result);
         }
      }

      key = "Samsung.SamsungBluetoothPolicy.SetDiscoverableState";
      if(listMap.containsKey(key))
      {
         data = getList(key);
         for(int i = 0; i < data.size(); i++)
         {
            String temp = data.get(i);
            boolean enabled = "1".equals(temp);
            boolean result = bluetoothPolicy.setDiscoverableState(enabled);

            DebugLogger.logInfo(TAG, "Set discoverable state: " + result);
         }
      }

      key = "Samsung.SamsungBluetoothPolicy.PairingState";
      if(listMap.containsKey(key))
      {
         data = getList(key);
         for(int i = 0; i < data.size(); i++)
         {
            String temp = data.get(i);
            boolean enabled = "1".equals(temp);

            // Pairing, limited discoverability and the two password requirements below ignore the
            // returned value and only log that the call was made.
            bluetoothPolicy.setPairingState(enabled);
            DebugLogger.logInfo(TAG, "Pairing state set");
         }
      }

      key = "Samsung.SamsungBluetoothPolicy.LimitedDiscoverableState";
      if(listMap.containsKey(key))
      {
         data = getList(key);
         for(int i = 0; i < data.size(); i++)
         {
            String temp = data.get(i);
            boolean enabled = "1".equals(temp);

            bluetoothPolicy.setLimitedDiscoverableState(enabled);
            DebugLogger.logInfo(TAG, "Limited discoverable state set");
         }
      }

      key = "Samsung.SamsungBluetoothPolicy.RequiredPasswordForDiscovery";
      if(listMap.containsKey(key))
      {
         data = getList(key);
         for(int i = 0; i < data.size(); i++)
         {
            String temp = data.get(i);
            boolean enabled = "1".equals(temp);

            bluetoothPolicy.setRequiredPasswordForDiscovery(enabled);
            DebugLogger.logInfo(TAG, "Required password for discovery set");
         }
      }

      key = "Samsung.SamsungBluetoothPolicy.RequiredPasswordForEnable";
      if(listMap.containsKey(key))
      {
         data = getList(key);
         for(int i = 0; i < data.size(); i++)
         {
            String temp = data.get(i);
            boolean enabled = "1".equals(temp);

            bluetoothPolicy.setRequiredPasswordForEnable(enabled);
            DebugLogger.logInfo(TAG, "Required password for discovery set");
         }
      }
   }

   /**
    * Applies the location policy.
    */
   private void applyLocationPolicy()
   {
      // The GPS, network and passive providers are set independently, and a provider whose key is
      // absent keeps its current state. "1" enables the provider and any other value disables it.
      String key = "Samsung.SamsungLocationPolicy.EnableGPS";
      ArrayList<String> data = null;

      if(listMap.containsKey(key))
      {
         data = getList(key);
         for(int i = 0; i < data.size(); i++)
         {
            String temp = data.get(i);

            locationPolicy.setLocationProviderState(LocationManager.GPS_PROVIDER, "1".equals(temp));
            DebugLogger.logInfo(TAG, "GPS location provider state set");
         }
      }

      key = "Samsung.SamsungLocationPolicy.EnableNetwork";
      if(listMap.containsKey(key))
      {
         data = getList(key);
         for(int i = 0; i < data.size(); i++)
         {
            String temp = data.get(i);

            locationPolicy.setLocationProviderState(LocationManager.NETWORK_PROVIDER, "1".equals(temp));
            DebugLogger.logInfo(TAG, "Network location provider state set");
         }
      }

      key = "Samsung.SamsungLocationPolicy.EnablePassive";
      if(listMap.containsKey(key))
      {
         data = getList(key);
         for(int i = 0; i < data.size(); i++)
         {
            String temp = data.get(i);

            locationPolicy.setLocationProviderState(LocationManager.PASSIVE_PROVIDER, "1".equals(temp));
            DebugLogger.logInfo(TAG, "Passive location provider state set");
         }
      }
   }

   /**
    * Applies the provisioning policy.
    */
   private void applyProvisioningPolicy()
   {
      String key = null;
      ArrayList<String> data = null;

      // This key acts on its presence: the entry text is never read, and removeActiveAdmin is
      // called once for each entry in the list.
      key = "Samsung.SamsungProvisioning.RemoveActiveAdmin";
      if(listMap.containsKey(key))
      {
         data = getList(key);
         for(int i = 0; i < data.size(); i++)
         {
            policyManager.removeActiveAdmin(adminComponent);
            DebugLogger.logInfo(TAG, "Active admin removed");
         }
      }

      key = "Samsung.SamsungProvisioning.AdminRemovable";
      if(listMap.containsKey(key))
      {
         data = getList(key);
         for(int i = 0; i < data.size(); i++)
         {
            String temp = data.get(i);

            // Both the plain setter and the setter that takes a message are called with the same
            // flag. The message argument is the fixed package name string.
            policyManager.setAdminRemovable("1".equals(temp));
            policyManager.setAdminRemovableWithMessage("1".equals(temp), "com.Android.Afaria");
            DebugLogger.logInfo(TAG, "Admin removable set");
         }
      }
   }

   /**
    * Applies the firewall policy
    */
   private void applyFirewallPolicy()
   {
      String key = null;
      ArrayList<String> data = null;

      // Only the last entry counts. "1" installs proxy rules from the last IPAddress and Port
      // entries, using "" for any key that is absent, and then turns the option on. "0" turns the
      // option off before clearing the rules. Any other value changes nothing.
      key = "Samsung.SamsungFirewallPolicy.IPTablesProxyOption";
      if(listMap.containsKey(key))
      {
         String ip = "";
         String port = "";

         data = getList(key);
         String iptablesOption = data.get(data.size() - 1);

         if("1".equals(iptablesOption))
         {
            if(listMap.containsKey("Samsung.SamsungFirewallPolicy.IPAddress"))
            {
               data = getList("Samsung.SamsungFirewallPolicy.IPAddress");
               ip = data.get(data.size() - 1);
            }

            if(listMap.containsKey("Samsung.SamsungFirewallPolicy.Port"))
            {
               data = getList("Samsung.SamsungFirewallPolicy.Port");
               port = data.get(data.size() - 1);
            }

            firewallPolicy.setIptablesProxyRules(ip, port);
            firewallPolicy.setIptablesProxyOption(true);
         }
         else if(iptablesOption.equals("0"))
         {
            firewallPolicy.setIptablesProxyOption(false);
            firewallPolicy.cleanIptablesProxyRules();
         }
      }

      // Deny rules are replaced rather than merged: existing rules are cleared before the new list
      // is added. On Android M and later the rules go through FirewallRule objects; earlier
      // versions use the string form built by formatDenyRule.
      key = "KnoxStandard.KnoxStandardFirewallPolicy.DenyRules";

      if(listMap.containsKey(key))
      {
         if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
         {
            // clearRules receives the same fixed argument here and in the branch used when the key
            // is absent.
            firewallPolicy.clearRules(2);

            data = getList(key);
            FirewallRule[] rules = new FirewallRule[data.size()];

            for(int i = 0; i < data.size(); i++)
               rules[i] = parseFirewallRule(data.get(i));

            firewallPolicy.addFirewallRules(rules);
         }
         else
         {
            // On versions before M the string form is used, with one formatted rule per entry, in
            // entry order.
            firewallPolicy.cleanIptablesDenyRules2();
            data = getList(key);
            ArrayList<String> rules = new ArrayList<String>(data.size());

            for(int i = 0; i < data.size(); i++)
               rules.add(formatDenyRule(data.get(i)));

            firewallPolicy.addIptablesDenyRules(rules);
         }
      }
      else
      {
         // With no DenyRules key, previously added deny rules are still cleared, so dropping the
         // key from the policy removes the rules from the device.
         if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            firewallPolicy.clearRules(2);
         else
            firewallPolicy.cleanIptablesDenyRules2();
      }
   }

   /**
    * Format the string how the Samsung SDK is expecting it
    * 
    * @param rule
    *           rule in the form IP Address,Port,Port location(*,LOCAL,REMOTE),Package name,Network interface(*,WIFI,DATA).
    *           A missing (,) causes an index out of bounds exception, an extra (,) shifts the values.
    * 
    * @return the rule as address:port;location;package;interface
    */
   private String formatDenyRule(String rule)
   {
      String[] vals = rule.split(",");
      String iface = vals[4];
      String packageName = vals[3];
      String location = vals[2];
      String port = vals[1];
      String address = vals[0];

      return address + ":" + port + ";" + location + ";" + packageName + ";" + iface;
   }

   /**
    * Parses the network interface
    * 
    * @param iface
    * @return the network interface, all networks when unknown
    */
   private Firewall.NetworkInterface parseNetworkInterface(String iface)
   {
      // Matching ignores case, so "WiFi" and "WIFI" both give WIFI_DATA_ONLY. "*" and any
      // unrecognised text, such as "eth", give ALL_NETWORKS.
      if(iface.equalsIgnoreCase("*"))
         return Firewall.NetworkInterface.ALL_NETWORKS;
      else if(iface.equalsIgnoreCase("wifi"))
         return Firewall.NetworkInterface.WIFI_DATA_ONLY;
      else if(iface.equalsIgnoreCase("data"))
         return Firewall.NetworkInterface.MOBILE_DATA_ONLY;
      else
         return Firewall.NetworkInterface.ALL_NETWORKS;
   }

   /**
    * Parses the port location
    * 
    * @param location
    * @return the port location, all when unknown
    */
   private Firewall.PortLocation parsePortLocation(String location)
   {
      // Case is ignored as well, so "Local" gives LOCAL. "*" and unrecognised text such as "both"
      // give ALL.
      if(location.equalsIgnoreCase("*"))
         return Firewall.PortLocation.ALL;
      else if(location.equalsIgnoreCase("local"))
         return Firewall.PortLocation.LOCAL;
      else if(location.equalsIgnoreCase("remote"))
         return Firewall.PortLocation.REMOTE;
      else
         return Firewall.PortLocation.ALL;
   }

   /**
    * Parse firewall rule
    * 
    * @param rule
    * 
    * @return the deny rule, possibly incomplete or null when parsing failed
    */
   private FirewallRule parseFirewallRule(String rule)
   {
      FirewallRule fwRule = null;

      try
      {
         // Fields come in the same order formatDenyRule uses: address, port, location, package,
         // interface. Only the package name is trimmed, so a location of " LOCAL" with a leading
         // space falls back to ALL. A missing field throws after the rule exists, so the fields
         // set up to that point remain on the returned rule.
         String[] data = rule.split(",");
         // Every rule built here is a DENY rule for IPv4 addresses.
         fwRule = new FirewallRule(FirewallRule.RuleType.DENY, Firewall.AddressType.IPV4);

         fwRule.setIpAddress(data[0]);
         fwRule.setPortNumber(data[1]);
         fwRule.setPortLocation(parsePortLocation(data[2]));
         fwRule.setPackageName(data[3].toString().trim());
         fwRule.setNetworkInterface(parseNetworkInterface(data[4]));
      }
      catch(Exception e)
      {
         e.printStackTrace();
      }

      return fwRule;
   }

   /**
    * Applies the password policy.
    */
   private void applyPasswordPolicy2()
   {
      // Each entry is parsed as a decimal integer and multiplied by 1000 before being passed on,
      // so "30" becomes 30000. Text that is not an integer makes Integer.parseInt throw out of
      // this method, and configure's later apply steps are then not run.
      String key = "Samsung.SamsungPasswordPolicy.PasswordChangeTimeout";
      ArrayList<String> data = null;

      if(listMap.containsKey(key))
      {
         data = getList(key);
         for(int i = 0; i < data.size(); i++)
         {
            String temp = data.get(i);

            int time = Integer.parseInt(temp) * 1000;
            passwordPolicy.setPasswordChangeTimeout(time);
            DebugLogger.logInfo(TAG, "Password change timeout set");
         }
      }
   }

   @Override
   protected void setMinPasswordComplexChars(int minPasswordComplexChars)
   {
      // The admin component is passed with the value so the setting is tied to this admin.
      passwordPolicy.setMinPasswordComplexChars(adminComponent, minPasswordComplexChars);
      DebugLogger.logInfo(TAG, "Minimum password complex chars set");
   }

   /**
    * Applies the application policy.
    */
   private void applyApplicationPolicy2()
   {
      String key = null;
      ArrayList<String> data = null;

      // EnableApplicationInstallationMode
      // Enable/Disable the mode to install 3rd party applications
      key = "Samsung.SamsungApplicationPolicy.EnableApplicationInstallationMode";
      // The mode is applied only when the enable key is present. The value is the last entry of
      // ApplicationInstallationMode: "ALLOW" maps to 1 and "BLOCK" to 0. Anything else, including
      // lowercase "allow", leaves the mode unchanged.
      if(listMap.containsKey(key))
      {
         key = "Samsung.SamsungApplicationPolicy.ApplicationInstallationMode";
         if(listMap.containsKey(key))
         {
            data = getList(key);
            String value = data.get(data.size() - 1);

            if("ALLOW".equals(value))
               applicationPolicy.setInstallationMode(1);
            else if("BLOCK".equals(value))
               applicationPolicy.setInstallationMode(0);
         }
      }

      // Entries have the form "action,package". The action "add" or "delete" is matched in any
      // case and other actions are ignored; for example, "ADD,com.example.app" adds that package.
      // Each entry must contain a comma, because splitted[1] is read unconditionally.
      key = "Samsung.SamsungApplicationPolicy.AppPermissionBlackList";
      if(listMap.containsKey(key))
      {
         data = getList(key);
         for(int i = 0; i < data.size(); i++)
         {
            String temp = data.get(i);
            String[] splitted = temp.split(",");
            String actionCode = splitted[0];
            String packageName = splitted[1];
            if("add".equalsIgnoreCase(actionCode))
            {
               boolean value = applicationPolicy.addPermissionToBlackList(packageName);
               DebugLogger.logInfo(TAG, "addAppPermissionToBlackList: " + packageName + " result: " + value);
            }
            else if("delete".equalsIgnoreCase(actionCode))
            {
               boolean value = applicationPolicy.removePermissionFromBlackList(packageName);
               DebugLogger.logInfo(TAG, "removeAppPermissionFromBlackList: " + packageName + " result: " + value);
            }
         }
      }

      // Same "action,value" form as the permission list, with the second field used as a signature
      // string.
      key = "Samsung.SamsungApplicationPolicy.AppSignatureBlackList";
      if(listMap.containsKey(key))
      {
         data = getList(key);
         for(int i = 0; i < data.size(); i++)
         {
            String temp = data.get(i);
            String[] splitted = temp.split(",");
            String actionCode = splitted[0];
            String signature = splitted[1];
            if("add".equalsIgnoreCase(actionCode))
            {
               boolean value = applicationPolicy.addSignatureToBlackList(signature);
               DebugLogger.logInfo(TAG, "addAppSignatureToBlackList: " + signature + " result: " + value);
            }
            else if("delete".equalsIgnoreCase(actionCode))
            {
               boolean value = applicationPolicy.removeSignatureFromBlackList(signature);
               DebugLogger.logInfo(TAG, "removeAppSignatureFromBlackList: " + signature + " result: " + value);
            }
         }
      }

      key = "Samsung.SamsungApplicationPolicy.PackageIconToChange";
      if(listMap.containsKey(key))
      {
         // Only the package name is recorded here; the icon bytes come from the PathToIcon key
         // below.
         data = getList(key);
         for(int i = 0; i < data.size(); i++)
         {
            String temp = data.get(i);
            // Only the last package name is kept. The icon changes in applyPendingSettings only when
            // both a name and bytes are present.
            iconPackageName = temp;
         }
      }

      // Each path is read in turn and only the last result stays in iconBytes. The icon change
      // waits for applyPendingSettings and needs a package name as well.
      key = "Samsung.SamsungApplicationPolicy.PathToIcon";
      if(listMap.containsKey(key))
      {
         data = getList(key);
         for(int i = 0; i < data.size(); i++)
         {
            String temp = data.get(i);
            iconBytes = readFileBytes(temp);
         }
      }

      // EnableAndroidBrowser
      // Enable/Disable android browser
      key = "Samsung.SamsungApplicationPolicy.EnableAndroidBrowser";
      // Only the exact text "0" disables the browser; any other value, including an empty string,
      // enables it. The two app toggles below follow the same rule.
      if(listMap.containsKey(key))
      {
         data = getList(key);
         for(int i = 0; i < data.size(); i++)
         {
            String temp = data.get(i);

            if("0".equals(temp))
            {
               applicationPolicy.disableBrowser();
               DebugLogger.logInfo(TAG, "Disabled Android Browser");
            }
            else
            {
               applicationPolicy.enableBrowser();
               DebugLogger.logInfo(TAG, "Enabled Android Browser");
            }
         }
      }

      // EnableYouTube
      // Enable/Disable youtube
      key = "Samsung.SamsungApplicationPolicy.EnableYouTube";
      if(listMap.containsKey(key))
      {
         data = getList(key);
         for(int i = 0; i < data.size(); i++)
         {
            String temp = data.get(i);

            if("0".equals(temp))
            {
               applicationPolicy.disableYouTube();
               DebugLogger.logInfo(TAG, "Disabled YouTube");
            }
            else
            {
               applicationPolicy.enableYouTube();
               DebugLogger.logInfo(TAG, "Enabled YouTube");
            }
         }
      }

      // EnableVoiceDialer
      // enable/disable voice dialer
      key = "Samsung.SamsungApplicationPolicy.EnableVoiceDialer";
      if(listMap.containsKey(key))
      {
         data = getList(key);
         for(int i = 0; i < data.size(); i++)
         {
            String temp = data.get(i);

            if("0".equals(temp))
            {
               applicationPolicy.disableVoiceDialer();
               DebugLogger.logInfo(TAG, "Disabled voice dialer");
            }
            else
            {
               applicationPolicy.enableVoiceDialer();
               DebugLogger.logInfo(TAG, "Enabled voice dialer");
            }
         }
      }

      // Each entry is a bare package name, and every entry is marked as managed, one call per
      // package.
      key = "Samsung.SamsungApplicationPolicy.SetAsManagedApp";
      if(listMap.containsKey(key))
      {
         data = getList(key);
         for(int i = 0; i < data.size(); i++)
         {
            String packageName = data.get(i);

            applicationPolicy.setManagedApp(packageName);
            DebugLogger.logInfo(TAG, "App set as managed app: " + packageName);
         }
      }

   }

   /**
    * Applies the APN policy
    */
   private void applyApnPolicy()
   {
      // Each entry is a comma-separated record: field 0 is a GUID and field 1 the APN name. A
      // known GUID with an empty name deletes the APN, and a known GUID with a name updates it. An
      // unknown GUID with a name creates the APN; an unknown GUID with an empty name is ignored.
      String key = "SamsungApnPolicy.SamsungApnSettings.SamsungApn";
      ArrayList<String> data = null;

      if(listMap.containsKey(key))
      {
         DebugLogger.logInfo(TAG, "setApnPolicy: Start");

         // The SIM operator is read only for the log. Any failure here is logged and does not stop
         // the APN entries from being processed.
         try
         {
            DebugLogger.logInfo(TAG, "setApnPolicy: Reading sim configuration. simOperator=(mobile country code + mobile network code).");
            TelephonyManager tm = (TelephonyManager)(AfariaMain.getAppContext().getSystemService(Context.TELEPHONY_SERVICE));
            String operator = tm.getSimOperator();
            DebugLogger.logInfo(TAG, "setApnPolicy: simOperator=" + operator);
         }
         catch(Exception e)
         {
            DebugLogger.logError(TAG, "setApnPolicy: Unable to read sim operator.", e);
         }

         data = getList(key);
         for(int i = 0; i < data.size(); i++)
         {
            String temp = data.get(i);
            // The full split array goes to populateFromArray; only fields 0 and 1 are read
            // directly in this method.
            String[] apnInfoAsString = temp.split(",");
            ApnInfo apnInfo = new ApnInfo();
            apnInfo.populateFromArray(apnInfoAsString);

            // A freshly created database object is used for this lookup, and the create, update
            // and delete helpers each obtain their own.
            boolean apnPreviouslyApplied = ApnSettingsPolicy.newFactory().hasApnSettings(apnInfoAsString[0]);
            boolean apnNameEmpty = "".equals(apnInfoAsString[1]);

            DebugLogger.logDebug(TAG, "setApnPolicy: apnPreviouslyApplied=" + apnPreviouslyApplied);
            DebugLogger.logDebug(TAG, "setApnPolicy: apnNameEmpty=" + apnNameEmpty);

            if(apnPreviouslyApplied)
            {
               if(apnNameEmpty)
               {
                  DebugLogger.logInfo(TAG, "setApnPolicy: Existing apn config with empty name detected. Deleting apn.");
                  deleteApn(apnInfoAsString[0], apnInfo);
               }
               else
               {
                  DebugLogger.logInfo(TAG, "setApnPolicy: Existing apn config detected. Updating apn: " + apnInfoAsString[1]);
                  updateApn(apnInfoAsString[0], apnInfo);
               }
            }
            else
            {
               if(!apnNameEmpty)
               {
                  DebugLogger.logInfo(TAG, "setApnPolicy: New apn config detected. Creating apn: " + apnInfoAsString[1]);
                  createApn(apnInfoAsString[0], apnInfo);
               }
            }
         }

         DebugLogger.logInfo(TAG, "setApnPolicy: Done");
      }
   }

   /**
    * Apply exchange account policy.
    * 
    * @return Returns true if multiple users are supported and the policy allows them.
    */
   public boolean applyExchangeAccountPolicy()
   {
      // Returns false when the device does not support multiple users or when the key is absent.
      // Otherwise the last entry decides, with "1" giving true. The method only reads the policy
      // and does not change device state.
      boolean exchangeUsersAllowed = false;

      if(multiUserPolicy.isMultipleUsersSupported())
      {
         String key = "Samsung.SamsungRestrictionPolicy.AllowMultipleUsers";
         ArrayList<String> data;

         if(listMap.containsKey(key))
         {
            data = getList(key);

            for(int i = 0; i < data.size(); i++)
            {
               String temp = data.get(i);
               boolean enable = "1".equals(temp);

               exchangeUsersAllowed = enable;
            }
         }
      }

      return exchangeUsersAllowed;
   }

   @Override
   protected void updateAccount(ApnRecordStore oldAccount, String server, String domain, String email, String user, String password, String accountName,
         boolean acceptAllSSLCertificates, boolean useSSL, String certificateLocation, String certificatePassword, int pastDays, int syncInterval,
         boolean alwaysVibrate, boolean silentVibrate, String signature, int peakSyncStart, int peakSyncEnd, int peakSyncDays, int randomDelayForCalendarSync,
         int peakSyncType, int offPeakSyncType, int offPeakSyncDays, boolean allowRoamingSync, int downloadAttachments, int offPeakSyncEnabled,
         boolean isDefault, int testConfigCode, boolean reapplyCert)
   {
      // An account id of 0 is treated as no matching account on the device. In that case nothing
      // is changed, and the base-class update is skipped too.
      long accountId = oldAccount.getAccountId();

      if(accountId != 0)
      {
         // Sync timings, schedules, data-sync flags and default status are set before the
         // base-class update runs. The off-peak and attachment integers become booleans by
         // comparison with zero, and the other two data-sync flags are passed as true.
         exchangeApi.setSyncPeakTimings(peakSyncDays, peakSyncStart, peakSyncEnd, accountId);
         exchangeApi.setSyncSchedules(syncInterval, randomDelayForCalendarSync, peakSyncType, accountId);
         exchangeApi.setDataSyncs(offPeakSyncEnabled != 0, downloadAttachments != 0, true, true, accountId);
         // The account is made default here whatever isDefault holds; isDefault is only passed on
         // to the base class.
         exchangeApi.setAsDefaultAccount(accountId);

         super.updateAccount(oldAccount, server, domain, email, user, password, accountName, acceptAllSSLCertificates, useSSL, certificateLocation, certificatePassword, pastDays, syncInterval, alwaysVibrate, silentVibrate, signature, peakSyncStart, peakSyncEnd, peakSyncDays, randomDelayForCalendarSync, peakSyncType, offPeakSyncType, offPeakSyncDays, allowRoamingSync, downloadAttachments, offPeakSyncEnabled, isDefault, testConfigCode, reapplyCert);
      }
   }

   @Override
   public void configure()
   {
      super.configure();

      // super.configure() runs first. Icon, media and certificate-removal values gathered here are
      // only stored and take effect in applyPendingSettings.
      applyApnPolicy();
      applyApplicationPolicy2();
      applyBluetoothPolicy();
      applyBrowserPolicy();
      applyProvisioningPolicy();
      applyFirewallPolicy();
      applyLocationPolicy();
      applyMediaPolicy();
      applyPasswordPolicy2();
      applyRestrictionPolicy();
      applySecurityPolicy();
   
      // Wi‑Fi runs after applySecurityPolicy, so any credential-storage password, unlock, reset or
      // certificate install in the same run happens before Wi‑Fi certificates are installed.
      applyWifiPolicy();
   }

   /**
    * Apply media policies
    */
   private void applyMediaPolicy()
   {
      // Each path is read with readFileBytes and only the last entry's bytes are kept.
      // applyPendingSettings later sets the ringer and the wallpaper from them and clears both
      // fields.
      ArrayList<String> data = null;
      String key = "Samsung.SamsungMiscPolicy.PathToRingerMedia";

      if(listMap.containsKey(key))
      {
         data = getList(key);
         for(int i = 0; i < data.size(); i++)
         {
            String temp = data.get(i);
            ringtoneBytes = readFileBytes(temp);
         }
      }

      key = "Samsung.SamsungMiscPolicy.PathToWallpaperMedia";
      if(listMap.containsKey(key))
      {
         data = getList(key);
         for(int i = 0; i < data.size(); i++)
         {
            String temp = data.get(i);
            wallpaperBytes = readFileBytes(temp);
         }
      }
   }

   /**
    * Apply security policy
    */
   private void applySecurityPolicy()
   {
      String key = null;
      ArrayList<String> data = null;

      // Each entry is parsed as an integer wipe type, and wipeDevice is called at once, before the
      // remaining security keys are processed. Non-numeric text makes Integer.parseInt throw out
      // of configure.
      key = "Samsung.SamsungSecurityPolicy.WipeDevice";
      if(listMap.containsKey(key))
      {
         data = getList(key);
         for(int i = 0; i < data.size(); i++)
         {
            String temp = data.get(i);

            int type = Integer.parseInt(temp);
            securityPolicy.wipeDevice(type);
            DebugLogger.logInfo(TAG, "Device wipe type: " + temp);
         }
      }

      // Each entry is an account type string, and accounts are removed immediately, once per
      // entry.
      key = "Samsung.SamsungSecurityPolicy.RemoveAccountsByType";
      if(listMap.containsKey(key))
      {
         data = getList(key);
         for(int i = 0; i < data.size(); i++)
         {
            String temp = data.get(i);

            securityPolicy.removeAccountsByType(temp);
            DebugLogger.logInfo(TAG, "Accounts removed.  Type: " + temp);
         }
      }

      // Only the last entry is kept as the key to remove.
      key = "Samsung.SamsungSecurityPolicy.RemoveCertificateKey";
      if(listMap.containsKey(key))
      {
         data = getList(key);
         for(int i = 0; i < data.size(); i++)
         {
            String temp = data.get(i);

            // The key and type are applied together in applyPendingSettings; both must be set.
            certificateKeyToRemove = temp;
         }
      }

      // Only the exact text "CACERT_" selects CA certificates; every other value, including
      // "cacert_", selects "USRCERT_". The last entry wins.
      key = "Samsung.SamsungSecurityPolicy.RemoveCertificateType";
      if(listMap.containsKey(key))
      {
         data = getList(key);
         for(int i = 0; i < data.size(); i++)
         {
            String temp = data.get(i);

            if("CACERT_".equals(temp))
            {
               certificateTypeToRemove = "CACERT_";
            }
            else
            {
               certificateTypeToRemove = "USRCERT_";
            }
         }
      }

      // The key's presence alone triggers clearing. The stored certificate property is removed
      // only when clearing reports success, but the log line is written either way.
      key = "Samsung.SamsungSecurityPolicy.ClearInstalledCertificates";
      if(listMap.containsKey(key))
      {
         if(securityPolicy.clearInstalledCertificates())
         {
            ClientProperties.removeKey("SamsungSecurityCertificate");
         }

         DebugLogger.logInfo(TAG, "Cleared installed certificates");
      }

      // These credential-storage steps run in order (password, unlock, then optional reset) and
      // all come before the certificate-install keys later in this method.
      key = "Samsung.SamsungSecurityPolicy.CredentialStoragePassword";
      if(listMap.containsKey(key))
      {
         data = getList(key);
         for(int i = 0; i < data.size(); i++)
         {
            String temp = data.get(i);

            securityPolicy.setCredentialStoragePassword(temp);
            DebugLogger.logInfo(TAG, "Credential storage password");
         }
      }

      key = "Samsung.SamsungSecurityPolicy.UnlockCredentialStorage";
      if(listMap.containsKey(key))
      {
         data = getList(key);
         for(int i = 0; i < data.size(); i++)
         {
            String temp = data.get(i);

            securityPolicy.unlockCredentialStorage(temp);
            DebugLogger.logInfo(TAG, "Credential storage unlocked");
         }
      }

      // Reset is triggered by the key's presence; its entries are never read.
      key = "Samsung.SamsungSecurityPolicy.ResetCredentialStorage";
      if(listMap.containsKey(key))
      {
         securityPolicy.resetCredentialStorage();
         DebugLogger.logInfo(TAG, "Credential storage reset");
      }

      // Entries go to installSecurityCertificate one at a time, and a null list from getList is
      // tolerated.
      key = "Samsung.SamsungSecurityPolicy.InstallCertificateWithType";
      if(listMap.containsKey(key))
      {
         data = getList(key);
         if(data != null)
         {
            for(int i = 0; i < data.size(); i++)
            {
               String element = data.get(i);
               installSecurityCertificate(element);
            }
         }

         // The key is removed after processing, so later reads of listMap no longer see it.
         listMap.remove(key);
      }

      // The MiscPolicy-prefixed key is handled exactly like the SecurityPolicy one above,
      // including its removal afterwards.
      key = "Samsung.SamsungMiscPolicy.InstallCertificateWithType";
      if(listMap.containsKey(key))
      {
         data = getList(key);
         if(data != null)
         {
            for(int i = 0; i < data.size(); i++)
            {
               String element = data.get(i);
               installSecurityCertificate(element);
            }
         }

         listMap.remove(key);
      }
   }

   /**
    * Apply Wi‐Fi policy.
    */
   private void applyWifiPolicy()
   {
      DebugLogger.logDebug(TAG, "setWifiPolicy: Start");

      String key = null;
      ArrayList<String> data = null;

      // Boolean Wi‑Fi flags use "1" for true. The two level keys below must be integers, or
      // Integer.parseInt throws.
      key = "Samsung.SamsungWifiPolicy.AllowUserPolicyChanges";
      if(listMap.containsKey(key))
      {
         data = getList(key);
         for(int i = 0; i < data.size(); i++)
         {
            String temp = data.get(i);
            boolean enabled = "1".equals(temp);

            // processWifiPolicy reads this flag back later. When user changes are not allowed,
            // every stored network is rewritten on each run even if nothing differs.
            wifiPolicy.setAllowUserPolicyChanges(enabled);
         }
      }

      key = "Samsung.SamsungWifiPolicy.AllowUserProfiles";
      if(listMap.containsKey(key))
      {
         data = getList(key);
         for(int i = 0; i < data.size(); i++)
         {
            String temp = data.get(i);
            boolean enabled = "1".equals(temp);

            wifiPolicy.setAllowUserProfiles(enabled);
         }
      }

      key = "Samsung.SamsungWifiPolicy.PasswordHidden";
      if(listMap.containsKey(key))
      {
         data = getList(key);
         for(int i = 0; i < data.size(); i++)
         {
            String temp = data.get(i);
            boolean enabled = "1".equals(temp);

            wifiPolicy.setPasswordHidden(enabled);
         }
      }

      key = "Samsung.SamsungWifiPolicy.MinimumRequiredSecurity";
      if(listMap.containsKey(key))
      {
         data = getList(key);
         for(int i = 0; i < data.size(); i++)
         {
            String temp = data.get(i);
            // The level is passed through unchanged; no range check is made here.
            int level = Integer.parseInt(temp);

            wifiPolicy.setMinimumRequiredSecurity(level);
         }
      }

      key = "Samsung.SamsungWifiPolicy.PromptCredentialsEnabled";
      if(listMap.containsKey(key))
      {
         data = getList(key);
         for(int i = 0; i < data.size(); i++)
         {
            String temp = data.get(i);
            boolean enabled = "1".equals(temp);

            wifiPolicy.setPromptCredentialsEnabled(enabled);
         }
      }

      key = "Samsung.SamsungWifiPolicy.TlsCertificateSecurityLevel";
      if(listMap.containsKey(key))
      {
         data = getList(key);
         for(int i = 0; i < data.size(); i++)
         {
            String temp = data.get(i);
            int level = Integer.parseInt(temp);

            wifiPolicy.setTlsCertificateSecurityLevel(level);
         }
      }

      key = "Samsung.SamsungWifiPolicy.SamsungNetwork";
      if(listMap.containsKey(key))
      {
         // Before the entries are applied, local rows are pruned to match the device. row[1] is
         // compared against the device SSID list and row[0] is the UUID used for deletion. An
         // empty device list clears the whole table, and a null list leaves it untouched.
         SamsungWifiConfigDatabase db = new SamsungWifiConfigDatabase();
         List<String[]> wifiConfigs = db.getWifiConfigs();

         List<String> currentSSIDList = wifiPolicy.getNetworkSSIDList();

         if(currentSSIDList != null)
         {
            if(currentSSIDList.isEmpty())
            {
               db.clearWifiConfigs();
            }
            else
            {
               for(int i = 0; i < wifiConfigs.size(); i++)
               {
                  String[] row = wifiConfigs.get(i);

                  if(!currentSSIDList.contains(row[1]))
                  {
                     db.deleteWifiConfig(row[0]);
                  }
               }
            }
         }

         // Exceptions inside processWifiPolicy are caught per network, but building the config
         // object from the entry text happens outside that catch.
         data = getList(key);
         for(int i = 0; i < data.size(); i++)
         {
            String temp = data.get(i);
            SamsungWifiConfigData wifiConfig = new SamsungWifiConfigData(temp);

            processWifiPolicy(wifiConfig);
         }
      }

      DebugLogger.logDebug(TAG, "setWifiPolicy: Done");
   }

   /**
    * Decides for each network whether to remove, add, update or leave it. A null uuid is rejected,
    * a blank SSID removes the stored network, and a uuid with no stored row is added; otherwise
    * the stored row is compared with the incoming one. Any exception is caught and logged, so a
    * failure affects only this network.
    */
   public void processWifiPolicy(SamsungWifiConfigData policyConfig)
   {
      try
      {
         DebugLogger.logDebug(TAG, "processWifiPolicy: Start ssid=" + policyConfig.ssid);

         // Without a uuid the network cannot be matched with a stored row, so it is skipped with a
         // session error.
         if(policyConfig.uuid != null)
         {
            if("".equals(policyConfig.ssid))
            {
               DebugLogger.logDebug(TAG, "processWifiPolicy: Blank SSID detected. Removing policy. uuid=" + policyConfig.uuid);
               removeWifiConfig(policyConfig.uuid);
            }
            else
            {
               // The stored row, if any, is rebuilt into the same config type so it can be
               // compared field by field with the incoming one.
               String[] deviceConfigArray = getWifiConfigOnDevice(policyConfig.uuid);
               SamsungWifiConfigData deviceConfig = deviceConfigArray != null ? new SamsungWifiConfigData(deviceConfigArray) : null;

               if(deviceConfig == null)
               {
                  DebugLogger.logDebug(TAG, "processWifiPolicy: New config detected. uuid=" + policyConfig.uuid);
                  addWifiConfig(policyConfig);
               }
               else
               {
                  boolean configHasChanged = !(policyConfig.equals(deviceConfig));
                  boolean caCertInstallNeeded = false;
                  boolean clientCertInstallNeeded = false;
                  boolean clientCertExpiring = false;
                  // This reads the AllowUserPolicyChanges flag set earlier in applyWifiPolicy;
                  // when changes are not allowed, an update is forced.
                  boolean undoPolicyChangesMadeByUser = !(wifiPolicy.getAllowUserPolicyChanges());

                  // Certificate status is examined only for EAP configs whose stored configHash
                  // equals the incoming one.
                  if((policyConfig.keyManagement.contains("EAP")) && (deviceConfig.configHash == policyConfig.configHash))
                  {
                     DebugLogger.logDebug(TAG, "processWifiPolicy: Checking certificate status.");

                     // password and privateKeyPassword are used as the certificate names to look
                     // up. The expiry check runs only when the client certificate is present and
                     // not already due for install.
                     if(policyConfig.password != null && !isWifiCertInstalled(policyConfig.password))
                        caCertInstallNeeded = true;

                     if(policyConfig.privateKeyPassword != null && !isWifiCertInstalled(policyConfig.privateKeyPassword))
                        clientCertInstallNeeded = true;

                     if(policyConfig.privateKeyPassword != null && !clientCertInstallNeeded)
                     {
                        CertExpirationStore expirationStore = CertExpirationStore.getInstance(context2);
                        clientCertExpiring = expirationStore.isCertExpiring2(policyConfig.encryptedPrivateKeyPassword);
                     }
                  }

                  DebugLogger.logDebug(TAG, "processWifiPolicy: caCertInstallNeeded=" + caCertInstallNeeded);
                  DebugLogger.logDebug(TAG, "processWifiPolicy: clientCertInstallNeeded=" + clientCertInstallNeeded);
                  DebugLogger.logDebug(TAG, "processWifiPolicy: clientCertExpiring=" + clientCertExpiring);
                  DebugLogger.logDebug(TAG, "processWifiPolicy: configHasChanged=" + configHasChanged);
                  DebugLogger.logDebug(TAG, "processWifiPolicy: undoPolicyChangesMadeByUser=" + undoPolicyChangesMadeByUser);

                  boolean certInstallNeeded = caCertInstallNeeded || clientCertInstallNeeded;
                  // Any one of the four conditions triggers updateWifiConfig. For example, an
                  // unchanged config with an expiring client certificate still goes through, so
                  // updateWifiConfig can renew just that certificate.
                  boolean isPolicyUpdateNeeded = undoPolicyChangesMadeByUser || configHasChanged || certInstallNeeded || clientCertExpiring;

                  DebugLogger.logDebug(TAG, "processWifiPolicy: isPolicyUpdateNeeded=" + isPolicyUpdateNeeded);

                  if(isPolicyUpdateNeeded)
                  {
                     updateWifiConfig(policyConfig, deviceConfig, certInstallNeeded, clientCertExpiring);
                  }
                  else
                  {
                     DebugLogger.logInfo(TAG, "processWifiPolicy: No config changes detected. No updates needed.");
                  }
               }
            }
         }
         else
         {
            SessionLog.logError("Network configuration UUID invalid. Network configuration account not applied.");
         }
      }
      catch(Exception e)
      {
         // Any failure while handling this network, including in the add or update helpers, ends
         // up here, and the other networks are still processed.
         SessionLog.logError("Network configuration information incomplete. Network configuration not applied.");
         DebugLogger.logError(TAG, "processWifiPolicy: Exception: ", e);
      }

      DebugLogger.logDebug(TAG, "processWifiPolicy: Done");
   }

   /**
    * Installs the Samsung security certificate described by the policy entry. SCEP entries are requested from the
    * certificate server when the certificate is missing, expiring or changed; other entries are decoded or read from
    * a path.
    * 
    * @param certSetting
    */
   @Override
   protected void installSecurityCertificate(String certSetting)
   {
      // Null or empty settings, and devices below Ice Cream Sandwich, are ignored without logging.
      if((certSetting == null) || ("".equals(certSetting)) || (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH))
      {
         // Do Nothing
      }
      // Process SCEP certificate
      else if(certSetting.contains("(SCEP)"))
      {
         DebugLogger.logDebug(TAG, "Evaluating SCEP request for Samsung Security Certificate");

         // With a null second argument, replaceDependentValue yields the name under which the
         // certificate is looked up and installed. An empty name is later replaced by the
         // installer's default name.
         String groupPath = replaceDependentValue(certSetting, (String)null);

         // Use "" when no name was provided
         if(groupPath == null || groupPath.length() <= 0)
            groupPath = "";

         // Get the SCEP data by removing the "(SCEP)"
         String certSCEPEntry = certSetting.replace("(SCEP)", "");

         // Check to see if the certificate already installed
         boolean isSamsungSecurityCertificateInstalled = isSecurityCertInstalled(groupPath);
         // The checks run in this order. A queued bundle with the same SCEP data stops processing,
         // so a certificate waiting for credential storage is not requested twice. An installed
         // certificate that is neither expiring nor changed stops it too, and so does an inactive
         // security policy. Only when all three pass is a new certificate requested.
         boolean isSamsungSecurityCertificateExpiring = false;
         boolean isSamsungSecurityCertificateChanging = false;

         // If the certificate from the policy is contained
         // inside policy manager, then exit since it already
         // exists.
         if(PolicyManager.hasPolicyOfType(context2, PolicyType.SamsungCert))
         {
            // Get the policy
            PolicyBundle certBundle = PolicyManager.getPolicyOfType(context2, PolicyType.SamsungCert);

            // Get the certificate
            String certHashData = AesStore.getInstance().decrypt(certBundle.getValue("Certificate_HashData"));

            // If the hashdata equals the hashdata in the policy manager
            // exit this method and do not process further
            if(certHashData.equals(certSCEPEntry))
            {
               DebugLogger.logDebug(TAG, "Samsung Security certificate present in Policy Manager!");
               return;
            }
         }

         // The expiry and change lookups use the full setting, including "(SCEP)", while the
         // queued-bundle comparison above uses the stripped entry.
         CertExpirationStore expirationStore = CertExpirationStore.getInstance(AfariaMain.getAppContext());

         // Only check isCertExpiring()/hasCertConfigChanged() if the certificate is installed already.
         // Check to see if the certificate is expiring
         isSamsungSecurityCertificateExpiring = isSamsungSecurityCertificateInstalled && expirationStore.isCertExpiring2(certSetting);
         DebugLogger.logDebug(TAG, "Certificate expiring = " + isSamsungSecurityCertificateExpiring);

         // Check to see if the certificate has changed
         isSamsungSecurityCertificateChanging = isSamsungSecurityCertificateInstalled && expirationStore.hasCertConfigChanged2(certSetting);
         DebugLogger.logDebug(TAG, "Certificate modified = " + isSamsungSecurityCertificateChanging);

         // Exit if the installed certificate is neither expiring nor changing
         if((!isSamsungSecurityCertificateExpiring && !isSamsungSecurityCertificateChanging && isSamsungSecurityCertificateInstalled))
            return;

         // Only perform a SCEP request when the security policy is active
         if(!securityPolicy.isPolicyActive())
            return;

         DebugLogger.logDebug(TAG, "Attempting SCEP request for Samsung Security Certificate");

         // A retrieved certificate is installed as .p12, using its original bytes when available
         // and its encoded form otherwise. certSCEPEntry is passed as the hash data, so a queued
         // bundle can be matched by the check above.
         PkcsCertificate cert = CertificatesAPI.retrieveCertificate(certSCEPEntry, EnrollmentAPI.CertContext.Keychain);

         if(cert != null)
         {
            byte[] data = (cert.getOriginalData() != null) ? cert.getOriginalData() : cert.getEncoded();

            installSamsungSecurityCertificate(".p12", groupPath, data, cert.getPassword(), certSCEPEntry);
         }
         else
         {
            // A failed request is recorded in the session log, and nothing is queued for a later
            // retry.
            SessionLog.logError("Certificate installation failed.");
            DebugLogger.logError(TAG, "SCEP Request failed");
         }
      }
      else
      {
         DebugLogger.logDebug(TAG, "Attempting to process non-SCEP Samsung Security Certificate");
         // Non-SCEP settings are either inline Base64 data or a file path; processCertificateEntry
         // decides which.
         processCertificateEntry(certSetting);
      }
   }

   /**
    * Checks to see if the Samsung security has been previously installed
    * using the given certificate text from the policy.
    * 
    * @param certSetting
    * @return Returns true if the security certificate has been installed.
    */
   private boolean isSecurityCertInstalled(String certSetting)
   {
      boolean isSecurityCertInstalled;

      // An inactive policy or an empty name reports false without querying the device.
      if(!securityPolicy.isPolicyActive() || certSetting == null || certSetting.length() <= 0)
      {
         isSecurityCertInstalled = false;
      }
      else
      {
         List<String> userinstalledCerts = securityPolicy.getInstalledCertificateNames("USRCERT_");
         List<String> sysinstalledCerst = getDeviceCaCertificates();

         // A match on either the default certificate name or the given name counts as installed,
         // in user certificates or in the filtered CA list. So any certificate under the default
         // name makes every lookup return true.
         isSecurityCertInstalled = userinstalledCerts.contains("Afaria-SamsungSecurity")
               || userinstalledCerts.contains(certSetting)
               || sysinstalledCerst.contains("Afaria-SamsungSecurity")
               || sysinstalledCerst.contains(certSetting);
      }

      DebugLogger.logVerbose(TAG, "isSecurityCertificateInstalled: isSecurityCertInstalled=" + isSecurityCertInstalled);

      return isSecurityCertInstalled;
   }

   /**
    * Resets the password.
    */
   @Override
   protected void clearPassword()
   {
      // Clearing the password is delegated to passwordPolicy.reboot with a null argument.
      passwordPolicy.reboot(null);
   }

   @Override
   protected void setApplicationsEnabled(ArrayList<String> appList, boolean enabled)
   {
      // The whole list is switched in one call, and the log line does not name the packages.
      applicationPolicy.setStateList(appList.toArray(new String[0]), enabled);
      DebugLogger.logInfo(TAG, (enabled ? "Enabled" : "Disabled") + " application");
   }

   @Override
   protected void setDeviceEncryption(boolean enabled)
   {
      // Both the admin-level requirement and the internal storage encryption state are set from
      // the same flag.
      securityPolicy.setRequireDeviceEncryption(adminComponent, enabled);
      securityPolicy.setInternalStorageEncryption(enabled);
   }

   @Override
   protected void setPasswordHistory(int passwordHistory)
   {
      // The admin component is passed with the history count, as for the other password setters
      // here.
      passwordPolicy.setPasswordHistory(adminComponent, passwordHistory);
      DebugLogger.logInfo(TAG, "Password history set");
   }

   @Override
   protected void setSdCardEncryption(boolean enabled)
   {
      // Mirrors setDeviceEncryption for external storage: the requirement and the encryption state
      // both take the same flag.
      securityPolicy.setRequireStorageCardEncryption(adminComponent, enabled);
      securityPolicy.setExternalStorageEncryption(enabled);
   }

   /**
    * Initializes the fields of this class.
    */
   private void initFields()
   {
      // Each policy object is read from policyManager once. context2 must be set before this runs,
      // because MultiUserHelper receives it.
      apnSettingsPolicy   = policyManager.getApnSettingsPolicy();
      bluetoothPolicy     = policyManager.getBluetoothPolicy();
      browserPolicy       = policyManager.getBrowserPolicy();
      securityPolicy      = policyManager.getSecurityPolicy();
      restrictionPolicy   = policyManager.getRestrictionPolicy();
      phonePolicy         = policyManager.getPhoneRestrictionPolicy();
      wifiPolicy          = policyManager.getWifiPolicy();
      firewallPolicy      = policyManager.getFirewallPolicy();
      locationPolicy      = policyManager.getLocationPolicy();
      multiUserPolicy     = MultiUserHelper.getInstance(context2);

      // The pending media and icon values start empty, so applyPendingSettings does nothing until
      // configure supplies them.
      iconBytes           = null;
      iconPackageName     = null;
      ringtoneBytes       = null;
      wallpaperBytes      = null;
   }

   /**
    * Checks if the screen lock is set.
    * 
    * @return Returns true if the screen lock is set.
    */
   private boolean isScreenLockSet()
   {
      boolean result;
      int currentSDK = Build.VERSION.SDK_INT;
      long currentPasswordType;

      // Before API 17 the stored lock type is compared with PASSWORD_QUALITY_NUMERIC. A missing
      // setting defaults to PASSWORD_QUALITY_SOMETHING, which is lower, so a device without the
      // setting reports no secure lock.
      if(currentSDK < Build.VERSION_CODES.JELLY_BEAN_MR1)
      {
         currentPasswordType = Settings.Secure.getLong(context2.getContentResolver(), "lockscreen.password_type", DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
         result = currentPasswordType >= DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
      }
      else
      {
         try
         {
            // From API 17 the platform's internal LockPatternUtils is created by reflection and
            // its isSecure method is called. Any reflection or invocation failure reports false,
            // which makes notifyPasswordRequired pick the password-required message.
            Class<?> lockPatternClass = Class.forName("com.android.internal.widget.LockPatternUtils");
            Constructor<?> constructor = lockPatternClass.getConstructor(Context.class);
            constructor.setAccessible(true);
            Object patternUtils = constructor.newInstance(context2);
            result = (Boolean)lockPatternClass.getMethod("isSecure").invoke(patternUtils);
         }
         catch(Exception e)
         {
            result = false;
         }
      }

      return result;
   }

   /**
    * Sends a notification for when the device is not password protected.
    */
   private void notifyPasswordRequired()
   {
      // message stays null when the API level is too low or a Password policy already exists, and
      // in that case no notification is queued.
      String message = null;

      // Only when no password policy has been processed yet
      if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) && 
         (!PolicyManager.hasPolicyOfType(context2, PolicyType.Password)))
      {
         // Check to see if the device has a password
         if(!isScreenLockSet())
         {
            // The password-required string is chosen when no secure lock is found, and the lock
            // string otherwise.
            message = context2.getString(R.string.notify_require_password);
         }
         else
         {
            message = context2.getString(R.string.notify_require_lock);
         }
      }

      if(message != null)
      {
         // The notification uses a fixed policy id. Both certificate installers remove any pending
         // policy with this id before calling here, so the new notification replaces the old one
         // rather than adding another beside it.
         PolicyBundle notifyBundle = new PolicyBundle(955481, PolicyType.Notification);
         notifyBundle.putValue("NotifyMsg", message);
         PolicyManager.addPolicy(context2, notifyBundle);
      }
   }

   /**
    * Installs a Samsung security certificate onto the device. When the installation fails because the credential
    * storage is not active, the certificate is kept in the policy store and a notification is queued.
    * 
    * @param certificateExtension
    * @param certificateICSPath
    * @param certificateData
    * @param certificatePassword
    * @param certificateHashData
    */
   public void installSamsungSecurityCertificate(String certificateExtension, String certificateICSPath, byte[] certificateData, String certificatePassword, String certificateHashData)
   {
      if(".p12".equals(certificateExtension))
      {
         DebugLogger.logVerbose(TAG, "Attempting to install Samsung Security private Certificate");
      }
      else
      {
         DebugLogger.logVerbose(TAG, "Attempting to install Samsung Security public Certificate");
      }

      // A null or empty name falls back to the fixed default name, which isSecurityCertInstalled
      // also matches.
      if(certificateICSPath == null || certificateICSPath.length() <= 0)
      {
         certificateICSPath = "Afaria-SamsungSecurity";
      }

      // installNamedCertificate tries all three keystores, and installed is true only if every one
      // succeeded.
      boolean installed = installNamedCertificate(certificateExtension, certificateData, certificateICSPath, certificatePassword);

      if(installed)
      {
         DebugLogger.logVerbose(TAG, "Samsung Security Certificate installation SUCCEEDED!");

         // Success drops any queued certificate bundle, so a certificate that was waiting is not
         // installed again.
         PolicyManager.removePolicies(context2, PolicyType.SamsungCert);

         if(".p12".equals(certificateExtension))
         {
            ClientProperties.setEncryptedString("SamsungSecurityCertificate", hashSha256(certificateICSPath));
         }
      }
      else
      {
         DebugLogger.logVerbose(TAG, "Samsung Security Certificate installation FAILED!");

         // Any credential storage status other than 1 queues the certificate. The pending
         // notification is replaced; the data (Base64 first), the hash data and the password are
         // stored AES-encrypted; then the notification is queued and policies are processed. With
         // status 1 the failure is final and any queued bundle is discarded.
         if(securityPolicy.getCredentialStorageStatus() != 1)
         {
            // Remove the pending notification policy
            PolicyManager.removePolicy(context2, 955481, PolicyType.Notification, false);

            // Push a Samsung Security certificate bundle type into the policy store
            PolicyBundle policyBundle = new PolicyBundle(PolicyType.SamsungCert);

            // Add the entries below
            policyBundle.putValue("Certificate_Type", certificateExtension);
            // The encrypted hash data stored here is what the SCEP path in
            // installSecurityCertificate decrypts and compares in order to skip a repeat request.
            policyBundle.putValue("Certificate_Cert", AesStore.getInstance().encryptString(Base64.encodeToString(certificateData, Base64.DEFAULT)));
            policyBundle.putValue("Certificate_HashData", AesStore.getInstance().encryptString(certificateHashData));
            policyBundle.putValue("Certificate_Pass", AesStore.getInstance().encryptString(certificatePassword));

            // Then store the new bundle into the policy store
            PolicyManager.addPolicy(context2, policyBundle);

            // Queue the password notification
            notifyPasswordRequired();

            // Processing the policies straight after queuing lets the new notification and bundle
            // be handled in this same pass.
            PolicyManager.processPolicies(context2);
         }
         else
         {
            PolicyManager.removePolicies(context2, PolicyType.SamsungCert);
         }
      }
   }

   @Override
   public void applyPendingSettings()
   {
      // Base-class pending settings run first. Each value below is cleared after use so the same
      // change is not repeated on the next call.
      super.applyPendingSettings();
      
      // Both parts are needed; an icon path without a package name, or the reverse, leaves the
      // value pending.
      if((iconPackageName != null) && (iconBytes != null))
      {
         applicationPolicy.changeIcon(iconPackageName, iconBytes);
         DebugLogger.logInfo(TAG, "Package icon changed for package: " + iconPackageName);
         iconPackageName = null;
         iconBytes = null;
      }

      if(ringtoneBytes != null)
      {
         // The ringtone is passed with a fixed audio/mpeg type whatever file it came from.
         miscPolicy.setRingerBytes(ringtoneBytes, "audio/mpeg");
         DebugLogger.logInfo(TAG, "Ring tone changed");
         ringtoneBytes = null;
      }

      if(wallpaperBytes != null)
      {
         miscPolicy.setDefaultBackgroundBytes(wallpaperBytes);
         DebugLogger.logInfo(TAG, "Wallpaper changed");
         wallpaperBytes = null;
      }

      // Both fields are cleared after the call whatever it returns, so a failed removal is not
      // retried unless configure sets them again.
      if(certificateKeyToRemove != null && certificateTypeToRemove != null)
      {
         securityPolicy.removeCertificate(certificateKeyToRemove, certificateTypeToRemove);
         DebugLogger.logInfo(TAG, "Certificate removed");
         certificateKeyToRemove = null;
         certificateTypeToRemove = null;
      }
   }

   @Override
   protected void storeCertificate(String certificateICSPath, byte[] certificateData)
   {
      // Makes a single call through installCertificateWithType and reports no result, unlike
      // installNamedCertificate.
      securityPolicy.installCertificateWithType(certificateICSPath, certificateData);
   }

   /**
    * Returns a list of the installed CA certificate names.
    * 
    * @return Returns a list of the installed CA certificate names.
    */
   private List<String> getDeviceCaCertificates()
   {
      // Starts from the names of CA certificates known to the security policy and keeps only those
      // whose certificate also appears in the platform's user certificate store. If an exception
      // is thrown after addAll, the unfiltered names are returned.
      List<String> userInstalledCaCerts = new ArrayList<String>();

      try
      {
         userInstalledCaCerts.addAll(securityPolicy.getInstalledCertificateNames("CACERT_"));
         List<X509Certificate> userCaCertsInDevice = CertificateManager.getCertificates(CertificateManager.flagUserCerts);
         Set<String> tempCACertSet = new HashSet<String>();

         for(String certString : userInstalledCaCerts)
         {
            CertificateInfo2 certInfo = securityPolicy.getInstalledCertificate(certString);

            if(certInfo != null)
            {
               // The installed entry is converted to an X509Certificate and matched by equality
               // against the device list; a null result is skipped.
               X509Certificate tempCert = (X509Certificate)certInfo.applyFields();

               if(tempCert != null && userCaCertsInDevice.contains(tempCert))
               {
                  tempCACertSet.add(certString);
               }
            }
         }

         // The HashSet removes duplicate names but loses the original order.
         userInstalledCaCerts = new ArrayList<String>(tempCACertSet);
      }
      catch(Exception e)
      {
         DebugLogger.logError(TAG,"Error retrieving device certificates",e);
      }

      return userInstalledCaCerts;
   }

   /**
    * Evaluates the certificate entry. An entry of the form name::base64EncodedCertData::password is decoded
    * directly; otherwise the entry is treated as a path whose raw data is read and installed.
    * 
    * @param certificateEntry The string taken from the certificate policy.
    */
   private void processCertificateEntry(String certificateEntry)
   {
      byte[] data;
      String certificateICSPath;
      String certificatePassword;
      String certificateHashData;
      String certificateExtension;
      boolean installed = false;

      // Example: "vpn::<base64>::secret" gives name "vpn", hash data "<base64>" and password
      // "secret", so the decoded bytes are installed as .p12. The installed check looks up the
      // hash data text itself as a certificate name.
      if(certificateEntry.contains("::"))
      {
         certificateICSPath = certificateEntry.substring(0, certificateEntry.indexOf("::"));

         String remaining = certificateEntry.substring(certificateEntry.indexOf("::") + 2);

         // Only the first "::" after the data is used as a separator, so any further "::" stays
         // inside the password.
         if(remaining.contains("::"))
         {
            certificateHashData = remaining.substring(0, remaining.indexOf("::"));
            installed = isSecurityCertInstalled(certificateHashData);
            certificatePassword = remaining.substring(remaining.indexOf("::") + 2);
         }
         else
         {
            // With only one "::" the rest is the data and the password is "", so the entry installs
            // the decoded .crt data under the given name when the policy is active.
            certificateHashData = remaining;
            installed = isSecurityCertInstalled(certificateHashData);
            certificatePassword = "";
         }

         try
         {
            // An empty password selects .crt and anything else .p12. A Base64 decode failure is
            // caught and only logged.
            certificateExtension = "".equals(certificatePassword) ? ".crt" : ".p12";
            if(securityPolicy.isPolicyActive() && !installed)
            {
               installSamsungSecurityCertificate(certificateExtension, certificateICSPath, Base64.decode(certificateHashData, Base64.DEFAULT), certificatePassword, certificateHashData);
            }
         }
         catch(Exception e)
         {
            DebugLogger.logInfo(TAG, "Certificate could not be decoded");
         }
      }
      else
      {
         // Without "::" the entry is a file path. A failed read returns before anything is checked
         // or installed.
         data = readFileBytes(certificateEntry);
         if(data == null)
         {
            DebugLogger.logInfo(TAG, "Certificate could not be read");
            return;
         }

         certificateHashData = Base64.encodeToString(data, Base64.DEFAULT);
         installed = isSecurityCertInstalled(certificateHashData);
         // The extension check ignores case, so "cert.P12" and "cert.p12" both install as .p12,
         // while a path such as "cert.pem" installs as .crt without a password. The empty name
         // makes the installer use its default name.
         certificateExtension = certificateEntry.toUpperCase(Locale.US).endsWith(".P12") ? ".p12" : ".crt";
         certificateICSPath = "";
         certificatePassword = "";

         if(securityPolicy.isPolicyActive() && !installed)
         {
            installSamsungSecurityCertificate(certificateExtension, certificateICSPath, data, certificatePassword, certificateHashData);
         }
      }
   }

   /**
    * Remove WiFi configuration by UUID.
    * 
    * @param uuid
    */
   private void removeWifiConfig(String uuid)
   {
      // Nothing happens when there is no stored row for the UUID. The SSID comes from index 1 of
      // the stored row.
      SamsungWifiConfigDatabase db = new SamsungWifiConfigDatabase();
      String[] deviceConfigArray = getWifiConfigOnDevice(uuid);

      if(deviceConfigArray != null)
      {
         String ssid = deviceConfigArray[1];

         // The network is unblocked before its configuration is removed, and the local row is
         // deleted last.
         if(wifiPolicy.isNetworkBlocked(ssid, false))
         {
            wifiPolicy.removeBlockedNetwork(ssid);
         }

         wifiPolicy.removeNetworkConfiguration(ssid);

         boolean result = db.deleteWifiConfig(uuid);

         if(result)
         {
            DebugLogger.logDebug(TAG, "Network Configuration deleted. SSID:" + ssid);
         }
         else
         {
            DebugLogger.logError(TAG, "Network Configuration failed to be deleted. SSID:" + ssid);
         }
      }
   }

   /**
    * Looks up the stored wifi configuration for the UUID.
    * 
    * @param uuid
    * 
    * @return Returns the stored configuration, or null if none is found.
    */
   private String[] getWifiConfigOnDevice(String uuid)
   {
      // A new database object is created for each lookup, and null means the UUID has no stored
      // row.
      SamsungWifiConfigDatabase db = new SamsungWifiConfigDatabase();
      String[] result = db.getWifiConfig(uuid);

      if(result != null)
      {
         DebugLogger.logDebug(TAG, "getWifiConfigOnDevice: Existing config detected on device.");
      }
      else
      {
         DebugLogger.logDebug(TAG, "getWifiConfigOnDevice: No existing config found.");
      }

      return result;
   }

   /**
    * Generate a SHA256 hash value from a user defined certificate
    * 
    * @param certificateName
    *           name of the certificate to hash
    * 
    * @return hash value
    */
   private String hashSha256(String certificateName)
   {
      String result;

      try
      {
         // Generate a hash of the user defined certificate name
         MessageDigest digest = MessageDigest.getInstance("SHA256");
         digest.update(certificateName.getBytes());
         // Android's Base64.DEFAULT ends the output with a line break, so the stored value ends in
         // a newline. getBytes uses the platform default charset, and any failure returns null.
         result = Base64.encodeToString(digest.digest(), Base64.DEFAULT);
      }
      catch(Exception e)
      {
         result = null;
         DebugLogger.logError(TAG, "Failed to generate a hash. Exception: " + e.getMessage());
      }

      return result;
   }

   /**
    * Add wifi configuration to device.
    * 
    * @param policyConfig
    *           config from server
    */
   private void addWifiConfig(SamsungWifiConfigData policyConfig)
   {
      DebugLogger.logDebug(TAG, "addWifiConfig: " + policyConfig.ssid);

      String caCertInstalledName = null;
      String clientCertInstalledName = null;
      boolean caCertInstallFailed = false;
      boolean clientCertInstallFailed = false;

      // Certificates are installed only for EAP configs with at least one certificate field on API
      // 14 and later. The CA certificate goes first; installWifiCertificate returns the installed
      // name or null.
      if(supportsEapConfig(policyConfig.keyManagement, policyConfig.encryptedPassword, policyConfig.encryptedPrivateKeyPassword))
      {
         if(policyConfig.encryptedPassword.length() > 0)
         {
            DebugLogger.logDebug(TAG, "addWifiConfig: caCert detected.");

            caCertInstalledName = installWifiCertificate(policyConfig.encryptedPassword, policyConfig.uuid, policyConfig.rawConfig);
            caCertInstallFailed = caCertInstalledName == null;

            if(caCertInstallFailed)
            {
               DebugLogger.logWarning(TAG, "addWifiConfig: caCertInstallFailed=true");
            }
         }

         // The client certificate is attempted only when the CA step did not fail, so a CA failure
         // leaves clientCertInstalledName null.
         if(policyConfig.encryptedPrivateKeyPassword.length() > 0 && !caCertInstallFailed)
         {
            DebugLogger.logDebug(TAG, "addWifiConfig: clientCert detected.");

            clientCertInstalledName = installWifiCertificate(policyConfig.encryptedPrivateKeyPassword, policyConfig.uuid, policyConfig.rawConfig);
            clientCertInstallFailed = clientCertInstalledName == null;

            if(clientCertInstallFailed)
            {
               DebugLogger.logWarning(TAG, "addWifiConfig: clientCertInstallFailed=true;");
            }
         }
      }

      // Any certificate failure aborts before the network is touched. The profile is first saved
      // open, with security "NONE", and the real key management is applied through
      // setNetworkLinkSecurity.
      if(!caCertInstallFailed && !clientCertInstallFailed)
      {
         WifiAdminProfileWrapper profile = new WifiAdminProfileWrapper();
         profile.setSsid(policyConfig.ssid);
         profile.setSecurity("NONE");

         boolean saveResult = saveWifiConfig(profile);
         // The && skips setNetworkLinkSecurity when saving failed, so linkResult is false in that
         // case.
         boolean linkResult = saveResult && wifiPolicy.setNetworkLinkSecurity(policyConfig.ssid, policyConfig.keyManagement);

         if(saveResult && linkResult)
         {
            DebugLogger.logInfo(TAG, "addWifiConfig: Configuring WiFi network: " + policyConfig.ssid);

            // EAP/Enterprise Configuration Settings
            if(policyConfig.keyManagement.contains("EAP"))
            {
               // Each EAP value is set only when it is present; certificate names come from the
               // installs above.
               if(!"".equals(policyConfig.clientCertAlias))
               {
                  wifiPolicy.setNetworkPassword(policyConfig.ssid, policyConfig.clientCertAlias);
               }

               if(caCertInstalledName != null)
               {
                  wifiPolicy.setNetworkCaCertificate(policyConfig.ssid, caCertInstalledName);
               }

               if(clientCertInstalledName != null)
               {
                  wifiPolicy.setNetworkClientCertificate(policyConfig.ssid, clientCertInstalledName);
                  wifiPolicy.setNetworkPrivateKey(policyConfig.ssid, clientCertInstalledName);
               }

               wifiPolicy.setNetworkIdentityValue(policyConfig.ssid, policyConfig.phase2Method);
            }
            // WPA/WPA2 Configuration Settings
            else if(policyConfig.keyManagement.contains("PSK"))
            {
               // For PSK networks the value is set only when non-empty.
               if(!"".equals(policyConfig.privateKeyAlias))
               {
                  wifiPolicy.setNetworkPSK(policyConfig.ssid, policyConfig.privateKeyAlias);
               }
            }
            // WEP Configuration Settings
            else if(policyConfig.keyManagement.contains("WEP"))
            {
               // For WEP, key 1 is set when a value exists and key index 1 is selected either way.
               if(!"".equals(policyConfig.pacFile))
               {
                  wifiPolicy.setNetworkWEPKey1(policyConfig.ssid, policyConfig.pacFile);
               }

               wifiPolicy.setNetworkWEPKeyId(policyConfig.ssid, 1);
            }

            // TCP/IP Configuration Settings
            wifiPolicy.setNetworkDHCPEnabled(policyConfig.ssid, policyConfig.hiddenSsid);
            wifiPolicy.setNetworkGateway(policyConfig.ssid, policyConfig.securityType);
            wifiPolicy.setNetworkIp(policyConfig.ssid, policyConfig.identity);
            wifiPolicy.setNetworkPrimaryDNS(policyConfig.ssid, policyConfig.anonymousIdentity);
            wifiPolicy.setNetworkSecondaryDNS(policyConfig.ssid, policyConfig.clientCertificate);
            wifiPolicy.setNetworkSubnetMask(policyConfig.ssid, policyConfig.caCertificate);

            // Network block configuration
            if(policyConfig.blocked)
            {
               // Blocking is changed only when the current state differs, so repeat runs make no
               // redundant calls.
               if(!wifiPolicy.isNetworkBlocked(policyConfig.ssid, false))
               {
                  wifiPolicy.addBlockedNetwork(policyConfig.ssid);
               }
            }
            else
            {
               if(wifiPolicy.isNetworkBlocked(policyConfig.ssid, false))
               {
                  wifiPolicy.removeBlockedNetwork(policyConfig.ssid);
               }
            }

            // The local row is saved only after the network was configured, so a failed add leaves
            // no row and the next run sees the UUID as new.
            SamsungWifiConfigDatabase db = new SamsungWifiConfigDatabase();
            String[] data = policyConfig.toStringArray();
            db.saveWifiConfig(data);

            DebugLogger.logInfo(TAG, "addWifiConfig: Configuring WiFi network: Done");
         }
         else
         {
            String error = "addWifiConfig: Configuring WiFi network: Unable to add config.";
            DebugLogger.logError(TAG, error);
         }
      }
      else
      {
         String error = "addWifiConfig: Certificate install failed.  Aborting policy.";
         DebugLogger.logError(TAG, error);
      }

      DebugLogger.logDebug(TAG, "addWifiConfig: Done");
   }

   /**
    * Update wifi configuration.
    * 
    * @param serverConfig
    * @param deviceConfig
    * @param certInstallNeeded
    * @param clientCertExpiring
    */
   private void updateWifiConfig(SamsungWifiConfigData serverConfig, SamsungWifiConfigData deviceConfig, boolean certInstallNeeded, boolean clientCertExpiring)
   {
      // Changes are made either by a full re-add or in place on the existing network, depending on
      // the checks below.
      DebugLogger.logDebug(TAG, "updateWifiConfig: " + serverConfig.ssid);

      SamsungWifiConfigDatabase db = new SamsungWifiConfigDatabase();
      boolean isAddNeeded = false;

      // SSID changed from server. Need to delete existing network and add.
      if(!deviceConfig.ssid.equals(serverConfig.ssid))
      {
         String msg = "updateWifiConfig: SSID change detected. oldSSID=" + deviceConfig.ssid + " newSSID=" + serverConfig.ssid;
         DebugLogger.logDebug(TAG, msg);
         isAddNeeded = true;
      }
      // SSID is the same. EAP with cert changes from server. Need to remove and add.
      else if(serverConfig.keyManagement.contains("EAP") && deviceConfig.configHash != serverConfig.configHash)
      {
         String msg = "updateWifiConfig: Certificate changes detected.";
         DebugLogger.logDebug(TAG, msg);
         isAddNeeded = true;
      }
      // Cert needs to be re-installed. Need to remove and add.
      else if(certInstallNeeded == true)
      {
         String msg = "updateWifiConfig: certInstallNeeded=true";
         DebugLogger.logDebug(TAG, msg);
         isAddNeeded = true;
      }

      DebugLogger.logDebug(TAG, "updateWifiConfig: isAddNeeded=" + isAddNeeded);

      // A re-add removes the old SSID's network and local row first, and addWifiConfig then writes
      // the new row. For example, renaming "Office" to "Office2" removes "Office" and creates
      // "Office2" with freshly installed certificates.
      if(isAddNeeded)
      {
         wifiPolicy.removeNetworkConfiguration(deviceConfig.ssid);
         db.deleteWifiConfig(deviceConfig.uuid);
         addWifiConfig(serverConfig);
      }
      else
      {
         // Without a re-add, an expiring client certificate is reinstalled under the stored uuid
         // and bound to the network. A failed renewal is logged, and the rest of the in-place
         // update still runs.
         if(clientCertExpiring)
         {
            String certDefaultName = installWifiCertificate(serverConfig.encryptedPrivateKeyPassword, deviceConfig.uuid, serverConfig.rawConfig);

            if(certDefaultName == null)
            {
               DebugLogger.logError(TAG, "updateWifiConfig: Failed to renew client client certificate.");
            }
            else
            {
               wifiPolicy.setNetworkClientCertificate(serverConfig.ssid, certDefaultName);
               wifiPolicy.setNetworkPrivateKey(serverConfig.ssid, certDefaultName);
            }
         }

         DebugLogger.logInfo(TAG, "updateWifiConfig: Configuring WiFi network: " + serverConfig.ssid);

         // General Configuration Settings
         wifiPolicy.setNetworkLinkSecurity(serverConfig.ssid, serverConfig.keyManagement);

         // Process all key management modes,
         // except for none(NONE) - disabled/Unsecured network
         if(!serverConfig.keyManagement.contains("NONE"))
         {
            // WEP Configuration Settings
            if(serverConfig.keyManagement.contains("WEP"))
            {
               // The key-type branches match addWifiConfig, but here they are skipped entirely
               // when the key management contains "NONE".
               if(!"".equals(serverConfig.pacFile))
               {
                  wifiPolicy.setNetworkWEPKey1(serverConfig.ssid, serverConfig.pacFile);
               }

               wifiPolicy.setNetworkWEPKeyId(serverConfig.ssid, 1);
            }
            // WPA/WPA2 Configuration Settings
            else if(serverConfig.keyManagement.contains("PSK"))
            {
               wifiPolicy.setNetworkPSK(serverConfig.ssid, serverConfig.privateKeyAlias);
            }
            // EAP/Enterprise Configuration Settings
            else if(serverConfig.keyManagement.contains("EAP"))
            {
               wifiPolicy.setNetworkIdentityValue(serverConfig.ssid, serverConfig.phase2Method);
               wifiPolicy.setNetworkPassword(serverConfig.ssid, serverConfig.clientCertAlias);
            }
         }

         // TCP/IP Configuration Settings
         wifiPolicy.setNetworkDHCPEnabled(serverConfig.ssid, serverConfig.hiddenSsid);
         wifiPolicy.setNetworkGateway(serverConfig.ssid, serverConfig.securityType);
         wifiPolicy.setNetworkIp(serverConfig.ssid, serverConfig.identity);
         wifiPolicy.setNetworkPrimaryDNS(serverConfig.ssid, serverConfig.anonymousIdentity);
         wifiPolicy.setNetworkSecondaryDNS(serverConfig.ssid, serverConfig.clientCertificate);
         wifiPolicy.setNetworkSubnetMask(serverConfig.ssid, serverConfig.caCertificate);

         // Network block configuration
         if(serverConfig.blocked)
         {
            if(!wifiPolicy.isNetworkBlocked(serverConfig.ssid, false))
            {
               wifiPolicy.addBlockedNetwork(serverConfig.ssid);
            }
         }
         else
         {
            if(wifiPolicy.isNetworkBlocked(serverConfig.ssid, false))
            {
               wifiPolicy.removeBlockedNetwork(serverConfig.ssid);
            }
         }

         // The local row is overwritten with the incoming config so the next comparison sees the
         // applied values.
         db.saveWifiConfig(serverConfig.toStringArray());
         DebugLogger.logInfo(TAG, "updateWifiConfig: Configuring WiFi network: Done");
      }

      DebugLogger.logDebug(TAG, "updateWifiConfig: Done");
   }

   /**
    * Save wifi profile configuration to policy manager.
    * 
    * @param wp
    *
    * @return Returns true when SSID has been added.
    * */
   private boolean saveWifiConfig(WifiAdminProfileWrapper wp)
   {
      // To get the Wi-Fi network list
      List<String> configuredNetworkList = wifiPolicy.getNetworkSSIDList();
      // A network with the same SSID is removed first, so setWifiProfile creates the entry afresh
      // instead of merging it with old settings.
      if(configuredNetworkList != null && configuredNetworkList.contains(wp.getSsid()))
         wifiPolicy.removeNetworkConfiguration(wp.getSsid());
      // Returns true when the SSID has been added
      return wifiPolicy.setWifiProfile(wp);
   }

   /**
    * Install wifi certificates.
    * 
    * @param certLine
    * @param uuid
    * @param rawData
    * 
    * @return Returns the name of the certificate installed.
    */
   private String installWifiCertificate(String certLine, String uuid, String rawData)
   {
      // Define the certificate resource
      byte[] certData = null;
      // Sources are tried in this order: invalid input, a queued bundle for this rawData, SCEP,
      // then inline "::" data. The queued bundle uses rawData.hashCode() as its id, the same id
      // used when queuing below, so a config whose install was deferred reuses its stored
      // certificate on the next run.
      String certPass = null;
      String certName = null;
      String certType = null;

      // Track if the certificate was installed
      boolean wifiCertInstalled = false;

      // Check for a valid certificate string
      if(certLine == null || certLine.length() == 0 || uuid == null || uuid.length() == 0)
      {
         DebugLogger.logError(TAG, "installWiFiCertificate: Invalid input");
      }
      // Check if the certificate was previously stored
      else if(PolicyManager.hasPolicy(context2, rawData.hashCode(), PolicyType.SamsungWifi))
      {
         DebugLogger.logDebug(TAG, "installWiFiCertificate: Policy detected in queue. Getting certificate from policy.");

         // Data from the queued bundle is decoded with NO_WRAP, matching how it is encoded when
         // queued, and is always treated as .p12.
         PolicyBundle certificateBundle = PolicyManager.getPolicy(context2, rawData.hashCode(), PolicyType.SamsungWifi);
         String certificateString = certificateBundle.getValue("Certificate");

         if(certificateString != null)
         {
            // Get password
            certPass = certificateBundle.getValue("CertificatePass");

            // p12
            certType = ".p12";

            // Get certificate name
            certName = certificateBundle.getValue("CertificateName");

            // Get certificate
            certData = Base64.decode(certificateString, Base64.NO_WRAP);
         }
      }
      // Determine if the certificate is obtained by SCEP capabilities
      else if(certLine.contains("(SCEP)"))
      {
         DebugLogger.logDebug(TAG, "installWiFiCertificate: SCEP certificate detected.");

         // Filter out the SCEP section of the certificate
         String concreteKey = certLine.replace("(SCEP)", "");
         // The SCEP request uses the Wi‑Fi certificate context, while installSecurityCertificate
         // uses the keychain context.
         PkcsCertificate pkcs12Cert = CertificatesAPI.retrieveCertificate(concreteKey, EnrollmentAPI.CertContext.Wifi);

         if(pkcs12Cert != null)
         {
            // Save the certificate password
            certPass = pkcs12Cert.getPassword();

            // p12
            certType = ".p12";

            // Save the SCEP name path as the certificate name
            certName = replaceDependentValue(certLine, uuid);

            // Get certificate data
            certData = pkcs12Cert.getOriginalData() != null ? pkcs12Cert.getOriginalData() : pkcs12Cert.getEncoded();
         }
         // If the certificate was not retrieved successfully
         else
         {
            certData = null;
            certPass = null;
            certName = null;
            certType = null;
         }
      }
      // Determine if the certificate is present in the string
      else if(certLine.contains("::") && certLine.length() > 2)
      {
         DebugLogger.logDebug(TAG, "installWiFiCertificate: Certificate detected.");

         String base64CertData = null;

         // For example, "ca::<base64>" gives a .crt with no password, and "ca::<base64>::pw" gives
         // a .p12 with password "pw". "ca::<base64>::" also gives a .crt, because split drops
         // trailing empty strings and leaves only two parts. The text before the first "::" is not
         // used here; the name comes from replaceDependentValue.
         if(certLine.split("::").length >= 2)
         {
            base64CertData = certLine.split("::")[1];
         }

         // Check to see if the base 64 string
         // is not null, if not process the certificate
         if(base64CertData != null)
         {
            // Check to see if the password is valid
            // if not set ignore the password, otherwise
            // save the password
            if(certLine.split("::").length >= 3)
            {
               certPass = certLine.split("::")[2];
            }

            if(certPass == null)
            {
               // crt
               certType = ".crt";
            }
            else
            {
               // p12
               certType = ".p12";
            }

            certName = replaceDependentValue(certLine, uuid);
            certData = Base64.decode(base64CertData, Base64.DEFAULT);
         }
         // If the certificate was not retrieved successfully
         else
         {
            certData = null;
            certPass = null;
            certName = null;
            certType = null;
         }
      }

      // Check to make sure that the certificate type, certificate data,
      // and the certificate name are present before attempting
      // to install the certificate
      if(certType != null && certData != null && certName != null)
      {
         // Attempt to install the certificate and if it fails
         // then send a notification, create a notification 
         // with the required password and add the certificate
         // and password to the policy store 
         if(installNamedCertificate(certType, certData, certName, certPass))
         {
            // On success any queued bundle is removed. On failure with a credential storage status
            // other than 1, the config, name, data and password are queued under the same hashCode
            // id along with the password notification; with status 1 any bundle is discarded.
            wifiCertInstalled = true;
            PolicyManager.removePolicy(context2, rawData.hashCode(), PolicyType.SamsungWifi, false);
         }
         else
         {
            // Update status
            wifiCertInstalled = false;
            // The status is read again here, after installNamedCertificate has already logged it.
            if(securityPolicy.getCredentialStorageStatus() != 1)
            {
               PolicyManager.removePolicy(context2, 955481, PolicyType.Notification, false);

               PolicyBundle policyBundle = new PolicyBundle(rawData.hashCode(), PolicyType.SamsungWifi);
               policyBundle.putValue("Config", rawData);
               policyBundle.putValue("CertificateName", certName);
               policyBundle.putValue("Certificate", Base64.encodeToString(certData, Base64.NO_WRAP));
               policyBundle.putValue("CertificatePass", certPass);

               PolicyManager.addPolicy(context2, policyBundle);
               notifyPasswordRequired();
               PolicyManager.processPolicies(context2);

               DebugLogger.logError(TAG, "installWiFiCertificate: Certificate installation failed, credential storage is not active.");
            }
            else
            {
               PolicyManager.removePolicy(context2, rawData.hashCode(), PolicyType.SamsungWifi, false);
            }
         }
      }

      // A failed or skipped install, including invalid input or an unrecognised certLine, returns
      // null, which addWifiConfig treats as failure.
      if(!wifiCertInstalled)
      {
         SessionLog.logError("WiFi certificate installation failed.");
         certName = null;
      }

      DebugLogger.logDebug(TAG, "installWiFiCertificate: wifiCertInstalled=" + wifiCertInstalled);

      return certName;
   }

   /**
    * Installs a certificate under the given name.
    * 
    * @param certificateExtension
    * @param certificateData
    * @param certificateName
    * @param certificatePassword
    * 
    * @return Returns true if every installation step succeeded.
    */
   private boolean installNamedCertificate(String certificateExtension, byte[] certificateData, String certificateName, String certificatePassword)
   {
      // The & operator evaluates every operand, so the certificate is offered to all three
      // keystores even after one fails; the result is true only if all three succeed.
      boolean installed = securityPolicy.installCertificate(certificateExtension, certificateData, certificateName, certificatePassword)
            & securityPolicy.installCertificateToWifiKeystore(certificateExtension, certificateData, certificateName, certificatePassword);
      installed = securityPolicy.installCertificateToDefaultKeystore(certificateExtension, certificateData, certificateName, certificatePassword) & installed;

      if(!installed)
      {
         DebugLogger.logWarning(TAG, "installNamedCert: isCertPasswordPresent=" + (certificatePassword != null && certificatePassword.length() > 0));

         // The status is logged only when it differs from 1.
         int status = securityPolicy.getCredentialStorageStatus();

         if(status != 1)
         {
            DebugLogger.logInfo(TAG, "CredentialStorageStatus: " + Integer.toString(status));
         }
      }

      return installed;
   }

   /**
    * Checks if the wi‐fi certificate is installed.
    * 
    * @param certLine
    * 
    * @return Returns true if wi‐fi certificate installed.
    */
   private boolean isWifiCertInstalled(String certLine)
   {
      boolean isWifiCertInstalled = false;

      // Unlike isSecurityCertInstalled, there is no default-name match and no active-policy check;
      // certLine is matched only as a certificate name.
      if(certLine != null && !"".equals(certLine))
      {
         List<String> userinstalledCerts = securityPolicy.getInstalledCertificateNames("USRCERT_");
         List<String> systemInstalledCerts = getDeviceCaCertificates();

         isWifiCertInstalled = userinstalledCerts.contains(certLine) || systemInstalledCerts.contains(certLine);
      }

      DebugLogger.logDebug(TAG, "isWifiCertificateInstalled: isWifiCertInstalled=" + isWifiCertInstalled);

      return isWifiCertInstalled;
   }

   /**
    * Evaluates whether or not the incoming WiFi configuration should be treated with EAP cert support.
    * 
    * @param keymgmt
    * @param hasCaCert
    * @param hasClientCert
    * 
    * @return Returns true if EAP config is supported and a certificate is present.
    */
   private boolean supportsEapConfig(String keymgmt, String hasCaCert, String hasClientCert)
   {
      boolean supportsEapConfig = false;

      // Information included when EAP/Enterprise option set
      if(keymgmt.contains("EAP"))
      {
         // Example: "WPA-EAP" with an empty CA field and a non-empty client field returns true on
         // API 14 and later, while "WPA-PSK" returns false whatever its certificate fields hold.
         if((hasCaCert.length() > 0 || hasClientCert.length() > 0) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH))
         {
            supportsEapConfig = true;
         }
      }

      return supportsEapConfig;
   }

   /**
    * Create new APN.
    * 
    * @param apnGuid
    * @param apnAsArray
    */
   private void createApn(String apnGuid, ApnInfo apnAsArray)
   {
      try
      {
         // A returned id of -1 is treated as failure. Any other id is stored against the GUID so
         // later runs can find, update or delete this APN. A SecurityException is logged and
         // swallowed.
         long apnId = apnSettingsPolicy.createApnSettings(apnAsArray);

         if(apnId != -1)
         {
            SamsungApnSettingsDatabase db = ApnSettingsPolicy.newFactory();
            apnAsArray.setId(apnId);
            db.saveKnoxApn(apnGuid, apnAsArray);
            DebugLogger.logInfo(TAG, "Successfully creating APN: " + apnId);
         }
         else
         {
            DebugLogger.logInfo(TAG, "Failed creating APN: " + apnId);
         }
      }
      catch(SecurityException ex)
      {
         DebugLogger.logInfo(TAG, "Security Exception caused by no permissions.");
      }
   }

   /**
    * Delete apn. This will delete the apn from the system and remove its GUID/ID mapping from the database.
    * 
    * @param apnGuid
    * @param apnAsArray
    */
   private void deleteApn(String apnGuid, ApnInfo apnAsArray)
   {
      try
      {
         SamsungApnSettingsDatabase db = ApnSettingsPolicy.newFactory();
         // A GUID with no mapping (id -1) is logged as a failed delete.
         long apnId = db.getIdByGuid(apnGuid);

         if(apnId != -1)
         {
            ApnInfo deviceApnAsArray = apnSettingsPolicy.getApnSettings(apnId);

            // When the GUID is mapped but the device no longer has that APN, only the stale
            // mapping is removed. A failed device delete keeps the mapping.
            if(deviceApnAsArray == null)
            {
               db.deleteApnSettings(apnGuid);
            }
            else if(apnSettingsPolicy.deleteApn(apnId))
            {
               db.deleteApnSettings(apnGuid);
               DebugLogger.logInfo(TAG, "Successfully deleting APN: " + apnId);
            }
            else
            {
               DebugLogger.logInfo(TAG, "Failed deleting APN: " + apnId);
            }
         }
         else
         {
            DebugLogger.logInfo(TAG, "Failed deleting APN: " + apnId);
         }
      }
      catch(SecurityException ex)
      {
         DebugLogger.logInfo(TAG, "Security Exception caused by no permissions.");
      }
   }

   /**
    * Update APN.
    * 
    * @param apnGuid
    * @param apnAsArray
    */
   private void updateApn(String apnGuid, ApnInfo apnAsArray)
   {
      try
      {
         SamsungApnSettingsDatabase db = ApnSettingsPolicy.newFactory();
         // A mapped APN equal to the device copy returns without change, and a differing one is
         // updated and saved again. A mapping whose device APN is gone is deleted and recreated
         // through createApn. Every other outcome falls through to the failure log.
         long apnId = db.getIdByGuid(apnGuid);
         boolean update = false;

         if(apnId != -1)
         {
            ApnInfo deviceApnAsArray = apnSettingsPolicy.getApnSettings(apnId);

            if(deviceApnAsArray != null)
            {
               // The device id is copied onto the incoming record before equals, so the comparison
               // and the update both use the existing APN's id.
               apnAsArray.setId(apnId);

               if(apnAsArray.equals(deviceApnAsArray))
               {
                  update = false;
               }
               else
               {
                  update = true;
               }

               if(update)
               {
                  if(apnSettingsPolicy.updateApnSettings(apnAsArray))
                  {
                     db.saveKnoxApn(apnGuid, apnAsArray);
                     DebugLogger.logInfo(TAG, "Successfully updating APN: " + apnId);
                     return;
                  }
               }
               else
               {
                  return;
               }
            }
            else
            {
               // The APN is recreated only if the stale mapping could be deleted; otherwise
               // control reaches the failure log.
               if(db.deleteApnSettings(apnGuid))
               {
                  createApn(apnGuid, apnAsArray);
                  return;
               }
            }
         }

         // Reached for an unmapped GUID, a failed update call or a failed mapping delete.
         DebugLogger.logDebug(TAG, "Failed updating APN: " + apnId);
      }
      catch(SecurityException ex)
      {
         DebugLogger.logInfo(TAG, "Security Exception caused by no permissions.");
      }
   }
}
