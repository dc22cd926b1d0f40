/*
 * Applies device policies from the configValues map inherited from SamsungConfig to wrapper
 * objects that initFields takes from configSource. applySamsungPolicies runs the superclass step,
 * then the APN, application, Bluetooth, browser, provisioning, firewall, location, media,
 * password, restriction, security and WiFi sections in that order, and each section acts only on
 * keys present in the map. Icon, ringtone, wallpaper and certificate-removal values are only
 * buffered in fields and take effect in loadVersionTwo. APNs and WiFi networks are matched to
 * local database rows by guid or uuid to choose between create, update and delete. Certificates
 * that fail to install while credential storage is not ready are queued in PolicyManager for a
 * later retry.
 */
package com.Android.Afaria.samsung;

import android.content.Context;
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
import com.Android.Afaria.security.AfariaAes.AesStore;
import com.Android.Afaria.security.CertificateManager;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.SessionLog;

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

/**
 * Values that the apply sections buffer in the fields below are consumed and reset only by
 * loadVersionTwo, so a call to applySamsungPolicies has no device effect for them until
 * loadVersionTwo runs.
 */
public class SamsungPolicy extends SamsungConfig {
   /**
    * Package named by the last PackageIconToChange value. loadVersionTwo changes its icon only
    * when packageIcon is also set, and then resets both fields to null.
    */
   private String packageIconName = null;
   /**
    * Bytes that openPath read from the last PathToIcon value. A failed read leaves null, which
    * makes loadVersionTwo skip the icon change even when packageIconName is set.
    */
   private byte[] packageIcon = null;
   /**
    * Ringtone bytes from the last PathToRingerMedia value. loadVersionTwo stores them with the
    * "audio/mpeg" key and then resets this field to null.
    */
   private byte[] ringtone = null;
   /**
    * Wallpaper bytes from the last PathToWallpaperMedia value. loadVersionTwo passes them to
    * storeBytes and then resets this field to null.
    */
   private byte[] wallpaper = null;
   /**
    * Alias of the certificate to remove, taken from the last RemoveCertificateKey value.
    * loadVersionTwo removes it only when certificateType is also set.
    */
   private String certificateKey = null;
   /**
    * Holds either "CACERT_" or "USRCERT_", the same prefixes that getCertificateAliases receives.
    * Any value other than the exact string "CACERT_" selects "USRCERT_".
    */
   private String certificateType = null;
   /**
    * Policy wrappers that initFields fills from configSource. Go by the getter, not the field
    * name: restrictionManager holds getApplicationWrapper, credentialManager holds
    * getSecurityWrapper and apnStore holds getApnWrapper.
    */
   private ApnManager apnStore;
   private FeatureManager bluetoothManager;
   private SamsungPolicyProxy browserManager;
   private AdminPolicyProxy credentialManager;
   private BooleanPolicyProxy restrictionManager;
   private SamsungReadyPolicy phoneRestrictionManager;
   private SamsungWifiAdmin wifiManager;
   private SamsungSecurityService firewallManager;
   private SamsungPackageService locationManager;
   /**
    * Process-wide instance from SamsungSupport.getInstance. Unlike the wrappers above, it does not
    * come from configSource.
    */
   private SamsungSupport settingsHelper;

   /**
    * This constructor does not call initFields, so every manager field stays null
    * until something else sets them.
    */
   protected SamsungPolicy(Context appContext) {
      super(appContext);
   }

   /**
    * initFields reads configSource, so it runs only after the superclass constructor has returned.
    * Without it every wrapper field stays null, and any section that reaches a wrapper throws
    * NullPointerException.
    */
   public SamsungPolicy(Context appContext, SamsungPolicyHelper helper) {
      super(appContext, helper);
      this.initFields();
   }

   /**
    * Same as the two-argument constructor, with a name forwarded to the superclass.
    */
   public SamsungPolicy(String name, Context mainContext, SamsungPolicyHelper helper) {
      super(name, mainContext, helper);
      this.initFields();
   }

   /**
    * Wipe and account removal happen at once through credentialManager, while the certificate to
    * remove is only recorded for loadVersionTwo. The credential storage steps run in the order
    * password, unlock, reset. Certificate installs come last, so they see the storage state those
    * steps left.
    */
   private void applySecurityPolicy() {
      if(this.configValues.containsKey("Samsung.SamsungSecurityPolicy.WipeDevice")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungSecurityPolicy.WipeDevice");

         for(int index = 0; index < values.size(); ++index) {
            String value = values.get(index);
            // Each value is parsed with Integer.parseInt. A non-numeric value throws
            // NumberFormatException, which nothing in this class catches, so the rest of this
            // section and applyWifiPolicy are skipped.
            this.credentialManager.wipeDevice(Integer.parseInt(value));
            DebugLogger.logInfo("Samsung", "Device wipe type: " + value);
         }
      }

      if(this.configValues.containsKey("Samsung.SamsungSecurityPolicy.RemoveAccountsByType")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungSecurityPolicy.RemoveAccountsByType");

         for(int index = 0; index < values.size(); ++index) {
            String value = values.get(index);
            // Makes one removeAccountsByType call per listed type, so a duplicate type calls it
            // again.
            this.credentialManager.removeAccountsByType(value);
            DebugLogger.logInfo("Samsung", "Accounts removed.  Type: " + value);
         }
      }

      if(this.configValues.containsKey("Samsung.SamsungSecurityPolicy.RemoveCertificateKey")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungSecurityPolicy.RemoveCertificateKey");

         // Each value overwrites the last, so only the final one is kept for loadVersionTwo.
         for(int index = 0; index < values.size(); ++index) {
            this.certificateKey = values.get(index);
         }
      }

      if(this.configValues.containsKey("Samsung.SamsungSecurityPolicy.RemoveCertificateType")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungSecurityPolicy.RemoveCertificateType");

         // The last value decides the type. Only an exact "CACERT_" match gives the CA type.
         for(int index = 0; index < values.size(); ++index) {
            String value = values.get(index);
            if("CACERT_".equals(value)) {
               this.certificateType = "CACERT_";
            } else {
               this.certificateType = "USRCERT_";
            }
         }
      }

      if(this.configValues.containsKey("Samsung.SamsungSecurityPolicy.ClearInstalledCertificates")) {
         // The stored certificate hash written by installSamsungSecurityCertificate is dropped
         // only when clearing reports success. The log line is written either way.
         if(this.credentialManager.clearInstalledCertificates()) {
            ClientProperties.removeKey("SamsungSecurityCertificate");
         }

         DebugLogger.logInfo("Samsung", "Cleared installed certificates");
      }

      if(this.configValues.containsKey("Samsung.SamsungSecurityPolicy.CredentialStoragePassword")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungSecurityPolicy.CredentialStoragePassword");

         for(int index = 0; index < values.size(); ++index) {
            String value = values.get(index);
            this.credentialManager.setCredentialStoragePassword(value);
            DebugLogger.logInfo("Samsung", "Credential storage password");
         }
      }

      if(this.configValues.containsKey("Samsung.SamsungSecurityPolicy.UnlockCredentialStorage")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungSecurityPolicy.UnlockCredentialStorage");

         for(int index = 0; index < values.size(); ++index) {
            String value = values.get(index);
            this.credentialManager.unlockCredentialStorage(value);
            DebugLogger.logInfo("Samsung", "Credential storage unlocked");
         }
      }

      if(this.configValues.containsKey("Samsung.SamsungSecurityPolicy.ResetCredentialStorage")) {
         // The presence of the key alone triggers the reset, and its values are ignored. Because
         // it runs after any unlock in the same config, the unlock comes first.
         this.credentialManager.resetCredentialStorage();
         DebugLogger.logInfo("Samsung", "Credential storage reset");
      }

      if(this.configValues.containsKey("Samsung.SamsungSecurityPolicy.InstallCertificateWithType")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungSecurityPolicy.InstallCertificateWithType");
         // installSecurityCertificate accepts three entry forms: a "(SCEP)" marked request,
         // "name::base64::password" text, or a file path.
         if(values != null) {
            for(int index = 0; index < values.size(); ++index) {
               this.installSecurityCertificate(values.get(index));
            }
         }

         // The key is removed after processing, so running this method again on the same map does
         // not install these entries a second time. All other keys in this method stay in the map
         // and would be applied again.
         this.configValues.remove("Samsung.SamsungSecurityPolicy.InstallCertificateWithType");
      }

      // Same handling for the entries stored under the SamsungMiscPolicy prefix. Those entries are
      // installed after the SamsungSecurityPolicy ones.
      if(this.configValues.containsKey("Samsung.SamsungMiscPolicy.InstallCertificateWithType")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungMiscPolicy.InstallCertificateWithType");
         if(values != null) {
            for(int index = 0; index < values.size(); ++index) {
               this.installSecurityCertificate(values.get(index));
            }
         }

         this.configValues.remove("Samsung.SamsungMiscPolicy.InstallCertificateWithType");
      }

   }

   /**
    * Applies the WiFi admin flags first and then reconciles and applies the managed network list.
    * Flags treat "1" as true. The two security-level keys are parsed as integers and throw
    * NumberFormatException on any other text.
    */
   private void applyWifiPolicy() {
      DebugLogger.logDebug("Samsung", "setWifiPolicy: Start");
      if(this.configValues.containsKey("Samsung.SamsungWifiPolicy.AllowUserPolicyChanges")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungWifiPolicy.AllowUserPolicyChanges");

         for(int index = 0; index < values.size(); ++index) {
            String value = values.get(index);
            this.wifiManager.setAllowUserPolicyChanges("1".equals(value));
         }
      }

      if(this.configValues.containsKey("Samsung.SamsungWifiPolicy.AllowUserProfiles")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungWifiPolicy.AllowUserProfiles");

         for(int index = 0; index < values.size(); ++index) {
            String value = values.get(index);
            this.wifiManager.setAllowUserProfiles("1".equals(value));
         }
      }

      if(this.configValues.containsKey("Samsung.SamsungWifiPolicy.PasswordHidden")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungWifiPolicy.PasswordHidden");

         for(int index = 0; index < values.size(); ++index) {
            String value = values.get(index);
            this.wifiManager.setPasswordHidden("1".equals(value));
         }
      }

      if(this.configValues.containsKey("Samsung.SamsungWifiPolicy.MinimumRequiredSecurity")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungWifiPolicy.MinimumRequiredSecurity");

         for(int index = 0; index < values.size(); ++index) {
            String value = values.get(index);
            this.wifiManager.setMinimumRequiredSecurity(Integer.parseInt(value));
         }
      }

      if(this.configValues.containsKey("Samsung.SamsungWifiPolicy.PromptCredentialsEnabled")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungWifiPolicy.PromptCredentialsEnabled");

         for(int index = 0; index < values.size(); ++index) {
            String value = values.get(index);
            this.wifiManager.setPromptCredentialsEnabled("1".equals(value));
         }
      }

      if(this.configValues.containsKey("Samsung.SamsungWifiPolicy.TlsCertificateSecurityLevel")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungWifiPolicy.TlsCertificateSecurityLevel");

         for(int index = 0; index < values.size(); ++index) {
            String value = values.get(index);
            this.wifiManager.setTlsCertificateSecurityLevel(Integer.parseInt(value));
         }
      }

      // Before networks are applied, the local database is brought in line with the device. If the
      // device reports no networks, every stored config is cleared; otherwise each stored config
      // whose SSID is missing from the device list is deleted. A null list skips this step and
      // leaves the database as it was.
      if(this.configValues.containsKey("Samsung.SamsungWifiPolicy.SamsungNetwork")) {
         SamsungWifiConfigDatabase database = new SamsungWifiConfigDatabase();
         List storedConfigs = database.getWifiConfigs();
         List<String> networks = this.wifiManager.getNetworkList();
         if(networks != null) {
            if(networks.isEmpty()) {
               database.clearWifiConfigs();
            } else {
               // drop stored configs whose SSID is no longer known to the device
               for(int index = 0; index < storedConfigs.size(); ++index) {
                  // Each stored row is a String array with the uuid at index 0 and the SSID at
                  // index 1, the same layout removeWifiConfig reads.
                  String[] storedConfig = (String[])storedConfigs.get(index);
                  if(!networks.contains(storedConfig[1])) {
                     database.deleteWifiConfig(storedConfig[0]);
                  }
               }
            }
         }

         ArrayList<String> values = this.getValues("Samsung.SamsungWifiPolicy.SamsungNetwork");

         for(int index = 0; index < values.size(); ++index) {
            // processWifiPolicy catches exceptions raised inside it, so a failure while applying
            // one network does not stop the next. An exception thrown by the SamsungWifiConfigData
            // constructor happens outside that catch.
            this.processWifiPolicy(new SamsungWifiConfigData(values.get(index)));
         }
      }

      DebugLogger.logDebug("Samsung", "setWifiPolicy: Done");
   }

