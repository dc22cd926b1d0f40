/*
 * Reads and sets the roaming options for data, sync and push on the policy object held in the
 * inherited policy field. Each setter looks up a method with one boolean parameter on that
 * object's runtime class by reflection and invokes it. Each getter looks up a no-argument method,
 * invokes it and turns the text of the returned value into a boolean. The only way to get an
 * instance is getInstance, so every caller shares one object and its policy. IOException and
 * DisableKeyguardFeaturesMissingException from the invocation are logged under the tag "Samsung"
 * and swallowed, which leaves a getter at false.
 */
package com.Android.Afaria.knoxstandard;

import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.DisableKeyguardFeaturesMissingException;
import com.Android.Afaria.tools.ReflectionHelper;

import java.io.IOException;
import java.lang.reflect.Method;

public class SamsungRoamingPolicy extends ReflectivePolicyBase
{

    /**
     * The single shared instance, created by the first getInstance call and then reused.
     */
    private static SamsungRoamingPolicy instance;
    
    /**
     * Private, so getInstance is the only way to build one. It hands the manager and the method
     * name "getRoamingPolicy" to the base class, which provides the policy field that every method
     * here uses.
     */
    private SamsungRoamingPolicy(Object enterpriseManager) {
        super(enterpriseManager, "getRoamingPolicy");
    }
    
    /**
     * Creates the instance on the first call only. Later calls return that same object and ignore
     * the manager passed in, so the first caller's manager decides which policy is used.
     */
    static SamsungRoamingPolicy getInstance(Object enterpriseManager) {
        if (SamsungRoamingPolicy.instance == null) {
            SamsungRoamingPolicy.instance = new SamsungRoamingPolicy(enterpriseManager);
        }
        return SamsungRoamingPolicy.instance;
    }
    
    public void setRoamingData(final boolean enable) {
        // The method is looked up on the runtime class of the policy, not on a fixed type, so any
        // class that offers setRoamingData(boolean) is accepted.
        final Class<?> RoamingPolicyClass = this.policy.getClass();
        // Boolean.TYPE names the primitive boolean, matching a method that is declared to take
        // boolean rather than Boolean.
        final Class<?>[] parameterTypes = { Boolean.TYPE };
        final Method setRoamingDataMethod = ReflectionHelper.findMethod(RoamingPolicyClass, "setRoamingData", parameterTypes);
        try {
            // The boolean is boxed into the varargs array. Any value the setter returns is
            // discarded.
            ReflectionHelper.invokeMethod(this.policy, setRoamingDataMethod, enable);
        }
        catch (IOException e) {
            // Logged and not rethrown, so the caller cannot tell a failed set from one that
            // succeeded.
            DebugLogger.logError("Samsung", "SamsungRoamingPolicy IOException: " + e.getMessage());
        }
        catch (DisableKeyguardFeaturesMissingException e2) {
            DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e2.toString());
        }
    }
    
    public boolean isRoamingSyncEnabled() {
        final Class<?> RoamingPolicyClass = this.policy.getClass();
        // A null parameter-type array selects the no-argument form of the method.
        final Method isRoamingSyncEnabledMethod = ReflectionHelper.findMethod(RoamingPolicyClass, "isRoamingSyncEnabled", (Class<?>[])null);
        // Stays false when the invocation throws one of the two caught exceptions.
        boolean result = false;
        try {
            final Object resultObject = ReflectionHelper.invokeMethod(this.policy, isRoamingSyncEnabledMethod, new Object[0]);
            // Boolean.parseBoolean gives true only for the text "true", ignoring case. A returned
            // Boolean.TRUE therefore gives true, and any other value gives false.
            result = Boolean.parseBoolean(resultObject.toString());
        }
        catch (IOException e) {
            DebugLogger.logError("Samsung", "SamsungRoamingPolicy IOException: " + e.getMessage());
        }
        catch (DisableKeyguardFeaturesMissingException e2) {
            DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e2.toString());
        }
        return result;
    }
    
    /**
     * Same lookup and invoke steps as setRoamingData, aimed at setRoamingSync(boolean).
     */
    public void setRoamingSync(final boolean enable) {
        final Class<?> RoamingPolicyClass = this.policy.getClass();
        final Class<?>[] parameterTypes = { Boolean.TYPE };
        final Method setRoamingDataMethod = ReflectionHelper.findMethod(RoamingPolicyClass, "setRoamingSync", parameterTypes);
        try {
            ReflectionHelper.invokeMethod(this.policy, setRoamingDataMethod, enable);
        }
        catch (IOException e) {
            DebugLogger.logError("Samsung", "SamsungRoamingPolicy IOException: " + e.getMessage());
        }
        catch (DisableKeyguardFeaturesMissingException e2) {
            DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e2.toString());
        }
    }
    /**
     * Same steps as isRoamingSyncEnabled, reading isRoamingPushEnabled(). The result is false
     * after a logged failure.
     */
    public boolean isRoamingPushEnabled() {
        final Class<?> RoamingPolicyClass = this.policy.getClass();
        final Method isRoamingPushEnabledMethod = ReflectionHelper.findMethod(RoamingPolicyClass, "isRoamingPushEnabled", (Class<?>[])null);
        boolean result = false;
        try {
            final Object resultObject = ReflectionHelper.invokeMethod(this.policy, isRoamingPushEnabledMethod, new Object[0]);
            result = Boolean.parseBoolean(resultObject.toString());
        }
        catch (IOException e) {
            DebugLogger.logError("Samsung", "SamsungRoamingPolicy IOException: " + e.getMessage());
        }
        catch (DisableKeyguardFeaturesMissingException e2) {
            DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e2.toString());
        }
        return result;
    }
    
    /**
     * Same steps as setRoamingData, aimed at setRoamingPush(boolean). Errors are logged and the
     * method returns normally.
     */
    public void setRoamingPush(final boolean enable) {
        final Class<?> RoamingPolicyClass = this.policy.getClass();
        final Class<?>[] parameterTypes = { Boolean.TYPE };
        final Method setRoamingDataMethod = ReflectionHelper.findMethod(RoamingPolicyClass, "setRoamingPush", parameterTypes);
        try {
            ReflectionHelper.invokeMethod(this.policy, setRoamingDataMethod, enable);
        }
        catch (IOException e) {
            DebugLogger.logError("Samsung", "SamsungRoamingPolicy IOException: " + e.getMessage());
        }
        catch (DisableKeyguardFeaturesMissingException e2) {
            DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e2.toString());
        }
    }
    
    /**
     * Reads isRoamingDataEnabled() the same way as the other getters. It falls back to false when
     * one of the two caught exceptions occurs.
     */
    public boolean isRoamingDataEnabled() {
        final Class<?> RoamingPolicyClass = this.policy.getClass();
        final Method isRoamingDataEnabledMethod = ReflectionHelper.findMethod(RoamingPolicyClass, "isRoamingDataEnabled", (Class<?>[])null);
        boolean result = false;
        try {
            final Object resultObject = ReflectionHelper.invokeMethod(this.policy, isRoamingDataEnabledMethod, new Object[0]);
            result = Boolean.parseBoolean(resultObject.toString());
        }
        catch (IOException e) {
            DebugLogger.logError("Samsung", "SamsungRoamingPolicy IOException: " + e.getMessage());
        }
        catch (DisableKeyguardFeaturesMissingException e2) {
            DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e2.toString());
        }
        return result;
    }
}
