/*
 * Wraps one DevicePolicyManager instance for the app's device policy work: password rules, locking
 * and wiping, storage encryption, camera and screen capture, keyguard features, certificates,
 * hidden apps and per-app restrictions. The constructor stores the manager only after checking
 * that its class loads, and isManagerAvailable reports whether that worked; every other method
 * uses the stored manager. A few methods call the manager directly, but most look the platform
 * method up by name and parameter types through ReflectionHelper, invoke it, and turn the returned
 * object's string form into an int, long or boolean. Most reflective methods catch Exception, log
 * it through DebugLogger and return a default (0, false, null, -1 or -9999) instead of throwing.
 * setKeyguardDisabledFeatures passes DisableKeyguardFeaturesMissingException on to its caller, and
 * the two deprecated encryption setters catch only that type and IOException.
 */
package com.Android.Afaria.security;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.os.Bundle;

import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.DisableKeyguardFeaturesMissingException;
import com.Android.Afaria.tools.ReflectionHelper;

import java.io.IOException;
import java.lang.reflect.Method;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.List;

/**
 * Each method looks its platform method up again on every call, and no Method objects are cached,
 * so the manager field is the only state the methods share.
 */
public class DevicePolicyHelper
{
    /**
     * Null when the constructor's class check fails or when a null argument is given. Protected,
     * so subclasses use the same instance, and isManagerAvailable is the only null test on it
     * here.
     */
    protected DevicePolicyManager policyManager = null;
    /**
     * The argument is typed Object. A non-null argument of any other type fails the cast with
     * ClassCastException, which is not caught and so leaves the constructor.
     */
    public DevicePolicyHelper(Object objDevicePolicyManager)
    {
        try
        {
            // The load is only a check and its result is discarded. When it throws
            // ClassNotFoundException the cast below is skipped, so policyManager stays null and
            // isManagerAvailable returns false.
            ClassLoader.getSystemClassLoader().loadClass("android.app.admin.DevicePolicyManager");
            this.policyManager = (DevicePolicyManager)objDevicePolicyManager;
        }
        catch (ClassNotFoundException ex)
        {
            DebugLogger.logError("Security", "ClassNotFoundException: " + ex.getMessage());
        }
    }

    /**
     * Looks up getPasswordMaximumLength(int) on the manager's runtime class and invokes it with
     * mode. The result goes through toString and parseInt, so an Integer 16 becomes "16" and then
     * 16. A null return makes toString throw NullPointerException, which is caught, and 0 is
     * returned.
     */
    public int getPasswordMaximumLength(int mode)
    {
        // policyManager.getClass() runs outside the try, so a null manager throws
        // NullPointerException to the caller instead of giving the default result; the same holds
        // for every reflective method below.
        Method method = ReflectionHelper.findMethod(
                policyManager.getClass(),
                "getPasswordMaximumLength",
                new Class[]{int.class});

        int result = 0;

        try {
            result = Integer.parseInt(ReflectionHelper.invokeMethod(policyManager, method, mode).toString());
        } catch (Exception ex) {
            DebugLogger.logError("Security", "Exception: " + ex.getMessage());
        }

        return result;
    }

    /**
     * This direct call, like the two setters after it, has no try, so whatever the manager throws
     * reaches the caller unlogged.
     */
    public int getMaximumFailedPasswordsForWipe(ComponentName cn)
    {
        return policyManager.getMaximumFailedPasswordsForWipe(cn);
    }

    public void setMaximumFailedPasswordsForWipe(ComponentName cn, int pswdtries)
    {
        policyManager.setMaximumFailedPasswordsForWipe(cn, pswdtries);
    }

    /**
     * numMS is passed through unchanged as the lock timeout in milliseconds, so 300000 means five
     * minutes.
     */
    public void setMaximumTimeToLock(ComponentName cn, long numMS)
    {
        policyManager.setMaximumTimeToLock(cn, numMS);
    }

    /**
     * Reflective call of enableSystemApp(ComponentName, String). The success line is logged only
     * when invokeMethod returns without throwing; any exception is logged together with the
     * package name and is not rethrown.
     */
    public void enableSystemApp2(ComponentName cn, String packageName)
    {
        Method method = ReflectionHelper.findMethod(
                policyManager.getClass(),
                "enableSystemApp",
                new Class[]{ComponentName.class, String.class});

        try {
            ReflectionHelper.invokeMethod(policyManager, method, cn, packageName);
            DebugLogger.logVerbose("AndroidForWork", "enableSystemApp(" + packageName + "): success");
        } catch (Exception ex) {
            DebugLogger.logError("AndroidForWork", "enableSystemApp(" + packageName + "): ", ex);
        }
    }

