/*
 * Wraps the Knox container password policy for one container: each public method looks up a
 * ContainerPasswordPolicy through getContainerPolicy, then reads or writes one setting on it.
 * Setters go through requirePolicy, which asks getContainerIdChecked for a verified container id,
 * while readers, enforcePwdChange, isActivePasswordSufficient and resetPassword2 use an unverified
 * lookup. Most readers catch SecurityException, log it and return a fallback such as -1, false or
 * null instead of failing. Admin-scoped setters pass adminComponent, built once in the
 * constructor, while readers pass null where the library takes a component. The lookup is repeated
 * on every call, so no policy object is cached.
 */
package com.Android.Afaria.samsung.knox;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.Android.Afaria.security.DeviceAdminController;
import com.Android.Afaria.tools.DebugLogger;
import com.sec.enterprise.knox.ContainerPasswordPolicy;
import com.sec.enterprise.knox.EnterpriseKnoxManager;

import java.util.ArrayList;
import java.util.List;

public class KnoxPasswordPolicy extends KnoxPolicyBase
{
	/**
	 * Names DeviceAdminController in the caller's context; it is passed as the admin to
	 * setPasswordHistory, setMaximumFailedPasswordsForDeviceDisable, setMaximumTimeToLock,
	 * setMinPasswordComplexChars, setPasswordExpires, setPasswordMinimumLength and
	 * setPasswordQuality.
	 */
	protected ComponentName adminComponent;
	
	/**
	 * Protected, so instances are built from this package or a subclass; the context is used only
	 * to build adminComponent and is not kept.
	 */
	protected KnoxPasswordPolicy(Context context, KnoxContainerCallback callback)
    {
		super(callback);
		this.adminComponent = new ComponentName(context, DeviceAdminController.class);
	}
	/**
	 * Lookup used by every setter except setForbiddenStrings2, so writes always ask for the
	 * checked container id.
	 */
	private ContainerPasswordPolicy requirePolicy() throws KnoxContainerNotReadyException {
        return getContainerPolicy(true);
    }
	/**
	 * Resolves the container id via getContainerIdChecked, passing verify through, and fetches
	 * that container's password policy from EnterpriseKnoxManager on each call. A not-ready
	 * failure is rethrown with a method prefix on the message, the original as cause and the same
	 * container status, so callers can still branch on the status.
	 */
	private ContainerPasswordPolicy getContainerPolicy(boolean verify) throws KnoxContainerNotReadyException {
        try {
            int cid = getContainerIdChecked(verify);
            return EnterpriseKnoxManager.getInstance().getEnterpriseContainerManager(cid).getPasswordPolicy();
        } catch (KnoxContainerNotReadyException e) {
            throw new KnoxContainerNotReadyException("getContainerPasswordPolicy: " + e.getMessage(), e, e.getContainerStatus());
        }
    }        
    /**
     * Unlike the other int readers, this one has no SecurityException handler, so that exception
     * reaches the caller instead of becoming -1.
     */
    public int getPasswordHistory2() throws KnoxContainerNotReadyException  { return getContainerPolicy(false).getPasswordHistory(null); }
    /**
     * Returns a fresh copy of the library's list, so callers can change it without touching the
     * library's result. Returns null both when the library returns null and when a
     * SecurityException is caught and logged, so callers cannot tell these two cases apart.
     */
    public ArrayList<String> getForbiddenStrings(boolean caseSensitive) throws KnoxContainerNotReadyException {
        ContainerPasswordPolicy policy = getContainerPolicy(false);
        ArrayList<String> output = null;
        try {
            final List<String> ret = policy.getForbiddenStrings(caseSensitive);
            if (ret != null)
            {
                output = new ArrayList<String>();
                for (String str: ret)
                    output.add(str);
            }
        } catch (SecurityException e) {
            DebugLogger.logError("Knox", "getForbiddenStrings SecurityException", e);
        }
        return output;
    }
    public void setPasswordHistory2(int num) throws KnoxContainerNotReadyException  { requirePolicy().setPasswordHistory(adminComponent, num); }
    /**
     * A null list makes the lookup unverified and a non-null list verified; PasswordPolicyApplier
     * passes null for a single empty configured value and while a reset is pending. No
     * SecurityException handling here.
     */
    public boolean setForbiddenStrings2(ArrayList<String> wordList) throws KnoxContainerNotReadyException {
        ContainerPasswordPolicy policy = getContainerPolicy(wordList != null);
        return policy.setForbiddenStrings(wordList);
    }
    public boolean enforcePwdChange() throws KnoxContainerNotReadyException {
        ContainerPasswordPolicy policy = getContainerPolicy(false);
        // checkContainerReady runs after the unverified lookup and before the change is enforced.
        checkContainerReady();
        return policy.enforcePwdChange();
    }
        