   /**
    * Installs one WiFi certificate and returns the name it was installed under, or null on any
    * failure. Three sources are tried in order: a copy already queued in PolicyManager under
    * config.hashCode(), a "(SCEP)" marked request fetched through CertificatesAPI, and
    * "name::base64[::password]" text. Because the queue id is the hash of the raw config text, the
    * same config always maps to the same queued entry, and a queued copy wins over the argument.
    */
   private String installWifiCertificate(String certificate, String uuid, String config) {
      boolean installed = true;
      String certificateName = null;
      byte[] data = null;
      String password = null;
      String extension = null;
      // A null or empty certificate or uuid skips every source. The locals stay null, so the
      // method falls through to the failure path and returns null.
      if(certificate != null && certificate.length() != 0 && uuid != null && uuid.length() != 0) {
         if(PolicyManager.hasPolicy(this.context, config.hashCode(), PolicyType.SamsungWifi)) {
            DebugLogger.logDebug("Samsung", "installWiFiCertificate: Policy detected in queue. Getting certificate from policy.");
            PolicyBundle bundle = PolicyManager.getPolicy(this.context, config.hashCode(), PolicyType.SamsungWifi);
            String encoded = bundle.getString("Certificate");
            if(encoded != null) {
               password = bundle.getString("CertificatePass");
               extension = ".p12";
               certificateName = bundle.getString("CertificateName");
               // Decoded with the same flag value 2 that encodeToString uses when the bundle is
               // queued below, so the round trip gives back the original bytes.
               data = Base64.decode(encoded, 2);
            }
         } else if(certificate.contains("(SCEP)")) {
            DebugLogger.logDebug("Samsung", "installWiFiCertificate: SCEP certificate detected.");
            // The "(SCEP)" marker is stripped and the rest is passed as the request. A null result
            // leaves every local null, so the install fails. A result is always installed as
            // ".p12" with the certificate's own password.
            PkcsCertificate pkcsCertificate = CertificatesAPI.retrieveCertificate(certificate.replace("(SCEP)", ""), EnrollmentAPI.CertContext.Wifi);
            if(pkcsCertificate != null) {
               password = pkcsCertificate.getPassword();
               extension = ".p12";
               certificateName = applyEntry(certificate, uuid);
               // Original data is used when present, and getEncoded is the fallback.
               if(pkcsCertificate.getOriginalData() != null) {
                  data = pkcsCertificate.getOriginalData();
               } else {
                  data = pkcsCertificate.getEncoded();
               }
            }
         } else if(certificate.contains("::") && certificate.length() > 2) {
            DebugLogger.logDebug("Samsung", "installWiFiCertificate: Certificate detected.");
            String encoded;
            if(certificate.split("::").length >= 2) {
               encoded = certificate.split("::")[1];
            } else {
               encoded = null;
            }

            if(encoded != null) {
               if(certificate.split("::").length >= 3) {
                  password = certificate.split("::")[2];
               } else {
                  password = null;
               }

               if(password == null) {
                  extension = ".crt";
               } else {
                  extension = ".p12";
               }

               certificateName = applyEntry(certificate, uuid);
               // Inline text is decoded with flag 0, unlike the flag 2 used for queued copies.
               data = Base64.decode(encoded, 0);
            }
         }
      } else {
         DebugLogger.logError("Samsung", "installWiFiCertificate: Invalid input");
      }

      // Extension, data and name must all be set. Otherwise nothing is installed and installed
      // becomes false.
      if(extension != null && data != null && certificateName != null) {
         if(this.installNamedCert(extension, data, certificateName, password)) {
            // On success, any queued copy for this config is dropped so that it is not retried.
            PolicyManager.removePolicy(this.context, config.hashCode(), PolicyType.SamsungWifi, false);
         } else {
            // When the status from getCount is anything other than 1, the certificate is queued
            // for retry. When it is 1, the queued copy is removed instead and nothing is retried.
            if(this.credentialManager.getCount() != 1) {
               // queue the certificate until credential storage becomes available
               PolicyManager.removePolicy(this.context, 955481, PolicyType.Notification, false);
               PolicyBundle bundle = new PolicyBundle(config.hashCode(), PolicyType.SamsungWifi);
               bundle.putString("Config", config);
               bundle.putString("CertificateName", certificateName);
               bundle.putString("Certificate", Base64.encodeToString(data, 2));
               // The password is stored as given and may be null for a ".crt" certificate.
               bundle.putString("CertificatePass", password);
               PolicyManager.addPolicy(this.context, bundle);
               this.notifyPasswordRequired();
               // Nothing queued above persists until this commit. notifyPasswordRequired relies on
               // it too, because it does not commit on its own.
               PolicyManager.commitPolicies(this.context);
               DebugLogger.logError("Samsung", "installWiFiCertificate: Certificate installation failed, credential storage is not active.");
            } else {
               PolicyManager.removePolicy(this.context, config.hashCode(), PolicyType.SamsungWifi, false);
            }

            installed = false;
         }
      } else {
         installed = false;
      }

      // Any failure clears certificateName, so callers only need to test for null. The failure is
      // also written to the session log.
      if(!installed) {
         SessionLog.logError("WiFi certificate installation failed.");
         certificateName = null;
      }

      DebugLogger.logDebug("Samsung", "installWiFiCertificate: wifiCertInstalled=" + installed);
      return certificateName;
   }

   /**
    * Only processWifiPolicy calls this, and only after it found a stored row for the uuid, so
    * existingConfig is not null here. The network is rebuilt when the SSID differs, when an EAP
    * config's configHash differs from the stored one, or when a certificate must be installed.
    * Otherwise the existing network is changed in place and an expiring client certificate is
    * renewed.
    */
   private void updateWifiConfig(SamsungWifiConfigData config, SamsungWifiConfigData existingConfig, boolean certInstallNeeded, boolean clientCertExpiring) {
      DebugLogger.logDebug("Samsung", "updateWifiConfig: " + config.ssid);
      SamsungWifiConfigDatabase database = new SamsungWifiConfigDatabase();
      boolean addNeeded;
      // On an SSID change the old device entry is addressed by existingConfig.ssid, because the
      // new SSID is not on the device yet.
      if(!existingConfig.ssid.equals(config.ssid)) {
         DebugLogger.logDebug("Samsung", "updateWifiConfig: SSID change detected. oldSSID=" + existingConfig.ssid + " newSSID=" + config.ssid);
         addNeeded = true;
      } else if(config.keyManagement.contains("EAP") && existingConfig.configHash != config.configHash) {
         DebugLogger.logDebug("Samsung", "updateWifiConfig: Certificate changes detected.");
         addNeeded = true;
      } else if(!certInstallNeeded) {
         addNeeded = false;
      } else {
         DebugLogger.logDebug("Samsung", "updateWifiConfig: certInstallNeeded=true");
         addNeeded = true;
      }

      DebugLogger.logDebug("Samsung", "updateWifiConfig: isAddNeeded=" + addNeeded);
      // On a rebuild, the device network under the old SSID and the stored row are removed first,
      // then addWifiConfig installs certificates and stores a new row. If addWifiConfig fails, the
      // network stays removed and no row remains, so the next run treats the uuid as new.
      if(addNeeded) {
         this.wifiManager.removeNetwork(existingConfig.ssid);
         database.deleteWifiConfig(existingConfig.uuid);
         this.addWifiConfig(config);
      } else {
         // Renewal passes existingConfig.uuid as the uuid. On success the new name replaces both
         // the credential and the certificate of the network; on null both stay unchanged.
         if(clientCertExpiring) {
            String certificateName = this.installWifiCertificate(config.encryptedPrivateKeyPassword, existingConfig.uuid, config.rawConfig);
            if(certificateName == null) {
               DebugLogger.logError("Samsung", "updateWifiConfig: Failed to renew client client certificate.");
            } else {
               this.wifiManager.setCredential(config.ssid, certificateName);
               this.wifiManager.setCertificate(config.ssid, certificateName);
            }
         }

         DebugLogger.logInfo("Samsung", "updateWifiConfig: Configuring WiFi network: " + config.ssid);
         // The in-place path repeats the type settings of addWifiConfig with some differences. PSK
         // and EAP aliases are set even when empty, a CA certificate name is not reapplied, and
         // "NONE" key management skips the type settings.
         this.wifiManager.setPrivateKey(config.ssid, config.keyManagement);
         if(!config.keyManagement.contains("NONE")) {
            if(config.keyManagement.contains("WEP")) {
               if(!"".equals(config.pacFile)) {
                  this.wifiManager.setNetworkCertificate(config.ssid, config.pacFile);
               }

               this.wifiManager.setSecurityLevel(config.ssid, 1);
            } else if(config.keyManagement.contains("PSK")) {
               this.wifiManager.setNetworkIdentity(config.ssid, config.privateKeyAlias);
            } else if(config.keyManagement.contains("EAP")) {
               this.wifiManager.setNetworkAttribute(config.ssid, config.phase2Method);
               this.wifiManager.setNetworkValue(config.ssid, config.clientCertAlias);
            }
         }

         this.wifiManager.setNetworkEnabled(config.ssid, config.hiddenSsid);
         this.wifiManager.setNetworkPrivateKey(config.ssid, config.securityType);
         this.wifiManager.setNetworkOption(config.ssid, config.identity);
         this.wifiManager.setNetworkStatus(config.ssid, config.anonymousIdentity);
         this.wifiManager.setNetworkProtocol(config.ssid, config.clientCertificate);
         this.wifiManager.setNetworkMethod(config.ssid, config.caCertificate);
         // When config.blocked is set and setNetworkFlag(ssid, false) returns false, enableNetwork
         // is called. When blocked is clear and it returns true, disableNetwork is called. Other
         // combinations leave the network as it is.
         if(config.blocked) {
            if(!this.wifiManager.setNetworkFlag(config.ssid, false)) {
               this.wifiManager.enableNetwork(config.ssid);
            }
         } else if(this.wifiManager.setNetworkFlag(config.ssid, false)) {
            this.wifiManager.disableNetwork(config.ssid);
         }

         // Only the in-place path saves a row here; the rebuild path stores its row through
         // addWifiConfig.
         database.saveWifiConfig(config.toStringArray());
         DebugLogger.logInfo("Samsung", "updateWifiConfig: Configuring WiFi network: Done");
      }

      DebugLogger.logDebug("Samsung", "updateWifiConfig: Done");
   }

