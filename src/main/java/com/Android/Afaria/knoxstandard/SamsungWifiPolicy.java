/*
 * Exposes Wi-Fi network settings and restrictions by finding methods by name and parameter types
 * on a policy object held by the base class and invoking them through ReflectionHelper. Each
 * operation follows the same path: look up the Method on the policy's runtime class, invoke it
 * with the caller's arguments, then turn the returned object into a String, boolean, int or List.
 * The lookup always runs before the try block, so a failure there is not caught in this class. The
 * String getters handle only IOException and DisableKeyguardFeaturesMissingException, falling back
 * to an empty string, while every other method catches any Exception, logs it and returns a
 * default. One shared instance is built from the first enterprise manager handed to getInstance.
 */
package com.Android.Afaria.knoxstandard;

import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.DisableKeyguardFeaturesMissingException;
import com.Android.Afaria.tools.ReflectionHelper;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Each public method forwards to a target method of the same name with matching parameter types,
 * so renaming a wrapper parameter type or the name string breaks the lookup for that operation
 * only.
 */
public class SamsungWifiPolicy extends ReflectivePolicyBase {
    /**
     * Created on the first getInstance call and never replaced afterwards, so it always wraps the
     * manager from that first call.
     */
    private static SamsungWifiPolicy instance = null;

    /**
     * Private, so instances come only from getInstance; hands the manager and the accessor name
     * "getWifiPolicy" to ReflectivePolicyBase, whose inherited policy field is the target of every
     * reflective call below.
     */
    private SamsungWifiPolicy(Object enterpriseManager) {
        super(enterpriseManager, "getWifiPolicy");
    }

    /**
     * Example: getInstance(a) followed by getInstance(b) returns the same wrapper both times,
     * built around a; b is ignored once the instance exists.
     */
    static SamsungWifiPolicy getInstance(Object enterpriseManager) {
        if (instance == null) {
            instance = new SamsungWifiPolicy(enterpriseManager);
        }
        return instance;
    }