    /**
     * The restrictions Bundle is passed as given and the manager's return is discarded, so a
     * caller learns of a failure only from the log; getApplicationRestrictions reads the stored
     * Bundle back.
     */
    public void setApplicationRestrictions2(ComponentName cn, String packageName, Bundle restrictions)
    {
        Method method = ReflectionHelper.findMethod(
                policyManager.getClass(),
                "setApplicationRestrictions",
                new Class[]{ComponentName.class, String.class, Bundle.class});

        try {
            ReflectionHelper.invokeMethod(policyManager, method, cn, packageName, restrictions);
            DebugLogger.logVerbose("AndroidForWork", "setApplicationRestrictions(" + packageName + "): success");
        } catch (Exception ex) {
            DebugLogger.logError("AndroidForWork", "setApplicationRestrictions(" + packageName + "): ", ex);
        }
    }

    /**
     * Unlike the sibling setters, a failure here is logged under the Security tag with only the
     * exception message, not the exception object.
     */
    public void setCameraDisabled2(ComponentName cn, boolean cameraOff)
    {
        Method method = ReflectionHelper.findMethod(
                policyManager.getClass(),
                "setCameraDisabled",
                new Class[]{ComponentName.class, boolean.class});

        try {
            ReflectionHelper.invokeMethod(policyManager, method, cn, cameraOff);
            DebugLogger.logVerbose("AndroidForWork", "setCameraDisabled(" + cameraOff + "): success");
        } catch (Exception ex) {
            DebugLogger.logError("Security", "Exception: " + ex.getMessage());
        }
    }

    /**
     * No method in this class calls this check, so a caller must use it before any other method to
     * avoid the NullPointerException that a null manager causes.
     */
    public boolean isManagerAvailable()
    {
        return this.policyManager != null;
    }

    /**
     * Returns the boolean from setApplicationHidden, read through toString: Boolean.TRUE gives
     * "true" and then true, while a null return or any exception gives false.
     */
    public boolean setApplicationHidden2(ComponentName cn, String packageName, boolean hidden)
    {
        Method method = ReflectionHelper.findMethod(
                policyManager.getClass(),
                "setApplicationHidden",
                new Class[]{ComponentName.class, String.class, boolean.class});

        boolean result = false;

        try {
            Object obj = ReflectionHelper.invokeMethod(
                    policyManager, method, cn, packageName, hidden);
            if (obj != null) {
                result = Boolean.parseBoolean(obj.toString());
                DebugLogger.logVerbose("AndroidForWork", "setApplicationHidden(" + packageName + "): " + result);
            }
            else {
                // This keeps result at the false it already held; the branch exists to log the
                // null case separately from a real false.
                result = false;
                DebugLogger.logVerbose("AndroidForWork", "setApplicationHidden(" + packageName + "): null");
            }
        } catch (Exception ex) {
            DebugLogger.logError("AndroidForWork", "setApplicationHidden(" + packageName + "): ", ex);
        }

        return result;
    }

    /**
     * The parameter order differs from the platform method: this one takes clientCert before
     * privateKey, but the lookup and the invoke pass privateKey first, matching
     * installKeyPair(ComponentName, PrivateKey, Certificate, String).
     */
    public boolean installKeyPair(ComponentName cn, Certificate clientCert, PrivateKey privateKey, String alias)
    {
        Method method = ReflectionHelper.findMethod(
                policyManager.getClass(),
                "installKeyPair",
                new Class[]{ComponentName.class, PrivateKey.class, Certificate.class, String.class});

        boolean result = false;

        try {
            Object obj = ReflectionHelper.invokeMethod(
                    policyManager, method, cn, privateKey, clientCert, alias);
            if (obj != null) {
                result = Boolean.parseBoolean(obj.toString());
                DebugLogger.logVerbose("Certificate", "installKeyPair: " + result);
            }
            else {
                result = false;
                DebugLogger.logVerbose("Certificate", "installKeyPair: null");
            }
        } catch (Exception ex) {
            DebugLogger.logError("Certificate", "installKeyPair: ", ex);
        }

        return result;
    }

    /**
     * certBuffer is passed unchanged. False covers a null return, an exception and a certificate
     * that is not installed alike, so false alone does not prove the certificate is missing.
     */
    public boolean hasCaCertInstalled(ComponentName cn, byte[] certBuffer)
    {
        Method method = ReflectionHelper.findMethod(
                policyManager.getClass(),
                "hasCaCertInstalled",
                new Class[]{ComponentName.class, byte[].class});

        boolean result = false;

        try {
            Object obj = ReflectionHelper.invokeMethod(
                    policyManager, method, cn, certBuffer);
            if (obj != null) {
                result = Boolean.parseBoolean(obj.toString());
            }
        } catch (Exception ex) {
            DebugLogger.logError("Certificate", "hasCaCertInstalled: ", ex);
        }

        return result;
    }

