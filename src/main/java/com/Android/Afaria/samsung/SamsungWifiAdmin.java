package com.Android.Afaria.samsung;

import android.os.RemoteException;

import com.Android.Afaria.tools.DebugLogger;

import java.util.List;

/**
 * Wraps the Wi-Fi policy calls of the bound service. Each call is made only when policyId is
 * non-zero and service is non-null. Otherwise, or after a logged RemoteException, the method
 * returns false, 0 or null, so a call that never reached the service looks like a negative or
 * empty answer.
 */
public class SamsungWifiAdmin extends SamsungPolicyBase
{
    private static SamsungWifiAdmin instance;

    public SamsungWifiAdmin(Object service)
    {
        super(service);
    }

    /**
     * One instance is shared. Later calls pass the given service to bind on it rather than
     * building another.
     */
    static SamsungWifiAdmin getInstance(Object service)
    {
        if(instance == null)
        {
            instance = new SamsungWifiAdmin(service);
        }
        else
        {
            instance.bind(service);
        }

        return instance;
    }

    /**
     * Converts the int security level to a string so that it is more readable.<br/>
     * @param level the security level that will be converted.
     * @return a readable security level.
     */
    public static String getSecurityLevelName(int level)
    {
        // Never returns null. Every level outside 0 to 7, including negatives, maps to "Unknown
        // security level". Example: 2 gives "WPA/WPA2-PSK" and 8 gives the unknown text.
        String name = null;

        switch(level)
        {
            case 0:
            {
                name = "Open";
                break;
            }
            case 1:
            {
                name = "WEP";
                break;
            }
            case 2:
            {
                name = "WPA/WPA2-PSK";
                break;
            }
            case 3:
            {
                name = "EAP-LEAP";
                break;
            }
            case 4:
            {
                name = "EAP-FAST";
                break;
            }
            case 5:
            {
                name = "EAP-PEAP";
                break;
            }
            case 6:
            {
                name = "EAP-TTLS";
                break;
            }
            case 7:
            {
                name = "EAP-TLS";
                break;
            }
            default:
            {
                name = "Unknown security level";
                break;
            }
        }
        return name;
    }