    /**
     * Returns the gateway reported for the SSID as text. A null result, an IOException or a
     * DisableKeyguardFeaturesMissingException gives the empty string, the last two after logging;
     * any other exception from the reflective call is not caught here and reaches the caller.
     */
    public String getNetworkGateway(String ssid) {
        Method getNetworkGatewayMethod = ReflectionHelper.findMethod(this.policy.getClass(), "getNetworkGateway", String.class);
        String gateway = "";
        try {
            // Declares the checked exceptions handled below
            if (false) {
                throw (IOException) null;
            }
            if (false) {
                throw (DisableKeyguardFeaturesMissingException) null;
            }
            Object value = ReflectionHelper.invokeMethod(this.policy, getNetworkGatewayMethod, ssid);
            // toString is applied to whatever object comes back, so a non-String result is
            // returned in its string form rather than rejected.
            return value != null ? value.toString() : gateway;
        } catch (IOException e) {
            DebugLogger.logError("Samsung", "SamsungWifiPolicy IOException: " + e.getMessage());
            return gateway;
        } catch (DisableKeyguardFeaturesMissingException e2) {
            DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e2.toString());
            return gateway;
        }
    }

    /**
     * Sets the gateway for the SSID and reports success. A null result makes value.toString()
     * throw NullPointerException, which the catch turns into false, the same as a failed
     * invocation.
     */
    public boolean setNetworkGateway(String ssid, String gateway) {
        boolean result = false;
        Method setNetworkGatewayMethod = ReflectionHelper.findMethod(this.policy.getClass(), "setNetworkGateway", String.class, String.class);
        try {
            Object value = ReflectionHelper.invokeMethod(this.policy, setNetworkGatewayMethod, ssid, gateway);
            // Boolean.parseBoolean accepts only the text "true" in any letter case; example:
            // Boolean.TRUE gives "true" and so true, while a result of "yes" or 1 gives false.
            result = Boolean.parseBoolean(value.toString());
        } catch (Exception ex) {
            DebugLogger.logError("Samsung", "Exception: " + ex.getMessage());
        }
        return result;
    }

    /**
     * Reads the IP address for the SSID with the same rules as getNetworkGateway: empty string on
     * a null result or either handled checked exception, and other exceptions propagate.
     */
    public String getNetworkIp(String ssid) {
        Method getNetworkIpMethod = ReflectionHelper.findMethod(this.policy.getClass(), "getNetworkIp", String.class);
        String ipAddress = "";
        try {
            // Declares the checked exceptions handled below
            if (false) {
                throw (IOException) null;
            }
            if (false) {
                throw (DisableKeyguardFeaturesMissingException) null;
            }
            Object value = ReflectionHelper.invokeMethod(this.policy, getNetworkIpMethod, ssid);
            // The empty-string fallback means callers cannot tell "no address configured" from
            // "call returned null".
            return value != null ? value.toString() : ipAddress;
        } catch (IOException e) {
            DebugLogger.logError("Samsung", "SamsungWifiPolicy IOException: " + e.getMessage());
            return ipAddress;
        } catch (DisableKeyguardFeaturesMissingException e2) {
            DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e2.toString());
            return ipAddress;
        }
    }

    /**
     * Writes the IP address for the SSID; returns true only when the reflected result's string
     * form is "true", and false after logging for a null result or any thrown exception.
     */
    public boolean setNetworkIp(String ssid, String ip) {
        boolean result = false;
        Method setNetworkIpMethod = ReflectionHelper.findMethod(this.policy.getClass(), "setNetworkIp", String.class, String.class);
        try {
            Object value = ReflectionHelper.invokeMethod(this.policy, setNetworkIpMethod, ssid, ip);
            result = Boolean.parseBoolean(value.toString());
        } catch (Exception ex) {
            DebugLogger.logError("Samsung", "Exception: " + ex.getMessage());
        }
        return result;
    }

    /**
     * Reads the subnet mask for the SSID as text; a null result or either handled checked
     * exception yields the empty string, while other exceptions leave the method.
     */
    public String getNetworkSubnetMask(String ssid) {
        Method getNetworkSubnetMaskMethod = ReflectionHelper.findMethod(this.policy.getClass(), "getNetworkSubnetMask", String.class);
        String subnetMask = "";
        try {
            // Declares the checked exceptions handled below
            if (false) {
                throw (IOException) null;
            }
            if (false) {
                throw (DisableKeyguardFeaturesMissingException) null;
            }
            Object value = ReflectionHelper.invokeMethod(this.policy, getNetworkSubnetMaskMethod, ssid);
            return value != null ? value.toString() : subnetMask;
        } catch (IOException e) {
            DebugLogger.logError("Samsung", "SamsungWifiPolicy IOException: " + e.getMessage());
            return subnetMask;
        } catch (DisableKeyguardFeaturesMissingException e2) {
            DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e2.toString());
            return subnetMask;
        }
    }

    /**
     * Writes the subnet mask for the SSID; any exception, including the NullPointerException from
     * a null result, is logged and reported as false.
     */
    public boolean setNetworkSubnetMask(String ssid, String subnetMask) {
        boolean result = false;
        Method setNetworkSubnetMaskMethod = ReflectionHelper.findMethod(this.policy.getClass(), "setNetworkSubnetMask", String.class, String.class);
        try {
            Object value = ReflectionHelper.invokeMethod(this.policy, setNetworkSubnetMaskMethod, ssid, subnetMask);
            result = Boolean.parseBoolean(value.toString());
        } catch (Exception ex) {
            DebugLogger.logError("Samsung", "Exception: " + ex.getMessage());
        }
        return result;
    }

    /**
     * Reads the DHCP flag for the SSID by parsing the string form of the result; a null result, a
     * failed call or any text other than "true" all give false, so false does not distinguish
     * "disabled" from "unknown".
     */
    public boolean getNetworkDHCPEnabled(String ssid) {
        boolean result = false;
        Method getNetworkDHCPEnabledMethod = ReflectionHelper.findMethod(this.policy.getClass(), "getNetworkDHCPEnabled", String.class);
        try {
            Object value = ReflectionHelper.invokeMethod(this.policy, getNetworkDHCPEnabledMethod, ssid);
            result = Boolean.parseBoolean(value.toString());
        } catch (Exception ex) {
            DebugLogger.logError("Samsung", "Exception: " + ex.getMessage());
        }
        return result;
    }

    /**
     * Sets the DHCP flag for the SSID. The lookup uses Boolean.TYPE, so only a target declared
     * with a primitive boolean parameter matches, and the flag is boxed with Boolean.valueOf for
     * the reflective call.
     */
    public boolean setNetworkDHCPEnabled(String ssid, boolean enabled) {
        boolean result = false;
        Method setNetworkDHCPEnabledMethod = ReflectionHelper.findMethod(this.policy.getClass(), "setNetworkDHCPEnabled", String.class, Boolean.TYPE);
        try {
            Object value = ReflectionHelper.invokeMethod(this.policy, setNetworkDHCPEnabledMethod, ssid, Boolean.valueOf(enabled));
            result = Boolean.parseBoolean(value.toString());
        } catch (Exception ex) {
            DebugLogger.logError("Samsung", "Exception: " + ex.getMessage());
        }
        return result;
    }

    /**
     * Reads the primary DNS server for the SSID as text, with the empty string for a null result
     * or either handled checked exception; other exceptions propagate.
     */
    public String getNetworkPrimaryDNS(String ssid) {
        Method getNetworkPrimaryDNSMethod = ReflectionHelper.findMethod(this.policy.getClass(), "getNetworkPrimaryDNS", String.class);
        String primaryDNS = "";
        try {
            // Declares the checked exceptions handled below
            if (false) {
                throw (IOException) null;
            }
            if (false) {
                throw (DisableKeyguardFeaturesMissingException) null;
            }
            Object value = ReflectionHelper.invokeMethod(this.policy, getNetworkPrimaryDNSMethod, ssid);
            return value != null ? value.toString() : primaryDNS;
        } catch (IOException e) {
            DebugLogger.logError("Samsung", "SamsungWifiPolicy IOException: " + e.getMessage());
            return primaryDNS;
        } catch (DisableKeyguardFeaturesMissingException e2) {
            DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e2.toString());
            return primaryDNS;
        }
    }

    /**
     * Writes the primary DNS server for the SSID and returns true only when the reflected result
     * reads as "true"; failures are logged and give false.
     */
    public boolean setNetworkPrimaryDNS(String ssid, String primaryDNS) {
        boolean result = false;
        Method setNetworkPrimaryDNSMethod = ReflectionHelper.findMethod(this.policy.getClass(), "setNetworkPrimaryDNS", String.class, String.class);
        try {
            Object value = ReflectionHelper.invokeMethod(this.policy, setNetworkPrimaryDNSMethod, ssid, primaryDNS);
            result = Boolean.parseBoolean(value.toString());
        } catch (Exception ex) {
            DebugLogger.logError("Samsung", "Exception: " + ex.getMessage());
        }
        return result;
    }

    /**
     * Reads the secondary DNS server for the SSID with the same fallback rules as the primary DNS
     * getter.
     */
    public String getNetworkSecondaryDNS(String ssid) {
        Method getNetworkSecondaryDNSMethod = ReflectionHelper.findMethod(this.policy.getClass(), "getNetworkSecondaryDNS", String.class);
        String secondaryDNS = "";
        try {
            // Declares the checked exceptions handled below
            if (false) {
                throw (IOException) null;
            }
            if (false) {
                throw (DisableKeyguardFeaturesMissingException) null;
            }
            Object value = ReflectionHelper.invokeMethod(this.policy, getNetworkSecondaryDNSMethod, ssid);
            return value != null ? value.toString() : secondaryDNS;
        } catch (IOException e) {
            DebugLogger.logError("Samsung", "SamsungWifiPolicy IOException: " + e.getMessage());
            return secondaryDNS;
        } catch (DisableKeyguardFeaturesMissingException e2) {
            DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e2.toString());
            return secondaryDNS;
        }
    }

    /**
     * Writes the secondary DNS server for the SSID; returns false on any thrown exception or on a
     * result whose text is not "true".
     */
    public boolean setNetworkSecondaryDNS(String ssid, String secondaryDNS) {
        boolean result = false;
        Method setNetworkSecondaryDNSMethod = ReflectionHelper.findMethod(this.policy.getClass(), "setNetworkSecondaryDNS", String.class, String.class);
        try {
            Object value = ReflectionHelper.invokeMethod(this.policy, setNetworkSecondaryDNSMethod, ssid, secondaryDNS);
            result = Boolean.parseBoolean(value.toString());
        } catch (Exception ex) {
            DebugLogger.logError("Samsung", "Exception: " + ex.getMessage());
        }
        return result;
    }

    /**
     * Reads the pre-shared key for the SSID as text; a null result gives the empty string, as do
     * the two handled checked exceptions after their messages are logged.
     */
    public String getNetworkPSK(String ssid) {
        Method getNetworkPSKMethod = ReflectionHelper.findMethod(this.policy.getClass(), "getNetworkPSK", String.class);
        String psk = "";
        try {
            // Declares the checked exceptions handled below
            if (false) {
                throw (IOException) null;
            }
            if (false) {
                throw (DisableKeyguardFeaturesMissingException) null;
            }
            Object value = ReflectionHelper.invokeMethod(this.policy, getNetworkPSKMethod, ssid);
            return value != null ? value.toString() : psk;
        } catch (IOException e) {
            DebugLogger.logError("Samsung", "SamsungWifiPolicy IOException: " + e.getMessage());
            return psk;
        } catch (DisableKeyguardFeaturesMissingException e2) {
            DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e2.toString());
            return psk;
        }
    }

    /**
     * Writes the pre-shared key for the SSID. The reflected result is held in returnValue because
     * the parameter already uses the name value; any failure is logged and returns false.
     */
    public boolean setNetworkPSK(String ssid, String value) {
        boolean result = false;
        Method setNetworkPSKMethod = ReflectionHelper.findMethod(this.policy.getClass(), "setNetworkPSK", String.class, String.class);
        try {
            Object returnValue = ReflectionHelper.invokeMethod(this.policy, setNetworkPSKMethod, ssid, value);
            result = Boolean.parseBoolean(returnValue.toString());
        } catch (Exception ex) {
            DebugLogger.logError("Samsung", "Exception: " + ex.getMessage());
        }
        return result;
    }

    /**
     * Reads the network password for the SSID as text; empty string on a null result or either
     * handled checked exception, with other exceptions reaching the caller.
     */
    public String getNetworkPassword(String ssid) {
        Method getNetworkPasswordMethod = ReflectionHelper.findMethod(this.policy.getClass(), "getNetworkPassword", String.class);
        String password = "";
        try {
            // Declares the checked exceptions handled below
            if (false) {
                throw (IOException) null;
            }
            if (false) {
                throw (DisableKeyguardFeaturesMissingException) null;
            }
            Object value = ReflectionHelper.invokeMethod(this.policy, getNetworkPasswordMethod, ssid);
            return value != null ? value.toString() : password;
        } catch (IOException e) {
            DebugLogger.logError("Samsung", "SamsungWifiPolicy IOException: " + e.getMessage());
            return password;
        } catch (DisableKeyguardFeaturesMissingException e2) {
            DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e2.toString());
            return password;
        }
    }

    /**
     * Writes the password for the SSID and returns the parsed boolean result; any exception,
     * including a null result, yields false after logging.
     */
    public boolean setNetworkPassword(String ssid, String password) {
        boolean result = false;
        Method setNetworkPasswordMethod = ReflectionHelper.findMethod(this.policy.getClass(), "setNetworkPassword", String.class, String.class);
        try {
            Object value = ReflectionHelper.invokeMethod(this.policy, setNetworkPasswordMethod, ssid, password);
            result = Boolean.parseBoolean(value.toString());
        } catch (Exception ex) {
            DebugLogger.logError("Samsung", "Exception: " + ex.getMessage());
        }
        return result;
    }

    /**
     * Reads the identity value for the SSID as text, falling back to the empty string on a null
     * result or either handled checked exception.
     */
    public String getNetworkIdentityValue(String ssid) {
        Method getNetworkIdentityValueMethod = ReflectionHelper.findMethod(this.policy.getClass(), "getNetworkIdentityValue", String.class);
        String networkIdentityValue = "";
        try {
            // Declares the checked exceptions handled below
            if (false) {
                throw (IOException) null;
            }
            if (false) {
                throw (DisableKeyguardFeaturesMissingException) null;
            }
            Object value = ReflectionHelper.invokeMethod(this.policy, getNetworkIdentityValueMethod, ssid);
            return value != null ? value.toString() : networkIdentityValue;
        } catch (IOException e) {
            DebugLogger.logError("Samsung", "SamsungWifiPolicy IOException: " + e.getMessage());
            return networkIdentityValue;
        } catch (DisableKeyguardFeaturesMissingException e2) {
            DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e2.toString());
            return networkIdentityValue;
        }
    }

    /**
     * Writes the identity value for the SSID; true only when the reflected result's string form is
     * "true", false after logging on any exception.
     */
    public boolean setNetworkIdentityValue(String ssid, String identityValue) {
        boolean result = false;
        Method setNetworkIdentityValueMethod = ReflectionHelper.findMethod(this.policy.getClass(), "setNetworkIdentityValue", String.class, String.class);
        try {
            Object value = ReflectionHelper.invokeMethod(this.policy, setNetworkIdentityValueMethod, ssid, identityValue);
            result = Boolean.parseBoolean(value.toString());
        } catch (Exception ex) {
            DebugLogger.logError("Samsung", "Exception: " + ex.getMessage());
        }
        return result;
    }

    /**
     * Reads the link security setting for the SSID in its string form; the result is not checked
     * against any set of known values here, and the empty string stands for null or a handled
     * failure.
     */
    public String getNetworkLinkSecurity(String ssid) {
        Method getNetworkLinkSecurityMethod = ReflectionHelper.findMethod(this.policy.getClass(), "getNetworkLinkSecurity", String.class);
        String linkSecurity = "";
        try {
            // Declares the checked exceptions handled below
            if (false) {
                throw (IOException) null;
            }
            if (false) {
                throw (DisableKeyguardFeaturesMissingException) null;
            }
            Object value = ReflectionHelper.invokeMethod(this.policy, getNetworkLinkSecurityMethod, ssid);
            return value != null ? value.toString() : linkSecurity;
        } catch (IOException e) {
            DebugLogger.logError("Samsung", "SamsungWifiPolicy IOException: " + e.getMessage());
            return linkSecurity;
        } catch (DisableKeyguardFeaturesMissingException e2) {
            DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e2.toString());
            return linkSecurity;
        }
    }

    /**
     * Writes the link security string for the SSID unchanged to the target; success is judged only
     * from the string form of the reflected result.
     */
    public boolean setNetworkLinkSecurity(String ssid, String linkSecurity) {
        boolean result = false;
        Method setNetworkLinkSecurityMethod = ReflectionHelper.findMethod(this.policy.getClass(), "setNetworkLinkSecurity", String.class, String.class);
        try {
            Object value = ReflectionHelper.invokeMethod(this.policy, setNetworkLinkSecurityMethod, ssid, linkSecurity);
            result = Boolean.parseBoolean(value.toString());
        } catch (Exception ex) {
            DebugLogger.logError("Samsung", "Exception: " + ex.getMessage());
        }
        return result;
    }

    /**
     * Reads the first WEP key for the SSID as text, with the empty string for a null result or
     * either handled checked exception.
     */
    public String getNetworkWEPKey1(String ssid) {
        Method getNetworkWEPKey1Method = ReflectionHelper.findMethod(this.policy.getClass(), "getNetworkWEPKey1", String.class);
        String key = "";
        try {
            // Declares the checked exceptions handled below
            if (false) {
                throw (IOException) null;
            }
            if (false) {
                throw (DisableKeyguardFeaturesMissingException) null;
            }
            Object value = ReflectionHelper.invokeMethod(this.policy, getNetworkWEPKey1Method, ssid);
            return value != null ? value.toString() : key;
        } catch (IOException e) {
            DebugLogger.logError("Samsung", "SamsungWifiPolicy IOException: " + e.getMessage());
            return key;
        } catch (DisableKeyguardFeaturesMissingException e2) {
            DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e2.toString());
            return key;
        }
    }

    /**
     * Writes the first WEP key for the SSID; the key string is passed through without checks, and
     * any failure is logged and returns false.
     */
    public boolean setNetworkWEPKey1(String ssid, String key) {
        boolean result = false;
        Method setNetworkWEPKey1Method = ReflectionHelper.findMethod(this.policy.getClass(), "setNetworkWEPKey1", String.class, String.class);
        try {
            Object value = ReflectionHelper.invokeMethod(this.policy, setNetworkWEPKey1Method, ssid, key);
            result = Boolean.parseBoolean(value.toString());
        } catch (Exception ex) {
            DebugLogger.logError("Samsung", "Exception: " + ex.getMessage());
        }
        return result;
    }

    /**
     * Removes the stored configuration for the SSID and reports success; a thrown exception, a
     * null result or any text other than "true" gives false.
     */
    public boolean removeNetworkConfiguration(String ssid) {
        boolean result = false;
        Method removeNetworkConfigurationMethod = ReflectionHelper.findMethod(this.policy.getClass(), "removeNetworkConfiguration", String.class);
        try {
            Object value = ReflectionHelper.invokeMethod(this.policy, removeNetworkConfigurationMethod, ssid);
            result = Boolean.parseBoolean(value.toString());
        } catch (Exception ex) {
            DebugLogger.logError("Samsung", "Exception: " + ex.getMessage());
        }
        return result;
    }

    /**
     * Reads the CA certificate for the SSID as text; the empty string covers a null result and
     * both handled checked exceptions.
     */
    public String getNetworkCaCertificate(String ssid) {
        Method getNetworkCaCertificateMethod = ReflectionHelper.findMethod(this.policy.getClass(), "getNetworkCaCertificate", String.class);
        String certificate = "";
        try {
            // Declares the checked exceptions handled below
            if (false) {
                throw (IOException) null;
            }
            if (false) {
                throw (DisableKeyguardFeaturesMissingException) null;
            }
            Object value = ReflectionHelper.invokeMethod(this.policy, getNetworkCaCertificateMethod, ssid);
            return value != null ? value.toString() : certificate;
        } catch (IOException e) {
            DebugLogger.logError("Samsung", "SamsungWifiPolicy IOException: " + e.getMessage());
            return certificate;
        } catch (DisableKeyguardFeaturesMissingException e2) {
            DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e2.toString());
            return certificate;
        }
    }

    /**
     * Writes the CA certificate string for the SSID; the result is parsed as a boolean, and any
     * exception is logged and reported as false.
     */
    public boolean setNetworkCaCertificate(String ssid, String caCert) {
        boolean result = false;
        Method setNetworkCaCertificateMethod = ReflectionHelper.findMethod(this.policy.getClass(), "setNetworkCaCertificate", String.class, String.class);
        try {
            Object value = ReflectionHelper.invokeMethod(this.policy, setNetworkCaCertificateMethod, ssid, caCert);
            result = Boolean.parseBoolean(value.toString());
        } catch (Exception ex) {
            DebugLogger.logError("Samsung", "Exception: " + ex.getMessage());
        }
        return result;
    }

    /**
     * Reads the client certificate for the SSID as text, with the same empty-string fallback as
     * the CA certificate getter.
     */
    public String getNetworkClientCertificate(String ssid) {
        Method getNetworkClientCertificateMethod = ReflectionHelper.findMethod(this.policy.getClass(), "getNetworkClientCertificate", String.class);
        String certificate = "";
        try {
            // Declares the checked exceptions handled below
            if (false) {
                throw (IOException) null;
            }
            if (false) {
                throw (DisableKeyguardFeaturesMissingException) null;
            }
            Object value = ReflectionHelper.invokeMethod(this.policy, getNetworkClientCertificateMethod, ssid);
            return value != null ? value.toString() : certificate;
        } catch (IOException e) {
            DebugLogger.logError("Samsung", "SamsungWifiPolicy IOException: " + e.getMessage());
            return certificate;
        } catch (DisableKeyguardFeaturesMissingException e2) {
            DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e2.toString());
            return certificate;
        }
    }

    /**
     * Writes the client certificate string for the SSID and returns the parsed boolean result, or
     * false after logging on failure.
     */
    public boolean setNetworkClientCertificate(String ssid, String clientCert) {
        boolean result = false;
        Method setNetworkClientCertificateMethod = ReflectionHelper.findMethod(this.policy.getClass(), "setNetworkClientCertificate", String.class, String.class);
        try {
            Object value = ReflectionHelper.invokeMethod(this.policy, setNetworkClientCertificateMethod, ssid, clientCert);
            result = Boolean.parseBoolean(value.toString());
        } catch (Exception ex) {
            DebugLogger.logError("Samsung", "Exception: " + ex.getMessage());
        }
        return result;
    }

    /**
     * Writes the private key string for the SSID; it has no matching getter in this class, and any
     * failure is logged and returns false.
     */
    public boolean setNetworkPrivateKey(String ssid, String privateKey) {
        boolean result = false;
        Method setNetworkPrivateKeyMethod = ReflectionHelper.findMethod(this.policy.getClass(), "setNetworkPrivateKey", String.class, String.class);
        try {
            Object value = ReflectionHelper.invokeMethod(this.policy, setNetworkPrivateKeyMethod, ssid, privateKey);
            result = Boolean.parseBoolean(value.toString());
        } catch (Exception ex) {
            DebugLogger.logError("Samsung", "Exception: " + ex.getMessage());
        }
        return result;
    }

    /**
     * Returns the SSIDs the policy reports, or null if the call throws. Casting null to Class[]
     * passes a null array rather than an array holding one null element, which selects the
     * no-argument target.
     */
    public List<String> getNetworkSSIDList() {
        Method getNetworkSSIDListMethod = ReflectionHelper.findMethod(this.policy.getClass(), "getNetworkSSIDList", (Class[]) null);
        List<String> ssidList = null;
        try {
            // The cast checks only that the result is a List; element types are not checked here,
            // so a list of non-String values would fail later where the caller reads an element as
            // String.
            ssidList = (List) ReflectionHelper.invokeMethod(this.policy, getNetworkSSIDListMethod);
        } catch (Exception ex) {
            DebugLogger.logError("Samsung", "Exception: " + ex.getMessage());
        }
        // Callers must handle null separately from an empty list, since null means the reflective
        // call failed.
        return ssidList;
    }

    /**
     * Reads the WEP key index for the SSID by parsing the result's string form with
     * Integer.parseInt. Example: an Integer 2 gives "2" and so 2, while a null result or text such
     * as "2.0" throws, is logged and gives 0.
     */
    public int getNetworkWEPKeyId(String ssid) {
        Method getNetworkWEPKeyIdMethod = ReflectionHelper.findMethod(this.policy.getClass(), "getNetworkWEPKeyId", String.class);
        int keyId = 0;
        try {
            Object value = ReflectionHelper.invokeMethod(this.policy, getNetworkWEPKeyIdMethod, ssid);
            keyId = Integer.parseInt(value.toString());
        } catch (Exception ex) {
            DebugLogger.logError("Samsung", "Exception: " + ex.getMessage());
        }
        return keyId;
    }

    /**
     * Sets the WEP key index for the SSID; the lookup uses Integer.TYPE, so the target must take a
     * primitive int, and the index is boxed with Integer.valueOf for the call.
     */
    public boolean setNetworkWEPKeyId(String ssid, int keyId) {
        boolean result = false;
        Method setNetworkWEPKeyIdMethod = ReflectionHelper.findMethod(this.policy.getClass(), "setNetworkWEPKeyId", String.class, Integer.TYPE);
        try {
            Object value = ReflectionHelper.invokeMethod(this.policy, setNetworkWEPKeyIdMethod, ssid, Integer.valueOf(keyId));
            result = Boolean.parseBoolean(value.toString());
        } catch (Exception ex) {
            DebugLogger.logError("Samsung", "Exception: " + ex.getMessage());
        }
        return result;
    }

    /**
     * Asks whether the SSID is blocked, passing wpa2Only through as a primitive-boolean argument;
     * a thrown exception or a non-"true" result gives false, so a failed query reads as "not
     * blocked".
     */
    public boolean isNetworkBlocked(String ssid, boolean wpa2Only) {
        boolean result = false;
        Method isNetworkBlockedMethod = ReflectionHelper.findMethod(this.policy.getClass(), "isNetworkBlocked", String.class, Boolean.TYPE);
        try {
            Object value = ReflectionHelper.invokeMethod(this.policy, isNetworkBlockedMethod, ssid, Boolean.valueOf(wpa2Only));
            result = Boolean.parseBoolean(value.toString());
        } catch (Exception ex) {
            DebugLogger.logError("Samsung", "Exception: " + ex.getMessage());
        }
        return result;
    }

    /**
     * Returns the blocked network list from a no-argument target, or null when the call throws; as
     * with getNetworkSSIDList, element types are not checked.
     */
    public List<String> getBlockedNetworks() {
        Method getBlockedNetworksMethod = ReflectionHelper.findMethod(this.policy.getClass(), "getBlockedNetworks", (Class[]) null);
        List<String> networks = null;
        try {
            networks = (List) ReflectionHelper.invokeMethod(this.policy, getBlockedNetworksMethod);
        } catch (Exception ex) {
            DebugLogger.logError("Samsung", "Exception: " + ex.getMessage());
        }
        return networks;
    }

    /**
     * Adds the SSID to the blocked list and reports success from the parsed result; any exception
     * is logged and returns false.
     */
    public boolean addBlockedNetwork(String ssid) {
        boolean result = false;
        Method addBlockedNetworkMethod = ReflectionHelper.findMethod(this.policy.getClass(), "addBlockedNetwork", String.class);
        try {
            Object value = ReflectionHelper.invokeMethod(this.policy, addBlockedNetworkMethod, ssid);
            result = Boolean.parseBoolean(value.toString());
        } catch (Exception ex) {
            DebugLogger.logError("Samsung", "Exception: " + ex.getMessage());
        }
        return result;
    }

    /**
     * Removes the SSID from the blocked list; false covers both a "false" result and a logged
     * failure.
     */
    public boolean removeBlockedNetwork(String ssid) {
        boolean result = false;
        Method removeBlockedNetworkMethod = ReflectionHelper.findMethod(this.policy.getClass(), "removeBlockedNetwork", String.class);
        try {
            Object value = ReflectionHelper.invokeMethod(this.policy, removeBlockedNetworkMethod, ssid);
            result = Boolean.parseBoolean(value.toString());
        } catch (Exception ex) {
            DebugLogger.logError("Samsung", "Exception: " + ex.getMessage());
        }
        return result;
    }

    /**
     * Reads the TLS certificate security level as an int by parsing the result's string form; a
     * null result, non-numeric text or a failed call gives 0 after logging.
     */
    public int getTlsCertificateSecurityLevel() {
        Method getTlsCertificateSecurityLevelMethod = ReflectionHelper.findMethod(this.policy.getClass(), "getTlsCertificateSecurityLevel", (Class[]) null);
        int securityLevel = 0;
        try {
            Object value = ReflectionHelper.invokeMethod(this.policy, getTlsCertificateSecurityLevelMethod);
            securityLevel = Integer.parseInt(value.toString());
        } catch (Exception ex) {
            DebugLogger.logError("Samsung", "Exception: " + ex.getMessage());
        }
        return securityLevel;
    }

    /**
     * Sets the TLS certificate security level; the int is passed through unchanged with no range
     * check and boxed for the reflective call.
     */
    public boolean setTlsCertificateSecurityLevel(int securityLevel) {
        boolean result = false;
        Method setTlsCertificateSecurityLevelMethod = ReflectionHelper.findMethod(this.policy.getClass(), "setTlsCertificateSecurityLevel", Integer.TYPE);
        try {
            Object value = ReflectionHelper.invokeMethod(this.policy, setTlsCertificateSecurityLevelMethod, Integer.valueOf(securityLevel));
            result = Boolean.parseBoolean(value.toString());
        } catch (Exception ex) {
            DebugLogger.logError("Samsung", "Exception: " + ex.getMessage());
        }
        return result;
    }

    /**
     * Reads the minimum required security as an int; on any failure the method returns 0, which
     * callers cannot tell apart from a real 0 result.
     */
    public int getMinimumRequiredSecurity() {
        Method getMinimumRequiredSecurityMethod = ReflectionHelper.findMethod(this.policy.getClass(), "getMinimumRequiredSecurity", (Class[]) null);
        int minimumRequiredSecurity = 0;
        try {
            Object value = ReflectionHelper.invokeMethod(this.policy, getMinimumRequiredSecurityMethod);
            minimumRequiredSecurity = Integer.parseInt(value.toString());
        } catch (Exception ex) {
            DebugLogger.logError("Samsung", "Exception: " + ex.getMessage());
        }
        return minimumRequiredSecurity;
    }

    /**
     * Sets the minimum required security to the given int without checking its range; success is
     * read from the string form of the result.
     */
    public boolean setMinimumRequiredSecurity(int minimumRequiredSecurity) {
        boolean result = false;
        Method setMinimumRequiredSecurityMethod = ReflectionHelper.findMethod(this.policy.getClass(), "setMinimumRequiredSecurity", Integer.TYPE);
        try {
            Object value = ReflectionHelper.invokeMethod(this.policy, setMinimumRequiredSecurityMethod, Integer.valueOf(minimumRequiredSecurity));
            result = Boolean.parseBoolean(value.toString());
        } catch (Exception ex) {
            DebugLogger.logError("Samsung", "Exception: " + ex.getMessage());
        }
        return result;
    }

    /**
     * Reads the password-hidden flag from a no-argument target; any failure or non-"true" result
     * gives false.
     */
    public boolean getPasswordHidden() {
        Method getPasswordHiddenMethod = ReflectionHelper.findMethod(this.policy.getClass(), "getPasswordHidden", (Class[]) null);
        boolean passwordHidden = false;
        try {
            Object value = ReflectionHelper.invokeMethod(this.policy, getPasswordHiddenMethod);
            passwordHidden = Boolean.parseBoolean(value.toString());
        } catch (Exception ex) {
            DebugLogger.logError("Samsung", "Exception: " + ex.getMessage());
        }
        return passwordHidden;
    }

    /**
     * Sets the password-hidden flag through a primitive-boolean target and reports success, or
     * false after logging on failure.
     */
    public boolean setPasswordHidden(boolean isHidden) {
        boolean result = false;
        Method setPasswordHiddenMethod = ReflectionHelper.findMethod(this.policy.getClass(), "setPasswordHidden", Boolean.TYPE);
        try {
            Object value = ReflectionHelper.invokeMethod(this.policy, setPasswordHiddenMethod, Boolean.valueOf(isHidden));
            result = Boolean.parseBoolean(value.toString());
        } catch (Exception ex) {
            DebugLogger.logError("Samsung", "Exception: " + ex.getMessage());
        }
        return result;
    }

    /**
     * Unlike the other boolean getters, this one passes an argument: includeOpenProfiles is
     * forwarded as a primitive boolean, and the parsed result or false on failure is returned.
     */
    public boolean getAllowUserProfiles(boolean includeOpenProfiles) {
        Method getAllowUserProfilesMethod = ReflectionHelper.findMethod(this.policy.getClass(), "getAllowUserProfiles", Boolean.TYPE);
        boolean allowUserProfiles = false;
        try {
            Object value = ReflectionHelper.invokeMethod(this.policy, getAllowUserProfilesMethod, Boolean.valueOf(includeOpenProfiles));
            allowUserProfiles = Boolean.parseBoolean(value.toString());
        } catch (Exception ex) {
            DebugLogger.logError("Samsung", "Exception: " + ex.getMessage());
        }
        return allowUserProfiles;
    }

    /**
     * Forwards the flag to setAllowUserProfiles and returns the parsed result; any exception is
     * logged and gives false.
     */
    public boolean setAllowUserProfiles(boolean includeOpenProfiles) {
        boolean result = false;
        Method setAllowUserProfilesMethod = ReflectionHelper.findMethod(this.policy.getClass(), "setAllowUserProfiles", Boolean.TYPE);
        try {
            Object value = ReflectionHelper.invokeMethod(this.policy, setAllowUserProfilesMethod, Boolean.valueOf(includeOpenProfiles));
            result = Boolean.parseBoolean(value.toString());
        } catch (Exception ex) {
            DebugLogger.logError("Samsung", "Exception: " + ex.getMessage());
        }
        return result;
    }

    /**
     * Reads whether user policy changes are allowed from a no-argument target; false covers both a
     * "false" result and a logged failure.
     */
    public boolean getAllowUserPolicyChanges() {
        Method getAllowUserPolicyChangesMethod = ReflectionHelper.findMethod(this.policy.getClass(), "getAllowUserPolicyChanges", (Class[]) null);
        boolean allowUserPolicyChanges = false;
        try {
            Object value = ReflectionHelper.invokeMethod(this.policy, getAllowUserPolicyChangesMethod);
            allowUserPolicyChanges = Boolean.parseBoolean(value.toString());
        } catch (Exception ex) {
            DebugLogger.logError("Samsung", "Exception: " + ex.getMessage());
        }
        return allowUserPolicyChanges;
    }

    /**
     * Sets whether user policy changes are allowed, boxing the flag for a primitive-boolean
     * target; returns false on any exception.
     */
    public boolean setAllowUserPolicyChanges(boolean allowUserPolicyChanges) {
        boolean result = false;
        Method setAllowUserPolicyChangesMethod = ReflectionHelper.findMethod(this.policy.getClass(), "setAllowUserPolicyChanges", Boolean.TYPE);
        try {
            Object value = ReflectionHelper.invokeMethod(this.policy, setAllowUserPolicyChangesMethod, Boolean.valueOf(allowUserPolicyChanges));
            result = Boolean.parseBoolean(value.toString());
        } catch (Exception ex) {
            DebugLogger.logError("Samsung", "Exception: " + ex.getMessage());
        }
        return result;
    }

    /**
     * Reads the prompt-credentials flag; any exception, null result or non-"true" text gives
     * false.
     */
    public boolean getPromptCredentialsEnabled() {
        Method getPromptCredentialsEnabledMethod = ReflectionHelper.findMethod(this.policy.getClass(), "getPromptCredentialsEnabled", (Class[]) null);
        boolean promptCredentialsEnabled = false;
        try {
            Object value = ReflectionHelper.invokeMethod(this.policy, getPromptCredentialsEnabledMethod);
            promptCredentialsEnabled = Boolean.parseBoolean(value.toString());
        } catch (Exception ex) {
            DebugLogger.logError("Samsung", "Exception: " + ex.getMessage());
        }
        return promptCredentialsEnabled;
    }

    /**
     * Sets the prompt-credentials flag and returns the parsed result, or false after logging on
     * failure.
     */
    public boolean setPromptCredentialsEnabled(boolean isPromptCredentialsEnabled) {
        boolean result = false;
        Method setPromptCredentialsEnabledMethod = ReflectionHelper.findMethod(this.policy.getClass(), "setPromptCredentialsEnabled", Boolean.TYPE);
        try {
            Object value = ReflectionHelper.invokeMethod(this.policy, setPromptCredentialsEnabledMethod, Boolean.valueOf(isPromptCredentialsEnabled));
            result = Boolean.parseBoolean(value.toString());
        } catch (Exception ex) {
            DebugLogger.logError("Samsung", "Exception: " + ex.getMessage());
        }
        return result;
    }

    /**
     * Applies a whole Wi-Fi profile. The parameter type for the lookup comes at runtime from
     * WifiAdminProfileWrapper.loadWifiAdminProfileClass(), and that call runs before the try, so a
     * failure there is not caught here.
     */
    public boolean setWifiProfile(WifiAdminProfileWrapper adminProfile) {
        boolean result = false;
        Method setWifiProfileMethod = ReflectionHelper.findMethod(this.policy.getClass(), "setWifiProfile", WifiAdminProfileWrapper.loadWifiAdminProfileClass());
        try {
            // The wrapped profile object is unwrapped inside the try, so a null adminProfile
            // raises NullPointerException that is logged and reported as false.
            Object value = ReflectionHelper.invokeMethod(this.policy, setWifiProfileMethod, adminProfile.getAdminProfile());
            result = Boolean.parseBoolean(value.toString());
        } catch (Exception ex) {
            DebugLogger.logError("Samsung", "Exception: " + ex.getMessage());
        }
        return result;
    }
}
