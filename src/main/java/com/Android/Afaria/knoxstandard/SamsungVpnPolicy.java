/*
 * Reads VPN profile data from the policy object held in the inherited policy field: the profile
 * list, a profile's id from its name, PPTP encryption state, and the IPSec CA certificate, user
 * certificate and pre-shared key. Each method finds the named method on the policy's runtime class
 * by reflection and invokes it with one String argument or none. It returns the result as a
 * boolean, a String array or the result's text. isPPTPEncryptionEnabled and getVpnList catch any
 * Exception, while getVpnId and the three IPSec getters catch only IOException and
 * DisableKeyguardFeaturesMissingException. Caught failures are logged under "Samsung" and give
 * false or null.
 */
package com.Android.Afaria.knoxstandard;

import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.DisableKeyguardFeaturesMissingException;
import com.Android.Afaria.tools.ReflectionHelper;

import java.io.IOException;
import java.lang.reflect.Method;

public class SamsungVpnPolicy extends ReflectivePolicyBase
{

    /**
     * The single shared instance, created by the first getInstance call.
     */
    private static SamsungVpnPolicy instance;
    
    /**
     * Passes the manager and the method name "getVpnPolicy" to the base class, which provides the
     * policy field.
     */
    private SamsungVpnPolicy(Object enterpriseManager) {
        super(enterpriseManager, "getVpnPolicy");
    }
    
    /**
     * Builds the instance once. Every later call returns it and ignores its manager argument.
     */
    static SamsungVpnPolicy getInstance(Object enterpriseManager) {
        if (SamsungVpnPolicy.instance == null) {
            SamsungVpnPolicy.instance = new SamsungVpnPolicy(enterpriseManager);
        }
        return SamsungVpnPolicy.instance;
    }
    
    /**
     * Looks up isPPTPEncryptionEnabled(String) and passes the id through unchanged.
     */
    public boolean isPPTPEncryptionEnabled(final String id) {
        final Class<?> VpnPolicyClass = this.policy.getClass();
        final Class<?>[] parameterTypes = { String.class };
        final Method isPPTPEncryptionEnabledMethod = ReflectionHelper.findMethod(VpnPolicyClass, "isPPTPEncryptionEnabled", parameterTypes);
        boolean result = false;
        try {
            final Object os = ReflectionHelper.invokeMethod(this.policy, isPPTPEncryptionEnabledMethod, id);
            // The result is true only when the returned text is "true", ignoring case. A null
            // result throws here and ends in the catch, giving false.
            result = Boolean.parseBoolean(os.toString());
        }
        catch (Exception e) {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
        return result;
    }
    
    public String[] getVpnList() {
        final Class<?> VpnPolicyClass = this.policy.getClass();
        final Method listMethod = ReflectionHelper.findMethod(VpnPolicyClass, "getVpnList", (Class<?>[])null);
        String[] result = null;
        try {
            // A result that is not a String[] throws ClassCastException, caught below. The method
            // returns null then and on any other failure.
            result = (String[])ReflectionHelper.invokeMethod(this.policy, listMethod, new Object[0]);
        }
        catch (Exception e) {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
        return result;
    }
    
    /**
     * Looks up the policy's getId(String), not a method named getVpnId. A null result stays null,
     * and any other result is converted with toString.
     */
    public String getVpnId(final String name) {
        final Class<?> VpnPolicyClass = this.policy.getClass();
        final Class<?>[] parameterTypes = { String.class };
        final Method method = ReflectionHelper.findMethod(VpnPolicyClass, "getId", parameterTypes);
        String result = null;
        try {
            final Object resultObject = ReflectionHelper.invokeMethod(this.policy, method, name);
            // The null test keeps toString from running on an absent result, so "no id" and a
            // failed call both give null.
            if (resultObject != null) {
                result = resultObject.toString();
            }
        }
        catch (IOException e) {
            DebugLogger.logError("Samsung", "SamsungVpnPolicy IOException: " + e.getMessage());
        }
        catch (DisableKeyguardFeaturesMissingException e2) {
            DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e2.toString());
        }
        return result;
    }
    
    /**
     * Returns the text of whatever getIPSecCaCertificate returns for the named profile, or null.
     */
    public String getIPSecCaCertificate(final String vpnName) {
        final Class<?> VpnPolicyClass = this.policy.getClass();
        final Class<?>[] parameterTypes = { String.class };
        final Method method = ReflectionHelper.findMethod(VpnPolicyClass, "getIPSecCaCertificate", parameterTypes);
        String result = null;
        try {
            final Object resultObject = ReflectionHelper.invokeMethod(this.policy, method, vpnName);
            if (resultObject != null) {
                result = resultObject.toString();
            }
        }
        catch (IOException e) {
            DebugLogger.logError("Samsung", "SamsungVpnPolicy IOException: " + e.getMessage());
        }
        catch (DisableKeyguardFeaturesMissingException e2) {
            DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e2.toString());
        }
        return result;
    }
    
    /**
     * Returns the pre-shared key as the text of the result, or null when it is absent or one of
     * the two caught exceptions occurs. Runtime exceptions are not caught here and reach the
     * caller.
     */
    public String getIPSecPreSharedKey(final String vpnName) {
        final Class<?> VpnPolicyClass = this.policy.getClass();
        final Class<?>[] parameterTypes = { String.class };
        final Method method = ReflectionHelper.findMethod(VpnPolicyClass, "getIPSecPreSharedKey", parameterTypes);
        String result = null;
        try {
            final Object resultObject = ReflectionHelper.invokeMethod(this.policy, method, vpnName);
            if (resultObject != null) {
                result = resultObject.toString();
            }
        }
        catch (IOException e) {
            DebugLogger.logError("Samsung", "SamsungVpnPolicy IOException: " + e.getMessage());
        }
        catch (DisableKeyguardFeaturesMissingException e2) {
            DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e2.toString());
        }
        return result;
    }
    
    /**
     * Same steps as getIPSecCaCertificate, calling getIPSecUserCertificate(String) for the named
     * profile.
     */
    public String getIPSecUserCertificate(final String vpnName) {
        final Class<?> VpnPolicyClass = this.policy.getClass();
        final Class<?>[] parameterTypes = { String.class };
        final Method method = ReflectionHelper.findMethod(VpnPolicyClass, "getIPSecUserCertificate", parameterTypes);
        String result = null;
        try {
            final Object resultObject = ReflectionHelper.invokeMethod(this.policy, method, vpnName);
            if (resultObject != null) {
                result = resultObject.toString();
            }
        }
        catch (IOException e) {
            DebugLogger.logError("Samsung", "SamsungVpnPolicy IOException: " + e.getMessage());
        }
        catch (DisableKeyguardFeaturesMissingException e2) {
            DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e2.toString());
        }
        return result;
    }
}
