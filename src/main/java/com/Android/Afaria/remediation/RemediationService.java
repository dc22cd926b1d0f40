/*
 * A JobIntentService that runs the remediation compliance check. onHandleWork accepts only the
 * REMEDIATION_SERVICE action. When the policy has been processed, it keeps the hourly alarm
 * running, runs the admin, password and root checks that ClientProperties enables, and compares
 * the result with the stored Device_Compliant flag and Remediation_Cause. Only a change starts the
 * wipe or recovery steps and an AfariaSessionThread. When the policy is not processed, it cancels
 * the alarm. The static parsePolicy overloads feed a policy file to SeedData.
 */
package com.Android.Afaria.remediation;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.AfariaSessionThread;
import com.Android.Afaria.CommandProcessor;
import com.Android.Afaria.SeedData;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.nitrodesk.NitrodeskConfigurator;
import com.Android.Afaria.nitrodesk.NitrodeskReceiver;
import com.Android.Afaria.samsung.knox.KnoxPolicyBase;
import com.Android.Afaria.security.DeviceAdminController;
import com.Android.Afaria.security.RootDetector;
import com.Android.Afaria.tools.DebugLogger;

import java.io.File;
import java.io.FileReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import unnamed.FileSizeChecker;

public class RemediationService extends JobIntentService {
  private final int jobId = 2;
  private Context context = null;


  public static void enqueueRemediation (Context context) {
    // Sets the action that onHandleWork checks. Any other action is logged as invalid.
    Intent remediationIntent = new Intent(context, RemediationService.class);
    remediationIntent.setAction("com.Android.Afaria.action.REMEDIATION_SERVICE");
    enqueueIntent(context, remediationIntent);
  }


  public static void enqueueIntent (Context context, Intent intent) {
    // JobIntentService expects one job ID for all work enqueued for a class. Every enqueue here
    // uses 1022.
    enqueueWork(context, RemediationService.class, 1022, intent);
  }


  public static boolean parsePolicy(File file) {
    String TAG = "Remediation";
    boolean success = false;

    try {
      // Files of 20480 bytes or more are logged and never opened, and the method returns false.
      if (FileSizeChecker.isLengthBelow(file, 20480L)) {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();
        FileReader reader = new FileReader(file);

        try {
          parser.setInput(reader);

          success = parsePolicy(parser);
        } finally {
          // The reader is closed even when parsing throws. The exception then reaches the outer
          // catch and the result is false.
          reader.close();
        }
      } else {
        DebugLogger.logError(TAG, "RemediationPolicy: File size too large to parse. SEC 227");
      }
    } catch (Exception e) {
      DebugLogger.logError(TAG, "parsePolicy: ", e);
    }

    return success;
  }


  public static boolean parsePolicy(String inputData) {
    String TAG = "Remediation";
    boolean success = false;

    try {
      // The string is used as a file path, not as XML content.
      File file = new File(inputData);
      success = parsePolicy(file);
    } catch (Exception e) {
      DebugLogger.logError(TAG, "parsePolicy: ", e);
    }

    return success;
  }


  public static boolean parsePolicy(XmlPullParser parser) {
    String TAG = "Remediation";
    boolean success = false;

    try {
      // Every overload ends here. Any exception gives false.
      success = SeedData.processRemediationPolicy(parser);
    } catch (Exception e) {
      DebugLogger.logError(TAG, "parsePolicy: ", e);
    }

    return success;
  }


  private boolean initializeContext() {
    // Stored in a field because the checks below use it for initSubsystems, RootDetector and the
    // wipe broadcast.
    context = getApplicationContext();

    return context != null;
  }


