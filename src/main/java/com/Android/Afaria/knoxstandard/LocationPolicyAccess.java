/*
 * Reads and sets location provider state through Samsung's location policy. Each method finds a
 * method on the inherited policy object by name and parameter types and invokes it with
 * ReflectionHelper. One shared instance is handed out by getInstance. A failure is reported by
 * logging and returning null or false, not by passing on the IOException or
 * DisableKeyguardFeaturesMissingException that the helper can raise.
 */
package com.Android.Afaria.knoxstandard;

import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.DisableKeyguardFeaturesMissingException;
import com.Android.Afaria.tools.ReflectionHelper;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Wraps the KNOX Standard location policy, calling it through Java reflection on the
 * policy object.
 */
public class LocationPolicyAccess extends ReflectivePolicyBase
{
   private LocationPolicyAccess(Object policy)
   {
      super(policy, "getLocationPolicy");
   }

   private static LocationPolicyAccess instance = null;
   /**
    * Creates the single instance on the first call; later calls return it and ignore the policy
    * argument.
    */
   static LocationPolicyAccess getInstance(Object policy)
   {
      if (instance == null)
      {
         instance = new LocationPolicyAccess(policy);
         return instance;
      }
      else
      {
         return instance;
      }
   }

   public List<String> getAllLocationProviders()
   {
      Method getAllLocationProviders = ReflectionHelper.findMethod(policy.getClass(), "getAllLocationProviders", (Class[]) null);
      try
      {
         // Unchecked cast of the reflected result; after either caught exception the method falls
         // through to return null.
         return (List<String>) ReflectionHelper.invokeMethod(policy, getAllLocationProviders);
      }
      catch (IOException e)
      {
         DebugLogger.logError("Samsung", "SamsungLocationPolicy IOException: " + e.getMessage());
      }
      catch (DisableKeyguardFeaturesMissingException e)
      {
         DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
      }
      return null;
   }

   public void setLocationProviderState(String provider, boolean enabled)
   {
      //LocationPolicy
      Method setLocationProviderState = ReflectionHelper.findMethod(policy.getClass(), "setLocationProviderState", new Class[]{String.class, boolean.class});
      try
      {
         // The primitive enabled is autoboxed into the argument list; nothing is returned, so a
         // caller learns of a failure only from the log.
         ReflectionHelper.invokeMethod(policy, setLocationProviderState, provider, enabled);
         return;
      }
      catch (IOException e)
      {
         DebugLogger.logError("Samsung", "SamsungLocationPolicy IOException: " + e.getMessage());
      }
      catch (DisableKeyguardFeaturesMissingException e)
      {
         DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
      }
   }

   public boolean getLocationProviderState(String provider)
   {
      //getLocationProviderState(String) | Policy  
      Method getLocationProviderState = ReflectionHelper.findMethod(policy.getClass(), "getLocationProviderState", new Class[]{String.class});
      boolean result = false;
      try
      {
         Object resultO = ReflectionHelper.invokeMethod(policy, getLocationProviderState, provider);
         // A null reflected result leaves result false; text other than "true", compared without
         // regard to case, also gives false.
         if (resultO != null)
         {
            result = Boolean.parseBoolean(resultO.toString());
         }
         return result;
      }
      catch (IOException e)
      {
         DebugLogger.logError("Samsung", "SamsungLocationPolicy IOException: " + e.getMessage());
      }
      catch (DisableKeyguardFeaturesMissingException e)
      {
         DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
      }
      return result;
   }

}