   /**
    * Updates the device APN that the database maps to guid. A guid with no stored id (-1) is a
    * failure. A stored id whose APN the device no longer has is recreated through createApn after
    * the stale row is dropped. Otherwise the settings are compared and written only when they
    * differ. Every path that does not return early, including a failed updateApn, logs the failure
    * line.
    */
   private void updateApn(String guid, SamsungApnSettings settings) {
      try {
         SamsungApnSettingsDatabase database = ApnManager.createRequest();
         long apnId = database.getIdByGuid(guid);
         if(apnId != -1L) {
            SamsungApnSettings currentSettings = this.apnStore.getApn(apnId);
            if(currentSettings != null) {
               // The device id is set on the incoming settings before the comparison and before
               // updateApn. updateApn receives only the settings object, so the id must travel
               // inside it.
               settings.setAccountId(apnId);
               // Unchanged settings return without touching the device or the database.
               if(settings.isSameAs(currentSettings)) {
                  return;
               }

               if(this.apnStore.updateApn(settings)) {
                  database.saveApnSettings(guid, settings);
                  DebugLogger.logInfo("Samsung", "Successfully updating APN: " + apnId);
                  return;
               }
            } else if(database.deleteApnSettings(guid)) {
               this.createApn(guid, settings);
               return;
            }
         }

         DebugLogger.logDebug("Samsung", "Failed updating APN: " + apnId);
      } catch (SecurityException e) {
         DebugLogger.logInfo("Samsung", "Security Exception caused by no permissions.");
      }

   }

   /**
    * Removes a device network of the same name before adding, so addNetworkProfile is not given a
    * name already in the list. A null network list skips the removal.
    */
   private boolean saveWifiProfile(SamsungWifiAdminProfile profile) {
      List<String> networks = this.wifiManager.getNetworkList();
      if(networks != null && networks.contains(profile.getProfileName())) {
         this.wifiManager.removeNetwork(profile.getProfileName());
      }

      return this.wifiManager.addNetworkProfile(profile);
   }

   /**
    * On failure, logs whether a password was supplied and, when it differs from 1, the credential
    * status. Callers decide on a retry themselves by reading getCount again.
    */
   private boolean installNamedCert(String extension, byte[] data, String name, String password) {
      boolean installed = this.credentialManager.installKey(extension, data, name, password);
      if(!installed) {
         DebugLogger.logWarning("Samsung", "installNamedCert: isCertPasswordPresent=" + (password != null && password.length() > 0));
         int status = this.credentialManager.getCount();
         if(status != 1) {
            DebugLogger.logInfo("Samsung", "CredentialStorageStatus: " + Integer.toString(status));
         }
      }

      return installed;
   }

   /**
    * Creates a WiFi network for a config that has no stored row. For EAP on API 14 or later with
    * at least one certificate, the CA certificate carried in encryptedPassword is installed first
    * and the client certificate in encryptedPrivateKeyPassword second. A CA failure skips the
    * client install. Any certificate failure aborts before the network is created, and no row is
    * written, so the next run treats the uuid as new again.
    */
   private void addWifiConfig(SamsungWifiConfigData config) {
      DebugLogger.logDebug("Samsung", "addWifiConfig: " + config.ssid);
      boolean eapCertificates = this.supportsEapConfig(config.keyManagement, config.encryptedPassword, config.encryptedPrivateKeyPassword);
      String clientCertName = null;
      String caCertName = null;
      boolean caCertInstallFailed = false;
      boolean clientCertInstallFailed = false;
      if(eapCertificates) {
         if(config.encryptedPassword.length() > 0) {
            DebugLogger.logDebug("Samsung", "addWifiConfig: caCert detected.");
            caCertName = this.installWifiCertificate(config.encryptedPassword, config.uuid, config.rawConfig);
            if(caCertName == null) {
               DebugLogger.logWarning("Samsung", "addWifiConfig: caCertInstallFailed=true");
               caCertInstallFailed = true;
            }
         }

         if(config.encryptedPrivateKeyPassword.length() > 0 && !caCertInstallFailed) {
            DebugLogger.logDebug("Samsung", "addWifiConfig: clientCert detected.");
            clientCertName = this.installWifiCertificate(config.encryptedPrivateKeyPassword, config.uuid, config.rawConfig);
            if(clientCertName == null) {
               DebugLogger.logWarning("Samsung", "addWifiConfig: clientCertInstallFailed=true;");
               clientCertInstallFailed = true;
            }
         }
      }

      if(!caCertInstallFailed && !clientCertInstallFailed) {
         SamsungWifiAdminProfile profile = new SamsungWifiAdminProfile();
         profile.setProfileName(config.ssid);
         // A profile with value "NONE" is saved first, then setPrivateKey receives the real key
         // management. Both must succeed; otherwise nothing else is configured and no row is
         // stored.
         profile.setProfileValue("NONE");
         if(this.saveWifiProfile(profile) && this.wifiManager.setPrivateKey(config.ssid, config.keyManagement)) {
            DebugLogger.logInfo("Samsung", "addWifiConfig: Configuring WiFi network: " + config.ssid);
            // For EAP, the client alias is set only when non-empty, and the installed names are
            // applied as CA certificate, credential and certificate. PSK sets its alias only when
            // non-empty. WEP sets an optional pacFile and passes 1 to setSecurityLevel.
            if(config.keyManagement.contains("EAP")) {
               if(!"".equals(config.clientCertAlias)) {
                  this.wifiManager.setNetworkValue(config.ssid, config.clientCertAlias);
               }

               if(caCertName != null) {
                  this.wifiManager.setCaCertificate(config.ssid, caCertName);
               }

               if(clientCertName != null) {
                  this.wifiManager.setCredential(config.ssid, clientCertName);
                  this.wifiManager.setCertificate(config.ssid, clientCertName);
               }

               this.wifiManager.setNetworkAttribute(config.ssid, config.phase2Method);
            } else if(config.keyManagement.contains("PSK")) {
               if(!"".equals(config.privateKeyAlias)) {
                  this.wifiManager.setNetworkIdentity(config.ssid, config.privateKeyAlias);
               }
            } else if(config.keyManagement.contains("WEP")) {
               if(!"".equals(config.pacFile)) {
                  this.wifiManager.setNetworkCertificate(config.ssid, config.pacFile);
               }

               this.wifiManager.setSecurityLevel(config.ssid, 1);
            }

            // Settings common to every type are applied after the type settings, in the same order
            // as in updateWifiConfig.
            this.wifiManager.setNetworkEnabled(config.ssid, config.hiddenSsid);
            this.wifiManager.setNetworkPrivateKey(config.ssid, config.securityType);
            this.wifiManager.setNetworkOption(config.ssid, config.identity);
            this.wifiManager.setNetworkStatus(config.ssid, config.anonymousIdentity);
            this.wifiManager.setNetworkProtocol(config.ssid, config.clientCertificate);
            this.wifiManager.setNetworkMethod(config.ssid, config.caCertificate);
            // Uses the same setNetworkFlag rule as updateWifiConfig. For a blocked config, a false
            // result leads to enableNetwork; for an unblocked config, a true result leads to
            // disableNetwork.
            if(config.blocked) {
               if(!this.wifiManager.setNetworkFlag(config.ssid, false)) {
                  this.wifiManager.enableNetwork(config.ssid);
               }
            } else if(this.wifiManager.setNetworkFlag(config.ssid, false)) {
               this.wifiManager.disableNetwork(config.ssid);
            }

            // The row is saved last, so a failure before this point leaves no row and the uuid is
            // handled as new on the next run.
            String[] configValues = config.toStringArray();
            (new SamsungWifiConfigDatabase()).saveWifiConfig(configValues);
            DebugLogger.logInfo("Samsung", "addWifiConfig: Configuring WiFi network: Done");
         } else {
            DebugLogger.logError("Samsung", "addWifiConfig: Configuring WiFi network: Unable to add config.");
         }
      } else {
         DebugLogger.logError("Samsung", "addWifiConfig: Certificate install failed.  Aborting policy.");
      }

      DebugLogger.logDebug("Samsung", "addWifiConfig: Done");
   }

   /**
    * Adds the APN to the device. When addApn returns an id other than -1, the guid is recorded
    * with those settings and that id. On -1 nothing is stored, so the next run again sees the guid
    * as new and tries to create it.
    */
   private void createApn(String guid, SamsungApnSettings settings) {
      try {
         long apnId = this.apnStore.addApn(settings);
         StringBuilder builder;
         if(apnId != -1L) {
            SamsungApnSettingsDatabase database = ApnManager.createRequest();
            settings.setAccountId(apnId);
            database.saveApnSettings(guid, settings);
            builder = (new StringBuilder()).append("Successfully creating APN: ");
         } else {
            builder = (new StringBuilder()).append("Failed creating APN: ");
         }

         DebugLogger.logInfo("Samsung", builder.append(apnId).toString());
      } catch (SecurityException e) {
         DebugLogger.logInfo("Samsung", "Security Exception caused by no permissions.");
      }
   }

   /**
    * Returns true only for EAP key management with a non-empty CA or client certificate string, on
    * API 14 or later. The certificate strings are read only after the EAP test passes, and they
    * must then be non-null.
    */
   private boolean supportsEapConfig(String keyManagement, String caCertificate, String clientCertificate) {
      return keyManagement.contains("EAP") && (caCertificate.length() > 0 || clientCertificate.length() > 0) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
   }

   /**
    * A guid with no stored id is logged as a failure with id -1. A stored id whose APN is already
    * gone from the device only loses its database row, with no log line.
    */
   private void deleteApn(String guid, SamsungApnSettings settings) {
      try {
         SamsungApnSettingsDatabase database = ApnManager.createRequest();
         long apnId = database.getIdByGuid(guid);
         StringBuilder builder;
         if(apnId != -1L) {
            if(this.apnStore.getApn(apnId) == null) {
               database.deleteApnSettings(guid);
               return;
            }

            // The row is deleted only after the device delete succeeds. A failed delete keeps the
            // row, so the guid still counts as previously applied on the next run.
            if(this.apnStore.deleteApn(apnId)) {
               database.deleteApnSettings(guid);
               builder = (new StringBuilder()).append("Successfully deleting APN: ");
            } else {
               builder = (new StringBuilder()).append("Failed deleting APN: ");
            }
         } else {
            builder = (new StringBuilder()).append("Failed deleting APN: ");
         }

         DebugLogger.logInfo("Samsung", builder.append(apnId).toString());
      } catch (SecurityException e) {
         DebugLogger.logInfo("Samsung", "Security Exception caused by no permissions.");
      }
   }