  @Override
  protected void onHandleWork (Intent intent) {
    String TAG = "Remediation";

    DebugLogger.logInfo(TAG, "RemediationService: Start");

    // Calling equalsIgnoreCase on the literal means a null action simply fails the test.
    if ((intent != null) && "com.Android.Afaria.action.REMEDIATION_SERVICE".equalsIgnoreCase(intent.getAction())) {
      if (initializeContext()) {
        AfariaMain.initSubsystems(context);

        if (ClientProperties.getBoolean("Remediation_Policy_Processed", false)) {
          DebugLogger.logInfo(TAG, "RemediationService: remediationEnabled=true");
          // Runs on every enabled pass. startRepeating returns early when an alarm exists, so the
          // hourly schedule is not reset.
          RemediationAlarm.startRepeating();
          try {
            // compliant starts true. Each enabled check that fails clears it and appends its key
            // plus a comma. For example, inactive admin and a rooted device give
            // "Disable_Admin_Remediation,Device_Rooted_Remediation,".
            boolean compliant = true;
            String conditionString = "";

            // First, check admin status if so configured
            if (ClientProperties.getBoolean("Disable_Admin_Remediation", false)) {
              DebugLogger.logInfo(TAG, "RemediationService: Checking administrator setting status.");

              DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
              ComponentName cn = new ComponentName(this, DeviceAdminController.class);
              boolean adminActive = dpm.isAdminActive(cn);

              if (!adminActive) {
                compliant = false;
                conditionString += "Disable_Admin_Remediation,";
                DebugLogger.logWarning(TAG, "RemediationService: Invalid status found: Administrator setting disabled.");
              }
            }

            // Now check password status if so configured
            if (ClientProperties.getBoolean("Disable_Pass_Remediation", false)) {
              DebugLogger.logInfo(TAG, "RemediationService: Checking password policy status.");
              DevicePolicyManager dpm = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);
              ComponentName cn = new ComponentName(this, DeviceAdminController.class);
              // Defaults to 0, which never meets the greater-than-2 test.
              int passwordPromptCount = ClientProperties.getInt("Password_Prompt_Count", 0);

              // The password check is only made while the admin is active
              if ((!dpm.isAdminActive(cn) || !dpm.isActivePasswordSufficient()) && (passwordPromptCount > 2)) {
                compliant = false;
                conditionString += "Disable_Pass_Remediation,";
                DebugLogger.logWarning(TAG, "RemediationService: Invalid status found: Password policy disabled or insufficient.");
              }
            }

            // Next, check root status if so configured
            if (ClientProperties.getBoolean("Device_Rooted_Remediation", false)) {
              DebugLogger.logInfo(TAG, "RemediationService: Checking device rooted/compromised status.");
              boolean deviceRooted = RootDetector.isDeviceRooted(context);
              if (deviceRooted) {
                compliant = false;
                conditionString += "Device_Rooted_Remediation,";
                DebugLogger.logWarning(TAG, "RemediationService: Invalid status found: Device compromised.");
              }
            }

            // With these defaults, the first run on a device that passes every check takes no
            // action.
            boolean deviceCompliant = ClientProperties.getBoolean("Device_Compliant", true);
            String remediationCause = ClientProperties.getString("Remediation_Cause", "");

            // If the device compliance state has changed or if still out of compliance but the cause has changed, then take action
            if ((compliant != deviceCompliant) || ((compliant == false) && (conditionString.equalsIgnoreCase(remediationCause) == false))) {
              if (compliant != deviceCompliant) {
                DebugLogger.logInfo(TAG, "RemediationService: Compliance State has changed: " + deviceCompliant + "=>" + compliant);
              } else {
                DebugLogger.logInfo(TAG, "RemediationService: Out of Compliance Cause has changed: " + remediationCause + "=>" + conditionString);
              }

              AfariaSessionThread thread = null;

              if (compliant == false) {
                AfariaSessionThread.Reason reason = AfariaSessionThread.Reason.RemediationIncompliant;
                DebugLogger.logError(TAG, "RemediationService: Remediation Action required!");
                DebugLogger.logError(TAG, "RemediationService: Causes: " + conditionString);
                // The new cause is saved before the wipe steps, so the next pass compares against
                // it.
                ClientProperties.setString("Remediation_Cause", conditionString);

                // Wipe Exchange and NitroDesk data, if so configured
                if (ClientProperties.getBoolean("Wipe_Nitro_Remediation_Action", false)) {
                  // Runs whenever Wipe_Nitro_Remediation_Action is set. Only the receiver
                  // broadcast depends on an account config file being present.
                  CommandProcessor.wipeSamsungEAS();
                  if (NitrodeskConfigurator.hasAccountConfigFile() == true) {
                    Intent nitroDeskIntent = new Intent(context, NitrodeskReceiver.class);
                    nitroDeskIntent.setAction("NITRODESK");
                    nitroDeskIntent.putExtra("function", 11);
                    context.sendBroadcast(nitroDeskIntent);
                    DebugLogger.logInfo(TAG, "RemediationService: Wiping NitroDesk");
                    ClientProperties.setBoolean("Wiped_Nitro_Via_Remediation", true);
                  } else {
                    DebugLogger.logInfo(TAG, "RemediationService: No Nitrodesk configured, no need to Wipe Nitrodesk");
                  }
                }

                if (KnoxPolicyBase.isKnoxAvailable()) {
                  new KnoxPolicyBase().removeOwnContainer();
                }

                thread = new AfariaSessionThread(context, reason, -23);
              } else {
                AfariaSessionThread.Reason reason = AfariaSessionThread.Reason.RemediationCompliant;
                DebugLogger.logError(TAG, "RemediationService: Device has come back into compliance!");
                ClientProperties.setString("Remediation_Cause", "InCompliance");
                // Clears the flag that the wipe branch set during the earlier non-compliant state.
                ClientProperties.setBoolean("Wiped_Nitro_Via_Remediation", false);

                thread = new AfariaSessionThread(context, reason, 0);
              }

              thread.start();
              // Saved only after the thread starts. If anything throws earlier, the stored state
              // is unchanged and the next run sees the same change again.
              ClientProperties.setBoolean("Device_Compliant", compliant);
            }
          } catch (Exception e) {
            // The exception is logged and the run still reaches the Done log.
            DebugLogger.logError(TAG, "RemediationService: ", e);
          }
        } else {
          DebugLogger.logInfo(TAG, "RemediationService: remediationEnabled=false");
          // The alarm stops until a processed policy re-enables it, and the Done log is skipped.
          RemediationAlarm.cancelRepeating();
          return;
        }
      } else {
        DebugLogger.logWarning(TAG, "RemediationService: initialize returned false.");
        // Returns without logging Done.
        return;
      }
    } else {
      DebugLogger.logWarning(TAG, "RemediationService: Invalid intent.");
    }

    DebugLogger.logInfo(TAG, "RemediationService: Done");
  }
}