    public boolean setMaximumCharacterOccurrences2(int max) throws KnoxContainerNotReadyException { return requirePolicy().setMaximumCharacterOccurrences(max); }
    public boolean setPasswordVisibilityEnabled2(boolean visible) throws KnoxContainerNotReadyException { return requirePolicy().setPasswordVisibilityEnabled(visible); }
    
    public int getMaximumCharacterOccurrences() throws KnoxContainerNotReadyException {
        ContainerPasswordPolicy policy = getContainerPolicy(false);
        // -1 is the fallback returned when the read throws SecurityException; the other int
        // readers below follow the same pattern.
        int retVal = -1;
        try
        {
            retVal = policy.getMaximumCharacterOccurences();
        } catch (SecurityException e) {
            DebugLogger.logError("Knox", "getMaximumCharacterOccurrences SecurityException", e);
        }
        return retVal;
    }
    
    public boolean setMaximumCharacterSequenceLength2(int max) throws KnoxContainerNotReadyException { return requirePolicy().setMaximumCharacterSequenceLength(max); }
    
    public int getMaximumCharacterSequenceLength() throws KnoxContainerNotReadyException {
        ContainerPasswordPolicy policy = getContainerPolicy(false);
        int retVal = -1;
        try
        {
            retVal = policy.getMaximumCharacterSequenceLength();
        } catch (SecurityException e) {
            DebugLogger.logError("Knox", "getMaximumCharacterSequenceLength SecurityException", e);
        }
        return retVal;
    }
    
    public boolean setMaximumFailedPasswordsForDeviceDisable2(int max) throws KnoxContainerNotReadyException { return requirePolicy().setMaximumFailedPasswordsForDeviceDisable(adminComponent, max); }
    
    public int getMaximumFailedPasswordsForDeviceDisable() throws KnoxContainerNotReadyException {
        ContainerPasswordPolicy policy = getContainerPolicy(false);
        int retVal = -1;
        try
        {
            retVal = policy.getMaximumFailedPasswordsForDeviceDisable(null);
        } catch (SecurityException e) {
            DebugLogger.logError("Knox", "getMaximumFailedPasswordsForDeviceDisable SecurityException", e);
        }
        return retVal;
    }
    
    public boolean setMaximumNumericSequenceLength2(int max) throws KnoxContainerNotReadyException { return requirePolicy().setMaximumNumericSequenceLength(max); }
    
    public int getMaximumNumericSequenceLength() throws KnoxContainerNotReadyException {
        ContainerPasswordPolicy policy = getContainerPolicy(false);
        int retVal = -1;
        try
        {
            retVal = policy.getMaximumNumericSequenceLength();
        } catch (SecurityException e) {
            DebugLogger.logError("Knox", "getMaximumNumericSequenceLength SecurityException", e);
        }
        return retVal;
    }
    
    public boolean setMaximumTimeToLock2(int max) throws KnoxContainerNotReadyException { return requirePolicy().setMaximumTimeToLock(adminComponent, max); }
    
    public int getMaximumTimeToLock() throws KnoxContainerNotReadyException {
        ContainerPasswordPolicy policy = getContainerPolicy(false);
        int retVal = -1;
        try
        {
            retVal = policy.getMaximumTimeToLock(null);
        } catch (SecurityException e) {
            DebugLogger.logError("Knox", "getMaximumTimeToLock SecurityException", e);
        }
        return retVal;
    }
    
    public void setMinPasswordComplexChars2(int min) throws KnoxContainerNotReadyException { requirePolicy().setMinPasswordComplexChars(adminComponent, min); }
    
    public int getMinPasswordComplexChars() throws KnoxContainerNotReadyException {
        ContainerPasswordPolicy policy = getContainerPolicy(false);
        int retVal = -1;
        try
        {
            retVal = policy.getMinPasswordComplexChars(null);
        } catch (SecurityException e) {
            DebugLogger.logError("Knox", "getMinPasswordComplexChars SecurityException", e);
        }
        return retVal;
    }
    
