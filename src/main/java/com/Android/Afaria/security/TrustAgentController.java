/*
 * Sets or clears the trust-agents bit in a device admin's keyguard disabled-features flags through
 * the injected helper. applyTrustAgentState reads the current flags, changes only that bit, and
 * writes them back only when they differ, returning true only after a successful write. If the
 * write reports missing keyguard permissions, a managed profile only logs the error, while a full
 * device admin queues and processes the admin policy to re-prompt.
 */
package com.Android.Afaria.security;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.policy.PolicyManager;
import com.Android.Afaria.policy.PolicyType;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.DisableKeyguardFeaturesMissingException;

/**
 * Code to manage when and how trust agents are (re-)enabled/disabled.
 *
 */
public class TrustAgentController {

    /**
     * Accessor for platform's device policy calls.
     */
    protected DevicePolicyHelper keyguardHelper = null;

    /**
     * @param keyguardHelper Accessor used to read and write the keyguard disabled features.
     */
    public TrustAgentController(DevicePolicyHelper keyguardHelper) {
        this.keyguardHelper = keyguardHelper;
    }

    public boolean applyTrustAgentState(ComponentName admin, boolean disable, boolean managedProfile ) {
        // Managed profiles need Marshmallow (API 23); otherwise Lollipop (API 21) is the minimum.
        int minimumSdkRequired = managedProfile ? android.os.Build.VERSION_CODES.M : android.os.Build.VERSION_CODES.LOLLIPOP;
        if (android.os.Build.VERSION.SDK_INT >= minimumSdkRequired ) {
            int flags = keyguardHelper.getKeyguardDisabledFeatures(admin);
            // A -1 from the helper means the flags could not be read, so nothing is written and
            // false is returned.
            if (flags != -1) {
                // Other bits are kept: with flags 0 and disable true the result is 16
                // (KEYGUARD_DISABLE_TRUST_AGENTS); with flags 16 and disable false it is 0.
                final int newFlags = disable ? (flags | DevicePolicyManager.KEYGUARD_DISABLE_TRUST_AGENTS) : (flags & ~DevicePolicyManager.KEYGUARD_DISABLE_TRUST_AGENTS);
                // If the bit is already in the requested state, no write happens and the method
                // returns false.
                if (newFlags != flags) {
                    DebugLogger.logInfo("Security", (disable ? "Disabling" : "Re-enabling") + " trust agents." );
                    try {
                        keyguardHelper.setKeyguardDisabledFeatures(admin, newFlags);
                        return true;
                    } catch (DisableKeyguardFeaturesMissingException e) {
                        if(managedProfile) {
                            DebugLogger.logError("Security", e.getMessage());
                        } else {
                            Context context = AfariaMain.getAppContext();
                            // Re-prompt for device admin so the current admin permissions get loaded.
                            DebugLogger.logInfo("Security", "Queuing AfariaAdmin policy to re-prompt for device admin in order to load current admin permissions.");
                            PolicyManager.queuePolicy(context, PolicyType.AfariaAdmin);
                            PolicyManager.processQueuedPolicies(context);
                        }
                    }
                }
            }
        } else {
            DebugLogger.logInfo("Security", "Disabling trust agents is not supported" + (managedProfile ? " in a managed profile" : "") + " in this version, " + android.os.Build.VERSION.RELEASE + ", of Android." );
        }
        return false;
    }

}