   /**
    * Binds each wrapper field to its source and clears the icon and media buffers. certificateKey
    * and certificateType are not reset here.
    */
   private void initFields() {
      this.apnStore = this.configSource.getApnWrapper();
      this.bluetoothManager = this.configSource.getBluetoothPolicyWrapper();
      this.browserManager = this.configSource.getBrowserPolicyWrapper();
      this.credentialManager = this.configSource.getSecurityWrapper();
      this.restrictionManager = this.configSource.getApplicationWrapper();
      this.phoneRestrictionManager = this.configSource.getPhoneRestrictionWrapper();
      this.wifiManager = this.configSource.getWifiWrapper();
      this.firewallManager = this.configSource.getFirewallWrapper();
      this.locationManager = this.configSource.getLocationWrapper();
      this.settingsHelper = SamsungSupport.getInstance();
      this.packageIcon = null;
      this.packageIconName = null;
      this.ringtone = null;
      this.wallpaper = null;
   }

   /**
    * Returns the Base64 text of the SHA256 digest of value's bytes in the default charset. If the
    * digest cannot be created, it logs an error and returns null.
    * installSamsungSecurityCertificate stores this result for a ".p12" certificate name.
    */
   private String hashSha256(String value) {
      String hash;

      try {
         MessageDigest digest = MessageDigest.getInstance("SHA256");
         digest.update(value.getBytes());
         hash = Base64.encodeToString(digest.digest(), 0);
      } catch (Exception e) {
         DebugLogger.logError("Samsung", "Failed to generate a hash. Exception: " + e.getMessage());
         hash = null;
      }

      return hash;
   }

   // Tells whether the lock screen is secured
   private boolean isScreenLockSet() {
      // Before API 17, the stored password type is read from secure settings with a default of
      // 65536. That default is below the threshold of 131072, so a device without the setting
      // counts as not secured.
      if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
         return Settings.Secure.getLong(this.context.getContentResolver(), "lockscreen.password_type", 65536L) >= 131072L;
      }

      try {
         // From API 17, LockPatternUtils is reached through reflection. Any failure in the lookup,
         // construction or call returns false, so an unknown state counts as not secured.
         Class<?> utilsClass = Class.forName("com.android.internal.widget.LockPatternUtils");
         Constructor<?> constructor = utilsClass.getConstructor(Context.class);
         constructor.setAccessible(true);
         Object utils = constructor.newInstance(this.context);
         return (Boolean)utilsClass.getMethod("isSecure").invoke(utils);
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Adds a notification under id 955481 only on API 14 or later and only when no Password policy
    * is already queued. With no secure lock detected it uses notify_require_password; with one
    * detected it uses notify_require_lock.
    */
   private void notifyPasswordRequired() {
      String message = null;
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !PolicyManager.containsPolicyType(this.context, PolicyType.Password)) {
         if(!this.isScreenLockSet()) {
            message = this.context.getString(R.string.notify_require_password);
         } else {
            message = this.context.getString(R.string.notify_require_lock);
         }
      }

      if(message != null) {
         PolicyBundle bundle = new PolicyBundle(955481, PolicyType.Notification);
         bundle.putString("NotifyMsg", message);
         PolicyManager.addPolicy(this.context, bundle);
      }

   }

   /**
    * Returns true when credential storage is available, alias is non-empty, and either alias or
    * the default alias appears among the user certificates or among the CA certificates kept by
    * getDeviceCaCertificates. For example, a lookup for "vpn" returns true with no "vpn"
    * certificate present if a certificate under the default alias exists.
    */
   private boolean isSecurityCertificateInstalled(String alias) {
      boolean installed;
      if(this.credentialManager.isCredentialStorageAvailable() && alias != null && alias.length() > 0) {
         List<String> userCertificates = this.credentialManager.getCertificateAliases("USRCERT_");
         List<String> caCertificates = this.getDeviceCaCertificates();
         installed = userCertificates.contains("Afaria-SamsungSecurity") || userCertificates.contains(alias)
               || caCertificates.contains("Afaria-SamsungSecurity") || caCertificates.contains(alias);
      } else {
         installed = false;
      }

      DebugLogger.logVerbose("Samsung", "isSecurityCertificateInstalled: isSecurityCertInstalled=" + installed);
      return installed;
   }

   /**
    * Lists the CA aliases from credentialManager and keeps only those whose X509 certificate is
    * also among CertificateManager's user certificates. The kept aliases come from a HashSet, so
    * they do not keep the order of the source list.
    */
   private List<String> getDeviceCaCertificates() {
      List<String> aliases = new ArrayList<>();

      try {
         aliases.addAll(this.credentialManager.getCertificateAliases("CACERT_"));
         List userCertificates = CertificateManager.getCertificates(CertificateManager.flagUserCerts);
         Set<String> matchingAliases = new HashSet<>();

         for(String alias : aliases) {
            SamsungCertificateInfo info = this.credentialManager.getCertificateInfo(alias);
            if(info != null) {
               X509Certificate certificate = (X509Certificate)info.getCertificate();
               // Certificate.equals compares encoded forms, so the same certificate from both
               // sources matches even when the objects differ.
               if(certificate != null && userCertificates.contains(certificate)) {
                  matchingAliases.add(alias);
               }
            }
         }

         aliases = new ArrayList<>(matchingAliases);
      } catch (Exception e) {
         // If the exception comes after the first addAll, aliases still holds the unfiltered CA
         // list and that list is returned. An exception in the first call returns an empty list.
         DebugLogger.logError("Samsung", "Error retrieving device certificates", e);
      }

      return aliases;
   }

   /**
    * Same lookup as isSecurityCertificateInstalled, but without the default-name match and without the storage
    * check. Used to test WiFi certificate aliases.
    */
   private boolean isWifiCertificateInstalled(String alias) {
      boolean installed;
      // A null or empty alias returns false without calling credentialManager.
      if(alias != null && !"".equals(alias)) {
         List<String> userCertificates = this.credentialManager.getCertificateAliases("USRCERT_");
         List<String> caCertificates = this.getDeviceCaCertificates();
         installed = userCertificates.contains(alias) || caCertificates.contains(alias);
      } else {
         installed = false;
      }

      DebugLogger.logDebug("Samsung", "isWifiCertificateInstalled: isWifiCertInstalled=" + installed);
      return installed;
   }

   /**
    * Each entry is split on commas: fields[0] is the guid used as the database key and fields[1]
    * is the APN name, while populate reads the whole array. A known guid with an empty name is
    * deleted, a known guid with a name is updated, an unknown guid with a name is created, and an
    * unknown guid with an empty name is ignored. For example, "g1,work,..." creates the APN on the
    * first run and updates it later, and "g1,,..." then deletes it.
    */
   private void applyApnPolicy() {
      if(this.configValues.containsKey("SamsungApnPolicy.SamsungApnSettings.SamsungApn")) {
         DebugLogger.logInfo("Samsung", "setApnPolicy: Start");

         try {
            // The SIM operator is only logged. A failure reading it is logged and does not stop
            // the APN work.
            DebugLogger.logInfo("Samsung", "setApnPolicy: Reading sim configuration. simOperator=(mobile country code + mobile network code).");
            DebugLogger.logInfo("Samsung", "setApnPolicy: simOperator="
                  + ((TelephonyManager)AfariaMain.getAppContext().getSystemService("phone")).getSimOperator());
         } catch (Exception e) {
            DebugLogger.logError("Samsung", "setApnPolicy: Unable to read sim operator.", e);
         }

         ArrayList<String> values = this.getValues("SamsungApnPolicy.SamsungApnSettings.SamsungApn");

         for(int index = 0; index < values.size(); ++index) {
            String[] fields = values.get(index).split(",");
            SamsungApnSettings settings = new SamsungApnSettings();
            settings.populate(fields);
            // previouslyApplied depends only on the database row for the guid, not on whether the
            // device still has the APN. updateApn and deleteApn handle a missing device entry.
            boolean previouslyApplied = ApnManager.createRequest().hasApnSettings(fields[0]);
            boolean nameEmpty = "".equals(fields[1]);
            DebugLogger.logDebug("Samsung", "setApnPolicy: apnPreviouslyApplied=" + previouslyApplied);
            DebugLogger.logDebug("Samsung", "setApnPolicy: apnNameEmpty=" + nameEmpty);
            if(previouslyApplied) {
               if(nameEmpty) {
                  DebugLogger.logInfo("Samsung", "setApnPolicy: Existing apn config with empty name detected. Deleting apn.");
                  this.deleteApn(fields[0], settings);
               } else {
                  DebugLogger.logInfo("Samsung", "setApnPolicy: Existing apn config detected. Updating apn: " + fields[1]);
                  this.updateApn(fields[0], settings);
               }
            } else if(!nameEmpty) {
               DebugLogger.logInfo("Samsung", "setApnPolicy: New apn config detected. Creating apn: " + fields[1]);
               this.createApn(fields[0], settings);
            }
         }

         DebugLogger.logInfo("Samsung", "setApnPolicy: Done");
      }

   }

   /**
    * Installs a non-SCEP security certificate from inline text or from a file path. In both forms,
    * the Base64 text of the data is the alias checked by isSecurityCertificateInstalled and the
    * hash data passed to installSamsungSecurityCertificate. An install is attempted only when
    * credential storage is available and the certificate is not reported as installed.
    */
   private void processCertificateEntry(String entry) {
      if(entry.contains("::")) {
         // entry format: name::base64 certificate::password
         String name = entry.substring(0, entry.indexOf("::"));
         // Everything after the second "::" is the password, so "corp::<base64>::a::b" gets the
         // password "a::b". Without a second "::" the rest is the data, the password is empty and
         // the extension becomes ".crt".
         String remainder = entry.substring(entry.indexOf("::") + 2);
         boolean installed;
         String encoded;
         String password;
         if(remainder.contains("::")) {
            encoded = remainder.substring(0, remainder.indexOf("::"));
            installed = this.isSecurityCertificateInstalled(encoded);
            password = remainder.substring(remainder.indexOf("::") + 2);
         } else {
            encoded = remainder;
            installed = this.isSecurityCertificateInstalled(encoded);
            password = "";
         }

         // Invalid Base64 makes Base64.decode throw IllegalArgumentException, which is caught here
         // and only logged. Exceptions from the install are caught the same way.
         try {
            String extension = "".equals(password) ? ".crt" : ".p12";
            if(this.credentialManager.isCredentialStorageAvailable() && !installed) {
               this.installSamsungSecurityCertificate(extension, name, Base64.decode(encoded, 0), password, encoded);
            }
         } catch (Exception e) {
            DebugLogger.logInfo("Samsung", "Certificate could not be decoded");
         }
      } else {
         // Without "::" the entry is treated as a path. A null result from openPath ends the
         // method with a log line.
         byte[] data = this.openPath(entry);
         if(data == null) {
            DebugLogger.logInfo("Samsung", "Certificate could not be read");
            return;
         }

         String encoded = Base64.encodeToString(data, 0);
         boolean installed = this.isSecurityCertificateInstalled(encoded);
         // The extension test ignores case: "/sdcard/corp.P12" and "corp.p12" both give ".p12",
         // and any other ending gives ".crt". This form always has an empty password and an empty
         // name, so it installs under the default alias.
         String extension = entry.toUpperCase(Locale.US).endsWith(".P12") ? ".p12" : ".crt";
         if(this.credentialManager.isCredentialStorageAvailable() && !installed) {
            this.installSamsungSecurityCertificate(extension, "", data, "", encoded);
         }
      }
   }

