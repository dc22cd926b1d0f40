/*
 * Drives the security policy object held in the inherited policy field: device, internal and
 * external storage encryption, installing, listing and removing certificates, credential storage,
 * account removal and device wipe. Most methods find the named method on the policy's runtime
 * class by reflection, using an explicit parameter-type array, and invoke it. They then convert
 * the result through its text into a boolean or int. Every method catches Exception and logs it
 * under "Samsung", so failures show up only as false, 0, null or an empty list. The three
 * installCertificateTo...Keystore methods instead cast the policy to SecurityPolicy, call
 * installCertificateToKeystore directly and also catch NoSuchMethodError.
 */
package com.Android.Afaria.knoxstandard;

import android.app.enterprise.SecurityPolicy;
import android.content.ComponentName;

import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.ReflectionHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Callers obtain it only through getInstance, so all of them share one policy object.
 */
public class SamsungSecurityPolicy extends ReflectivePolicyBase
{

    /**
     * The single shared instance, set on the first getInstance call.
     */
    private static SamsungSecurityPolicy instance;
    
    /**
     * Passes the manager and the method name "getSecurityPolicy" to the base class, which provides
     * the policy field used throughout.
     */
    private SamsungSecurityPolicy(Object enterpriseManager) {
        super(enterpriseManager, "getSecurityPolicy");
    }
    
    /**
     * Creates the instance once. Later calls return it unchanged and ignore their manager
     * argument.
     */
    static SamsungSecurityPolicy getInstance(Object enterpriseManager) {
        if (SamsungSecurityPolicy.instance == null) {
            SamsungSecurityPolicy.instance = new SamsungSecurityPolicy(enterpriseManager);
        }
        return SamsungSecurityPolicy.instance;
    }
    