    /**
     * Takes a package name rather than a component, and has the same null and failure handling as
     * hasCaCertInstalled, with false as the default.
     */
    public boolean isProfileOwnerApp(String packageName)
    {
        Method method = ReflectionHelper.findMethod(
                policyManager.getClass(),
                "isProfileOwnerApp",
                new Class[]{String.class});

        boolean result = false;

        try {
            Object obj = ReflectionHelper.invokeMethod(
                    policyManager, method, packageName);
            if (obj != null) {
                result = Boolean.parseBoolean(obj.toString());
            }
        } catch (Exception ex) {
            DebugLogger.logError("Security", "Exception: " + ex.getMessage());
        }

        return result;
    }

    /**
     * Direct call: flags pass through unchanged and the platform's boolean comes back, while any
     * exception goes to the caller.
     */
    public boolean resetPassword(String password, int flags)
    {
        return policyManager.resetPassword(password, flags);
    }

    public long getMaximumTimeToLock(ComponentName cn)
    {
        return policyManager.getMaximumTimeToLock(cn);
    }

    /**
     * Returns the Bundle itself, or null when the call returns null or throws. A non-Bundle result
     * would fail the cast, be caught, and also give null.
     */
    public Bundle getApplicationRestrictions(ComponentName cn, String packageName)
    {
        Method method = ReflectionHelper.findMethod(
                policyManager.getClass(),
                "getApplicationRestrictions",
                new Class[]{ComponentName.class, String.class});

        Bundle result = null;

        try {
            Object obj = ReflectionHelper.invokeMethod(
                    policyManager, method, cn, packageName);
            if (obj != null) {
                result = (Bundle)obj;
                DebugLogger.logVerbose("AndroidForWork", "getApplicationRestrictions: " + result);
            }
            else {
                result = null;
                DebugLogger.logVerbose("AndroidForWork", "getApplicationRestrictions: null");
            }
        } catch (Exception ex) {
            DebugLogger.logError("AndroidForWork", "getApplicationRestrictions: ", ex);
        }

        return result;
    }

    /**
     * The list comes straight from the manager. The platform returns null rather than an empty
     * list when no admin is active, so callers test for null.
     */
    public List<ComponentName> getActiveAdmins()
    {
        return policyManager.getActiveAdmins();
    }

    /**
     * Unlike the other direct calls, exceptions here are caught and logged, so a refused wipe
     * returns normally and looks to the caller like one that went ahead.
     */
    public void wipeData(int flags)
    {
        try {
            policyManager.wipeData(flags);
        } catch (Exception ex) {
            DebugLogger.logError("Security", "Exception: " + ex.getMessage());
        }
    }

    /**
     * Nothing is returned and a failure logs only its message, so a caller that needs confirmation
     * reads the value back with getPasswordHistoryLength.
     */
    public void setPasswordHistoryLength(ComponentName cn, int length)
    {
        Method method = ReflectionHelper.findMethod(
                policyManager.getClass(),
                "setPasswordHistoryLength",
                new Class[]{ComponentName.class, int.class});

        try {
            ReflectionHelper.invokeMethod(policyManager, method, cn, length);
        } catch (Exception ex) {
            DebugLogger.logError("Security", "Exception: " + ex.getMessage());
        }
    }

    /**
     * The lookup uses long.class, and timeout is boxed to Long by the call below, which matches
     * that parameter type.
     */
    public void setPasswordExpirationTimeout(ComponentName cn, long timeout)
    {
        Method method = ReflectionHelper.findMethod(
                policyManager.getClass(),
                "setPasswordExpirationTimeout",
                new Class[]{ComponentName.class, long.class});

        try
        {
            ReflectionHelper.invokeMethod(policyManager, method, cn, timeout);
        }
        catch (Exception ex)
        {
            DebugLogger.logError("Security", "Exception: " + ex.getMessage());
        }
    }

    /**
     * Blocks (or allows again) the uninstallation of a package: the apps of AppBlockList
     * (table AppsBlockUninstallation).
     */
    public void ignoreApplicationHidden(ComponentName demo_CN,
        String expectApk, boolean bEnable) {
        // bEnable is the uninstall-blocked flag: true blocks removal of expectApk and false lifts
        // the block. A thrown exception is logged with the package name and is not rethrown.
        try {
            policyManager.setUninstallBlocked(demo_CN, expectApk, bEnable);
        } catch (Exception ex) {
            DebugLogger.logError("AndroidForWork", "setUninstallBlocked(" + expectApk + "): ", ex);
        }
	}

	/**
	 * The manager's return is discarded; the effect can be read back with getStorageEncryption or
	 * getStorageEncryptionStatus.
	 */
	public void setStorageEncryption(ComponentName cn, boolean isEncrypted)
    {
        Method method = ReflectionHelper.findMethod(
                policyManager.getClass(),
                "setStorageEncryption",
                new Class[]{ComponentName.class, boolean.class});

        try {
            ReflectionHelper.invokeMethod(policyManager, method, cn, isEncrypted);
        } catch (Exception ex) {
            DebugLogger.logError("Security", "Exception: " + ex.getMessage());
        }
    }

