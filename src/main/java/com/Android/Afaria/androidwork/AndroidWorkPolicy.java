package com.Android.Afaria.androidwork;

import android.os.Bundle;

import com.Android.Afaria.policy.PolicyBundle;
import com.Android.Afaria.policy.PolicyType;
import com.Android.Afaria.tools.DebugLogger;

import java.util.Set;

/**
 * Base for policies that keep their own applied and enabled state in a PolicyBundle. Subclasses
 * set policyType and supply the apply, remove, save and load logic.
 */
public abstract class AndroidWorkPolicy {

    private static final String TAG = "AndroidForWork";
    /** Indicates whether the policy has been changed since it was loaded.*/
    public boolean changed = false;
    /** Indicates whether the policy has been enabled. */
    public boolean enabled = false;
    /** Indicates whether the policy has been applied. */
    public boolean applied = false;
    /** Indicates the type of policy that will be controlled by this object.
     * This value should be set by the instance.*/
    public PolicyType policyType = PolicyType.Unknown;

    /** Processes the policy on the device.
     */
    public void processPolicy(boolean isBundleReceived) {
        DebugLogger.logDebug(TAG, "processPolicy: Start");
        DebugLogger.logDebug(TAG, "processPolicy: applied=" + applied);
        DebugLogger.logDebug(TAG, "processPolicy: enabled=" + enabled);

        boolean shouldPolicyBeApplied = true;

        // Skipped when the policy is already applied and no new bundle arrived. A received bundle
        // always forces it to be applied or removed again.
        if (applied && !isBundleReceived) {
            shouldPolicyBeApplied = false;
        }
        try {
            DebugLogger.logDebug(TAG, "processPolicy: policyType=" + policyType);
            DebugLogger.logDebug(TAG, "processPolicy: shouldPolicyBeApplied=" + shouldPolicyBeApplied);
            if (shouldPolicyBeApplied) {
                if (!this.enabled) {
                    // A successful removal is saved with PolicySet false.
                    boolean policySuccessfullyRemoved = removePolicy();
                    DebugLogger.logInfo(TAG, "processPolicy: policySuccessfullyRemoved=" + policySuccessfullyRemoved);
                    if (policySuccessfullyRemoved) {
                        this.changed = true;
                        savePolicy(false);
                    }
                } else {
                    boolean policySuccessfullyApplied = applyPolicy();
                    DebugLogger.logInfo(TAG, "processPolicy: policyType=" + policyType + " policySuccessfullyApplied=" + policySuccessfullyApplied);
                    if (policySuccessfullyApplied) {
                        // Must be set before savePolicy, which writes nothing while changed is
                        // false.
                        this.changed = true;
                        savePolicy(true);
                    }
                }
            }
        }
        catch (Exception ex) {
            DebugLogger.logError(TAG, "Exception: ", ex);
        }
        DebugLogger.logDebug(TAG, "processPolicy: Done");
    }

    /** Removes the policy on the device.
     * @return True if the policy was successfully removed.
     * Otherwise, it returns False.
     */
    protected abstract boolean removePolicy();

    /** Applies the policy on the device.
     * @return True if the policy was successfully applied.
     * Otherwise, it returns False.
     */
    protected abstract boolean applyPolicy();

    /** Saves the policy.
     * @param policySet Indicates whether the policy has been applied.
     * Use true to indicate that the policy has been applied.
     * Using false indicates that the policy has been removed.
     * @return True if the policy was successfully saved.
     * Otherwise, it returns False.
     */
    public boolean savePolicy(boolean policySet) {
        DebugLogger.logDebug(TAG, "savePolicy: changed=" + changed);
        // An unchanged policy returns false without writing anything. When the save bundle is
        // null, applied has already been updated but false is still returned.
        if (changed) {
            this.applied = policySet;
            PolicyBundle pb = getPolicyForSave();
            if (pb != null) {
                pb.setBooleanData("PolicySet", this.applied);
                pb.setBooleanData("Enabled", this.enabled);
                return pb.save();
            }
        }
        return false;
    }

    /** Retrieves the policy bundle that will be used for saving.
     * @return The policy bundle from which the policy will be saved.
     */
    protected abstract PolicyBundle getPolicyForSave();

    /** Retrieves the policy bundle that will be used for loading.
     * @return The policy bundle from which the policy will be loaded.
     */
    protected abstract PolicyBundle getPolicyForLoad();

    public void loadPolicy() {
        try {
            PolicyBundle pb = getPolicyForLoad();
            // Stored values default to the current fields. If the load bundle is null, the
            // exception is logged and both fields stay as they were.
            this.applied = pb.getBooleanData("PolicySet", this.applied);
            this.enabled = pb.getBooleanData("Enabled", this.enabled);
        }
        catch (Exception ex) {
            DebugLogger.logError(TAG, "Exception: ", ex);
        }
    }

    /** Indicates whether the policy has been enabled in the device.
     * @return True if the policy has been enabled in the device.
     * Otherwise, it returns False.
     */
    public boolean isPolicyEnabled() {
        // An Unknown type always reports disabled.
        if (this.policyType != PolicyType.Unknown) {
            PolicyBundle pb = new PolicyBundle(this.policyType);
            return pb.isEnabled();
        }
        return false;
    }

    public static void logBundle(String methodName, Bundle bundle) {
        Object value;

        Set<String> bundleKeys = bundle.keySet();
        if (bundleKeys.isEmpty()) {
            DebugLogger.logVerbose(TAG, methodName + " - isEmpty");
        }
        else {
            for (String key : bundleKeys) {
                value = null;
                // Null keys and null values are never logged. The password match ignores case, so
                // a key like "UserPassword" is masked too.
                if (key != null) {
                    // Password values are masked in the log
                    if (key.toLowerCase().contains("password")) {
                       value = "*";
                    }
                    else {
                        value = bundle.get(key);
                    }
                }

                if (value != null) {
                    DebugLogger.logVerbose(TAG, String.format("%s Setting: %s %s (%s)",
                            methodName,
                            key,
                            value.toString(),
                            value.getClass().getName()));
                }
            }
        }
    }
}
