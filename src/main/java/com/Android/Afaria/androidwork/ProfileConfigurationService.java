package com.Android.Afaria.androidwork;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.gcm.GcmRegistration;
import com.Android.Afaria.androidwork.pim.ExchangePolicy;
import com.Android.Afaria.policy.PolicyBundle;
import com.Android.Afaria.policy.PolicyManager;
import com.Android.Afaria.policy.PolicyType;
import com.Android.Afaria.policy.schedule.Scheduler;
import com.Android.Afaria.security.DeviceAdminControllerService;
import com.Android.Afaria.tools.DebugLogger;

import unnamed.AndroidForWorkSecurityPolicy;
import unnamed.ChromePolicy;
import unnamed.PolicyDatabase;
import unnamed.RestrictionsPolicy;
import unnamed.WifiPolicy;

/**
 * This service configures an Afaria for Android Work profile from the
 * pending Android Work configuration policy.
 * <p>
 * The tasks this service performs are done in the background and will
 * not block the UI.
 * </p>
 */
public class ProfileConfigurationService extends JobIntentService {

    /**
     * Enqueues the profile configuration work.
     *
     * @param context
     *     This is the application context.
     * @param work
     *     The work intent.
     */
    public static void start(Context context, Intent work) {
        // Every enqueue for this service must use the same job ID, 1031, and no other
        // JobIntentService in the app may reuse it.
        enqueueWork(context, ProfileConfigurationService.class, 1031, work);
    }


    /**
     * Removes all Afaria Android For Work Policies.
     *
     * @param removePolices
     *     True if the work profile should also be wiped, otherwise false.
     */
    private void clearWork(boolean removePolices) {

        // Policy removal and the wipe happen only while this package is device admin. The policy
        // database clear and completePolicy below run either way.
        if (AndroidWorkHelper.isDeviceAdminForPackage()) {
            // Clear WiFi policy
            WifiPolicy.createInstance().removePolicy();
            // Clear restriction policy
            RestrictionsPolicy.create().removePolicy();
            // Clear EAS exchange policy
            ExchangePolicy.newInstance().removePolicy();
            // Clear the security policy (password, trust agent, certificates) in the work profile
            AndroidForWorkSecurityPolicy.create().removePolicy();
            // Clear the Chrome browser in the work profile
            ChromePolicy.createDefault().removePolicy();

            if (removePolices) {
                // Wipe AW Profile
                Intent control = new Intent(this, DeviceAdminControllerService.class);
                control.setAction("DEVICE_ADMIN");
                control.putExtra("function", 4);
                // The numeric function extra is read by DeviceAdminControllerService. This path
                // passes 4, and lockDevice passes 1.
                DeviceAdminControllerService.start(this, control);
            }
        }

        new PolicyDatabase().clearPolicies();

        // Completing the policy lets getNextPolicy return the next pending
        // AndroidWorkConfiguration entry.
        PolicyManager.completePolicy(this, PolicyType.AndroidWorkConfiguration);

    }// END clearWork


    /**
     * Lock work profile.
     */
    private void lockDevice() {

        // Lock AW Profile
        Intent control = new Intent(this, DeviceAdminControllerService.class);
        control.setAction("DEVICE_ADMIN");
        control.putExtra("function", 1);
        DeviceAdminControllerService.start(this, control);

        PolicyManager.completePolicy(this, PolicyType.AndroidWorkConfiguration);

    }// END lockDevice


    /**
     * Applies the stored work policies: each enabled one that is not applied yet is applied, each
     * disabled one is removed.
     */
    private void applyWorkPolicies() {

        WifiPolicy.createInstance().processPolicy(false);
        RestrictionsPolicy.create().processPolicy(false);
        ExchangePolicy.newInstance().processPolicy(false);
        AndroidForWorkSecurityPolicy.create().processPolicy(false);
        ChromePolicy.createDefault().processPolicy(false);

    }// END applyWorkPolicies


    @Override
    protected void onHandleWork (Intent intent) {

        DebugLogger.logInfo("AndroidForWork", "ProfileConfigurationService: Start");

        try {
            // Each run handles at most one pending configuration policy.
            PolicyBundle policyBundle = PolicyManager.getNextPolicy(this, PolicyType.AndroidWorkConfiguration);

            if (policyBundle != null) {
                AndroidWorkCommand command = (AndroidWorkCommand) policyBundle.getValue(AndroidWorkCommand.AW_COMMAND.name());

                switch(command) {
                    case AW_LOCK:
                        // Without device admin, nothing is locked and the policy is not completed,
                        // so it stays pending.
                        if (AndroidWorkHelper.isDeviceAdminForPackage())
                            lockDevice();

                        break;

                    case AW_CLEAR:
                        clearWork(false);

                        break;

                    case AW_WIPE:
                        clearWork(true);

                        break;

                    case AW_CONFIGURE:

                        DebugLogger.logInfo("AndroidForWork", "ProfileConfigurationService: command=AW_CONFIGURE");

                        // Without device admin, AW_CONFIGURE does nothing and its policy is not
                        // completed.
                        if (AndroidWorkHelper.isDeviceAdminForPackage()) {
                            // Reset user account if it was removed
                            if (!AndroidWorkHelper.hasWorkAccount() && !AndroidWorkHelper.isEnrollmentPending()) {
                                DebugLogger.logInfo("AndroidForWork", "ProfileConfigurationService: " +
                                        "Detected removed user. Reseting work user token and getting new user.");

                                AndroidWorkHelper.registerCompletionActions();
                                PolicyManager.requestPolicy(this, PolicyType.AndroidWorkUser);
                            }

                            boolean workProfileEnabled = ClientProperties.getBoolean("com.Android.Afaria.androidwork.PROFILE_ENABLED", false);

                            if (workProfileEnabled) {
                                String accountName = ClientProperties.getDecryptedString("connectionC2dmAccount", "");
                                String accountID = ClientProperties.getDecryptedString("fcmAppId", "");
                                String registrationID = ClientProperties.getString("gcm_registration_id", "");

                                // Registration happens only when an account name exists and no
                                // registration ID is stored yet. An existing ID skips it.
                                if (accountName != null && !accountName.isEmpty() && registrationID.isEmpty()) {
                                    GcmRegistration.register(this, accountName, accountID);
                                }

                                applyWorkPolicies();
                            }

                            // Restart the scheduler for the configuration
                            if (Scheduler.isScheduleRunning())
                                Scheduler.cancelSchedule();


                            // A running schedule is cancelled first, so only the schedule started
                            // here remains.
                            Scheduler.initializeScheduler("AW_CONFIGURE");

                            // The policy is completed before processPolicies runs, so the
                            // configuration policy is not picked up again as pending.
                            PolicyManager.completePolicy(this, PolicyType.AndroidWorkConfiguration);

                            // Begin processing the other policies
                            PolicyManager.processPolicies(this);
                        }

                        break;

                    default:
                        break;
                }
            }
            else {
                DebugLogger.logInfo("AndroidForWork", "ProfileConfigurationService: All work configuration policies have been processed.");
            }
        }
        catch (Exception e) {
            DebugLogger.logError("AndroidForWork", "ProfileConfigurationService: Fatal" +
                    " Exception attempting to configure work policies: ", e);
        }

        DebugLogger.logInfo("AndroidForWork", "ProfileConfigurationService: Done");
    }// END onHandleWork

}// END ProfileConfigurationService