    /**
     * Same pattern as installKeyPair: true only when the returned object's string is "true", with
     * case ignored by Boolean.parseBoolean. A null return, an exception or any other string gives
     * false.
     */
    public boolean installCaCert(ComponentName cn, byte[] certBuffer)
    {
        Method method = ReflectionHelper.findMethod(
                policyManager.getClass(),
                "installCaCert",
                new Class[]{ComponentName.class, byte[].class});

        boolean result = false;

        try {
            Object obj = ReflectionHelper.invokeMethod(
                    policyManager, method, cn, certBuffer);
            if (obj != null) {
                result = Boolean.parseBoolean(obj.toString());
                DebugLogger.logVerbose("Certificate", "installCaCert: " + result);
            }
            else {
                result = false;
                DebugLogger.logVerbose("Certificate", "installCaCert: null");
            }
        } catch (Exception ex) {
            DebugLogger.logError("Certificate", "installCaCert: ", ex);
        }

        return result;
    }

    /**
     * The lookup is for the no-argument method and the invoke passes no arguments. On failure 0 is
     * returned, which is also the value of DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED, so a
     * failure looks like an unsupported device.
     */
    public int getStorageEncryptionStatus()
    {
        Method method = ReflectionHelper.findMethod(
                policyManager.getClass(),
                "getStorageEncryptionStatus",
                (Class[]) null);

        int result = 0;

        try {
            result = Integer.parseInt(
                    ReflectionHelper.invokeMethod(policyManager, method).toString());
        } catch (Exception ex) {
            DebugLogger.logError("Security", "Exception: " + ex.getMessage());
        }

        return result;
    }

    /**
     * Reads through toString and parseInt like the other int getters, so a failure and a real 0
     * both come back as 0.
     */
    public int getPasswordHistoryLength(ComponentName cn)
    {
        Method method = ReflectionHelper.findMethod(
                policyManager.getClass(),
                "getPasswordHistoryLength",
                new Class[]{ComponentName.class});

        int result = 0;

        try {
            result = Integer.parseInt(
                    ReflectionHelper.invokeMethod(policyManager, method, cn).toString());
        } catch (Exception ex) {
            DebugLogger.logError("Security", "Exception: " + ex.getMessage());
        }

        return result;
    }

    /**
     * On SDK 29 and later the call is skipped without any log, so no minimum length is applied
     * there, while getPasswordMinimumLength still reads through reflection at every level.
     */
    public void setPasswordMinimumLength(ComponentName cn, int length)
    {
        if (android.os.Build.VERSION.SDK_INT < 29) {
            policyManager.setPasswordMinimumLength(cn, length);
        }
    }

    /**
     * Failures are logged with the disabled flag and the exception object; nothing is returned, so
     * getScreenCaptureDisabled is the way to confirm the state.
     */
    public void setScreenCaptureDisabled2(ComponentName cn, boolean disabled)
    {
        Method method = ReflectionHelper.findMethod(
                policyManager.getClass(),
                "setScreenCaptureDisabled",
                new Class[]{ComponentName.class, boolean.class});

        try {
            ReflectionHelper.invokeMethod(policyManager, method, cn, disabled);
            DebugLogger.logVerbose("AndroidForWork", "setScreenCaptureDisabled(" + disabled + "): success");
        } catch (Exception ex) {
            DebugLogger.logError("AndroidForWork", "setScreenCaptureDisabled(" + disabled + "): ", ex);
        }
    }

    /**
     * No result is returned. hasCaCertInstalled with the same bytes tells whether the certificate
     * is still present.
     */
    public void uninstallCaCert(ComponentName cn, byte[] certBuffer)
    {
        Method method = ReflectionHelper.findMethod(
                policyManager.getClass(),
                "uninstallCaCert",
                new Class[]{ComponentName.class, byte[].class});

        try {
            ReflectionHelper.invokeMethod(policyManager, method, cn, certBuffer);
        } catch (Exception ex) {
            DebugLogger.logError("Certificate", "uninstallCaCert: ", ex);
        }
    }

    /**
     * 0 is the default for a null return, a non-numeric string or any exception; a returned
     * Integer 2 gives 2.
     */
    public int getPasswordMinimumLetters(ComponentName cn)
    {
        Method method = ReflectionHelper.findMethod(
                policyManager.getClass(),
                "getPasswordMinimumLetters",
                new Class[]{ComponentName.class});

        int result = 0;

        try {
            result = Integer.parseInt(
                    ReflectionHelper.invokeMethod(policyManager, method, cn).toString());
        } catch (Exception ex) {
            DebugLogger.logError("Security", "Exception: " + ex.getMessage());
        }

        return result;
    }

    /**
     * value is boxed to Integer by the call, which matches the int.class used in the lookup.
     */
    public void setPasswordMinimumLetters(ComponentName cn, int value)
    {
        Method method = ReflectionHelper.findMethod(
                policyManager.getClass(),
                "setPasswordMinimumLetters",
                new Class[]{ComponentName.class, int.class});

        try {
            ReflectionHelper.invokeMethod(policyManager, method, cn, value);
        } catch (Exception ex) {
            DebugLogger.logError("Security", "Exception: " + ex.getMessage());
        }
    }