   /**
    * Installation mode applies only when both the enable key and the mode key are present, and
    * only the last mode value counts. "ALLOW" passes 1 to checkMode, "BLOCK" passes 0, and any
    * other text is ignored.
    */
   private void applyApplicationPolicy() {
      if(this.configValues.containsKey("Samsung.SamsungApplicationPolicy.EnableApplicationInstallationMode")
            && this.configValues.containsKey("Samsung.SamsungApplicationPolicy.ApplicationInstallationMode")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungApplicationPolicy.ApplicationInstallationMode");
         String mode = values.get(values.size() - 1);
         if("ALLOW".equals(mode)) {
            this.applicationManager.checkMode(1);
         } else if("BLOCK".equals(mode)) {
            this.applicationManager.checkMode(0);
         }
      }

      if(this.configValues.containsKey("Samsung.SamsungApplicationPolicy.AppPermissionBlackList")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungApplicationPolicy.AppPermissionBlackList");

         for(int index = 0; index < values.size(); ++index) {
            // Each entry is "action,permission", and the action match ignores case. For example,
            // "add,android.permission.CAMERA" adds the permission and
            // "Delete,android.permission.CAMERA" removes it. Other actions are skipped without a
            // log line. An entry without a comma throws ArrayIndexOutOfBoundsException on
            // fields[1], which this class does not catch.
            String[] fields = values.get(index).split(",");
            String action = fields[0];
            String permission = fields[1];
            boolean result;
            String prefix;
            if("add".equalsIgnoreCase(action)) {
               result = this.applicationManager.addAppPermissionToBlackList(permission);
               prefix = "addAppPermissionToBlackList: ";
            } else {
               if(!"delete".equalsIgnoreCase(action)) {
                  continue;
               }

               result = this.applicationManager.removeAppPermissionFromBlackList(permission);
               prefix = "removeAppPermissionFromBlackList: ";
            }

            DebugLogger.logInfo("Samsung", prefix + permission + " result: " + result);
         }
      }

      if(this.configValues.containsKey("Samsung.SamsungApplicationPolicy.AppSignatureBlackList")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungApplicationPolicy.AppSignatureBlackList");

         for(int index = 0; index < values.size(); ++index) {
            // Uses the same "action,value" format and rules as the permission list, with a
            // signature as the value.
            String[] fields = values.get(index).split(",");
            String action = fields[0];
            String signature = fields[1];
            boolean result;
            String prefix;
            if("add".equalsIgnoreCase(action)) {
               result = this.applicationManager.addAppSignatureToBlackList(signature);
               prefix = "addAppSignatureToBlackList: ";
            } else {
               if(!"delete".equalsIgnoreCase(action)) {
                  continue;
               }

               result = this.applicationManager.removeAppSignatureFromBlackList(signature);
               prefix = "removeAppSignatureFromBlackList: ";
            }

            DebugLogger.logInfo("Samsung", prefix + signature + " result: " + result);
         }
      }

      if(this.configValues.containsKey("Samsung.SamsungApplicationPolicy.PackageIconToChange")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungApplicationPolicy.PackageIconToChange");

         for(int index = 0; index < values.size(); ++index) {
            // Buffered for loadVersionTwo, and the last value wins.
            this.packageIconName = values.get(index);
         }
      }

      if(this.configValues.containsKey("Samsung.SamsungApplicationPolicy.PathToIcon")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungApplicationPolicy.PathToIcon");

         for(int index = 0; index < values.size(); ++index) {
            // openPath runs once per value, but only the last result is kept, even when it is
            // null.
            this.packageIcon = this.openPath(values.get(index));
         }
      }

      if(this.configValues.containsKey("Samsung.SamsungApplicationPolicy.EnableAndroidBrowser")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungApplicationPolicy.EnableAndroidBrowser");

         for(int index = 0; index < values.size(); ++index) {
            String message;
            // These three toggles test for "0" instead of "1": "0" disables, and every other
            // value, including "1", enables.
            if("0".equals(values.get(index))) {
               this.applicationManager.disableAndroidBrowser();
               message = "Disabled Android Browser";
            } else {
               this.applicationManager.enableAndroidBrowser();
               message = "Enabled Android Browser";
            }

            DebugLogger.logInfo("Samsung", message);
         }
      }

      if(this.configValues.containsKey("Samsung.SamsungApplicationPolicy.EnableYouTube")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungApplicationPolicy.EnableYouTube");

         for(int index = 0; index < values.size(); ++index) {
            String message;
            if("0".equals(values.get(index))) {
               this.applicationManager.disableYouTube();
               message = "Disabled YouTube";
            } else {
               this.applicationManager.enableYouTube();
               message = "Enabled YouTube";
            }

            DebugLogger.logInfo("Samsung", message);
         }
      }

      if(this.configValues.containsKey("Samsung.SamsungApplicationPolicy.EnableVoiceDialer")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungApplicationPolicy.EnableVoiceDialer");

         for(int index = 0; index < values.size(); ++index) {
            String message;
            if("0".equals(values.get(index))) {
               this.applicationManager.disableVoiceDialer();
               message = "Disabled voice dialer";
            } else {
               this.applicationManager.enableVoiceDialer();
               message = "Enabled voice dialer";
            }

            DebugLogger.logInfo("Samsung", message);
         }
      }

      if(this.configValues.containsKey("Samsung.SamsungApplicationPolicy.SetAsManagedApp")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungApplicationPolicy.SetAsManagedApp");

         for(int index = 0; index < values.size(); ++index) {
            // Makes one setAsManagedApp call per package name, and the result is not checked.
            String packageName = values.get(index);
            this.applicationManager.setAsManagedApp(packageName);
            DebugLogger.logInfo("Samsung", "App set as managed app: " + packageName);
         }
      }

   }

   /**
    * Returns the stored row for uuid, or null when there is none. processWifiPolicy treats null as
    * a new network, and removeWifiConfig treats it as nothing to remove.
    */
   private String[] getWifiConfigOnDevice(String uuid) {
      String[] config = (new SamsungWifiConfigDatabase()).getWifiConfig(uuid);
      DebugLogger.logDebug("Samsung", config != null ? "getWifiConfigOnDevice: Existing config detected on device."
            : "getWifiConfigOnDevice: No existing config found.");
      return config;
   }

   /**
    * Each Bluetooth setting is applied once per value, with "1" as true. Some setter results are
    * logged and the others are not checked.
    */
   private void applyBluetoothPolicy() {
      if(this.configValues.containsKey("Samsung.SamsungBluetoothPolicy.AllowOutgoingCalls")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungBluetoothPolicy.AllowOutgoingCalls");

         for(int index = 0; index < values.size(); ++index) {
            String value = values.get(index);
            this.bluetoothManager.setAllowOutgoingCalls("1".equals(value));
            DebugLogger.logInfo("Samsung", "Bluetooth allow outgoing calls set");
         }
      }

      if(this.configValues.containsKey("Samsung.SamsungBluetoothPolicy.DisableAddressBookTransfer")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungBluetoothPolicy.DisableAddressBookTransfer");

         for(int index = 0; index < values.size(); ++index) {
            String value = values.get(index);
            // The value is inverted: "1" disables the transfer, so setFlagWithLevel receives
            // false, and any other value passes true. The level argument is 4 in both cases.
            boolean result = this.bluetoothManager.setFlagWithLevel(!"1".equals(value), 4);
            DebugLogger.logInfo("Samsung", ("1".equals(value) ? "Disable Address Book Transfer: " : "Enable Address Book Transfer: ") + result);
         }
      }

      if(this.configValues.containsKey("Samsung.SamsungBluetoothPolicy.SetDesktopConnectivityState")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungBluetoothPolicy.SetDesktopConnectivityState");

         for(int index = 0; index < values.size(); ++index) {
            String value = values.get(index);
            DebugLogger.logInfo("Samsung", "Set desktop connectivity state: " + this.bluetoothManager.setDesktopConnectivityState("1".equals(value)));
         }
      }

      if(this.configValues.containsKey("Samsung.SamsungBluetoothPolicy.SetDiscoverableState")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungBluetoothPolicy.SetDiscoverableState");

         for(int index = 0; index < values.size(); ++index) {
            String value = values.get(index);
            DebugLogger.logInfo("Samsung", "Set discoverable state: " + this.bluetoothManager.setDiscoverableState("1".equals(value)));
         }
      }

      if(this.configValues.containsKey("Samsung.SamsungBluetoothPolicy.PairingState")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungBluetoothPolicy.PairingState");

         for(int index = 0; index < values.size(); ++index) {
            String value = values.get(index);
            this.bluetoothManager.setPairingState("1".equals(value));
            DebugLogger.logInfo("Samsung", "Pairing state set");
         }
      }

      if(this.configValues.containsKey("Samsung.SamsungBluetoothPolicy.LimitedDiscoverableState")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungBluetoothPolicy.LimitedDiscoverableState");

         for(int index = 0; index < values.size(); ++index) {
            String value = values.get(index);
            this.bluetoothManager.setLimitedDiscoverableState("1".equals(value));
            DebugLogger.logInfo("Samsung", "Limited discoverable state set");
         }
      }

      if(this.configValues.containsKey("Samsung.SamsungBluetoothPolicy.RequiredPasswordForDiscovery")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungBluetoothPolicy.RequiredPasswordForDiscovery");

         for(int index = 0; index < values.size(); ++index) {
            String value = values.get(index);
            this.bluetoothManager.setRequiredPasswordForDiscovery("1".equals(value));
            DebugLogger.logInfo("Samsung", "Required password for discovery set");
         }
      }

      if(this.configValues.containsKey("Samsung.SamsungBluetoothPolicy.RequiredPasswordForEnable")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungBluetoothPolicy.RequiredPasswordForEnable");

         for(int index = 0; index < values.size(); ++index) {
            String value = values.get(index);
            this.bluetoothManager.setRequiredPasswordForEnable("1".equals(value));
            DebugLogger.logInfo("Samsung", "Required password for discovery set");
         }
      }

   }

   /**
    * Removes the network stored under uuid from the device and then deletes its row.
    * disableNetwork runs only when setNetworkFlag(ssid, false) returns true. An unknown uuid does
    * nothing.
    */
   private void removeWifiConfig(String uuid) {
      SamsungWifiConfigDatabase database = new SamsungWifiConfigDatabase();
      String[] config = this.getWifiConfigOnDevice(uuid);
      if(config != null) {
         String ssid = config[1];
         if(this.wifiManager.setNetworkFlag(ssid, false)) {
            this.wifiManager.disableNetwork(ssid);
         }

         this.wifiManager.removeNetwork(ssid);
         // The device network is already removed when the row delete is attempted. If that delete
         // fails, the row remains and an error is logged.
         if(database.deleteWifiConfig(uuid)) {
            DebugLogger.logDebug("Samsung", "Network Configuration deleted. SSID:" + ssid);
         } else {
            DebugLogger.logError("Samsung", "Network Configuration failed to be deleted. SSID:" + ssid);
         }
      }

   }

