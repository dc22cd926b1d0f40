/*
 * Wraps a platform phone restriction policy object and calls its emergency-call-only getter and
 * setter by reflection, through a shared wrapper created on the first getInstance call. Both
 * public methods go through helpers that find a one-boolean-parameter method by name. The helpers
 * parse the call's result as a boolean and turn any failure into a logged error and false.
 */
package com.Android.Afaria.knoxstandard;

import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.ReflectionHelper;

import java.lang.reflect.Method;

public class PhoneRestrictionPolicy extends ReflectivePolicyBase {
   private static PhoneRestrictionPolicy instance;

   private PhoneRestrictionPolicy(Object policy) {
      super(policy, "getPhoneRestrictionPolicy");
   }

   static PhoneRestrictionPolicy getInstance(Object systemPolicy) {
      if (instance == null) {
         instance = new PhoneRestrictionPolicy(systemPolicy);
      }
      return instance;
   }

   /**
    * Returns true only when the reflective call's result prints as "true" in any case; a null
    * result or a failed call gives false.
    */
   private boolean invokeBooleanSetter(String methodName, boolean arg) {
      boolean result = false;

      Method method = ReflectionHelper.findMethod(policy.getClass(), methodName, new Class[]{boolean.class});

      try {
         result = Boolean.parseBoolean(ReflectionHelper.invokeMethod(policy, method, arg).toString());
      } catch (Exception e) {
         DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
      }

      return result;
   }

   /**
    * Same lookup and parsing as invokeBooleanSetter; the boolean is passed as the looked-up
    * method's single argument.
    */
   private boolean invokeBooleanFlag(String methodName, boolean call) {
      boolean result = false;

      Method method = ReflectionHelper.findMethod(policy.getClass(), methodName, new Class[]{boolean.class});

      try {
         result = Boolean.parseBoolean(ReflectionHelper.invokeMethod(policy, method, call).toString());
      } catch (Exception e) {
         DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
      }

      return result;
   }

   public boolean isEmergencyCallOnly() {
      // The getter is looked up as taking one boolean, and false is passed to it.
      return invokeBooleanFlag("getEmergencyCallOnly", false);
   }

   public boolean setEmergencyCallOnly(boolean emergencyCallOnly) {
      return invokeBooleanSetter("setEmergencyCallOnly", emergencyCallOnly);
   }
}
