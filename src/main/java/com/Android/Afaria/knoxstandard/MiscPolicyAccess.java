package com.Android.Afaria.knoxstandard;

import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.DisableKeyguardFeaturesMissingException;
import com.Android.Afaria.tools.ReflectionHelper;

import java.io.IOException;
import java.lang.reflect.Method;

/**
 * Wraps the KNOX Standard misc policy, calling it through Java reflection on the
 * policy object.
 */
public class MiscPolicyAccess extends ReflectivePolicyBase
   {
   private MiscPolicyAccess(Object policy)
      {
      super(policy, "getMiscPolicy");
      }

   /**
    * Created on the first call. Later calls return the same instance and ignore their argument.
    */
   private static MiscPolicyAccess instance = null;
   static MiscPolicyAccess getInstance(Object policy)
      {
      if (instance == null)
         {
         instance = new MiscPolicyAccess(policy);
         }
      return instance;
      }

   /**
    * Failures of both caught kinds are logged and the method returns normally. There is no result
    * to check.
    */
   @Deprecated
   public void installCertificateWithType(String arg0, byte[] arg1)
      {
	   //installCertificateWithType
      Method installCertificateWithType = ReflectionHelper.findMethod(policy.getClass(), "installCertificateWithType", new Class[] {String.class, byte[].class});
      try
         {
         ReflectionHelper.invokeMethod(policy, installCertificateWithType, arg0, arg1);
         return;
         }
		   catch (IOException e)
         {
         DebugLogger.logError("Samsung", "SamsungMiscPolicy IOException: " + e.getMessage());
         }
		   catch (DisableKeyguardFeaturesMissingException e)
         {
         DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
         }
      }
   /**
    * The image bytes go through as one argument. Failures are only logged.
    */
   public void setDefaultBackgroundBytes(byte[] arg0)
      {
      //setDefaultBackgroundBytes(byte[])   
      Method setDefaultBackgroundBytes = ReflectionHelper.findMethod(policy.getClass(), "setDefaultBackgroundBytes", new Class[]{byte[].class});
      try
         {
         ReflectionHelper.invokeMethod(policy, setDefaultBackgroundBytes, (Object)arg0);
         return;
         }
		   catch (IOException e)
         {
         DebugLogger.logError("Samsung", "SamsungMiscPolicy IOException: " + e.getMessage());
         }
		   catch (DisableKeyguardFeaturesMissingException e)
         {
         DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
         }
      }
   /**
    * Failures are only logged. The caller cannot tell whether the ringer was set.
    */
   public void setRingerBytes(byte[] arg0, String arg1)
      {
      //setRingerBytes(byte[], String)
      Method setRingerBytes = ReflectionHelper.findMethod(policy.getClass(), "setRingerBytes", new Class[]{byte[].class, String.class});
      try
         {
         ReflectionHelper.invokeMethod(policy, setRingerBytes, arg0, arg1);
         return;
         }
		   catch (IOException e)
			   {
			   DebugLogger.logError("Samsung", "SamsungMiscPolicy IOException: " + e.getMessage());
			   }
		   catch (DisableKeyguardFeaturesMissingException e)
			   {
			   DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
			   }
		      }
   /**
    * Returns the call's result parsed as a boolean, or false after a logged failure. Only
    * IOException and DisableKeyguardFeaturesMissingException are caught; a null result makes
    * toString throw NullPointerException, which reaches the caller.
    */
   @Deprecated
   public boolean setBluetoothState(boolean arg0)
      {
      //setBluetoothState(boolean) 
      Method setBluetoothState = ReflectionHelper.findMethod(policy.getClass(), "setBluetoothState", new Class[] {boolean.class});
      try
         {
         return Boolean.parseBoolean( ReflectionHelper.invokeMethod(policy, setBluetoothState, arg0).toString());
         }
		   catch (IOException e)
         {
         DebugLogger.logError("Samsung", "SamsungMiscPolicy IOException: " + e.getMessage());
         }
		   catch (DisableKeyguardFeaturesMissingException e)
         {
         DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
         }
      return false;
      }
   /**
    * Same result handling as setBluetoothState: false after a logged failure, and a null result is
    * not caught.
    */
   @Deprecated
    public boolean setWiFiState(boolean arg0)
      {
       //setWiFiState(boolean)  
       Method setWiFiState = ReflectionHelper.findMethod(policy.getClass(), "setWiFiState", new Class[] {boolean.class});
       try
          {
          return Boolean.parseBoolean( ReflectionHelper.invokeMethod(policy, setWiFiState, arg0).toString());
          }
		   catch (IOException e)
	          {
	          DebugLogger.logError("Samsung", "SamsungMiscPolicy IOException: " + e.getMessage());
	          }
		   catch (DisableKeyguardFeaturesMissingException e)
	          {
	          DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
	          }
       return false;
       }
   /**
    * Same result handling as setBluetoothState: false after a logged failure, and a null result is
    * not caught.
    */
   @Deprecated
   public boolean setCameraState(boolean arg0)
      {
      //setCameraState(boolean)
      Method setCameraState = ReflectionHelper.findMethod(policy.getClass(), "setCameraState", new Class[] {boolean.class});
      try
         {
         return Boolean.parseBoolean( ReflectionHelper.invokeMethod(policy, setCameraState, arg0).toString());
         }
		   catch (IOException e)
          {
          DebugLogger.logError("Samsung", "SamsungMiscPolicy IOException: " + e.getMessage());
          }
		   catch (DisableKeyguardFeaturesMissingException e)
          {
          DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
          }
      return false;
      }
   /**
    * Same result handling as setBluetoothState: false after a logged failure, and a null result is
    * not caught.
    */
   @Deprecated
   public boolean setMicrophoneState(boolean arg0)
      {
      //setMicrophoneState(boolean) 
      Method setMicrophoneState = ReflectionHelper.findMethod(policy.getClass(), "setMicrophoneState", new Class[] {boolean.class});
      try
         {
         return Boolean.parseBoolean( ReflectionHelper.invokeMethod(policy, setMicrophoneState, arg0).toString());
         }
		   catch (IOException e)
          {
          DebugLogger.logError("Samsung", "SamsungMiscPolicy IOException: " + e.getMessage());
          }
		   catch (DisableKeyguardFeaturesMissingException e)
          {
          DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
          }
      return false;
      }
   /**
    * Any result of the call is discarded. Failures are only logged.
    */
   @Deprecated
   public void setInternalStorageEncryption(boolean arg0)
      {
      //setInternalStorageEncryption(boolean)
      Method setInternalStorageEncryption = ReflectionHelper.findMethod(policy.getClass(), "setInternalStorageEncryption", new Class[] {boolean.class});
      try
         {
         ReflectionHelper.invokeMethod(policy, setInternalStorageEncryption, arg0);
         return;
         }
		   catch (IOException e)
          {
          DebugLogger.logError("Samsung", "SamsungMiscPolicy IOException: " + e.getMessage());
          }
		   catch (DisableKeyguardFeaturesMissingException e)
          {
          DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
          }
      }
   /**
    * Any result of the call is discarded. Failures are only logged.
    */
   @Deprecated
   public void setExternalStorageEncryption(boolean arg0)
      {
      //setExternalStorageEncryption(boolean)
      Method setExternalStorageEncryption = ReflectionHelper.findMethod(policy.getClass(), "setExternalStorageEncryption", new Class[] {boolean.class});
      try
         {
         ReflectionHelper.invokeMethod(policy, setExternalStorageEncryption, arg0);
         return;
         }
		   catch (IOException e)
          {
          DebugLogger.logError("Samsung", "SamsungMiscPolicy IOException: " + e.getMessage());
          }
		   catch (DisableKeyguardFeaturesMissingException e)
          {
          DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
          }
      }
   /**
    * The boolean argument is passed straight through to the platform method. An IOException here
    * is printed as a stack trace instead of going to DebugLogger, and false is returned.
    */
   @Deprecated
   public boolean isMicrophoneEnabled(boolean arg0)
      {
      //isMicrophoneEnabled(boolean)
      Method isMicrophoneEnabled = ReflectionHelper.findMethod(policy.getClass(), "isMicrophoneEnabled", new Class[] {boolean.class});
      try
         {
         return Boolean.parseBoolean( ReflectionHelper.invokeMethod(policy, isMicrophoneEnabled, arg0).toString());
         }
		   catch (IOException e)
          {
          e.printStackTrace();
          }
		   catch (DisableKeyguardFeaturesMissingException e)
          {
          DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
          }
      return false;
      }
   /**
    * The argument is passed straight through. An IOException is printed as a stack trace rather
    * than logged, and false is returned.
    */
   @Deprecated
   public boolean isCameraEnabled(boolean arg0)
      {
      //isCameraEnabled(boolean)
      Method isCameraEnabled = ReflectionHelper.findMethod(policy.getClass(), "isCameraEnabled", new Class[] {boolean.class});
      try
         {
         return Boolean.parseBoolean( ReflectionHelper.invokeMethod(policy, isCameraEnabled, arg0).toString());
         }
		   catch (IOException e)
          {
          e.printStackTrace();
          }
		   catch (DisableKeyguardFeaturesMissingException e)
          {
          DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
          }
      return false;
      }
   }