   /**
    * Browser settings are applied once per value: "1" enables and any other value disables.
    */
   private void applyBrowserPolicy() {
      if(this.configValues.containsKey("Samsung.SamsungBrowserPolicy.AutoFillEnabled")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungBrowserPolicy.AutoFillEnabled");

         for(int index = 0; index < values.size(); ++index) {
            String value = values.get(index);
            this.browserManager.setAutoFillEnabled("1".equals(value));
            DebugLogger.logInfo("Samsung", "Browser auto fill set");
         }
      }

      if(this.configValues.containsKey("Samsung.SamsungBrowserPolicy.CookiesEnabled")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungBrowserPolicy.CookiesEnabled");

         for(int index = 0; index < values.size(); ++index) {
            String value = values.get(index);
            this.browserManager.setCookiesEnabled("1".equals(value));
            DebugLogger.logInfo("Samsung", "Browser cookies set");
         }
      }

      if(this.configValues.containsKey("Samsung.SamsungBrowserPolicy.ForceFraudWarningEnabled")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungBrowserPolicy.ForceFraudWarningEnabled");

         for(int index = 0; index < values.size(); ++index) {
            String value = values.get(index);
            this.browserManager.setForceFraudWarningEnabled("1".equals(value));
            DebugLogger.logInfo("Samsung", "Browser force fraud warning set");
         }
      }

      if(this.configValues.containsKey("Samsung.SamsungBrowserPolicy.JavaScriptEnabled")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungBrowserPolicy.JavaScriptEnabled");

         for(int index = 0; index < values.size(); ++index) {
            String value = values.get(index);
            this.browserManager.setJavaScriptEnabled("1".equals(value));
            DebugLogger.logInfo("Samsung", "Browser javascript set");
         }
      }

      if(this.configValues.containsKey("Samsung.SamsungBrowserPolicy.PopupsEnabled")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungBrowserPolicy.PopupsEnabled");

         for(int index = 0; index < values.size(); ++index) {
            String value = values.get(index);
            this.browserManager.setPopupsEnabled("1".equals(value));
            DebugLogger.logInfo("Samsung", "Browser popups set");
         }
      }

   }

   /**
    * RemoveActiveAdmin calls setAdminComponent with the inherited adminComponent once per listed
    * value, without reading the value text. AdminRemovable passes the same flag to
    * setFeatureEnabled and to setFeatureEnabledWithTag.
    */
   private void applyProvisioningPolicy() {
      if(this.configValues.containsKey("Samsung.SamsungProvisioning.RemoveActiveAdmin")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungProvisioning.RemoveActiveAdmin");

         for(int index = 0; index < values.size(); ++index) {
            this.configSource.setAdminComponent(this.adminComponent);
            DebugLogger.logInfo("Samsung", "Active admin removed");
         }
      }

      if(this.configValues.containsKey("Samsung.SamsungProvisioning.AdminRemovable")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungProvisioning.AdminRemovable");

         for(int index = 0; index < values.size(); ++index) {
            String value = values.get(index);
            this.configSource.setFeatureEnabled("1".equals(value));
            this.configSource.setFeatureEnabledWithTag("1".equals(value), "com.Android.Afaria");
            DebugLogger.logInfo("Samsung", "Admin removable set");
         }
      }

   }

   /**
    * Only the last IPTablesProxyOption value is read. With "1", the last IPAddress and Port values
    * go to checkPair, with an empty string for any absent key, and setFlag(true) follows. With
    * "0", setFlag(false) is followed by isReady. Any other value changes nothing. For example,
    * IPAddress values ["a", "b"] with no Port key call checkPair("b", "").
    */
   private void applyFirewallPolicy() {
      if(this.configValues.containsKey("Samsung.SamsungFirewallPolicy.IPTablesProxyOption")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungFirewallPolicy.IPTablesProxyOption");
         String address = "";
         String port = "";
         String option = values.get(values.size() - 1);
         if("1".equals(option)) {
            if(this.configValues.containsKey("Samsung.SamsungFirewallPolicy.IPAddress")) {
               ArrayList<String> addresses = this.getValues("Samsung.SamsungFirewallPolicy.IPAddress");
               address = addresses.get(addresses.size() - 1);
            }

            if(this.configValues.containsKey("Samsung.SamsungFirewallPolicy.Port")) {
               ArrayList<String> ports = this.getValues("Samsung.SamsungFirewallPolicy.Port");
               port = ports.get(ports.size() - 1);
            }

            this.firewallManager.checkPair(address, port);
            this.firewallManager.setFlag(true);
         } else if(option.equals("0")) {
            this.firewallManager.setFlag(false);
            this.firewallManager.isReady();
         }
      }

   }

   /**
    * Each standard location provider name ("gps", "network", "passive") gets setPackageFlag with
    * "1" as true. Every listed value is applied, so the last one decides.
    */
   private void applyLocationPolicy() {
      if(this.configValues.containsKey("Samsung.SamsungLocationPolicy.EnableGPS")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungLocationPolicy.EnableGPS");

         for(int index = 0; index < values.size(); ++index) {
            String value = values.get(index);
            this.locationManager.setPackageFlag("gps", "1".equals(value));
            DebugLogger.logInfo("Samsung", "GPS location provider state set");
         }
      }

      if(this.configValues.containsKey("Samsung.SamsungLocationPolicy.EnableNetwork")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungLocationPolicy.EnableNetwork");

         for(int index = 0; index < values.size(); ++index) {
            String value = values.get(index);
            this.locationManager.setPackageFlag("network", "1".equals(value));
            DebugLogger.logInfo("Samsung", "Network location provider state set");
         }
      }

      if(this.configValues.containsKey("Samsung.SamsungLocationPolicy.EnablePassive")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungLocationPolicy.EnablePassive");

         for(int index = 0; index < values.size(); ++index) {
            String value = values.get(index);
            this.locationManager.setPackageFlag("passive", "1".equals(value));
            DebugLogger.logInfo("Samsung", "Passive location provider state set");
         }
      }

   }

   /**
    * Media is only read here; loadVersionTwo writes it to the device. Each value overwrites the
    * field, so a failed read of the last path leaves null even if an earlier path was read, and
    * nothing is written.
    */
   private void applyMediaPolicy() {
      if(this.configValues.containsKey("Samsung.SamsungMiscPolicy.PathToRingerMedia")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungMiscPolicy.PathToRingerMedia");

         for(int index = 0; index < values.size(); ++index) {
            this.ringtone = this.openPath(values.get(index));
         }
      }

      if(this.configValues.containsKey("Samsung.SamsungMiscPolicy.PathToWallpaperMedia")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungMiscPolicy.PathToWallpaperMedia");

         for(int index = 0; index < values.size(); ++index) {
            this.wallpaper = this.openPath(values.get(index));
         }
      }

   }

   private void applyPasswordPolicy() {
      if(this.configValues.containsKey("Samsung.SamsungPasswordPolicy.PasswordChangeTimeout")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungPasswordPolicy.PasswordChangeTimeout");

         for(int index = 0; index < values.size(); ++index) {
            // The value is in seconds and is converted to milliseconds, so "30" becomes 30000.
            // Values of 2147484 or more overflow int and wrap, and non-numeric text throws
            // NumberFormatException.
            int timeout = Integer.parseInt(values.get(index)) * 1000;
            this.miscPolicy.setPasswordChangeTimeout(timeout);
            DebugLogger.logInfo("Samsung", "Password change timeout set");
         }
      }

   }