    /**
     * Only DisableKeyguardFeaturesMissingException and IOException are caught, so an unchecked
     * exception from the call leaves this method, unlike the setters that catch Exception.
     */
    @Deprecated
    public void setRequireDeviceEncryption(ComponentName cn, boolean value)
    {
        Method method = ReflectionHelper.findMethod(
                policyManager.getClass(),
                "setRequireDeviceEncryption",
                new Class[]{ComponentName.class, boolean.class});

        try {
            // the reflective call may raise these checked exceptions without declaring them
            if (false) {
                throw (IOException) null;
            }
            if (false) {
                throw (DisableKeyguardFeaturesMissingException) null;
            }
            ReflectionHelper.invokeMethod(policyManager, method, cn, value);
        } catch (com.Android.Afaria.tools.DisableKeyguardFeaturesMissingException e) {
            DebugLogger.logError("Security",
                    "Caught com.Android.Afaria.tools.DisableKeyguardFeaturesMissingException. Should Never happen.",
                    e);
        } catch (IOException e) {
            DebugLogger.logError("Security", "Exception: ", e);
        }
    }

    /**
     * Below SDK 29 the manager answers. From 29 on the method returns true without asking, so it
     * cannot report an insufficient password there, and getPasswordComplexity gives the current
     * complexity instead.
     */
    public boolean isPasswordSufficient()
    {
        if (android.os.Build.VERSION.SDK_INT < 29) {
            return policyManager.isActivePasswordSufficient();
        } else {
            return true;
        }
    }

    /**
     * Same parse path and 0 default as getPasswordMinimumLetters.
     */
    public int getPasswordMinimumLowerCase(ComponentName cn)
    {
        Method method = ReflectionHelper.findMethod(
                policyManager.getClass(),
                "getPasswordMinimumLowerCase",
                new Class[]{ComponentName.class});

        int result = 0;

        try {
            result = Integer.parseInt(
                    ReflectionHelper.invokeMethod(policyManager, method, cn).toString());
        } catch (Exception ex) {
            DebugLogger.logError("Security", "Exception: " + ex.getMessage());
        }

        return result;
    }

    /**
     * Direct call with no try, so an exception from the manager reaches the caller.
     */
    public void lockNow()
    {
        policyManager.lockNow();
    }

    public void setPasswordMinimumLowerCase(ComponentName cn, int value)
    {
        Method method = ReflectionHelper.findMethod(
                policyManager.getClass(),
                "setPasswordMinimumLowerCase",
                new Class[]{ComponentName.class, int.class});

        try {
            ReflectionHelper.invokeMethod(policyManager, method, cn, value);
        } catch (Exception ex) {
            DebugLogger.logError("Security", "Exception: " + ex.getMessage());
        }
    }

    /**
     * Same catch structure as setRequireDeviceEncryption: only the two checked types are handled
     * here.
     */
    @Deprecated
    public void setRequireStorageCardEncryption(ComponentName cn, boolean value)
    {
        Method method = ReflectionHelper.findMethod(
                policyManager.getClass(),
                "setRequireStorageCardEncryption",
                new Class[]{ComponentName.class, boolean.class});

        try {
            // the reflective call may raise these checked exceptions without declaring them
            if (false) {
                throw (IOException) null;
            }
            if (false) {
                throw (DisableKeyguardFeaturesMissingException) null;
            }
            ReflectionHelper.invokeMethod(policyManager, method, cn, value);
        } catch (DisableKeyguardFeaturesMissingException e) {
            DebugLogger.logError("Security", "Caught com.Android.Afaria.tools.DisableKeyguardFeaturesMissingException. Should Never happen.",e);
        } catch (IOException ex) {
            DebugLogger.logError("Security", "Exception: ", ex);
        }
    }

    /**
     * Calls the SDK 29 method with no version check; getPasswordQuality() with no arguments makes
     * the same call, so both return the same value.
     */
    public int getPasswordComplexity()
    {
        return policyManager.getPasswordComplexity();
    }

    /**
     * The complexity of the device's current password (SDK 29 on). PASSWORD_COMPLEXITY_LOW, MEDIUM
     * and HIGH have the values of the quality constants that PasswordPolicy.readPasswordQuality gives the
     * server's minimum complexity (SOMETHING, NUMERIC_COMPLEX, ALPHANUMERIC), NONE that of UNSPECIFIED.
     */
    @TargetApi(29)
    public int getPasswordQuality()
    {
        return policyManager.getPasswordComplexity();
    }

