/*
 * Applies a Knox password-policy configuration from configMap to the container through a
 * KnoxPasswordPolicy obtained at construction. apply does nothing unless the Enable key is present
 * and its first value is true; it then handles each known key in a fixed order, parsing the first
 * value, calling the matching wrapper, logging the result and calling removeAndMark on that key.
 * onPrepare sets a pending-reset flag that makes each later apply clear the forbidden strings
 * before anything else. The Enable key is removed last and the result comes from isMarked.
 */
package com.Android.Afaria.samsung.knox;

import android.content.Context;

import com.Android.Afaria.tools.DebugLogger;

import java.util.ArrayList;

public class PasswordPolicyApplier extends KnoxConfigBase{

	private final KnoxPasswordPolicy policy;
	/**
	 * Set by onPrepare; while true, each apply call starts by passing null to
	 * setForbiddenStrings2.
	 */
	private boolean passwordResetPending = false;

	/**
	 * The policy comes from the base's getPasswordPolicy and is handed out by getPolicy, so
	 * callers and apply work on the same wrapper instance.
	 */
	public PasswordPolicyApplier(final KnoxPolicyBase base, Context context) {
		super(base);
		this.policy = base.getPasswordPolicy(context);
		
	}

	@SuppressWarnings("unchecked")
	@Override
	protected boolean apply() throws KnoxContainerNotReadyException {
		// Without the Enable key nothing is applied and false is returned; with it set to a
		// non-true value, false is returned too, before any key is removed.
		if (configMap.containsKey("Knox.KnoxPasswordPolicy.Enable"))
        {
            if (!isTrueValue(getValues("Knox.KnoxPasswordPolicy.Enable", configMap).get(0).trim())) return false;
            if (passwordResetPending)
            {
                // Any exception, including KnoxContainerNotReadyException, is swallowed so a
                // failed clear does not stop the keys below from being applied.
                try
                {
                    policy.setForbiddenStrings2((ArrayList<String>)null);
                } 
                catch (Exception e) 
                { 
                }
            }
            // EnforcePwd is acted on by presence alone; its value is never read.
            if (configMap.containsKey("Knox.KnoxPasswordPolicy.EnforcePwd"))
            {
                boolean res = policy.enforcePwdChange();
                DebugLogger.logDebug("Knox", "Calling enforcePwdChange returned " + res);
                removeAndMark("Knox.KnoxPasswordPolicy.EnforcePwd");
            }

            // Quality is applied before MinComplexCharCount: an ALPHANUMERIC quality resets the
            // complex-character count to 0, and a MinComplexCharCount of, say, 2 in the same pass
            // then overrides it with 2.
            if (configMap.containsKey("Knox.KnoxPasswordPolicy.PwQuality"))
            {
                // Each numeric key uses only its first value after trimming; a non-numeric value
                // makes Integer.parseInt throw NumberFormatException out of apply, leaving that
                // key and every later one unprocessed and Enable not removed.
                int quality = Integer.parseInt(getValues("Knox.KnoxPasswordPolicy.PwQuality", configMap).get(0).trim());
                policy.setPasswordQuality2(quality);
                DebugLogger.logDebug("Knox", "Calling setPasswordQuality with: " + quality);
                removeAndMark("Knox.KnoxPasswordPolicy.PwQuality");
            }

            if (configMap.containsKey("Knox.KnoxPasswordPolicy.MaxCharOccur"))
            {
                int max = Integer.parseInt(getValues("Knox.KnoxPasswordPolicy.MaxCharOccur", configMap).get(0).trim());
                boolean res = policy.setMaximumCharacterOccurrences2(max);
                DebugLogger.logDebug("Knox", "Calling setMaximumCharacterOccurrences with: " + max + " returned " + res);
                removeAndMark("Knox.KnoxPasswordPolicy.MaxCharOccur");
            }

            if (configMap.containsKey("Knox.KnoxPasswordPolicy.MaxCharSequence"))
            {
                int max = Integer.parseInt(getValues("Knox.KnoxPasswordPolicy.MaxCharSequence", configMap).get(0).trim());
                boolean res = policy.setMaximumCharacterSequenceLength2(max);
                DebugLogger.logDebug("Knox", "Calling setMaximumCharacterSequenceLength with: " + max + " returned " + res);
                removeAndMark("Knox.KnoxPasswordPolicy.MaxCharSequence");
            }

            if (configMap.containsKey("Knox.KnoxPasswordPolicy.MaxPwFails"))
            {
                int max = Integer.parseInt(getValues("Knox.KnoxPasswordPolicy.MaxPwFails", configMap).get(0).trim());
                boolean res = policy.setMaximumFailedPasswordsForDeviceDisable2(max);
                DebugLogger.logDebug("Knox", "Calling setMaximumFailedPasswordsForDeviceDisable with: " + max + " returned " + res);
                removeAndMark("Knox.KnoxPasswordPolicy.MaxPwFails");
            }

            if (configMap.containsKey("Knox.KnoxPasswordPolicy.MaxNumSequenceLength"))
            {
                int max = Integer.parseInt(getValues("Knox.KnoxPasswordPolicy.MaxNumSequenceLength", configMap).get(0).trim());
                boolean res = policy.setMaximumNumericSequenceLength2(max);
                DebugLogger.logDebug("Knox", "Calling setMaximumNumericSequenceLength with: " + max + " returned " + res);
                removeAndMark("Knox.KnoxPasswordPolicy.MaxNumSequenceLength");
            }

            if (configMap.containsKey("Knox.KnoxPasswordPolicy.MaxLockTime"))
            {
                int max = Integer.parseInt(getValues("Knox.KnoxPasswordPolicy.MaxLockTime", configMap).get(0).trim());
                boolean res = policy.setMaximumTimeToLock2(max);
                DebugLogger.logDebug("Knox", "Calling setMaximumTimeToLock with: " + max + " returned " + res);
                removeAndMark("Knox.KnoxPasswordPolicy.MaxLockTime");
            }

            if (configMap.containsKey("Knox.KnoxPasswordPolicy.MinComplexCharCount"))
            {
                int min = Integer.parseInt(getValues("Knox.KnoxPasswordPolicy.MinComplexCharCount", configMap).get(0).trim());
                policy.setMinPasswordComplexChars2(min);
                DebugLogger.logDebug("Knox", "Calling setMinPasswordComplexChars with: " + min);
                removeAndMark("Knox.KnoxPasswordPolicy.MinComplexCharCount");
            }

            if (configMap.containsKey("Knox.KnoxPasswordPolicy.MinCharChangeLength"))
            {
                int min = Integer.parseInt(getValues("Knox.KnoxPasswordPolicy.MinCharChangeLength", configMap).get(0).trim());
                boolean res = policy.setMinimumCharacterChangeLength2(min);
                DebugLogger.logDebug("Knox", "Calling setMinimumCharacterChangeLength with: " + min + " returned " + res);
                removeAndMark("Knox.KnoxPasswordPolicy.MinCharChangeLength");
            }

            if (configMap.containsKey("Knox.KnoxPasswordPolicy.PwExpire"))
            {
                int time = Integer.parseInt(getValues("Knox.KnoxPasswordPolicy.PwExpire", configMap).get(0).trim());
                policy.setPasswordExpires2(time);
                DebugLogger.logDebug("Knox", "Calling setPasswordExpires with: " + time);
                removeAndMark("Knox.KnoxPasswordPolicy.PwExpire");
            }

            if (configMap.containsKey("Knox.KnoxPasswordPolicy.PwHistory"))
            {
                int history = Integer.parseInt(getValues("Knox.KnoxPasswordPolicy.PwHistory", configMap).get(0).trim());
                policy.setPasswordHistory2(history);
                DebugLogger.logDebug("Knox", "Calling setPasswordHistory with: " + history);
                removeAndMark("Knox.KnoxPasswordPolicy.PwHistory");
            }

            if (configMap.containsKey("Knox.KnoxPasswordPolicy.MinPwLength"))
            {
                int min = Integer.parseInt(getValues("Knox.KnoxPasswordPolicy.MinPwLength", configMap).get(0).trim());
                policy.setPasswordMinimumLength2(min);
                DebugLogger.logDebug("Knox", "Calling setPasswordMinimumLength with: " + min);
                removeAndMark("Knox.KnoxPasswordPolicy.MinPwLength");
            }

            if (configMap.containsKey("Knox.KnoxPasswordPolicy.PwVis"))
            {
                boolean enable = isTrueValue(getValues("Knox.KnoxPasswordPolicy.PwVis", configMap).get(0).trim());
                boolean res = policy.setPasswordVisibilityEnabled2(enable);
                DebugLogger.logDebug("Knox", "Calling setPasswordVisibilityEnabled with: " + enable + " returned " + res);
                removeAndMark("Knox.KnoxPasswordPolicy.PwVis");
            }

            if (configMap.containsKey("Knox.KnoxPasswordPolicy.BadStrings"))
            {
                ArrayList<String> bad = getValues("Knox.KnoxPasswordPolicy.BadStrings", configMap);
                boolean res = false;
                // A single empty value is turned into null: [""] passes null, which also makes the
                // lookup unverified, while ["1234", "pass"] is passed as the list and uses the
                // verified lookup.
                if (bad.size() == 1 && bad.get(0).equals(""))
                    res = policy.setForbiddenStrings2((ArrayList<String>)null);
                else
                    res = policy.setForbiddenStrings2(bad);

                DebugLogger.logDebug("Knox", "Calling setForbiddenStrings with: " + bad.toString() + " returned " + res);
                removeAndMark("Knox.KnoxPasswordPolicy.BadStrings");
            }

            // ResetPassword also acts on presence alone and runs last among the policy keys, after
            // all the new rules have been set.
            if (configMap.containsKey("Knox.KnoxPasswordPolicy.ResetPassword"))
            {
                boolean res = policy.resetPassword2();
                DebugLogger.logDebug("Knox", "Calling resetPassword returned: " + res);
                removeAndMark("Knox.KnoxPasswordPolicy.ResetPassword");
            }
            //remove the enable key now that the configuration has been applied
            if (configMap.containsKey("Knox.KnoxPasswordPolicy.Enable"))
            {
                removeKey("Knox.KnoxPasswordPolicy.Enable");
            }
            // The result comes from isMarked in the base class, not from the individual library
            // return values, which are only logged.
            return isMarked();
        }
        return false;
	}
	
	@Override
    public void onPrepare() {
        // Only flips the flag; the forbidden-string clear itself happens at the start of the next
        // apply.
        passwordResetPending = true;
    }

	public KnoxPasswordPolicy getPolicy() {
		return policy;
	}
}