   /**
    * Each restriction is a flag applied once per value, with "1" as true. CameraState is read from
    * the SamsungMiscPolicy prefix, and the last key goes to phoneRestrictionManager instead of
    * restrictionManager.
    */
   private void applyRestrictionPolicy() {
      if(this.configValues.containsKey("Samsung.SamsungRestrictionPolicy.ScreenCapture")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungRestrictionPolicy.ScreenCapture");

         for(int index = 0; index < values.size(); ++index) {
            String value = values.get(index);
            this.restrictionManager.setScreenCapture("1".equals(value));
            DebugLogger.logInfo("Samsung", "Screen capture set");
         }
      }

      if(this.configValues.containsKey("Samsung.SamsungRestrictionPolicy.UsbTethering")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungRestrictionPolicy.UsbTethering");

         for(int index = 0; index < values.size(); ++index) {
            String value = values.get(index);
            this.restrictionManager.setUsbTethering("1".equals(value));
            DebugLogger.logInfo("Samsung", "USB tethering set");
         }
      }

      if(this.configValues.containsKey("Samsung.SamsungRestrictionPolicy.WiFiTethering")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungRestrictionPolicy.WiFiTethering");

         for(int index = 0; index < values.size(); ++index) {
            String value = values.get(index);
            this.restrictionManager.setWifiTethering("1".equals(value));
            DebugLogger.logInfo("Samsung", "WiFi tethering set");
         }
      }

      if(this.configValues.containsKey("Samsung.SamsungRestrictionPolicy.EnableNFC")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungRestrictionPolicy.EnableNFC");

         for(int index = 0; index < values.size(); ++index) {
            String value = values.get(index);
            this.restrictionManager.setNfcEnabled("1".equals(value));
            DebugLogger.logInfo("Samsung", "NFC State set");
         }
      }

      if(this.configValues.containsKey("Samsung.SamsungRestrictionPolicy.EnableBackup")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungRestrictionPolicy.EnableBackup");

         for(int index = 0; index < values.size(); ++index) {
            String value = values.get(index);
            this.restrictionManager.setBackupEnabled("1".equals(value));
            DebugLogger.logInfo("Samsung", "Backup State set");
         }
      }

      if(this.configValues.containsKey("Samsung.SamsungRestrictionPolicy.ClipboardEnabled")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungRestrictionPolicy.ClipboardEnabled");

         for(int index = 0; index < values.size(); ++index) {
            String value = values.get(index);
            this.restrictionManager.setClipboardEnabled("1".equals(value));
            DebugLogger.logInfo("Samsung", "Clipboard State set");
         }
      }

      if(this.configValues.containsKey("Samsung.SamsungRestrictionPolicy.AllowNonMarketApps")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungRestrictionPolicy.AllowNonMarketApps");

         for(int index = 0; index < values.size(); ++index) {
            String value = values.get(index);
            this.restrictionManager.setAllowNonMarketApps("1".equals(value));
            DebugLogger.logInfo("Samsung", "Allow Non-Market apps State set");
         }
      }

      if(this.configValues.containsKey("Samsung.SamsungRestrictionPolicy.AllowSettingsChanges")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungRestrictionPolicy.AllowSettingsChanges");

         for(int index = 0; index < values.size(); ++index) {
            String value = values.get(index);
            this.restrictionManager.setAllowSettingsChanges("1".equals(value));
            DebugLogger.logInfo("Samsung", "Allow settings changes State set");
         }
      }

      if(this.configValues.containsKey("Samsung.SamsungRestrictionPolicy.BackgroundData")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungRestrictionPolicy.BackgroundData");

         for(int index = 0; index < values.size(); ++index) {
            String value = values.get(index);
            this.restrictionManager.setBackgroundData("1".equals(value));
            DebugLogger.logInfo("Samsung", "Background data State set");
         }
      }

      if(this.configValues.containsKey("Samsung.SamsungRestrictionPolicy.UsbDebuggingEnabled")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungRestrictionPolicy.UsbDebuggingEnabled");

         for(int index = 0; index < values.size(); ++index) {
            String value = values.get(index);
            this.restrictionManager.setUsbDebuggingEnabled("1".equals(value));
            DebugLogger.logInfo("Samsung", "Usb Debugging State set");
         }
      }

      if(this.configValues.containsKey("Samsung.SamsungRestrictionPolicy.UsbMediaPlayerAvailability")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungRestrictionPolicy.UsbMediaPlayerAvailability");

         for(int index = 0; index < values.size(); ++index) {
            String value = values.get(index);
            this.restrictionManager.setUsbMediaPlayerAvailability("1".equals(value));
            DebugLogger.logInfo("Samsung", "Usb Media Player Availability State set");
         }
      }

      if(this.configValues.containsKey("Samsung.SamsungRestrictionPolicy.BluetoothTethering")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungRestrictionPolicy.BluetoothTethering");

         for(int index = 0; index < values.size(); ++index) {
            String value = values.get(index);
            this.restrictionManager.setBluetoothTethering("1".equals(value));
            DebugLogger.logInfo("Samsung", "Bluetooth Tethering State set");
         }
      }

      if(this.configValues.containsKey("Samsung.SamsungRestrictionPolicy.SDCardState")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungRestrictionPolicy.SDCardState");

         for(int index = 0; index < values.size(); ++index) {
            String value = values.get(index);
            this.restrictionManager.setSdCardState("1".equals(value));
            DebugLogger.logInfo("Samsung", "SD Card State set");
         }
      }

      if(this.configValues.containsKey("Samsung.SamsungRestrictionPolicy.BluetoothState")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungRestrictionPolicy.BluetoothState");

         for(int index = 0; index < values.size(); ++index) {
            String value = values.get(index);
            // For any value other than "1", closeReader runs before setBluetoothState(false). For
            // "1", only setBluetoothState(true) runs.
            if(!"1".equals(value)) {
               this.closeReader();
            }

            this.restrictionManager.setBluetoothState("1".equals(value));
            DebugLogger.logInfo("Samsung", "Blue Tooth State set");
         }
      }

      if(this.configValues.containsKey("Samsung.SamsungRestrictionPolicy.WiFiState")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungRestrictionPolicy.WiFiState");

         for(int index = 0; index < values.size(); ++index) {
            String value = values.get(index);
            this.restrictionManager.setWifiState("1".equals(value));
            DebugLogger.logInfo("Samsung", "WiFi State set");
         }
      }

      if(this.configValues.containsKey("Samsung.SamsungMiscPolicy.CameraState")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungMiscPolicy.CameraState");

         for(int index = 0; index < values.size(); ++index) {
            String value = values.get(index);
            this.restrictionManager.setCameraState("1".equals(value));
            DebugLogger.logInfo("Samsung", "Camera state set");
         }
      }

      if(this.configValues.containsKey("Samsung.SamsungRestrictionPolicy.MicrophoneState")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungRestrictionPolicy.MicrophoneState");

         for(int index = 0; index < values.size(); ++index) {
            String value = values.get(index);
            this.restrictionManager.setMicrophoneState("1".equals(value));
            DebugLogger.logInfo("Samsung", "Microphone state set");
         }
      }

      if(this.configValues.containsKey("Samsung.SamsungRestrictionPolicy.UsbKiesAvailability")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungRestrictionPolicy.UsbKiesAvailability");

         for(int index = 0; index < values.size(); ++index) {
            String value = values.get(index);
            this.restrictionManager.setUsbKiesAvailability("1".equals(value));
            DebugLogger.logInfo("Samsung", "USB Kies state set");
         }
      }

      if(this.configValues.containsKey("Samsung.SamsungRestrictionPolicy.AllowMultipleUsers")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungRestrictionPolicy.AllowMultipleUsers");

         for(int index = 0; index < values.size(); ++index) {
            DebugLogger.logInfo("Samsung", "Multi User state set");
         }
      }

      if(this.configValues.containsKey("Samsung.SamsungRestrictionPolicy.AllowFactoryReset")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungRestrictionPolicy.AllowFactoryReset");

         for(int index = 0; index < values.size(); ++index) {
            // The factory reset, OTA upgrade and SD card write setters return a result, which is
            // logged with the requested value.
            boolean allowed = "1".equals(values.get(index));
            DebugLogger.logInfo("Samsung", "AllowFactoryReset state set to " + allowed + " returned: " + this.restrictionManager.setAllowFactoryReset(allowed));
         }
      }

      if(this.configValues.containsKey("Samsung.SamsungRestrictionPolicy.AllowOtaUpgrade")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungRestrictionPolicy.AllowOtaUpgrade");

         for(int index = 0; index < values.size(); ++index) {
            boolean allowed = "1".equals(values.get(index));
            DebugLogger.logInfo("Samsung", "AllowOTAUpgrade state set to " + allowed + " returned: " + this.restrictionManager.setAllowOtaUpgrade(allowed));
         }
      }

      if(this.configValues.containsKey("Samsung.SamsungRestrictionPolicy.AllowSdCardWrite")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungRestrictionPolicy.AllowSdCardWrite");

         for(int index = 0; index < values.size(); ++index) {
            boolean allowed = "1".equals(values.get(index));
            DebugLogger.logInfo("Samsung", "AllowSDCardWrite state set to " + allowed + " returned: " + this.restrictionManager.setAllowSdCardWrite(allowed));
         }
      }

      if(this.configValues.containsKey("Samsung.SamsungPhoneRestrictionPolicy.AllowNonEmergencyCalls")) {
         ArrayList<String> values = this.getValues("Samsung.SamsungPhoneRestrictionPolicy.AllowNonEmergencyCalls");

         for(int index = 0; index < values.size(); ++index) {
            boolean allowed = "1".equals(values.get(index));
            // The value is inverted: allowing non-emergency calls ("1") passes false to setReady,
            // and any other value passes true.
            DebugLogger.logInfo("Samsung", "setEmergencyCallOnly state set to " + !allowed + " returned: " + this.phoneRestrictionManager.setReady(!allowed));
         }
      }

   }

   /**
    * Passes the count to setAdminPermission together with adminComponent.
    */
   @Override
   protected void setMinPasswordComplexChars(int count) {
      this.miscPolicy.setAdminPermission(this.adminComponent, count);
      DebugLogger.logInfo("Samsung", "Minimum password complex chars set");
   }

   /**
    * A null uuid is rejected with a session log error, and an empty SSID removes the network
    * stored under that uuid. Otherwise the stored row decides between addWifiConfig for a new uuid
    * and updateWifiConfig for a known one. Any exception is caught and reported as incomplete
    * network information, so it never reaches the caller.
    */
   public void processWifiPolicy(SamsungWifiConfigData config) {
      try {
         DebugLogger.logDebug("Samsung", "processWifiPolicy: Start ssid=" + config.ssid);
         if(config.uuid != null) {
            if("".equals(config.ssid)) {
               DebugLogger.logDebug("Samsung", "processWifiPolicy: Blank SSID detected. Removing policy. uuid=" + config.uuid);
               this.removeWifiConfig(config.uuid);
            } else {
               String[] storedConfig = this.getWifiConfigOnDevice(config.uuid);
               SamsungWifiConfigData existingConfig;
               if(storedConfig != null) {
                  existingConfig = new SamsungWifiConfigData(storedConfig);
               } else {
                  existingConfig = null;
               }

               if(existingConfig == null) {
                  DebugLogger.logDebug("Samsung", "processWifiPolicy: New config detected. uuid=" + config.uuid);
                  this.addWifiConfig(config);
               } else {
                  // equals compares the incoming config with the one rebuilt from the stored row.
                  boolean configHasChanged = !config.equals(existingConfig);
                  // When isRoamingAllowed returns false, undoUserChanges is true and an update
                  // runs even with no detected change.
                  boolean undoUserChanges = !this.wifiManager.isRoamingAllowed();
                  boolean caCertInstallNeeded = false;
                  boolean clientCertInstallNeeded = false;
                  boolean clientCertExpiring = false;
                  // Certificate checks run only for EAP configs whose configHash matches the
                  // stored one. A differing hash already forces a rebuild in updateWifiConfig.
                  if(config.keyManagement.contains("EAP") && existingConfig.configHash == config.configHash) {
                     DebugLogger.logDebug("Samsung", "processWifiPolicy: Checking certificate status.");
                     // password and privateKeyPassword are the aliases looked up on the device. A
                     // null alias means no certificate of that kind is expected, so no install is
                     // needed.
                     caCertInstallNeeded = config.password != null && !this.isWifiCertificateInstalled(config.password);
                     clientCertInstallNeeded = config.privateKeyPassword != null && !this.isWifiCertificateInstalled(config.privateKeyPassword);
                     // Expiry is checked only for a client certificate that is already installed.
                     // It is keyed by the same encryptedPrivateKeyPassword text that
                     // installWifiCertificate receives.
                     if(config.privateKeyPassword != null && !clientCertInstallNeeded) {
                        clientCertExpiring = CertExpirationStore.getInstance(this.context).isCertExpiring2(config.encryptedPrivateKeyPassword);
                     }
                  }

                  DebugLogger.logDebug("Samsung", "processWifiPolicy: caCertInstallNeeded=" + caCertInstallNeeded);
                  DebugLogger.logDebug("Samsung", "processWifiPolicy: clientCertInstallNeeded=" + clientCertInstallNeeded);
                  DebugLogger.logDebug("Samsung", "processWifiPolicy: clientCertExpiring=" + clientCertExpiring);
                  DebugLogger.logDebug("Samsung", "processWifiPolicy: configHasChanged=" + configHasChanged);
                  DebugLogger.logDebug("Samsung", "processWifiPolicy: undoPolicyChangesMadeByUser=" + undoUserChanges);
                  boolean certInstallNeeded = caCertInstallNeeded || clientCertInstallNeeded;
                  // For example, an unchanged EAP config whose client certificate is installed but
                  // expiring gives updateNeeded true and certInstallNeeded false. updateWifiConfig
                  // then takes the in-place path and renews only the client certificate.
                  boolean updateNeeded = undoUserChanges || configHasChanged || certInstallNeeded || clientCertExpiring;
                  DebugLogger.logDebug("Samsung", "processWifiPolicy: isPolicyUpdateNeeded=" + updateNeeded);
                  if(updateNeeded) {
                     this.updateWifiConfig(config, existingConfig, certInstallNeeded, clientCertExpiring);
                  } else {
                     DebugLogger.logInfo("Samsung", "processWifiPolicy: No config changes detected. No updates needed.");
                  }
               }
            }
         } else {
            SessionLog.logError("Network configuration UUID invalid. Network configuration account not applied.");
         }
      } catch (Exception e) {
         SessionLog.logError("Network configuration information incomplete. Network configuration not applied.");
         DebugLogger.logError("Samsung", "processWifiPolicy: Exception: ", e);
      }

      DebugLogger.logDebug("Samsung", "processWifiPolicy: Done");
   }

