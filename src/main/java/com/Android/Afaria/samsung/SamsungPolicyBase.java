/*
 * Holds the two values every Samsung policy wrapper checks before a call: the MmepSession service
 * and an integer policy id. bind reads the current service from the session and takes the id from
 * the passed object. Subclasses skip their calls while the id is 0 or the service is null.
 */
package com.Android.Afaria.samsung;

import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.DisableKeyguardFeaturesMissingException;
import com.Android.Afaria.tools.ReflectionHelper;
import com.Android.SamsungMMEP.SamsungMMEP.MmepApnService;
import com.Android.SamsungMMEP.SamsungMMEP.MmepSession;

import java.io.IOException;
import java.lang.reflect.Method;

public class SamsungPolicyBase {
    protected MmepApnService service = null;
    protected int policyId = 0;
    /**
     * Set only by the reflective constructor; bind does not touch it.
     */
    protected Object policy = null;

    public SamsungPolicyBase(Object policy) {
                bind(policy);
    }

    /**
     * Looks up a no-argument method named policyType on the manager object and stores its return
     * in policy; bind is not called, so service stays null and policyId stays 0.
     */
    public SamsungPolicyBase(Object enterpriseDeviceManager, String policyType) {
        try {
            // Loading the enterprise manager class first sends a device without it into the
            // ClassNotFoundException branch before any reflection runs.
            ClassLoader cl = ClassLoader.getSystemClassLoader();
            cl.loadClass("android.app.enterprise.EnterpriseDeviceManager");
            Class[] allParams = null;
            Method m = ReflectionHelper.findMethod(
                    enterpriseDeviceManager.getClass(), policyType, allParams);
            try {
                this.policy = ReflectionHelper.invokeMethod(
                        enterpriseDeviceManager, m);
            } catch (IOException e) {
                DebugLogger.logError("Samsung", "SamsungPolicyBase IOException: " + e.getMessage());
                return;
            } catch (DisableKeyguardFeaturesMissingException e) {
                DebugLogger.logError("Samsung",
                            "Caught com.Android.Afaria.tools.DisableKeyguardFeaturesMissingException. Should Never happen.",
                            e);
                }
        } catch (ClassNotFoundException ex) {
            DebugLogger.logError("Samsung",
                    "ClassNotFoundException: " + ex.getMessage());
        } catch (NullPointerException ex) {
            DebugLogger.logError("Samsung",
                    "NullPointerException: " + ex.getMessage());
                    }
        }

    public void bind(Object policy) {
                service = MmepSession.getService();
        // The object must be an Integer: any other type throws ClassCastException, and null throws
        // NullPointerException on unboxing.
        policyId = (Integer) policy;
            }
}
