/*
 * Handles package add, replace and remove events and MMEP actions queued by the MMEP receivers,
 * one intent at a time on a background thread. Each intent's data is parsed for a package name,
 * and the action picks the steps. When the MMEP package is added, the service asks for admin
 * enabling and records that a reply is pending in a static flag. A later admin-active report, or
 * an MMEP replacement, clears the flag. That path then starts an MMEP session when no upgrade is
 * found and the device admin is active. Policy import and admin enable requests are also handled.
 */
package com.Android.Afaria.mmep;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.AfariaSessionThread;
import com.Android.Afaria.EsdApkProcessor;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.core.xecInfo;
import com.Android.Afaria.samsung.SamsungAccountManager;
import com.Android.Afaria.security.DeviceAdminController;
import com.Android.Afaria.security.DeviceEnableActivity;
import com.Android.Afaria.security.DevicePolicyHelper;
import com.Android.Afaria.tools.DebugLogger;

/**
 * Afaria Samsung MMEP background service.
 * Handles package and MMEP intents forwarded by the MMEP receivers.
 */
public class MMEPReceiverService extends JobIntentService {

   /**
    * Static, so it lasts only while the process lives; set when MMEP is added and cleared when the
    * session path is taken.
    */
   private static boolean adminEnablePending;

   /**
    * Convenience method for enqueuing work in to this service.
    */
   public static void enqueueMmepWork(Context context, Intent work) {
      // JobIntentService needs the same job id on every enqueue for this class; 1025 is that id.
      enqueueWork(context, MMEPReceiverService.class, 1025, work);
   }

   @Override
   protected void onHandleWork(Intent intent) {

      String strAction = intent.getAction();
      String dataString = intent.getDataString();

      String strPackageName = "";

      Context context = getApplicationContext();

      // Subsystems are set up before any step below uses logging, properties or session classes.
      AfariaMain.initSubsystems(context);

      // Takes the text after the first colon; for example "package:com.example.app" gives
      // "com.example.app", while data with no colon leaves the name empty.
      if(dataString  != null) {
         try {
            if (dataString.contains(":")) {
               String[] strPackageData = dataString.split(":");
               if (strPackageData.length >= 2) {
                  if (!TextUtils.isEmpty(strPackageData[1])) {
                     strPackageName = strPackageData[1];
                  }
               }
            }
         } catch (Exception e) {
            DebugLogger.logError("MMEP", "Exception processing package name. Exception: " + e.getLocalizedMessage(), e);
         }
      }

      DebugLogger.logInfo("MMEP", "MMEPReceiverService Action: " + strAction + " Data:" + dataString);

      boolean samsungAdminJustEnabled = false;

      // The add and replace branches are exclusive, but the remove and action checks below still
      // run for every intent.
      if (Intent.ACTION_PACKAGE_ADDED.equals(strAction)) {
         DebugLogger.logInfo("MMEP", "Package added: " + strPackageName);

         if (!TextUtils.isEmpty(strPackageName)) {
            EsdApkProcessor.onPackageChanged(context, strPackageName);
            // After asking for admin enabling, the flag lets a later admin-active report start a
            // session.
            if ("com.Android.SamsungMMEP".equalsIgnoreCase(strPackageName)) {
               MmepManager.enableAdmin2(context);
               adminEnablePending = true;
            }
         }
      }
      ///////////////////////////////////////////////////////////////////////////////////////////////////////////
      // Handle upgrades
      ///////////////////////////////////////////////////////////////////////////////////////////////////////////
      else if (Intent.ACTION_PACKAGE_REPLACED.equals(strAction)) {
         if (!TextUtils.isEmpty(strPackageName)) {
            DebugLogger.logInfo("MMEP", "Package replaced: " + strPackageName);
            // This client itself was replaced.
            if (context.getPackageName().equalsIgnoreCase(strPackageName)) {
               DebugLogger.logInfo("MMEP", "We've been replaced...launching.");

               // reset the platform listing revision
               ClientProperties.init(context);
               // The platform listing revision is reset to "0".
               ClientProperties.setString("platform_listing_rev", Integer.toString(0));

               // bring up the client
               try {
                  // getLaunchIntentForPackage can return null, and addFlags on it then throws; the
                  // catch logs the failure, and no launch takes place.
                  Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(strPackageName);
                  launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  context.startActivity(launchIntent);
               } catch (Exception e) {
                  DebugLogger.logInfo("MMEP", "Exception: " + e.getMessage());
               }
            } else if ("com.Android.SamsungMMEP".equalsIgnoreCase(strPackageName)) {
               DebugLogger.logInfo("MMEP", "MMEP replaced...launching session.");
               EsdApkProcessor.onPackageChanged(context, strPackageName);
               // Unlike an add, a replacement goes straight to the session path below without
               // waiting for an admin-active report.
               samsungAdminJustEnabled = true;
            }
         }
      }

      // If MMEP was removed and the device is not admin compliant, request activation of the admin.
      if (Intent.ACTION_PACKAGE_REMOVED.equals(strAction)) {
         // Runs only on SDK levels above JELLY_BEAN_MR1.
         if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (!TextUtils.isEmpty(strPackageName)) {
               if (SessionController.isDeviceAdminCompliant() == false) {
                  if ("com.Android.SamsungMMEP".equalsIgnoreCase(strPackageName)) {
                     Intent enableIntent = new Intent();
                     enableIntent.setAction(Intent.ACTION_MAIN);
                     enableIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                     enableIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                     enableIntent.setComponent(new ComponentName(this, DeviceEnableActivity.class));
                     startActivity(enableIntent);
                  }
               }
            }
         }
      }

