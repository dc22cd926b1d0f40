/*
 * Gets one policy object from a manager object by calling a named no-argument method on it through
 * reflection, after checking that the vendor manager class can be loaded; if either step fails,
 * policy stays null.
 */
package com.Android.Afaria.knoxstandard;

import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.DisableKeyguardFeaturesMissingException;
import com.Android.Afaria.tools.ReflectionHelper;

import java.io.IOException;
import java.lang.reflect.Method;

public class ReflectivePolicyBase
{
  protected Object policy = null;

  public ReflectivePolicyBase(Object emdm, String methodName) {
    try {
      ClassLoader.getSystemClassLoader().loadClass("com.samsung.android.knox.EnterpriseDeviceManager");
      // A null emdm throws at getClass, and that exception is caught below, leaving policy null.
      Method method = ReflectionHelper.findMethod(emdm.getClass(), methodName, (Class[]) null);
      try {
    	  policy = ReflectionHelper.invokeMethod(emdm, method);
      } catch (IOException e) {
        DebugLogger.logError("Samsung", "SamsungPolicyBase IOException: " + e.getMessage());
      } catch (DisableKeyguardFeaturesMissingException e) {
        DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
      }
    } catch (ClassNotFoundException ex) {
      DebugLogger.logError("Samsung", "ClassNotFoundException: " + ex.getMessage());
    } catch (NullPointerException ex) {
      DebugLogger.logError("Samsung", "NullPointerException: " + ex.getMessage());
    }
  }

  /**
   * Both checks only report whether the reflective call produced a non-null object.
   */
  public boolean isPolicyActive() {
    return policy != null;
  }

  public boolean isAvailable() {
    return isPolicyActive();
  }
}