    public boolean setMinimumCharacterChangeLength2(int min) throws KnoxContainerNotReadyException { return requirePolicy().setMinimumCharacterChangeLength(min); }
    
    public int getMinimumCharacterChangeLength() throws KnoxContainerNotReadyException {
        ContainerPasswordPolicy policy = getContainerPolicy(false);
        int retVal = -1;
        try
        {
            retVal = policy.getMinimumCharacterChangeLength();
        } catch (SecurityException e) {
            DebugLogger.logError("Knox", "getMinimumCharacterChangeLength SecurityException", e);
        }
        return retVal;
    }
    
    public void setPasswordExpires2(int time) throws KnoxContainerNotReadyException { requirePolicy().setPasswordExpires(adminComponent, time); }
    
    public int getPasswordExpires() throws KnoxContainerNotReadyException {
        ContainerPasswordPolicy policy = getContainerPolicy(false);
        int retVal = -1;
        try
        {
            retVal = policy.getPasswordExpires(null);
        } catch (SecurityException e) {
            DebugLogger.logError("Knox", "getPasswordExpires SecurityException", e);
        }
        return retVal;
    }
    
    public void setPasswordMinimumLength2(int min) throws KnoxContainerNotReadyException { requirePolicy().setPasswordMinimumLength(adminComponent, min); }
    
    public int getPasswordMinimumLength() throws KnoxContainerNotReadyException {
        ContainerPasswordPolicy policy = getContainerPolicy(false);
        int retVal = -1;
        try
        {
            retVal = policy.getPasswordMinimumLength(null);
        } catch (SecurityException e) {
            DebugLogger.logError("Knox", "getPasswordMinimumLength SecurityException", e);
        }
        return retVal;
    }
    
    /**
     * Sets the quality first, then, only for PASSWORD_QUALITY_ALPHANUMERIC, forces the minimum
     * complex-character count to 0 through setMinPasswordComplexChars2, which performs its own
     * verified lookup. For example, passing PASSWORD_QUALITY_COMPLEX leaves the complex-character
     * count as it was, while ALPHANUMERIC resets it to 0.
     */
    public void setPasswordQuality2(int complex) throws KnoxContainerNotReadyException {
        ContainerPasswordPolicy policy = requirePolicy();
        policy.setPasswordQuality(adminComponent, complex);
        if (complex == DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC)
        	this.setMinPasswordComplexChars2(0); 
    }
    public int getPasswordQuality() throws KnoxContainerNotReadyException {
        ContainerPasswordPolicy policy = getContainerPolicy(false);
        int retVal = -1;
        try
        {
            retVal = policy.getPasswordQuality(null);
        } catch (SecurityException e) {
            DebugLogger.logError("Knox", "getPasswordQuality SecurityException", e);
        }
        return retVal;
    }
    /**
     * Only PASSWORD_QUALITY_COMPLEX maps to "Symbol Required"; every other value, including the -1
     * fallback after a SecurityException, is labelled "Alphanumeric".
     */
    public String getPasswordQualityLabel() throws KnoxContainerNotReadyException { return getPasswordQuality() == DevicePolicyManager.PASSWORD_QUALITY_COMPLEX ? "Symbol Required" : "Alphanumeric"; }
    public boolean isPasswordVisibilityEnabled() throws KnoxContainerNotReadyException {
        ContainerPasswordPolicy policy = getContainerPolicy(false);
        // false doubles as the fallback after a SecurityException, so a false result does not
        // prove visibility is off.
        boolean retVal = false;
        try
        {
            retVal = policy.isPasswordVisibilityEnabled();
        } catch (SecurityException e) {
            DebugLogger.logError("Knox", "isPasswordVisibilityEnabled SecurityException", e);
        }
        return retVal;
    }
    public boolean isActivePasswordSufficient() throws KnoxContainerNotReadyException {
        ContainerPasswordPolicy policy = getContainerPolicy(false);
        // As in enforcePwdChange, checkContainerReady runs between the unverified lookup and the call.
        checkContainerReady();
        return policy.isActivePasswordSufficient();
    }
    
    public boolean resetPassword2() throws KnoxContainerNotReadyException {
        // The reset uses an unverified lookup and does not call checkContainerReady.
        ContainerPasswordPolicy policy = getContainerPolicy(false);
        return policy.resetPassword();
    }
}
