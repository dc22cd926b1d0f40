/*
 * Wraps a platform password policy object and calls its methods by reflection, so a failed call
 * becomes a logged error and a default result instead of an exception. The first call to
 * getInstance creates one shared wrapper. Each method looks up the named method with the given
 * parameter types on the wrapped object's runtime class and invokes it. Where a method returns a
 * value, it parses the string form of the call's result as an int or a boolean.
 */
package com.Android.Afaria.knoxstandard;

import android.content.ComponentName;

import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.ReflectionHelper;

import java.lang.reflect.Method;

public class PasswordPolicy extends ReflectivePolicyBase {
   private static PasswordPolicy instance;

   private PasswordPolicy(Object policy) {
      super(policy, "getPasswordPolicy");
   }

   /**
    * Only the first call's systemPolicy is used; later calls return the same wrapper whatever they
    * pass.
    */
   static PasswordPolicy getInstance(Object systemPolicy) {
      if (instance == null) {
         instance = new PasswordPolicy(systemPolicy);
      }
      return instance;
   }

   public int getPasswordChangeTimeout() {
      int result = 0;

      Method method = ReflectionHelper.findMethod(policy.getClass(), "getPasswordChangeTimeout", null);

      try {
         // A null result makes toString throw, and the catch logs it and leaves 0; a result
         // printing as "30" gives 30.
         result = Integer.parseInt(ReflectionHelper.invokeMethod(policy, method).toString());
      } catch (Exception e) {
         DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
      }

      return result;
   }

   public void setMinPasswordComplexChars(ComponentName admin, int minComplexChars) {
      Method method = ReflectionHelper.findMethod(policy.getClass(), "setMinPasswordComplexChars", new Class[]{ComponentName.class, int.class});

      try {
         // The int is boxed for the reflective call, and any failure is only logged, so the caller
         // gets no sign that the setting was not applied.
         ReflectionHelper.invokeMethod(policy, method, admin, minComplexChars);
      } catch (Exception e) {
         DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
      }
   }

   public void reboot(String message) {
      Method method = ReflectionHelper.findMethod(policy.getClass(), "reboot", new Class[]{String.class});

      try {
         ReflectionHelper.invokeMethod(policy, method, message);
      } catch (Exception e) {
         DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
      }
   }

   public boolean setPasswordChangeTimeout(int timeout) {
      boolean result = false;

      Method method = ReflectionHelper.findMethod(policy.getClass(), "setPasswordChangeTimeout", new Class[]{int.class});

      try {
         // parseBoolean is true only for the text "true" in any case, so a null result, a failed
         // call or any other text gives false.
         result = Boolean.parseBoolean(ReflectionHelper.invokeMethod(policy, method, timeout).toString());
      } catch (Exception e) {
         DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
      }

      return result;
   }

   public void setPasswordHistory(ComponentName admin, int passwordHistoryLength) {
      Method method = ReflectionHelper.findMethod(policy.getClass(), "setPasswordHistory", new Class[]{ComponentName.class, int.class});

      try {
         ReflectionHelper.invokeMethod(policy, method, admin, passwordHistoryLength);
      } catch (Exception e) {
         DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
      }
   }

   public boolean enforcePwdChange() {
      boolean result = false;

      Method method = ReflectionHelper.findMethod(policy.getClass(), "enforcePwdChange", null);

      try {
         Object reflectResult = ReflectionHelper.invokeMethod(policy, method);

         // Unlike the other methods, a null result gives false here without logging anything.
         if (reflectResult != null) {
            result = Boolean.parseBoolean(reflectResult.toString());
         }
      } catch (Exception e) {
         DebugLogger.logError("Samsung", "Exception: " + e.getMessage());
      }

      return result;
   }
}