    /**
     * Reflective getter with a 0 default; the value is parsed from the returned object's string
     * form.
     */
    public int getPasswordMinimumNonLetter(ComponentName cn)
    {
        Method method = ReflectionHelper.findMethod(
                policyManager.getClass(),
                "getPasswordMinimumNonLetter",
                new Class[]{ComponentName.class});

        int result = 0;

        try {
            result = Integer.parseInt(
                    ReflectionHelper.invokeMethod(policyManager, method, cn).toString());
        } catch (Exception ex) {
            DebugLogger.logError("Security", "Exception: " + ex.getMessage());
        }

        return result;
    }

    /**
     * A failure logs only its message and nothing is returned; getPasswordMinimumNonLetter reads
     * the value back.
     */
    public void setPasswordMinimumNonLetter(ComponentName cn, int value)
    {
        Method method = ReflectionHelper.findMethod(
                policyManager.getClass(),
                "setPasswordMinimumNonLetter",
                new Class[]{ComponentName.class, int.class});

        try {
            ReflectionHelper.invokeMethod(policyManager, method, cn, value);
        } catch (Exception ex) {
            DebugLogger.logError("Security", "Exception: " + ex.getMessage());
        }
    }

    /**
     * Returns 0 on any failure, the same as a policy that sets no numeric minimum.
     */
    public int getPasswordMinimumNumeric(ComponentName cn)
    {
        Method method = ReflectionHelper.findMethod(
                policyManager.getClass(),
                "getPasswordMinimumNumeric",
                new Class[]{ComponentName.class});

        int result = 0;

        try {
            result = Integer.parseInt(
                    ReflectionHelper.invokeMethod(policyManager, method, cn).toString());
        } catch (Exception ex) {
            DebugLogger.logError("Security", "Exception: " + ex.getMessage());
        }

        return result;
    }

    /**
     * value is boxed to Integer to match the int.class lookup; failures are logged and not
     * rethrown.
     */
    public void setPasswordMinimumNumeric(ComponentName cn, int value)
    {
        Method method = ReflectionHelper.findMethod(
                policyManager.getClass(),
                "setPasswordMinimumNumeric",
                new Class[]{ComponentName.class, int.class});

        try {
            ReflectionHelper.invokeMethod(policyManager, method, cn, value);
        } catch (Exception ex) {
            DebugLogger.logError("Security", "Exception: " + ex.getMessage());
        }
    }

    /**
     * Same parse path and 0 default as the other minimum-count getters.
     */
    public int getPasswordMinimumSymbols(ComponentName cn)
    {
        Method method = ReflectionHelper.findMethod(
                policyManager.getClass(),
                "getPasswordMinimumSymbols",
                new Class[]{ComponentName.class});

        int result = 0;

        try {
            result = Integer.parseInt(
                    ReflectionHelper.invokeMethod(policyManager, method, cn).toString());
        } catch (Exception ex) {
            DebugLogger.logError("Security", "Exception: " + ex.getMessage());
        }

        return result;
    }

    public void setPasswordMinimumSymbols(ComponentName cn, int value)
    {
        Method method = ReflectionHelper.findMethod(
                policyManager.getClass(),
                "setPasswordMinimumSymbols",
                new Class[]{ComponentName.class, int.class});

        try {
            ReflectionHelper.invokeMethod(policyManager, method, cn, value);
        } catch (Exception ex) {
            DebugLogger.logError("Security", "Exception: " + ex.getMessage());
        }
    }

    /**
     * A returned Integer 1 gives "1" and then 1; null or an exception gives 0.
     */
    public int getPasswordMinimumUpperCase(ComponentName cn)
    {
        Method method = ReflectionHelper.findMethod(
                policyManager.getClass(),
                "getPasswordMinimumUpperCase",
                new Class[]{ComponentName.class});

        int result = 0;

        try {
            result = Integer.parseInt(
                    ReflectionHelper.invokeMethod(policyManager, method, cn).toString());
        } catch (Exception ex) {
            DebugLogger.logError("Security", "Exception: " + ex.getMessage());
        }

        return result;
    }

    public void setPasswordMinimumUpperCase(ComponentName cn, int value)
    {
        Method method = ReflectionHelper.findMethod(
                policyManager.getClass(),
                "setPasswordMinimumUpperCase",
                new Class[]{ComponentName.class, int.class});

        try {
            ReflectionHelper.invokeMethod(policyManager, method, cn, value);
        } catch (Exception ex) {
            DebugLogger.logError("Security", "Exception: " + ex.getMessage());
        }
    }

    /**
     * Read through reflection at every SDK level, even though setPasswordMinimumLength stops
     * writing on SDK 29 and later.
     */
    public int getPasswordMinimumLength(ComponentName cn)
    {
        Method method = ReflectionHelper.findMethod(
                policyManager.getClass(),
                "getPasswordMinimumLength",
                new Class[]{ComponentName.class});

        int result = 0;

        try {
            result = Integer.parseInt(
                    ReflectionHelper.invokeMethod(policyManager, method, cn).toString());
        } catch (Exception ex) {
            DebugLogger.logError("Security", "Exception: " + ex.getMessage());
        }

        return result;
    }