    /**
     * Invokes setRequireDeviceEncryption(ComponentName, boolean) with admin and enable in that
     * order. The return value is not read and any failure is only logged.
     */
    public void setRequireDeviceEncryption(final ComponentName admin, final boolean enable) {
        final Class<?> SecurityPolicyClass = this.policy.getClass();
        // The order and types must match the target signature exactly; Boolean.TYPE stands for the
        // primitive boolean.
        final Class<?>[] parameterTypes = { ComponentName.class, Boolean.TYPE };
        final Method setRequireDeviceEncryption = ReflectionHelper.findMethod(SecurityPolicyClass, "setRequireDeviceEncryption", parameterTypes);
        try {
            ReflectionHelper.invokeMethod(this.policy, setRequireDeviceEncryption, admin, enable);
        }
        catch (Exception e) {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
    }
    
    /**
     * Passes the type string and the raw certificate bytes through unchanged. The outcome is not
     * reported back, because failures are only logged.
     */
    public void installCertificateWithType(final String type, final byte[] certificateBytes) {
        final Class<?> SecurityPolicyClass = this.policy.getClass();
        final Class<?>[] parameterTypes = { String.class, byte[].class };
        final Method installCertificateWithType = ReflectionHelper.findMethod(SecurityPolicyClass, "installCertificateWithType", parameterTypes);
        try {
            ReflectionHelper.invokeMethod(this.policy, installCertificateWithType, type, certificateBytes);
        }
        catch (Exception e) {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
    }
    
    /**
     * Calls setExternalStorageEncryption(boolean). Unlike setRequireStorageCardEncryption, no
     * admin component is passed.
     */
    public void setExternalStorageEncryption(final boolean enable) {
        final Class<?> SecurityPolicyClass = this.policy.getClass();
        final Class<?>[] parameterTypes = { Boolean.TYPE };
        final Method setExternalStorageEncryptionMethod = ReflectionHelper.findMethod(SecurityPolicyClass, "setExternalStorageEncryption", parameterTypes);
        try {
            ReflectionHelper.invokeMethod(this.policy, setExternalStorageEncryptionMethod, enable);
        }
        catch (Exception e) {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
    }
    
    /**
     * Calls the no-argument clearInstalledCertificates and returns true only when its result reads
     * as "true". A failed call gives false.
     */
    public boolean clearInstalledCertificates() {
        final Class<?> SecurityPolicyClass = this.policy.getClass();
        final Class<?>[] parameterTypes = (Class<?>[])null;
        final Method clearInstalledCertificatesMethod = ReflectionHelper.findMethod(SecurityPolicyClass, "clearInstalledCertificates", parameterTypes);
        boolean result = false;
        try {
            final Object resultObject = ReflectionHelper.invokeMethod(this.policy, clearInstalledCertificatesMethod, new Object[0]);
            result = Boolean.parseBoolean(resultObject.toString());
        }
        catch (Exception e) {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
        return result;
    }
    
    /**
     * resetFlags is passed through unchanged as a primitive int, matched by Integer.TYPE. The
     * method returns true only if the call's result reads as "true".
     */
    public boolean wipeDevice(final int resetFlags) {
        final Class<?> SecurityPolicyClass = this.policy.getClass();
        final Class<?>[] parameterTypes = { Integer.TYPE };
        final Method wipeDeviceMethod = ReflectionHelper.findMethod(SecurityPolicyClass, "wipeDevice", parameterTypes);
        boolean result = false;
        try {
            final Object resultObject = ReflectionHelper.invokeMethod(this.policy, wipeDeviceMethod, resetFlags);
            result = Boolean.parseBoolean(resultObject.toString());
        }
        catch (Exception e) {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
        return result;
    }
    
    /**
     * Passes the account type string as the single argument. It gives false if the call throws or
     * returns anything whose text is not "true".
     */
    public boolean removeAccountsByType(final String type) {
        final Class<?> SecurityPolicyClass = this.policy.getClass();
        final Class<?>[] parameterTypes = { String.class };
        final Method removeAccountsByTypeMethod = ReflectionHelper.findMethod(SecurityPolicyClass, "removeAccountsByType", parameterTypes);
        boolean result = false;
        try {
            final Object resultObject = ReflectionHelper.invokeMethod(this.policy, removeAccountsByTypeMethod, type);
            result = Boolean.parseBoolean(resultObject.toString());
        }
        catch (Exception e) {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
        return result;
    }
    
    /**
     * Passes type and alias in that order to removeCertificate(String, String).
     */
    public boolean removeCertificate(final String type, final String alias) {
        final Class<?> SecurityPolicyClass = this.policy.getClass();
        final Class<?>[] parameterTypes = { String.class, String.class };
        final Method removeCertificateMethod = ReflectionHelper.findMethod(SecurityPolicyClass, "removeCertificate", parameterTypes);
        boolean result = false;
        try {
            final Object resultObject = ReflectionHelper.invokeMethod(this.policy, removeCertificateMethod, type, alias);
            result = Boolean.parseBoolean(resultObject.toString());
        }
        catch (Exception e) {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
        return result;
    }
    
    /**
     * Target of the fallback in installCertificateToDefaultKeystore. Its four arguments are
     * matched to a (String, byte[], String, String) signature by position.
     */
    public boolean installCertificate(final String name, final byte[] data, final String password, final String parameter) {
        final Class<?> SecurityPolicyClass = this.policy.getClass();
        final Class<?>[] parameterTypes = { String.class, byte[].class, String.class, String.class };
        final Method installCertificateMethod = ReflectionHelper.findMethod(SecurityPolicyClass, "installCertificate", parameterTypes);
        boolean result = false;
        try {
            final Object resultObject = ReflectionHelper.invokeMethod(this.policy, installCertificateMethod, name, data, password, parameter);
            result = Boolean.parseBoolean(resultObject.toString());
        }
        catch (Exception e) {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
        return result;
    }
    
    /**
     * Calls setRequireStorageCardEncryption(ComponentName, boolean) with admin then encrypt. There
     * is no result, and failures are only logged.
     */
    public void setRequireStorageCardEncryption(final ComponentName admin, final boolean encrypt) {
        final Class<?> SecurityPolicyClass = this.policy.getClass();
        final Class<?>[] parameterTypes = { ComponentName.class, Boolean.TYPE };
        final Method method = ReflectionHelper.findMethod(SecurityPolicyClass, "setRequireStorageCardEncryption", parameterTypes);
        try {
            ReflectionHelper.invokeMethod(this.policy, method, admin, encrypt);
        }
        catch (Exception e) {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
    }
    
    /**
     * Calls setInternalStorageEncryption(boolean) with the given flag. Errors are logged and the
     * method returns normally.
     */
    public void setInternalStorageEncryption(final boolean enable) {
        final Class<?> SecurityPolicyClass = this.policy.getClass();
        final Class<?>[] parameterTypes = { Boolean.TYPE };
        final Method setInternalStorageEncryptionMethod = ReflectionHelper.findMethod(SecurityPolicyClass, "setInternalStorageEncryption", parameterTypes);
        try {
            ReflectionHelper.invokeMethod(this.policy, setInternalStorageEncryptionMethod, enable);
        }
        catch (Exception e) {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
    }
    
    /**
     * Calls the no-argument resetCredentialStorage. The result is false if the call fails or its
     * result text is not "true".
     */
    public boolean resetCredentialStorage() {
        final Class<?> SecurityPolicyClass = this.policy.getClass();
        final Class<?>[] parameterTypes = (Class<?>[])null;
        final Method resetCredentialStorageMethod = ReflectionHelper.findMethod(SecurityPolicyClass, "resetCredentialStorage", parameterTypes);
        boolean result = false;
        try {
            final Object resultObject = ReflectionHelper.invokeMethod(this.policy, resetCredentialStorageMethod, new Object[0]);
            result = Boolean.parseBoolean(resultObject.toString());
        }
        catch (Exception e) {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
        return result;
    }
    
    /**
     * The value passed in as oldPassword is the single String argument of
     * setCredentialStoragePassword.
     */
    public boolean setCredentialStoragePassword(final String oldPassword) {
        final Class<?> SecurityPolicyClass = this.policy.getClass();
        final Class<?>[] parameterTypes = { String.class };
        final Method setCredentialStoragePasswordMethod = ReflectionHelper.findMethod(SecurityPolicyClass, "setCredentialStoragePassword", parameterTypes);
        boolean result = false;
        try {
            final Object resultObject = ReflectionHelper.invokeMethod(this.policy, setCredentialStoragePasswordMethod, oldPassword);
            result = Boolean.parseBoolean(resultObject.toString());
        }
        catch (Exception e) {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
        return result;
    }
    
    /**
     * First tries the typed call with keystore argument 1. On a device whose SecurityPolicy lacks
     * installCertificateToKeystore, the call throws NoSuchMethodError. That is an Error that catch
     * (Exception) would not catch, so it has its own handler.
     */
    public boolean installCertificateToDefaultKeystore(final String certName, final byte[] certBlob, final String installCredential, final String password) {
        boolean result = false;
        try {
            // If the policy object is not a SecurityPolicy, the cast throws ClassCastException,
            // which ends in the Exception handler and gives false.
            result = ((SecurityPolicy)this.policy).installCertificateToKeystore(certName, certBlob, installCredential, password, 1);
        }
        catch (NoSuchMethodError nosuchmethod) {
            DebugLogger.logDebug("Samsung", "installCertificateToDefaultKeystore does not exist on this device, falling back to installCertificate.");
            // Arguments are passed by position: installCredential fills installCertificate's
            // password slot and password fills its parameter slot.
            result = this.installCertificate(certName, certBlob, installCredential, password);
        }
        catch (Exception e) {
            result = false;
            DebugLogger.logError("Samsung", "installCertificateToDefaultKeystore: " + e.toString());
        }
        return result;
    }
    
    /**
     * Builds a new list holding one CertificateInfo2 per element of the policy's list, in the same
     * order. It returns an empty list, never null, when the call fails or returns null.
     */
    public List<CertificateInfo2> getInstalledCertificates() {
        final Class<?> SecurityPolicyClass = this.policy.getClass();
        final Class<?>[] parameterTypes = (Class<?>[])null;
        final Method getInstalledCertificatesMethod = ReflectionHelper.findMethod(SecurityPolicyClass, "getInstalledCertificates", parameterTypes);
        final List<CertificateInfo2> returnList = new ArrayList<CertificateInfo2>();
        try {
            final Object resultObject = ReflectionHelper.invokeMethod(this.policy, getInstalledCertificatesMethod, new Object[0]);
            if (resultObject != null) {
                // Unchecked cast: a result that is not a List throws ClassCastException here,
                // which leaves the list empty.
                final List<Object> infoList = (List<Object>)resultObject;
                for (int i = 0; i < infoList.size(); ++i) {
                    // If wrapping throws partway, the entries already added are still returned.
                    // For example, a failure on the third of five items returns two.
                    returnList.add(new CertificateInfo2(infoList.get(i)));
                }
            }
        }
        catch (Exception e) {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
        return returnList;
    }
    
    /**
     * Passes the credential string to unlockCredentialStorage(String). The result is false if the
     * call fails.
     */
    public boolean unlockCredentialStorage(final String credential) {
        final Class<?> SecurityPolicyClass = this.policy.getClass();
        final Class<?>[] parameterTypes = { String.class };
        final Method unlockCredentialStorageMethod = ReflectionHelper.findMethod(SecurityPolicyClass, "unlockCredentialStorage", parameterTypes);
        boolean result = false;
        try {
            final Object resultObject = ReflectionHelper.invokeMethod(this.policy, unlockCredentialStorageMethod, credential);
            result = Boolean.parseBoolean(resultObject.toString());
        }
        catch (Exception e) {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
        return result;
    }
    
    /**
     * Same direct call as the default-keystore method but with argument 2. When
     * installCertificateToKeystore is missing it returns true without installing anything, instead
     * of falling back. Other failures give false.
     */
    public boolean installCertificateToWifiKeystore(final String certName, final byte[] certBlob, final String installCredential, final String password) {
        boolean result = false;
        try {
            result = ((SecurityPolicy)this.policy).installCertificateToKeystore(certName, certBlob, installCredential, password, 2);
        }
        catch (NoSuchMethodError nosuchmethod) {
            DebugLogger.logDebug("Samsung", "installCertificateToWifiKeystore does not exist for this device");
            result = true;
        }
        catch (Exception e) {
            result = false;
            DebugLogger.logError("Samsung", "installCertificateToDefaultKeystore: " + e.toString());
        }
        return result;
    }
    
    /**
     * False when the call fails, as when no policy blocks the change.
     */
    public boolean isPinChangeBlocked() {
        final Method isPinChangeBlockedMethod = ReflectionHelper.findMethod(this.policy.getClass(), "isPinChangeBlocked", (Class<?>[])null);
        boolean result = false;
        try {
            result = Boolean.parseBoolean(ReflectionHelper.invokeMethod(this.policy, isPinChangeBlockedMethod).toString());
        }
        catch (Exception e) {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
        return result;
    }

    /**
     * Reads the status with Integer.parseInt on the result's text, so an Integer 3 gives 3.
     * Non-numeric text throws NumberFormatException, which is caught and leaves 0, so a failed
     * call looks the same as a real status of 0.
     */
    public int getCredentialStorageStatus() {
        final Class<?> SecurityPolicyClass = this.policy.getClass();
        final Class<?>[] parameterTypes = (Class<?>[])null;
        final Method getCredentialStorageStatusMethod = ReflectionHelper.findMethod(SecurityPolicyClass, "getCredentialStorageStatus", parameterTypes);
        int result = 0;
        try {
            final Object resultObject = ReflectionHelper.invokeMethod(this.policy, getCredentialStorageStatusMethod, new Object[0]);
            result = Integer.parseInt(resultObject.toString());
        }
        catch (Exception e) {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
        return result;
    }
    
    /**
     * Returns null when the call fails or returns null. Otherwise it wraps the one returned object
     * in a CertificateInfo2.
     */
    public CertificateInfo2 getInstalledCertificate(final String alias) {
        final Class<?> SecurityPolicyClass = this.policy.getClass();
        final Class<?>[] parameterTypes = { String.class };
        final Method getInstalledCertificateMethod = ReflectionHelper.findMethod(SecurityPolicyClass, "getInstalledCertificate", parameterTypes);
        CertificateInfo2 returnInfo = null;
        try {
            final Object resultObject = ReflectionHelper.invokeMethod(this.policy, getInstalledCertificateMethod, alias);
            if (resultObject != null) {
                returnInfo = new CertificateInfo2(resultObject);
            }
        }
        catch (Exception e) {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
        return returnInfo;
    }
    
    /**
     * Uses argument 4, with the same handling as installCertificateToWifiKeystore: true when the
     * method is missing, false on other failures.
     */
    public boolean installCertificateToVpnKeystore(final String certName, final byte[] certBlob, final String installCredential, final String password) {
        boolean result = false;
        try {
            result = ((SecurityPolicy)this.policy).installCertificateToKeystore(certName, certBlob, installCredential, password, 4);
        }
        catch (NoSuchMethodError nosuchmethod) {
            DebugLogger.logDebug("Samsung", "installCertificateToWifiKeystore does not exist for this device");
            result = true;
        }
        catch (Exception e) {
            result = false;
            DebugLogger.logError("Samsung", "installCertificateToDefaultKeystore: " + e.toString());
        }
        return result;
    }
    
    /**
     * Returns the policy's own list, or null on failure.
     */
    public List<String> getInstalledCertificateNames(final String parameter) {
        final Class<?> SecurityPolicyClass = this.policy.getClass();
        final Class<?>[] parameterTypes = { String.class };
        final Method getInstalledCertificateNamesMethod = ReflectionHelper.findMethod(SecurityPolicyClass, "getInstalledCertificateNames", parameterTypes);
        List<String> result = null;
        try {
            // The cast checks only that the value is a List. Because of generic erasure, its
            // elements are not checked until they are read.
            result = (List<String>)ReflectionHelper.invokeMethod(this.policy, getInstalledCertificateNamesMethod, parameter);
        }
        catch (Exception e) {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
        return result;
    }
    
    /**
     * Returns true only when the policy's isInternalStorageEncrypted() result reads as "true".
     */
    public boolean isInternalStorageEncrypted() {
        final Class<?> SecurityPolicyClass = this.policy.getClass();
        final Class<?>[] parameterTypes = (Class<?>[])null;
        final Method isInternalStorageEncryptedMethod = ReflectionHelper.findMethod(SecurityPolicyClass, "isInternalStorageEncrypted", parameterTypes);
        boolean result = false;
        try {
            final Object resultObject = ReflectionHelper.invokeMethod(this.policy, isInternalStorageEncryptedMethod, new Object[0]);
            // Unlike the other boolean getters here, a null result is tested before toString and
            // gives false without passing through the catch.
            if (resultObject != null) {
                result = Boolean.parseBoolean(resultObject.toString());
            }
        }
        catch (Exception e) {
            DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
        }
        return result;
    }
}
