/*
 * Drives device settings through Samsung's misc policy: wallpaper, ringtone, Bluetooth, Wi-Fi,
 * camera, microphone, storage encryption and certificate installation. Every method follows the
 * same steps. It looks up a method on the inherited policy object by exact name and parameter
 * types, invokes it with ReflectionHelper, and catches the IOException and
 * DisableKeyguardFeaturesMissingException the helper can throw. Boolean methods parse the returned
 * value's text and give false on a caught exception; void methods only log. getInstance hands out
 * one shared instance created on first use.
 */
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

   private static MiscPolicyAccess instance = null;
   /**
    * Later calls return the first instance and ignore the policy argument.
    */
   static MiscPolicyAccess getInstance(Object policy)
      {
      if (instance == null)
         {
         instance = new MiscPolicyAccess(policy);
         }
      return instance;
      }

   @Deprecated
   public void installCertificateWithType(String certificateType, byte[] certificateData)
      {
	   //installCertificateWithType
      Method installCertificateWithType = ReflectionHelper.findMethod(policy.getClass(), "installCertificateWithType", new Class[] {String.class, byte[].class});
      try
         {
         // The type string and certificate bytes are passed in that order; success is not
         // reported, and a caught exception is only logged.
         ReflectionHelper.invokeMethod(policy, installCertificateWithType, certificateType, certificateData);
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
   public void setDefaultBackgroundBytes(byte[] wallpaperBytes)
      {
      //setDefaultBackgroundBytes(byte[])   
      Method setDefaultBackgroundBytes = ReflectionHelper.findMethod(policy.getClass(), "setDefaultBackgroundBytes", new Class[]{byte[].class});
      try
         {
         // The cast keeps the byte array as one element of the argument list passed to the
         // reflected setDefaultBackgroundBytes.
         ReflectionHelper.invokeMethod(policy, setDefaultBackgroundBytes, (Object)wallpaperBytes);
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
   public void setRingerBytes(byte[] ringtoneBytes, String mimeType)
      {
      //setRingerBytes(byte[], String)
      Method setRingerBytes = ReflectionHelper.findMethod(policy.getClass(), "setRingerBytes", new Class[]{byte[].class, String.class});
      try
         {
         // The MIME type follows the bytes, matching the (byte[], String) order used in the
         // lookup.
         ReflectionHelper.invokeMethod(policy, setRingerBytes, ringtoneBytes, mimeType);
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
   @Deprecated
   public boolean setBluetoothState(boolean enabled)
      {
      //setBluetoothState(boolean) 
      Method setBluetoothState = ReflectionHelper.findMethod(policy.getClass(), "setBluetoothState", new Class[] {boolean.class});
      try
         {
         // The result is parsed from its text, so "true" in any case gives true and anything else
         // gives false; a caught exception also gives false, so a refusal and a failure look the
         // same.
         return Boolean.parseBoolean( ReflectionHelper.invokeMethod(policy, setBluetoothState, enabled).toString());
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
   @Deprecated
    public boolean setWiFiState(boolean enabled)
      {
       //setWiFiState(boolean)  
       Method setWiFiState = ReflectionHelper.findMethod(policy.getClass(), "setWiFiState", new Class[] {boolean.class});
       try
          {
          // Parsed the same way as in setBluetoothState, so false means either refused or failed.
          return Boolean.parseBoolean( ReflectionHelper.invokeMethod(policy, setWiFiState, enabled).toString());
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
   @Deprecated
   public boolean setCameraState(boolean enabled)
      {
      //setCameraState(boolean)
      Method setCameraState = ReflectionHelper.findMethod(policy.getClass(), "setCameraState", new Class[] {boolean.class});
      try
         {
         // Same parsing as the other state setters; a caught exception gives false.
         return Boolean.parseBoolean( ReflectionHelper.invokeMethod(policy, setCameraState, enabled).toString());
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
   @Deprecated
   public boolean setMicrophoneState(boolean enabled)
      {
      //setMicrophoneState(boolean) 
      Method setMicrophoneState = ReflectionHelper.findMethod(policy.getClass(), "setMicrophoneState", new Class[] {boolean.class});
      try
         {
         return Boolean.parseBoolean( ReflectionHelper.invokeMethod(policy, setMicrophoneState, enabled).toString());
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
   @Deprecated
   public void setInternalStorageEncryption(boolean enabled)
      {
      //setInternalStorageEncryption(boolean)
      Method setInternalStorageEncryption = ReflectionHelper.findMethod(policy.getClass(), "setInternalStorageEncryption", new Class[] {boolean.class});
      try
         {
         // The reflected call's return value is discarded; only caught exceptions are logged.
         ReflectionHelper.invokeMethod(policy, setInternalStorageEncryption, enabled);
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
   @Deprecated
   public void setExternalStorageEncryption(boolean enabled)
      {
      //setExternalStorageEncryption(boolean)
      Method setExternalStorageEncryption = ReflectionHelper.findMethod(policy.getClass(), "setExternalStorageEncryption", new Class[] {boolean.class});
      try
         {
         // Same flow as setInternalStorageEncryption, applied to external storage.
         ReflectionHelper.invokeMethod(policy, setExternalStorageEncryption, enabled);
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
   @Deprecated
   public boolean isMicrophoneEnabled(boolean showMsg)
      {
      //isMicrophoneEnabled(boolean)
      Method isMicrophoneEnabled = ReflectionHelper.findMethod(policy.getClass(), "isMicrophoneEnabled", new Class[] {boolean.class});
      try
         {
         // showMsg is passed unchanged to the reflected isMicrophoneEnabled(boolean), and the
         // returned text is parsed as in the setters.
         return Boolean.parseBoolean( ReflectionHelper.invokeMethod(policy, isMicrophoneEnabled, showMsg).toString());
         }
		   catch (IOException e)
          {
          // Unlike most methods here, an IOException is printed as a stack trace instead of going
          // to DebugLogger.
          e.printStackTrace();
          }
		   catch (DisableKeyguardFeaturesMissingException e)
          {
          DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
          }
      return false;
      }
   @Deprecated
   public boolean isCameraEnabled(boolean showMsg)
      {
      //isCameraEnabled(boolean)
      Method isCameraEnabled = ReflectionHelper.findMethod(policy.getClass(), "isCameraEnabled", new Class[] {boolean.class});
      try
         {
         // Same flow as isMicrophoneEnabled, including the printed IOException.
         return Boolean.parseBoolean( ReflectionHelper.invokeMethod(policy, isCameraEnabled, showMsg).toString());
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