    /**
     * exceptionType and exception hold a failure until the finally block, so each one is logged
     * once. The IllegalArgumentException branch logs directly and leaves them null, so finally
     * logs nothing for it.
     */
    public void setPasswordQuality(ComponentName cn, int pswdqulaity)
    {
        Method method = ReflectionHelper.findMethod(
                policyManager.getClass(),
                "setPasswordQuality",
                new Class[]{ComponentName.class, int.class});

        String exceptionType = null;
        Exception exception = null;

        try {
            // the reflective call may raise this checked exception without declaring it
            if (false) {
                throw (IOException) null;
            }
            ReflectionHelper.invokeMethod(policyManager, method, cn, pswdqulaity);
        }
        catch (IOException e) {
            exceptionType = "ADevicePolicyManager IOException: ";
            exception = e;
        }
        catch (IllegalArgumentException e) {
            DebugLogger.logError("Security", "IllegalArgumentException: " + e.getMessage());
            // On IllegalArgumentException the quality is applied again as
            // PASSWORD_QUALITY_ALPHANUMERIC through this same method, unless it already was.
            if (pswdqulaity != DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC) {
                setPasswordQuality(cn, DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC);
            }
        }
        catch (Exception e) {
            exceptionType = "Exception: ";
            exception = e;
        }
        finally {
            if (exception != null) {
                DebugLogger.logError("Security", exceptionType + exception.getMessage());
            }
        }
    }

    /**
     * Direct call with no try, unlike the reflective password getters, so exceptions reach the
     * caller.
     */
    public int getPasswordQuality(ComponentName cn)
    {
        return policyManager.getPasswordQuality(cn);
    }

    /**
     * features is a bit mask passed through unchanged. The throws clause makes callers handle
     * DisableKeyguardFeaturesMissingException, even though the compiler cannot see the reflective
     * call raise it.
     */
    public void setKeyguardDisabledFeatures(ComponentName cn, int features) throws DisableKeyguardFeaturesMissingException
    {
        String exceptionType = null;
        Exception exception = null;

        Method method = ReflectionHelper.findMethod(
                policyManager.getClass(),
                "setKeyguardDisabledFeatures",
                new Class[]{ComponentName.class, int.class});

        try {
            // the reflective call may raise this checked exception without declaring it
            if (false) {
                throw (DisableKeyguardFeaturesMissingException) null;
            }
            ReflectionHelper.invokeMethod(policyManager, method, cn, features);
        }
        catch (SecurityException e) {
            // A SecurityException is recorded here and logged once in finally. Its clause comes
            // before the general Exception clause so that it gets its own label.
            exceptionType = "SecurityException: ";
            exception = e;
        }
        catch (DisableKeyguardFeaturesMissingException e) {
            // The checked exception is rethrown to the caller unwrapped. The leading throw is only
            // there so javac sees the statement end abruptly. sneakyThrow itself never returns.
            throw DevicePolicyHelper.<RuntimeException>sneakyThrow(e);
        }
        catch (Exception e) {
            exceptionType = "Exception: ";
            exception = e;
        }
        finally {
            if (exception != null) {
                DebugLogger.logError("Security", exceptionType + exception.getMessage());
            }
        }
    }

    /**
     * Unlike getCameraDisabled, a null return is not tested: toString on null throws
     * NullPointerException, which is caught, so the result is false either way.
     */
    public boolean getStorageEncryption(ComponentName cn)
    {
        Method method = ReflectionHelper.findMethod(
                policyManager.getClass(),
                "getStorageEncryption",
                new Class[]{ComponentName.class});

        boolean result = false;

        try {
            result = Boolean.parseBoolean(
                    ReflectionHelper.invokeMethod(policyManager, method, cn).toString());
        } catch (Exception ex) {
            DebugLogger.logError("Security", "Exception: " + ex.getMessage());
        }

        return result;
    }

    /**
     * Direct call; a false result and an exception thrown by the manager are the only outcomes,
     * and the exception is not caught.
     */
    public boolean isAdminActive(ComponentName cn)
    {
        return policyManager.isAdminActive(cn);
    }

    /**
     * Only the package of cn is checked, so any component in the device owner's package gives
     * true. A null cn throws NullPointerException.
     */
    public boolean isDeviceOwner(ComponentName cn)
    {
        return policyManager.isDeviceOwnerApp(cn.getPackageName());
    }

    /**
     * True only when the returned object's string is "true"; null and exceptions give false.
     */
    public boolean getCameraDisabled(ComponentName cn)
    {
        Method method = ReflectionHelper.findMethod(
                policyManager.getClass(),
                "getCameraDisabled",
                new Class[]{ComponentName.class});

        boolean result = false;

        try {
            Object obj = ReflectionHelper.invokeMethod(policyManager, method, cn);
            if (obj != null) {
                result = Boolean.parseBoolean(obj.toString());
            }
        } catch (Exception ex) {
            DebugLogger.logError("Security", "Exception: " + ex.getMessage());
        }

        return result;
    }