    /**
     * Check to see whether or not the device's WiFi services
     * are enabled.<br/>
     * @return {@code true} if the WiFi service is enabled
     *         {@code false} otherwise.
     */
    public boolean isWifiEnabled()
    {
        // false also when the service was never reached, so this is no proof that Wi-Fi is off.
        boolean isEnabled = false;

        try
        {
            if(policyId != 0)
            {
                if(service != null)
                {
                    isEnabled = service.isWifiEnabled(policyId);
                }
            }
        }
        catch(RemoteException e)
        {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return isEnabled;
    }

    /**
     * Adds a Wi-Fi network configuration to the list of configured
     * networks.<br/>
     * @param profile the Wi-Fi profile that contains the configuration data.
     * @return {@code true} if the network was successfully added.
     *         {@code false} otherwise.
     */
    public boolean addNetworkProfile(SamsungWifiAdminProfile profile)
    {
        // profile is dereferenced only once both checks pass. A null profile then throws
        // NullPointerException, which the RemoteException handler does not catch.
        boolean isSuccess = false;

        try
        {
            if(policyId != 0)
            {
                if(service != null)
                {
                    isSuccess = service.addNetworkProfile(policyId, profile.getHandle());
                }
            }
        }
        catch(RemoteException e)
        {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return isSuccess;
    }

    /**
     * Deletes the specified network on the device.<br/>
     * @param networkName the service set identifier (SSID) of the network to remove
     * @return {@code true} if the network was removed successfully
     *          {@code false} otherwise.
     */
    public boolean removeNetwork(String networkName)
    {
        // false covers both a network the service did not remove and a service that was never
        // asked. The SSID goes through as given.
        boolean isSuccess = false;

        try
        {
            if(policyId != 0)
            {
                if(service != null)
                {
                    isSuccess = service.removeNetwork(policyId, networkName);
                }
            }
        }
        catch(RemoteException e)
        {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }

        return isSuccess;
    }

    /**
     * Sets the complete key for the specified network.<br/>
     * @param networkName the service set identifier (SSID) of the selected network
     * @param key The complete key
     * @return {@code true} if the key was set successfully
     *          {@code false} otherwise.
     */
    public boolean setNetworkProperty(String networkName, String key)
    {
        // key is forwarded unchanged and is not logged here.
        boolean isSuccess = false;

        try
        {
            if(policyId != 0)
            {
                if(service != null)
                {
                    isSuccess = service.setNetworkProperty(policyId, networkName, key);
                }
            }
        }
        catch(RemoteException e)
        {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }

        return isSuccess;
    }

    /**
     * Sets a flag for the specified network.<br/>
     * @param networkName The service set identifier (SSID) of the network.
     * @param value the status of the flag value to set.
     * @return {@code true} if the flag was changed.
     *          {@code false} otherwise.
     */
    public boolean setNetworkFlag(String networkName, boolean value)
    {
        // The result is the service's answer; false also when nothing was sent.
        boolean isSuccess = false;

        try
        {
            if(policyId != 0)
            {
                if(service != null)
                {
                    isSuccess = service.setNetworkFlag(policyId, networkName, value);
                }
            }
        }
        catch(RemoteException e)
        {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return isSuccess;
    }

    /**
     * Sets the level of security on the specified network.<br/>
     * @param networkName The service set identifier (SSID) of the network.
     * @param value the value of the security level.
     * @return {@code true} if the security level is successfully applied
     *          {@code false} otherwise.
     */
    public boolean setSecurityLevel(String networkName, int value)
    {
        // value is sent as is, with no check against the 0 to 7 range that getSecurityLevelName
        // names.
        boolean isSuccess = false;

        try
        {
            if(policyId != 0)
            {
                if(service != null)
                {
                    isSuccess = service.setSecurityLevel(policyId, networkName, value);
                }
            }
        }
        catch(RemoteException e)
        {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return isSuccess;
    }

    /**
     * Sets whether the user is allowed to use Wi-Fi profiles.<br/>
     * @param value Set to true to allow the Wi-Fi profile to be
     * used.<br/>
     * false to not allow usage.
     * @return {@code true} if successful and {@code false} otherwise.
     */
    public boolean setAllowUserProfiles(boolean value)
    {
        // Logs the requested value before the call and the outcome after it. A missing second line
        // means something other than RemoteException was thrown.
        DebugLogger.logDebug("Samsung","setAllowUserProfiles: value=" + value);
        boolean isSuccess = false;

        try
        {
            if(policyId != 0)
            {
                if(service != null)
                {
                    isSuccess = service.setAllowUserProfiles(policyId, value);
                }
            }
        }
        catch(RemoteException e)
        {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        DebugLogger.logDebug("Samsung","setAllowUserProfiles: " + isSuccess);
        return isSuccess;
    }

    /**
     * Retrieves the Wi-Fi profile names.
     * @return the list of Wi-Fi profile names, {@code null} otherwise.
     */
    public List<String> getProfileNames()
    {
        // null when the service is not reached. An empty list can only come from the service.
        List<String> profileNames = null;

        try
        {
            if(policyId != 0)
            {
                if(service != null)
                {
                    profileNames = service.getProfileNames(policyId);
                }
            }
        }
        catch(RemoteException e)
        {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return profileNames;
    }

    /**
     * Sets the minimum level of security required on the device in order to use a profile.<br/>
     * @param value The newly set level of security.
     * @return {@code true} if successful. {@code false } otherwise.
     */
    public boolean setMinimumRequiredSecurity(int value)
    {
        // Same before-and-after logging as setAllowUserProfiles. The level is not range-checked
        // here.
        DebugLogger.logDebug("Samsung","setMinimumRequiredSecurity: value=" + value);
        boolean isSuccess = false;

        try
        {
            if(policyId != 0)
            {
                if(service != null)
                {
                    isSuccess = service.setMinimumRequiredSecurity(policyId, value);
                }
            }
        }
        catch(RemoteException e)
        {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        DebugLogger.logDebug("Samsung","setMinimumRequiredSecurity: " + isSuccess);
        return isSuccess;
    }

    /**
     * Blocks the specified Wi-Fi network on the device.<br/>
     * @param networkName The service set identifier (SSID) of the network.
     * @return {@code true} if successful. {@code false} otherwise.
     */
    public boolean disableNetwork(String networkName)
    {
        // false also when no call was made, so callers cannot assume the network stays enabled or
        // was blocked.
        boolean isSuccess = false;

        try
        {
            if(policyId != 0)
            {
                if(service != null)
                {
                    isSuccess = service.disableNetwork(policyId, networkName);
                }
            }
        }
        catch(RemoteException e)
        {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return isSuccess;
    }

    /**
     * Sets the value of the authentication password for the specified network.<br/>
     * @param networkName The service set identifier (SSID) of the network.
     * @param password The authentication password.
     * @return {@code true} if successful.
     *          {@code false} otherwise.
     */
    public boolean setCredential(String networkName, String password)
    {
       // The password is forwarded but never logged, unlike the values of the flag setters in this
       // class.
       boolean isSuccess = false;

        try
        {
            if(policyId != 0)
            {
                if(service != null)
                {
                    isSuccess = service.setCredential(policyId, networkName, password);
                }
            }
        }
        catch(RemoteException e)
        {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return isSuccess;
    }

    /**
     * Enables or disables a Wi-Fi connection to the specified network.<br/>
     * @param networkName The service set identifier (SSID) of the network.
     * @param enabled Set {@code true} to enable the Wi-Fi connection to the
     *        specified network, or {@code false} to disable the connection.
     * @return {@code true} if the status of the Wi-Fi connection was set successfully
     *          {@code false} otherwise.
     */
    public boolean setNetworkEnabled(String networkName, boolean enabled)
    {
        // enabled is forwarded as is. The return says only whether the service accepted it.
        boolean isSuccess = false;

        try
        {
            if(policyId != 0)
            {
                if(service != null)
                {
                    isSuccess = service.setNetworkEnabled(policyId, networkName, enabled);
                }
            }
        }
        catch(RemoteException e)
        {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return isSuccess;
   }

    /**
     * Sets whether or not the user can create Wi-Fi profiles.<br/>
     * @param value Set {@code true} to allow the user can create
     * Wi-Fi profiles.<br/>
     * {@code false} to block the user from doing so.
     * @return {@code true} is successful eitherwise {@code false}
     * is returned when an error or exception is thrown.
     */
    public boolean setAllowUserCreation(boolean value)
    {
        // Unlike the other setAllow methods, no debug logging surrounds this call.
        boolean isSuccess = false;

        try
        {
            if(policyId != 0)
            {
                if(service != null)
                {
                    isSuccess = service.setAllowUserCreation(policyId, value);
                }
            }
        }
        catch(RemoteException e)
        {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return isSuccess;
    }

    /**
     * Retrieves the priority that a specific network has.
     * @param networkName the ssid of the desired network
     * @return the priority of the specified network.
     *          Returns 0 when the service is unavailable
     *          or an exception occurs
     */
    public int getNetworkPriority(String networkName)
    {
        // 0 is both the fallback and a possible real priority, so a failed lookup cannot be told
        // apart from priority 0.
        int priority = 0;

        try
        {
            if(policyId != 0)
            {
                if(service != null)
                {
                    priority = service.getNetworkPriority(policyId, networkName);
                }
            }
        }
        catch(RemoteException e)
        {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return priority;
    }

    /**
     * Checks if the device automatically connects to a network
     * when it is in range.
     * @return {@code true} if it does, {@code false} it doesn't and
     *         when an error or exception is thrown.
     */
    public boolean isAutoConnectEnabled()
    {
        // false doubles as the fallback for an unreachable service.
        boolean isEnabled = false;

        try
        {
            if(policyId != 0)
            {
                if(service != null)
                {
                    isEnabled = service.isAutoConnectEnabled(policyId);
                }
            }
        }
        catch(RemoteException e)
        {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return isEnabled;
    }

    /**
     * Sets the security level applied to TLS certificates.
     * @param level The security level to assign the certificate.
     * @return {@code true} is successful eitherwise {@code false}
     * is returned when an error or exception is thrown.
     */
    public boolean setTlsCertificateSecurityLevel(int level)
    {
        // Logs the requested level and the result around the call.
        DebugLogger.logDebug("Samsung","setTlsCertificateSecurityLevel: value=" + level);
        boolean isSuccess = false;

        try
        {
            if(policyId != 0)
            {
                if(service != null)
                {
                    isSuccess = service.setTlsCertificateSecurityLevel(policyId, level);
                }
            }
        }
        catch(RemoteException e)
        {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        DebugLogger.logDebug("Samsung","setTlsCertificateSecurityLevel: " + isSuccess);
        return isSuccess;
    }

    /**
     * Adds the Wi-Fi certificate data.<br/>
     * @param alias The alias of the Wi-Fi certificate
     * @param data The certificate value
     * @return {@code true} if the certificate was added successfully
     *          {@code false} otherwise.
     */
    public boolean setCertificate(String alias, String data)
    {
        // alias and data go through unchanged; nothing here checks the data format.
        boolean isSuccess = false;

        try
        {
            if(policyId != 0)
            {
                if(service != null)
                {
                    isSuccess = service.setCertificate(policyId, alias, data);
                }
            }
        }
        catch(RemoteException e)
        {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return isSuccess;
    }

    /**
     * Sets whether or not the user can change Wi-Fi policies.<br/>
     * @param value Set {@code true} to allow the user can change
     * Wi-Fi policies.<br/>
     * {@code false} to block the user from doing so.
     * @return {@code true} is successful eitherwise {@code false}
     * is returned when an error or exception is thrown.
     */
    public boolean setAllowUserPolicyChanges(boolean value)
    {
        // Logs the requested value and the result around the call.
        DebugLogger.logDebug("Samsung","setAllowUserPolicyChanges: value=" + value);
        boolean isSuccess = false;

        try
        {
            if(policyId != 0)
            {
                if(service != null)
                {
                    isSuccess = service.setAllowUserPolicyChanges(policyId, value);
                }
            }
        }
        catch(RemoteException e)
        {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        DebugLogger.logDebug("Samsung","setAllowUserPolicyChanges: " + isSuccess);
        return isSuccess;
    }

    /**
     * Retrieves the priority of a specific network as a string.
     * @param networkName the ssid of the desired network
     * @return the priority of the specified network,
     *          {@code null} otherwise.
     */
    public String getNetworkPriorityName(String networkName)
    {
        // null when the service is not reached, whereas getNetworkPriority falls back to 0.
        String priority = null;

        try
        {
            if(policyId != 0)
            {
                if(service != null)
                {
                    priority = service.getNetworkPriorityName(policyId, networkName);
                }
            }
        }
        catch(RemoteException e)
        {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return priority;
    }

    /**
     * Checks if roaming is allowed.
     * @return {@code true} if allowed, {@code false} if not and
     *          when an error or exception is thrown.
     */
    public boolean isRoamingAllowed()
    {
        // false also when the service could not be asked.
        boolean isAllowed = false;

        try
        {
            if(policyId != 0)
            {
                if(service != null)
                {
                    isAllowed = service.isRoamingAllowed(policyId);
                }
            }
        }
        catch(RemoteException e)
        {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return isAllowed;
    }

    /**
     * Adds the Wi-Fi private key data.<br/>
     * @param alias The alias of the Wi-Fi private key
     * @param data The private key value
     * @return {@code true} if the private key was added successfully
     *          {@code false} otherwise.
     */
    public boolean setPrivateKey(String alias, String data)
    {
        // Private key data is forwarded without being logged.
        boolean isSuccess = false;

        try
        {
            if(policyId != 0)
            {
                if(service != null)
                {
                    isSuccess = service.setPrivateKey(policyId, alias, data);
                }
            }
        }
        catch(RemoteException e)
        {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return isSuccess;
    }

    /**
     * Sets whether or not the Wi-Fi credentials are prompted.<br/>
     * @param value Set {@code true} to have the user enter the
     * credentials of the Wi-Fi.<br/>
     * {@code false} otherwise.
     * @return {@code true} is successful eitherwise {@code false}
     * is returned when an error or exception is thrown.
     */
    public boolean setPromptCredentialsEnabled(boolean value)
    {
        // Logs the requested value and the result around the call.
        DebugLogger.logDebug("Samsung","setPromptCredentialsEnabled: value=" + value);
        boolean isSuccess = false;

        try
        {
            if(policyId != 0)
            {
                if(service != null)
                {
                    isSuccess = service.setPromptCredentialsEnabled(policyId, value);
                }
            }
        }
        catch(RemoteException e)
        {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        DebugLogger.logDebug("Samsung","setPromptCredentialsEnabled: " + isSuccess);
        return isSuccess;
    }

    /**
     * Retrieves the number of Wi-Fi networks supported by
     * the device.
     * @return the maximum number of supported Wi-Fi networks
     *         that the device can handle.
     */
    public int getMaxNetworkCount()
    {
        // 0 on failure, which reads the same as a device that supports no networks.
        int value = 0;

        try
        {
            if(policyId != 0)
            {
                if(service != null)
                {
                    value = service.getMaxNetworkCount(policyId);
                }
            }
        }
        catch(RemoteException e)
        {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return value;
    }

    /**
     * Returns the configuration of the specified network.
     * @param networkName The network name of the desired profile.
     * @return the configuration of the network.
     */
    public String getNetworkConfig(String networkName)
    {
        // null when the service is not reached, the same as a network without a configuration.
        String value = null;
        try
        {
            if(policyId != 0)
            {
                if(service != null)
                {
                    value = service.getNetworkConfig(policyId, networkName);
                }
            }
        }
        catch(RemoteException e)
        {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return value;
    }

    /**
     * Sets the identity of the selected network.
     * @param networkName The network name of the desired profile.
     * @param value the identity of the network
     * @return {@code true} is successful eitherwise {@code false}
     * is returned when an error or exception is thrown.
     */
   public boolean setNetworkIdentity(String networkName, String value)
    {
        // The identity value is forwarded unchanged and unlogged.
        boolean isSuccess = false;
        try
        {
            if(policyId != 0)
            {
                if(service != null)
                {
                   isSuccess = service.setNetworkIdentity(policyId, networkName, value);
                }
            }
        }
        catch(RemoteException e)
        {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return isSuccess;
    }

    /**
     * Sets whether or not the password is hidden from view.
     * @param value Set {@code true} to have the password hidden.<br/>
     * {@code false} if the password should be visible
     * @return {@code true} is successful eitherwise {@code false}
     * is returned when an error or exception is thrown.
     */
    public boolean setPasswordHidden(boolean value)
    {
        // Logs the requested value and the result around the call.
        DebugLogger.logDebug("Samsung","setPasswordHidden: value=" + value);
        boolean isSuccess = false;

        try
        {
            if(policyId != 0)
            {
                if(service != null)
                {
                    isSuccess = service.setPasswordHidden(policyId, value);
                }
            }
        }
        catch(RemoteException e)
        {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        DebugLogger.logDebug("Samsung","setPasswordHidden: " + isSuccess);
        return isSuccess;
    }

    /**
     * Retrieves the Wi-Fi security level.<br/>
     * @return the security level.
     */
    public int getWifiSecurityLevel()
    {
        // 0 on failure, which getSecurityLevelName turns into "Open", so a failed read looks like
        // an open network.
        int value = 0;

        try
        {
            if(policyId != 0)
            {
                if(service != null)
                {
                    value = service.getWifiSecurityLevel(policyId);
                }
            }
        }
        catch(RemoteException e)
        {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return value;
    }

    /**
     * Retrieves the name of the desired profile.
     * @param networkName The network name of the desired profile.
     * @return the name of the network.
     */
    public String getNetworkName(String networkName)
    {
        // null on failure, so callers should not take it as proof that the network is absent.
        String value = null;

        try
        {
            if(policyId != 0)
            {
                if(service != null)
                {
                    value = service.getNetworkName(policyId, networkName);
                }
            }
        }
        catch(RemoteException e)
        {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return value;
    }

    /**
     * Sets an attribute of the selected network.<br/>
     * @param networkName The network name of the desired profile.
     * @param value the value of the attribute
     * @return {@code true} is successful eitherwise {@code false}
     * is returned when an error or exception is thrown.
     */
    public boolean setNetworkAttribute(String networkName, String value)
    {
            // false both for a value the service rejected and for a call that was never made.
            boolean isSuccess = false;
            try
            {
                if(policyId != 0)
                {
                    if(service != null)
                    {
                        isSuccess = service.setNetworkAttribute(policyId, networkName, value);
                    }
                }
            }
            catch(RemoteException e)
            {
                DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
            }
        return isSuccess;
    }

    /**
     * Returns the value of the selected network.
     * @param networkName The network name of the desired profile.
     * @return the value of the network.
     */
    public String getNetworkValue(String networkName)
    {
        // null when the service is not reached or the call fails remotely.
        String value = null;

        try
        {
            if(policyId != 0)
            {
                if(service != null)
                {
                    value = service.getNetworkValue(policyId, networkName);
                }
            }
        }
        catch(RemoteException e)
        {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return value;
    }

    /**
     * Check to see if a Wi-Fi policy is enforced or not.
     * @return {@code true} if it is,
     *         {@code false} otherwise.
     */
    public boolean isWifiPolicyEnforced()
    {
        // false also when the service could not be asked, so a policy may still be enforced.
        boolean isEnforced = false;

        try
        {
            if(policyId != 0)
            {
                if(service != null)
                {
                    isEnforced = service.isWifiPolicyEnforced(policyId);
                }
            }
        }
        catch(RemoteException e)
        {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return isEnforced;
    }

    /**
     * Sets the value of the selected network.
     * @param networkName The network name of the desired profile.
     * @param value the value to set to the network.
     * @return {@code true} is successful eitherwise {@code false}
     * is returned when an error or exception is thrown.
     */
    public boolean setNetworkValue(String networkName, String value)
    {
            // value is forwarded as given; false also when nothing was sent.
            boolean isSuccess = false;
            try
            {
                if(policyId != 0)
                {
                    if(service != null)
                    {
                        isSuccess = service.setNetworkValue(policyId, networkName, value);
                    }
                }
            }
            catch(RemoteException e)
            {
                DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
            }
        return isSuccess;
    }

    /**
     * Retrieves the device's Wi-Fi network list.<br/>
     * @return List of Ssids.
     */
    public List<String> getNetworkList()
    {
        // null, not an empty list, when the service is not reached.
        List<String> ssids = null;

        try
        {
            if(policyId != 0)
            {
                if(service != null)
                {
                    ssids = service.getNetworkList(policyId);
                }
            }
        }
        catch(RemoteException e)
        {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return ssids;
    }

    /**
     * Sets the network certificate details.
     * @param alias the alias of the profile
     * @param data the data of the certificate
     * @return {@code true} if successful
     *         {@code false} otherwise.
     */
   public boolean setNetworkCertificate(String alias, String data)
    {
        // alias and certificate data are forwarded unchanged and unlogged.
        boolean isSuccess = false;
        try
        {
            if(policyId != 0)
            {
                if(service != null)
                {
                    isSuccess = service.setNetworkCertificate(policyId, alias, data);
                }
            }
        }
        catch(RemoteException e)
        {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return isSuccess;
    }

    /**
     * Returns the key of the selected network.
     * @param networkName The network name of the desired profile.
     * @return the key of the network.
     */
    public String getNetworkKey(String networkName)
    {
        // null on failure, the same as a network with no key.
        String value = null;

        try
        {
            if(policyId != 0)
            {
                if(service != null)
                {
                    value = service.getNetworkKey(policyId, networkName);
                }
            }
        }
        catch(RemoteException e)
        {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return value;
    }

    /**
     * Sets private key details.
     * @param alias the alias of the profile
     * @param data the data of the private key
     * @return {@code true} if successful
     *         {@code false} otherwise.
     */
    public boolean setNetworkPrivateKey(String alias, String data)
    {
        // Private key data is forwarded without being logged.
        boolean isSuccess = false;
        try
        {
            if(policyId != 0)
            {
                if(service != null)
                {
                    isSuccess = service.setNetworkPrivateKey(policyId, alias, data);
                }
            }
        }
        catch(RemoteException e)
        {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return isSuccess;
    }

    /**
     * Returns the certificate of the selected network.
     * @param alias the alias of the profile
     * @return the certificate of the network.
     */
    public String getNetworkCertificate(String alias)
    {
        // null when the service is not reached, the same as a missing certificate.
        String value = null;
        try
        {
            if(policyId != 0)
            {
                if(service != null)
                {
                    value = service.getNetworkCertificate(policyId, alias);
                }
            }
        }
        catch(RemoteException e)
        {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return value;
    }

    /**
     * Sets the network options of the data.
     * @param alias the alias of the profile
     * @param data the data of the wifi profile
     * @return {@code true} if successful
     *         {@code false} otherwise.
     */
    public boolean setNetworkOption(String alias, String data)
    {
        // data goes through unchanged; false also when no call was made.
        boolean isSuccess = false;
        try
        {
            if(policyId != 0)
            {
                if(service != null)
                {
                    isSuccess = service.setNetworkOption(policyId, alias, data);
                }
            }
        }
        catch(RemoteException e)
        {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return isSuccess;
    }

    /**
     * Returns the network option of the selected wifi profile.
     * @param alias the alias of the profile
     * @return the option of the network.
     */
    public String getNetworkOption(String alias)
    {
        // null on failure as well as for an unknown alias.
        String value = null;

        try
        {
            if(policyId != 0)
            {
                if(service != null)
                {
                    value = service.getNetworkOption(policyId, alias);
                }
            }
        }
        catch(RemoteException e)
        {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }

        return value;
    }

    /**
     * set the status to active or inactive of the selected profile.
     * @param alias the alias of the profile
     * @param data the status to set
     * @return {@code true} if successful
     *         {@code false} otherwise.
     */
    public boolean setNetworkStatus(String alias, String data)
    {
        // The status string is forwarded as given and not checked here.
        boolean isSuccess = false;
        try
        {
            if(policyId != 0)
            {
                if(service != null)
                {
                    isSuccess = service.setNetworkStatus(policyId, alias, data);
                }
            }
        }
        catch(RemoteException e)
        {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return isSuccess;
    }

    /**
     * Returns the status of the selected profile
     * @param alias The alias of the profile
     * @return The status of the network
     */
    public String getNetworkStatus(String alias)
    {
        // null when the service is not reached.
        String value = null;
        try
        {
            if(policyId != 0)
            {
                if(service != null)
                {
                    value = service.getNetworkStatus(policyId, alias);
                }
            }
        }
        catch(RemoteException e)
        {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return value;
    }

    /**
     * Sets the Wi-Fi protocol executed by the selected network.
     * @param alias the service set identifier (SSID) of the Wi-Fi network
     * @param data the protocol name value
     * @return {@code true} if setting the value succeeded or
     * {@code false} otherwise.
     */
    public boolean setNetworkProtocol(String alias, String data)
    {
        // The protocol name is forwarded unchanged; false also when nothing was sent.
        boolean isSuccess = false;
        try
        {
            if(policyId != 0)
            {
                if(service != null)
                {
                    isSuccess = service.setNetworkProtocol(policyId, alias, data);
                }
            }
        }
        catch(RemoteException e)
        {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return isSuccess;
    }

    /**
     * Returns the protocol of the selected profile.
     * @param alias the alias of the profile
     * @return the protocol value of the specified profile
     */
    public String getNetworkProtocol(String alias)
    {
        // null on failure, the same as a profile without a protocol.
        String value = null;
        try
        {
            if(policyId != 0)
            {
                if(service != null)
                {
                    value = service.getNetworkProtocol(policyId, alias);
                }
            }
        }
        catch(RemoteException e)
        {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return value;
    }

    /**
     * Sets the method value for the Wi-Fi network.
     * @param alias the Wi-Fi profile
     * @param data the Wi-Fi method scheme
     * @return {@code true} if the method is successfully
     * saved {@code false} otherwise.
     */
    public boolean setNetworkMethod(String alias, String data)
    {
        // The method scheme is forwarded unchanged; false also when no call was made.
        boolean isSuccess = false;
        try
        {
            if(policyId != 0)
            {
                if(service != null)
                {
                    isSuccess = service.setNetworkMethod(policyId, alias, data);
                }
            }
        }
        catch(RemoteException e)
        {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return isSuccess;
    }

    /**
     * Returns the method of the selected profile.
     * @param alias the alias of the profile
     * @return the method of the network.
     */
    public String getNetworkMethod(String alias)
    {
        // null on failure, the same as a profile without a method.
        String value = null;
        try
        {
            if(policyId != 0)
            {
                if(service != null)
                {
                    value = service.getNetworkMethod(policyId, alias);
                }
            }
        }
        catch(RemoteException e)
        {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return value;
    }

    /**
     * Returns the alias name of the desired profile.
     * @param networkName The network name of the desired profile.
     * @return the alias name of the network.
     */
    public String getNetworkAlias(String networkName)
    {
        // null when the service is not reached.
        String value = null;

        try
        {
            if(policyId != 0)
            {
                if(service != null)
                {
                    value = service.getNetworkAlias(policyId, networkName);
                }
            }
        }
        catch(RemoteException e)
        {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return value;
    }

    /**
     * Check to see whether or not the device has the given network.<br/>
     * @param networkName the network to test
     * @return {@code true} if the network is present
     *          {@code false} otherwise.
     */
    public boolean hasNetwork(String networkName)
    {
        // false covers both an absent network and an unreachable service.
        boolean hasNetwork = false;

        try
        {
            if(policyId != 0)
            {
                if(service != null)
                {
                    hasNetwork = service.hasNetwork(policyId, networkName);
                }
            }
        }
        catch(RemoteException e)
        {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }

        return hasNetwork;
    }

    /**
     * Returns the address of the selected profile using the alias of the Profile.
     * @param alias the alias of the profile
     * @return the address of the network.
     */
    public String getNetworkAddress(String alias)
    {
        // null on failure, the same as a profile without an address.
        String value = null;
        try
        {
            if(policyId != 0)
            {
                if(service != null)
                {
                    value = service.getNetworkAddress(policyId, alias);
                }
            }
        }
        catch(RemoteException e)
        {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return value;
    }

    /**
     * check network reachablity.
     * @param alias the alias of the profile
     * @return {@code true} is successful eitherwise {@code false}
     * is returned when an error or exception is thrown.
     */
    public boolean isNetworkAvailable(String alias)
    {
        // false also when the service could not be asked, so it does not prove the network is out
        // of reach.
        boolean isSuccess = false;
        try
        {
            if(policyId != 0)
            {
                if(service != null)
                {
                    isSuccess = service.isNetworkAvailable(policyId, alias);
                }
            }
        }
        catch(RemoteException e)
        {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return isSuccess;
    }

    public boolean enableNetwork(String networkName)
    {
        boolean isSuccess = false;

        try
        {
            if(policyId != 0 && service != null)
            {
                isSuccess = service.enableNetwork(policyId, networkName);
            }
        }
        catch(RemoteException e)
        {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }

        return isSuccess;
    }

    public boolean setCaCertificate(String networkName, String certificateName)
    {
        boolean isSuccess = false;

        try
        {
            if(policyId != 0 && service != null)
            {
                isSuccess = service.setCaCertificate(policyId, networkName, certificateName);
            }
        }
        catch(RemoteException e)
        {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }

        return isSuccess;
    }
}
