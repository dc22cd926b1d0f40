/*
 * Applies Knox premium VPN settings from the server through vpnManager. Each 20-column VPN line is
 * parsed into a KnoxVpnConnection. The line is skipped when its hash matches the one kept by
 * ConfigHashStore and its user certificate is not expiring. Otherwise the profile is re-saved and
 * its CA and user certificates are set. Device-wide routing, FIPS mode and per-app VPN entries are
 * applied afterwards. Routing works on profiles fetched by name, so it sees those saved earlier in
 * the same pass. After onPrepare, profiles not applied or skipped in this pass are removed, and
 * package bindings are reconciled with the per-app map.
 */
package com.Android.Afaria.samsung.knox;

import android.content.Context;
import android.util.Base64;

import com.Android.Afaria.certificates.CertExpirationStore;
import com.Android.Afaria.certificates.CertificatesAPI;
import com.Android.Afaria.certificates.PkcsCertificate;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.enrollment.EnrollmentAPI;
import com.Android.Afaria.samsung.SamsungSupport;
import com.Android.Afaria.tools.DebugLogger;
import com.sec.enterprise.knox.EnterprisePremiumVpnConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;

public class KnoxPremVpnPolicy
  extends KnoxPremVpnConfig
{
  /**
   * Config key whose first value is tested with isTrueValue and passed to setVpnModeOfOperation2.
   */
  public static String fipsMode = "Knox.KnoxPremVpnPolicy.FipsMode";
  /**
   * Config key whose values feed addVpnProfiles to build the per-app map that the cleanup step
   * hands to the reconciler.
   */
  public static String deviceAppVpn = "Knox.KnoxPremVpnPolicy.DeviceAppVpn";
  private final int enabledValue = 1;
  private final int disabledValue = 0;
  private Context context = null;
  /**
   * Set by onPrepare; apply removes stale profiles and reconciles package bindings only when this
   * is true.
   */
  private boolean cleanupPending = false;
  
  public KnoxPremVpnPolicy(KnoxPolicyBase policyBase, Context context)
  {
    super(policyBase);
    this.vpnReconciler = new VpnReconciler(false);
    this.context = context;
  }
  
  /**
   * Deletes the stored hash file so every profile counts as changed on the next apply; building
   * the store reads the file before deleting it.
   */
  public static void wipeConfigHash()
  {
    new ConfigHashStore().wipeData();
  }
  
  /**
   * Certificate values are "::"-separated: the second field is Base64 (flags 0, the default
   * alphabet) and the third is the password, so "x::y::z" decodes "y". Fewer than two fields gives
   * null.
   */
  private byte[] decodeCertificate(String value)
  {
    String[] fields = value.split("::");
    if (fields.length >= 2) {
      return Base64.decode(fields[1], 0);
    }
    return null;
  }
  
  /**
   * Returns the third "::" field, used as the certificate password, or "" when there are fewer
   * than three fields.
   */
  private String getThirdField(String value)
  {
    String[] fields = value.split("::");
    if (fields.length >= 3) {
      return fields[2];
    }
    return "";
  }
  
  /**
   * Runs its sections in a fixed order: VPN profiles, DeviceVPN routing on profiles that must
   * already exist, FIPS mode, per-app VPN, then cleanup, which needs appliedProfiles and appVpnMap
   * already filled. Always returns false.
   */
  @Override
  protected boolean apply() throws KnoxContainerNotReadyException
  {
    ArrayList<String> appliedProfiles = new ArrayList<String>();
    HashMap packageMap = new HashMap();
    HashMap<String, ArrayList<String>> appVpnMap = new HashMap<String, ArrayList<String>>();
    ConfigHashStore hashStore = new ConfigHashStore();
    if (this.configMap.containsKey("Knox.KnoxPremVpnPolicy.Vpn"))
    {
      ArrayList<String> vpnConfigs = getValues("Knox.KnoxPremVpnPolicy.Vpn", this.configMap);
      HashMap<String, String> profileIndex = buildProfileIndex();
      for (String config : vpnConfigs)
      {
        KnoxVpnConnection connection = new KnoxVpnConnection();
        int hash = -1;
        try
        {
          connection.parseColumns(config.trim());
          connection.name = truncateProfileName(connection.name);
          // Putting the matching DeviceVPN entry in front changes the hash when only that routing
          // line changes, so the profile is saved again. buildProfileIndex keys the entry by the
          // same truncated name.
          if (profileIndex.containsKey(connection.name)) {
            config = profileIndex.get(connection.name) + config;
          }
          // The String.hashCode of the combined line is compared with the stored value; getHash
          // gives 0 for a name with no stored hash.
          hash = config.hashCode();
          // unchanged configuration with a still valid user certificate is skipped
          if ((hash == hashStore.getHash(connection.name)) && (!CertExpirationStore.getInstance(this.context).isCertExpiring2(connection.userCertificate)))
          {
            appliedProfiles.add(connection.name);
            continue;
          }
        }
        catch (IllegalArgumentException e)
        {
          // parseColumns throws IllegalArgumentException on a wrong column count, and
          // NumberFormatException (a subclass) covers a bad numeric column or a corrupt stored
          // hash. Each case skips only this line: its hash is not recorded, and it is not added to
          // appliedProfiles, so cleanup would remove it.
          DebugLogger.logError("Knox", "Received invalid vpn configuration from server", e);
          continue;
        }
        String previousName;
        // A profile with the same name is removed first and its name is passed to
        // saveVpnConnection as the previous name. A failed removal is only logged, and the save is
        // still tried.
        if (this.vpnManager.getVpnConnection(connection.name) != null)
        {
          previousName = connection.name;
          if (!this.vpnManager.removeVpnConnection(previousName)) {
            DebugLogger.logError("Knox", "Could not disconnect " + previousName + ". The profile will not be updated.");
          }
        }
        else
        {
          previousName = null;
        }
        // authMethod 1 takes the certificate path below; its IPSec ID type is forced to 0 before
        // saving.
        if (connection.authMethod == 1) {
          connection.iPSecIDType = 0;
        }
        boolean result = this.vpnManager.saveVpnConnection(connection, previousName);
        DebugLogger.logDebug("Knox", "setEnterpriseVpnConnection: " + result);
        // A failed save aborts the whole apply with SecurityException unless SamsungSupport
        // tolerates failures. When tolerated, the profile still counts as applied.
        if ((!result) && (!SamsungSupport.isFailureTolerated())) {
          throw new SecurityException("KnoxVpnConfigDeviceWide");
        }
        appliedProfiles.add(connection.name);
        if (connection.authMethod == 1)
        {
          byte[] caCert = !isBlank(connection.caCertificate) ? decodeCertificate(connection.caCertificate) : null;
          String userCertPassword;
          byte[] userCert;
          if (!isBlank(connection.userCertificate))
          {
            // "(SCEP)" in the user certificate column means the rest names a certificate to fetch
            // through CertificatesAPI for the VPN context, not an inline "::" value. A failed
            // fetch leaves both certificate and password null.
            if (connection.userCertificate.contains("(SCEP)"))
            {
              connection.userCertificate = connection.userCertificate.replace("(SCEP)", "");
              PkcsCertificate certificate = CertificatesAPI.retrieveCertificate(connection.userCertificate, EnrollmentAPI.CertContext.VPN);
              if (certificate != null)
              {
                userCert = certificate.getCertificateData();
                userCertPassword = certificate.getPassword();
              }
              else
              {
                DebugLogger.logError("Knox", "SCEP Request failed");
                userCertPassword = null;
                userCert = null;
              }
            }
            else
            {
              userCert = decodeCertificate(connection.userCertificate);
              userCertPassword = getThirdField(connection.userCertificate);
            }
          }
          else
          {
            userCert = null;
            userCertPassword = null;
          }
          try
          {
            // If setCaCertificate throws, result keeps the saveVpnConnection value, so the line
            // logged below shows the save result.
            result = this.vpnManager.setCaCertificate(connection.name, caCert, getThirdField(connection.caCertificate));
          }
          catch (Exception e)
          {
            DebugLogger.logError("Knox", "Exception parsing CACert", e);
          }
          DebugLogger.logDebug("Knox", "setCaCertificate returned: " + result);
          DebugLogger.logDebug("Knox", "setUserCertificate returned: " + this.vpnManager.setUserCertificate2(connection.name, userCert, userCertPassword));
        }
        // The hash is recorded after the save and certificate calls, whatever they returned. The
        // next apply then skips this profile while its line is unchanged and its user certificate
        // is not expiring.
        if (hash != -1) {
          hashStore.setHash(connection.name, hash);
        }
      }
      removeAndMark("Knox.KnoxPremVpnPolicy.Vpn");
    }
    // Runs even when no VPN key was present, writing back whatever was loaded.
    hashStore.save();
    if (this.configMap.containsKey("Knox.KnoxPremVpnPolicy.DeviceVPN"))
    {
      for (String entry : getValues("Knox.KnoxPremVpnPolicy.DeviceVPN", this.configMap))
      {
        // Entries read "name,splitTunnelType,routes", with routes separated by ";". Routes are
        // read only when the type is 1, so "p,1,a;b" sets forward routes a and b.
        String[] fields = entry.split(",");
        String profileName = truncateProfileName(fields[0].trim());
        if (!isBlank(profileName))
        {
          EnterprisePremiumVpnConnection connection = this.vpnManager.getVpnConnection(profileName);
          // A name with no saved profile is skipped without logging.
          if (connection != null)
          {
            connection.isDefaultrouteEnabled = true;
            connection.splitTunnelType = Integer.parseInt(fields[1].trim());
            if (connection.splitTunnelType == 1) {
              connection.forwardRoutes = Arrays.asList(fields[2].split(";"));
            }
            boolean result = this.vpnManager.saveVpnConnection(connection, connection.name);
            DebugLogger.logDebug("Knox", "KnoxVpnConfig enableDefaultRoute for profile " + profileName.toString() + " returned " + result);
          }
        }
      }
      removeKey("Knox.KnoxPremVpnPolicy.DeviceVPN");
    }
    if (this.configMap.containsKey(fipsMode))
    {
      // Only the first value is used.
      boolean fipsEnabled = isTrueValue(getValues(fipsMode, this.configMap).get(0).trim());
      DebugLogger.logDebug("Knox", "setVpnModeOfOperation returned " + this.vpnManager.setVpnModeOfOperation2(fipsEnabled));
      removeAndMark(fipsMode);
    }
    if (this.configMap.containsKey(deviceAppVpn))
    {
      addVpnProfiles(appVpnMap, getValues(deviceAppVpn, this.configMap), false);
      removeAndMark(deviceAppVpn);
    }
    if (this.cleanupPending) {
      try
      {
        // Profiles not saved or skipped as unchanged in this pass are removed. Package lists are
        // then read for every profile, removed or not, into packageMap for the reconciler.
        for (EnterprisePremiumVpnConnection connection : this.vpnManager.getAllVpnConnections())
        {
          if (!appliedProfiles.contains(connection.name))
          {
            boolean removed = this.vpnManager.removeVpnConnection(connection.name);
            DebugLogger.logDebug("Knox", "Cleaning vpn profile " + connection.name + " returned " + removed);
          }
          String[] packages = this.vpnManager.getPackagesForProfile(connection.name);
          if ((packages != null) && (packages.length > 0)) {
            packageMap.put(connection.name, new ArrayList<String>(Arrays.asList(packages)));
          }
        }
        // Any exception during removal or reconciliation is only logged, and apply still returns
        // normally.
        this.vpnReconciler.applyRestrictionMaps(packageMap, appVpnMap);
      }
      catch (Exception e)
      {
        DebugLogger.logError("Knox", "Exception cleaning vpn profiles", e);
      }
    }
    return false;
  }
  
  @Override
  public void onPrepare()
  {
    // Nothing in this class clears the flag, so every later apply on this instance also cleans up.
    this.cleanupPending = true;
  }
  
  /**
   * Maps each DeviceVPN entry's truncated profile name to its whole line; a later entry with the
   * same name replaces an earlier one. The map is empty when the key is absent.
   */
  public HashMap<String, String> buildProfileIndex()
  {
    HashMap<String, String> profileIndex = new HashMap<String, String>();
    if (this.configMap.containsKey("Knox.KnoxPremVpnPolicy.DeviceVPN")) {
      for (String entry : getValues("Knox.KnoxPremVpnPolicy.DeviceVPN", this.configMap))
      {
        String[] fields = entry.split(",");
        if (fields.length > 0) {
          profileIndex.put(truncateProfileName(fields[0].trim()), entry);
        }
      }
    }
    return profileIndex;
  }
  
  /**
   * Keeps one hash per profile name in an XML Properties file under the session files directory.
   * The file is loaded once at construction, setHash changes memory only, and save writes
   * everything back.
   */
  private static class ConfigHashStore
  {
    private final String hashFilePath = SessionController.getFilesDir() + File.separator + "KnoxVpnConfigHash.dat";
    private final Properties hashProperties = new Properties();
    
    /**
     * A missing or unreadable file leaves the properties empty, so every profile looks changed.
     */
    private ConfigHashStore()
    {
      File hashFile = new File(this.hashFilePath);
      InputStream stream = null;
      try
      {
        if (hashFile.exists())
        {
          stream = new FileInputStream(this.hashFilePath);
          this.hashProperties.loadFromXML(stream);
        }
      }
      catch (Exception e)
      {
        DebugLogger.logError("Knox", "loadConfigHash(): Exception: " + e.getMessage());
      }
      finally
      {
        if (stream != null) {
          try
          {
            stream.close();
          }
          catch (Exception e)
          {
            DebugLogger.logError("Knox", "loadConfigHash(): Exception: " + e.getMessage());
          }
        }
      }
    }
    
    private int getHash(String profileName)
    {
      // A non-numeric stored value throws NumberFormatException here.
      return Integer.parseInt(this.hashProperties.getProperty(profileName, "0"));
    }
    
    private void save()
    {
      // Overwrites the file with every entry in memory, including loaded ones for profiles no
      // longer configured.
      File hashFile = new File(this.hashFilePath);
      FileOutputStream stream = null;
      try
      {
        stream = new FileOutputStream(hashFile);
        this.hashProperties.storeToXML(stream, "");
        stream.flush();
      }
      catch (Exception e)
      {
        DebugLogger.logError("Knox", "saveConfigHash(): Exception: " + e.getMessage());
      }
      finally
      {
        if (stream != null) {
          try
          {
            stream.close();
          }
          catch (Exception e)
          {
            DebugLogger.logError("Knox", "saveConfigHash(): Exception: " + e.getMessage());
          }
        }
      }
    }
    
    private void setHash(String profileName, int hash)
    {
      this.hashProperties.setProperty(profileName, Integer.toString(hash));
    }
    
    /**
     * Deletes only the file; the in-memory properties stay, so a later save from this instance
     * would write them back.
     */
    private void wipeData()
    {
      try
      {
        DebugLogger.logDebug("Knox", "ConfigHash.wipeData() called");
        File hashFile = new File(this.hashFilePath);
        if (hashFile.exists()) {
          hashFile.delete();
        }
      }
      catch (Exception e)
      {
        DebugLogger.logError("Knox", "ConfigHash.wipeData(): Exception: " + e.getMessage());
      }
    }
  }
}