    /**
     * -9999 marks failure and cannot be confused with 0 or with the positive millisecond values a
     * timeout has.
     */
    public long getPasswordExpirationTimeout(ComponentName cn)
    {
        Method method = ReflectionHelper.findMethod(
                policyManager.getClass(),
                "getPasswordExpirationTimeout",
                new Class[]{ComponentName.class});

        long result = -9999;

        try {
            result = Long.parseLong(
                    ReflectionHelper.invokeMethod(policyManager, method, cn).toString());
        } catch (Exception ex) {
            DebugLogger.logError("Security", "Exception: " + ex.getMessage());
        }

        return result;
    }

    /**
     * Uses the same -9999 failure value. The result is parsed from the string form with parseLong,
     * so a Long 86400000 becomes 86400000.
     */
    public long getPasswordExpiration(ComponentName cn)
    {
        Method method = ReflectionHelper.findMethod(
                policyManager.getClass(),
                "getPasswordExpiration",
                new Class[]{ComponentName.class});

        long result = -9999;

        try {
            result = Long.parseLong(
                    ReflectionHelper.invokeMethod(policyManager, method, cn).toString());
        } catch (Exception ex) {
            DebugLogger.logError("Security", "Exception: " + ex.getMessage());
        }

        return result;
    }

    /**
     * Takes only the component; nothing is returned, and a failure logs only its message.
     */
    public void setProfileEnabled(ComponentName cn)
    {
        Method method = ReflectionHelper.findMethod(
                policyManager.getClass(),
                "setProfileEnabled",
                new Class[]{ComponentName.class});

        try {
            ReflectionHelper.invokeMethod(policyManager, method, cn);
        } catch (Exception ex) {
            DebugLogger.logError("Security", "Exception: " + ex.getMessage());
        }
    }

    /**
     * Same null and failure handling as setApplicationHidden2: true only for a "true" string, with
     * the null case logged on its own line.
     */
    public boolean getScreenCaptureDisabled(ComponentName cn)
    {
        Method method = ReflectionHelper.findMethod(
                policyManager.getClass(),
                "getScreenCaptureDisabled",
                new Class[]{ComponentName.class});

        boolean result = false;

        try {
            Object obj = ReflectionHelper.invokeMethod(policyManager, method, cn);
            if (obj != null) {
                result = Boolean.parseBoolean(obj.toString());
                DebugLogger.logVerbose("AndroidForWork", "getScreenCaptureDisabled: " + result);
            }
            else {
                result = false;
                DebugLogger.logVerbose("AndroidForWork", "getScreenCaptureDisabled: null");
            }
        } catch (Exception ex) {
            DebugLogger.logError("AndroidForWork", "getScreenCaptureDisabled: ", ex);
        }

        return result;
    }

    /**
     * -1 marks failure: a null return, a thrown exception, or a non-Integer result whose cast
     * throws ClassCastException and is caught. Unlike the other getters, the value is unboxed by
     * the cast instead of being parsed from its string.
     */
    public int getKeyguardDisabledFeatures(ComponentName cn)
    {
        Method method = ReflectionHelper.findMethod(
                policyManager.getClass(),
                "getKeyguardDisabledFeatures",
                new Class[]{ComponentName.class});

        int result = -1;

        try {
            Object obj = ReflectionHelper.invokeMethod(policyManager, method, cn);
            if (obj == null) {
                result = -1;
                DebugLogger.logError("Security", "getKeyguardDisabledFeatures: null");
            }
            else {
                result = (Integer)obj;
                DebugLogger.logVerbose("Security", "getKeyguardDisabledFeatures: " + result);
            }
        } catch (Exception ex) {
            DebugLogger.logError("Security", "Exception: " + ex.getMessage());
        }

        return result;
    }

    /**
     * Always passes false, so Bluetooth contact sharing is left allowed; cn is the only input.
     */
    @TargetApi(23)
    public void setBluetoothContactSharingDisabled2(ComponentName cn)
    {
        String exceptionType = null;
        Exception exception = null;

        DebugLogger.logDebug("Security", "calling setBluetoothContactSharingDisabled(false)");
        try {
            policyManager.setBluetoothContactSharingDisabled(cn, false);
        }
        catch (SecurityException e) {
            exceptionType = "AfwBluetoothSharingRes... Sec Exception: ";
            exception = e;
        }
        catch (NoSuchMethodError e) {
            DebugLogger.logError("Security", "AfwBluetoothSharingRes... NoSuchMethodError: ", e);
        }
        catch (Exception e) {
            exceptionType = "AfwBluetoothSharingRes... Exception: ";
            exception = e;
        }
        finally {
            if (exception != null) {
                DebugLogger.logError("Security", exceptionType, exception);
            }
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // Because T is erased, the cast is not checked at runtime, so thrown leaves unchanged even
        // when it is a checked exception. With T inferred as RuntimeException, the caller needs no
        // throws clause for it.
        throw (T) thrown;
    }
}