      // equalsIgnoreCase on a null action is false, so without that action only the replacement
      // flag gets in.
      if ("com.Android.SamsungMMEP.REPORT_ADMIN_ACTIVE".equalsIgnoreCase(intent.getAction()) || samsungAdminJustEnabled) {
         boolean adminActiveIntent = intent.getBooleanExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, false);

         DebugLogger.logInfo("MMEP", "MMEP Admin enabled (" + Boolean.toString(adminActiveIntent) + ")");

         // start a session once MMEP reports its admin as active after being added, or after MMEP was replaced
         if ((adminActiveIntent && adminEnablePending) || samsungAdminJustEnabled) {
            // Cleared before the upgrade check, so one add allows one session: a second report
            // with the extra true but no new add is skipped.
            adminEnablePending = false;

            // A session starts only when checkForUpgrade2 returns false.
            if (!MmepManager.checkForUpgrade2(context)) {
               DebugLogger.logInfo("MMEP", "No upgrade.  Starting session.");
               SamsungAccountManager.startIfNeeded(context, samsungAdminJustEnabled);
               EsdApkProcessor.prepareForSession();

               try
               {
                  // Check to ensure that we're ready to start a session
                  Object devicePolicyService = context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                  DevicePolicyHelper devPolicyMgr = new DevicePolicyHelper(devicePolicyService);
                  // Without an available manager and an active admin for DeviceAdminController, no
                  // session starts and the stored MMEPXecInfo stays in place.
                  if ((devPolicyMgr.isManagerAvailable() == true) &&
                      (devPolicyMgr.isAdminActive(new ComponentName(context, DeviceAdminController.class) )) )
                  {
                     ClientProperties.init(context);
                     // If the stored object is not an xecInfo, the cast throws, and the catch
                     // below logs it.
                     xecInfo xecState = (xecInfo) ClientProperties.getEncryptedSerializable("MMEPXecInfo");
                     AfariaSessionThread inProgressSessionThread = new AfariaSessionThread(context,
                        AfariaSessionThread.Reason.MMEP, xecState);
                     inProgressSessionThread.start();

                     // The key is removed only after the thread has started, so each stored state
                     // feeds one session; if anything above throws, the key stays.
                     ClientProperties.removeKey("MMEPXecInfo");
                  }
               }
               catch(Exception e)
               {
                  DebugLogger.logError("MMEP", "MMEPAdminReceiver onReceive: ", e);
               }
            }
         }
      }

      // This check and the one below are separate ifs, tested for every intent whatever the
      // earlier branches did.
      if("com.Android.MMEP.IMPORT_POLICIES".equalsIgnoreCase(intent.getAction())){
         new MmepMigrator().importPolicies2(context);
      }

      if("com.Android.MMEP.ENABLE_ADMIN".equalsIgnoreCase(intent.getAction()))
      {
         // Same admin enable request as on package add, but adminEnablePending is not set here.
         MmepManager.enableAdmin2(context);
      }
   }
}