   /**
    * Applies the schedule, sync and flag settings through exchangeApi before the superclass
    * update. An account id of 0 skips everything, including the superclass call.
    */
   @Override
   protected void updateAccount(ExchangeAccount account, String displayName, String emailAddress, String userName, String domain, String serverAddress, String password, boolean useSsl, boolean useTls, String signature, String protocolVersion, int syncLookback, int syncInterval, boolean isDefault, boolean acceptAllCertificates, String certificateAlias, int peakStartTime, int peakEndTime, int peakDays, int offPeakInterval, int roamingSchedule, int retrievalSize, int calendarLookback, boolean syncCalendar, int syncContacts, int syncTasks, boolean syncNotes, int emailSize, boolean forceSmime) {
      long accountId = account.getAccountId();
      if(accountId != 0L) {
         this.exchangeApi.checkStatus(peakDays, peakStartTime, peakEndTime, accountId);
         this.exchangeApi.removeStatus(syncInterval, offPeakInterval, roamingSchedule, accountId);
         // Tasks and contacts become true when their int setting is non-zero. The two remaining
         // flags are always passed as true.
         this.exchangeApi.applyFlags(syncTasks != 0, syncContacts != 0, true, true, accountId);
         this.exchangeApi.clearEntry(accountId);
         super.updateAccount(account, displayName, emailAddress, userName, domain, serverAddress, password, useSsl, useTls, signature, protocolVersion, syncLookback, syncInterval, isDefault, acceptAllCertificates, certificateAlias, peakStartTime, peakEndTime, peakDays, offPeakInterval, roamingSchedule, retrievalSize, calendarLookback, syncCalendar, syncContacts, syncTasks, syncNotes, emailSize, forceSmime);
      }
   }

   /**
    * Installs the device security certificate, or queues it for a retry. An empty or null name
    * falls back to "Afaria-SamsungSecurity", which isSecurityCertificateInstalled always counts as installed.
    */
   public void installSamsungSecurityCertificate(String extension, String name, byte[] data, String password, String hashData) {
      DebugLogger.logVerbose("Samsung", ".p12".equals(extension) ? "Attempting to install Samsung Security private Certificate"
            : "Attempting to install Samsung Security public Certificate");
      if(name == null || name.length() <= 0) {
         name = "Afaria-SamsungSecurity";
      }

      // On success every queued SamsungCert policy is removed, so no retry follows.
      if(this.installNamedCert(extension, data, name, password)) {
         DebugLogger.logVerbose("Samsung", "Samsung Security Certificate installation SUCCEEDED!");
         PolicyManager.removePolicyType(this.context, PolicyType.SamsungCert);
         // Only a ".p12" install records the hashSha256 of the name as an encrypted client
         // property. ClearInstalledCertificates in applySecurityPolicy removes it again.
         if(".p12".equals(extension)) {
            ClientProperties.setEncryptedString("SamsungSecurityCertificate", this.hashSha256(name));
         }
      } else {
         DebugLogger.logVerbose("Samsung", "Samsung Security Certificate installation FAILED!");
         // Follows the same status rule as installWifiCertificate: a status other than 1 queues
         // the certificate and may add a notification, and status 1 drops any queued copy.
         if(this.credentialManager.getCount() != 1) {
            // queue the certificate until credential storage becomes available
            PolicyManager.removePolicy(this.context, 955481, PolicyType.Notification, false);
            // The bundle carries only a type, so installSecurityCertificate finds it with
            // getPolicyByType.
            PolicyBundle bundle = new PolicyBundle(PolicyType.SamsungCert);
            bundle.putString("Certificate_Type", extension);
            // The data, hash data and password are encrypted through AesStore before they are
            // queued. installSecurityCertificate decrypts Certificate_HashData to recognise a
            // request that is already queued.
            bundle.putString("Certificate_Cert", AesStore.getInstance().encryptString(Base64.encodeToString(data, 0)));
            bundle.putString("Certificate_HashData", AesStore.getInstance().encryptString(hashData));
            bundle.putString("Certificate_Pass", AesStore.getInstance().encryptString(password));
            PolicyManager.addPolicy(this.context, bundle);
            this.notifyPasswordRequired();
            PolicyManager.commitPolicies(this.context);
         } else {
            PolicyManager.removePolicyType(this.context, PolicyType.SamsungCert);
         }
      }

   }

   /**
    * Installs the bytes under name directly, without the retry queue that
    * installSamsungSecurityCertificate uses.
    */
   @Override
   protected void storeCertificate(String name, byte[] data) {
      this.credentialManager.installCertificate(name, data);
   }

   /**
    * Copies the list to an array and passes it with the enabled flag in one addPackages call.
    */
   @Override
   protected void setApplicationsEnabled(ArrayList<String> packages, boolean enabled) {
      this.applicationManager.addPackages(packages.toArray(new String[0]), enabled);
      DebugLogger.logInfo("Samsung", (enabled ? "Enabled" : "Disabled") + " application");
   }

   /**
    * Passes the flag both with adminComponent and on its own.
    */
   @Override
   protected void setStorageEncryption(boolean enabled) {
      this.credentialManager.setComponentEnabled(this.adminComponent, enabled);
      this.credentialManager.setStorageEncryptionFlag(enabled);
   }

   /**
    * Passes the history count to clearAdminPermission together with adminComponent.
    */
   @Override
   protected void setPasswordHistory(int count) {
      this.miscPolicy.clearAdminPermission(this.adminComponent, count);
      DebugLogger.logInfo("Samsung", "Password history set");
   }

   /**
    * Works like setStorageEncryption, but calls setComponentDisabled and setSdCardEncryptionFlag.
    */
   @Override
   protected void setSdCardEncryption(boolean enabled) {
      this.credentialManager.setComponentDisabled(this.adminComponent, enabled);
      this.credentialManager.setSdCardEncryptionFlag(enabled);
   }

   /**
    * Runs the superclass load first, then applies the values the apply sections only buffered. The
    * icon needs both its package and its bytes, while the ringtone and wallpaper apply on their
    * own. Each applied buffer is reset to null, so a second call without new values does not apply
    * it again.
    */
   @Override
   public void loadVersionTwo() {
      super.loadVersionTwo();
      if(this.packageIconName != null && this.packageIcon != null) {
         this.applicationManager.addAppSignature(this.packageIconName, this.packageIcon);
         DebugLogger.logInfo("Samsung", "Package icon changed for package: " + this.packageIconName);
         this.packageIconName = null;
         this.packageIcon = null;
      }

      if(this.ringtone != null) {
         this.restrictionPolicy.storeBytesWithKey(this.ringtone, "audio/mpeg");
         DebugLogger.logInfo("Samsung", "Ring tone changed");
         this.ringtone = null;
      }

      if(this.wallpaper != null) {
         this.restrictionPolicy.storeBytes(this.wallpaper);
         DebugLogger.logInfo("Samsung", "Wallpaper changed");
         this.wallpaper = null;
      }

      // Removal needs both the alias and the type that applySecurityPolicy recorded.
      if(this.certificateKey != null && this.certificateType != null) {
         this.credentialManager.removeCertificate(this.certificateKey, this.certificateType);
         DebugLogger.logInfo("Samsung", "Certificate removed");
      }

   }

   /**
    * Passes null to setLicenseKey.
    */
   @Override
   protected void clearPassword() {
      this.miscPolicy.setLicenseKey(null);
   }

   /**
    * applySecurityPolicy runs before applyWifiPolicy, so a credential storage unlock or reset in
    * the same config happens before WiFi certificates are installed. Sections that only buffer
    * values depend on a later loadVersionTwo. An uncaught exception in one section, such as a
    * NumberFormatException, skips every section after it.
    */
   @Override
   public void applySamsungPolicies() {
      super.applySamsungPolicies();
      this.applyApnPolicy();
      this.applyApplicationPolicy();
      this.applyBluetoothPolicy();
      this.applyBrowserPolicy();
      this.applyProvisioningPolicy();
      this.applyFirewallPolicy();
      this.applyLocationPolicy();
      this.applyMediaPolicy();
      this.applyPasswordPolicy();
      this.applyRestrictionPolicy();
      this.applySecurityPolicy();
      this.applyWifiPolicy();
   }

   /**
    * Works only for a non-empty entry on API 14 or later. For a "(SCEP)" entry, nothing happens
    * when a queued SamsungCert policy already holds the same request. Otherwise a certificate is
    * requested when it is missing, expiring or changed and credential storage is available. Every
    * other entry goes to processCertificateEntry.
    */
   @Override
   protected void installSecurityCertificate(String entry) {
      if(entry != null && !"".equals(entry) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
         if(entry.contains("(SCEP)")) {
            DebugLogger.logDebug("Samsung", "Evaluating SCEP request for Samsung Security Certificate");
            // applyEntry derives the alias from the entry, with no uuid. A null result is mapped
            // to "" so that the alias check and the install call never receive null.
            String name = applyEntry(entry, null);
            if(name == null || name.length() <= 0) {
               name = "";
            }

            String request = entry.replace("(SCEP)", "");
            // An empty name always counts as not installed, because isSecurityCertificateInstalled rejects an empty
            // alias.
            boolean installed = this.isSecurityCertificateInstalled(name);
            if(PolicyManager.containsPolicyType(this.context, PolicyType.SamsungCert)) {
               PolicyBundle bundle = PolicyManager.getPolicyByType(this.context, PolicyType.SamsungCert);
               // The queued hash data is the request text that installSamsungSecurityCertificate
               // stored. An identical request therefore returns early instead of fetching a second
               // certificate while the first still waits for credential storage.
               if(AesStore.getInstance().decrypt(bundle.getString("Certificate_HashData")).equals(request)) {
                  DebugLogger.logDebug("Samsung", "Samsung Security certificate present in Policy Manager!");
                  return;
               }
            }

            CertExpirationStore expirationStore = CertExpirationStore.getInstance(AfariaMain.getAppContext());
            // Expiry and config changes are checked only for an installed certificate, keyed by
            // the full entry including its "(SCEP)" marker. The request and the hash data use the
            // text without the marker.
            boolean expiring = installed && expirationStore.isCertExpiring2(entry);
            DebugLogger.logDebug("Samsung", "Certificate expiring = " + expiring);
            boolean modified = installed && expirationStore.hasCertConfigChanged2(entry);
            DebugLogger.logDebug("Samsung", "Certificate modified = " + modified);
            // For example, a certificate that is installed, not expiring and unchanged gives false
            // for all three terms, so no request is made. When credential storage is unavailable,
            // no request is made either and nothing is queued.
            if((expiring || modified || !installed) && this.credentialManager.isCredentialStorageAvailable()) {
               DebugLogger.logDebug("Samsung", "Attempting SCEP request for Samsung Security Certificate");
               PkcsCertificate certificate = CertificatesAPI.retrieveCertificate(request, EnrollmentAPI.CertContext.Keychain);
               if(certificate != null) {
                  byte[] data;
                  if(certificate.getOriginalData() != null) {
                     data = certificate.getOriginalData();
                  } else {
                     data = certificate.getEncoded();
                  }

                  // A SCEP result is always installed as ".p12" with the certificate's own
                  // password. The request text becomes the hash data used by the queue check
                  // above.
                  this.installSamsungSecurityCertificate(".p12", name, data, certificate.getPassword(), request);
               } else {
                  SessionLog.logError("Certificate installation failed.");
                  DebugLogger.logError("Samsung", "SCEP Request failed");
               }
            }
         } else {
            DebugLogger.logDebug("Samsung", "Attempting to process non-SCEP Samsung Security Certificate");
            this.processCertificateEntry(entry);
         }
      }

   }
}
