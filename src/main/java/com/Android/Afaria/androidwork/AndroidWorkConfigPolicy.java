/*
 * Turns a configuration file into a work-profile configure or clear request. The ConfigFileReader
 * superclass supplies featureFlags and valueMap. apply() tests the lowest feature bit. When it is
 * set, five configurators load their settings from the shared valueMap and an AW_CONFIGURE bundle
 * is dispatched. When it is clear, an AW_CLEAR bundle is dispatched, but only if this package is
 * already profile owner.
 */
package com.Android.Afaria.androidwork;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.core.ConfigFileReader;
import com.Android.Afaria.policy.PolicyBundle;
import com.Android.Afaria.policy.PolicyManager;
import com.Android.Afaria.policy.PolicyType;
import com.Android.Afaria.androidwork.pim.ExchangeConfigurator;
import com.Android.Afaria.tools.DebugLogger;

import unnamed.AndroidForWorkConfigFileReader;
import unnamed.ChromePolicyConfigurator;
import unnamed.RestrictionsConfigurator;
import unnamed.WifiPolicyConfigurator;

public class AndroidWorkConfigPolicy extends ConfigFileReader {

    private static final String TAG = "AndroidForWork";

    /**
     * A string providing the file name as it is located in the preloaded asset directory.
     *
     * @param fileName filename with extension
     */
    public AndroidWorkConfigPolicy(String fileName) {
        super(fileName);
    }

    public void apply() {
        if (hasAfwPolicy()) {
            applyConfiguration();
        } else {
            clearConfiguration();
        }
    }

    /**
     * Only bit 0 is tested: featureFlags 0x05 gives true and 0x04 gives false, whatever the higher
     * bits hold.
     */
    public boolean hasAfwPolicy() {
        return (featureFlags & 0x01) == 0x01;
    }

    private void applyConfiguration() {
        DebugLogger.logDebug(TAG, "setAndroidForWorkConfigurations: Start");
        // All five configurators read the same valueMap. If one constructor or loadConfig throws,
        // the remaining ones are skipped, but the exception is only logged.
        try {
            AndroidForWorkConfigFileReader androidWorkConfigurator = new AndroidForWorkConfigFileReader(valueMap);
            ExchangeConfigurator exchangeConfigurator = new ExchangeConfigurator(valueMap);
            ChromePolicyConfigurator chromeConfigurator = new ChromePolicyConfigurator(valueMap);
            RestrictionsConfigurator restrictionsConfigurator = new RestrictionsConfigurator(valueMap);
            WifiPolicyConfigurator wifiPolicyConfigurator = new WifiPolicyConfigurator(valueMap);

            androidWorkConfigurator.loadConfig();
            exchangeConfigurator.loadConfig();
            chromeConfigurator.loadConfig();
            restrictionsConfigurator.loadConfig();
            wifiPolicyConfigurator.loadConfig();
        } catch (Exception ex) {
            DebugLogger.logError(TAG, "Exception: ", ex);
        }
        // Reached even after a configurator failure, so AW_CONFIGURE is dispatched on every call
        // of this method.
        PolicyBundle policyBundle = new PolicyBundle(PolicyType.AndroidWorkConfiguration);
        policyBundle.setValue(AndroidWorkCommand.AW_COMMAND.name(), AndroidWorkCommand.AW_CONFIGURE);
        PolicyManager.dispatchPolicy(AfariaMain.getAppContext(), policyBundle);
        DebugLogger.logDebug(TAG, "setAndroidForWorkConfigurations: Done");
    }

    private void clearConfiguration() {
        // A device where this package is not profile owner gets no AW_CLEAR command, so there is
        // nothing to undo on an unenrolled device.
        if (AndroidWorkHelper.isDeviceAdminForPackage()) {
            PolicyBundle pb = new PolicyBundle(PolicyType.AndroidWorkConfiguration);
            pb.setValue(AndroidWorkCommand.AW_COMMAND.name(), AndroidWorkCommand.AW_CLEAR);
            PolicyManager.dispatchPolicy(AfariaMain.getAppContext(), pb);
        }
    }
}
