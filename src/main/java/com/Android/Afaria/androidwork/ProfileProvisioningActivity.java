/*
 * Starts the platform's managed-profile provisioning when launched with the create-work-profile
 * action and handles what it returns. onCreate checks the action and, only on first creation,
 * calls createManagedProfile, which sends ACTION_PROVISION_MANAGED_PROFILE naming this package and
 * the admin component. onActivityResult accepts only provisionRequestCode: success runs
 * completeInflation, which clears personal-side credentials and stored values, registers work
 * actions, opens the home screen and disables this app for the current user. Cancel only removes
 * the provisioning-started flag, and every result ends in finish.
 */
package com.Android.Afaria.androidwork;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.Android.Afaria.AfariaBaseActivity;
import com.Android.Afaria.AppSetup;
import com.Android.Afaria.applist.AppListManager;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.gcm.GcmRegistration;
import com.Android.Afaria.security.Credentials;
import com.Android.Afaria.security.DeviceAdminController;
import com.Android.Afaria.tools.DebugLogger;

/**
 * This activity provisions the Afaria for Android Work Profile.
 */
@TargetApi(21)
public class ProfileProvisioningActivity extends AfariaBaseActivity {

    /**
     * Shared by startActivityForResult and onActivityResult; a result is handled only when the two
     * match, so changing it must keep both sides using this field.
     */
    private static int provisionRequestCode = 1;

    /**
     * Uses the Android provisioning service to configure Afaria for
     * Android Work.
     */
    private void createManagedProfile () {

        DebugLogger.logInfo("AndroidForWork", "createManagedProfile: Start");

        // Passed as the admin extras bundle, which the platform hands to the admin in the new
        // profile once provisioning finishes.
        PersistableBundle persistableBundle = AndroidWorkHelper.buildAndroidWorkBundle();
        Intent intent = new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE);
        intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_NAME, getPackageName());
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, DeviceAdminController.getAdminComponent());
        intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, persistableBundle);

        // resolveActivity is null when no activity handles provisioning; then nothing is started,
        // no result comes back, and finish is never reached through onActivityResult.
        if (intent.resolveActivity(getPackageManager()) != null)
            startActivityForResult(intent, provisionRequestCode);
        else
            DebugLogger.logDebug("AndroidForWork", "createManagedProfile: Android for work" +
                    " device provisioning can not be completed at this time.");
    }


    /**
     * Completes profile provisioning.
     *
     */
    private void completeInflation() {

        // Ensure all normal side credentials are cleared
        GcmRegistration.unregister(this);
        Credentials.setCredential(this, "");
        AppSetup.initialize();
        AppSetup.clearServerSettings();
        AppSetup.clearPromptAndSeedData();
        AppListManager.cancelRequest();

        // Remove extra data values
        ClientProperties.remove(new String[]{"Data1"});
        ClientProperties.remove(new String[]{"Data2"});
        ClientProperties.remove(new String[]{"Data3"});
        ClientProperties.remove(new String[]{"UpgradeFlags"});
        ClientProperties.remove(new String[]{"UpgradeClientVersion"});

        // Register receivers once the profile is complete
        AndroidWorkHelper.registerActions();
        // Home is started before the app is disabled below, so the user lands on the launcher
        // rather than on this client.
        goToHome();

        // Disable personal side
        DebugLogger.logInfo("AndroidForWork", "completeInflation: Hiding personal side client.");
        // With flags 0 (no DONT_KILL_APP), disabling this package may kill its process, so it
        // comes after every other step.
        getPackageManager().setApplicationEnabledSetting(
                getPackageName(), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);

    }// END completeInflation


    /**
     * Clean up if provisioning did not complete.
     *
     */
    private void handleCancel() {
        // Only the started flag is removed; none of the completeInflation steps ran, so there is
        // nothing else to undo.
        ClientProperties.remove(new String[]{"com.Android.Afaria.androidwork.PROFILE_PROVISIONING_STARTED"});
    }// END handleCancel


    /**
     * Starts the default home screen.
     *
     */
    private void goToHome() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }// END goToHome


    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        DebugLogger.logInfo("AndroidForWork", "onActivityResult: Start");

        // A request code that does not match is only logged as a warning; its result is not acted
        // on.
        if (provisionRequestCode == requestCode) {
            switch(resultCode) {
                case Activity.RESULT_OK:
                    DebugLogger.logInfo("AndroidForWork", "onActivityResult: RESULT_OK");
                    completeInflation();
                    break;

                case Activity.RESULT_CANCELED:
                    DebugLogger.logInfo("AndroidForWork", "onActivityResult: RESULT_CANCELED");
                    handleCancel();
                    break;

                default:
                    DebugLogger.logWarning("AndroidForWork", "onActivityResult: RESULT_UNKNOWN=" + resultCode);
                    break;
            }
        }
        else {
            DebugLogger.logWarning("AndroidForWork", "onActivityResult: Invalid request code. requestCode=" + requestCode);
        }

        // Runs for every request code and result code, so this activity never outlives one
        // provisioning attempt.
        this.finish();
    }// END onActivityResult


    @Override
    protected void onCreate (Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Set by whichever check fails and logged once below; the successful path returns before
        // that.
        String errorMessage = "";
        if (getIntent() != null) {
            final String action = getIntent().getAction();
            if ("com.Android.Afaria.androidwork.ProfileProvisioningActivity.action.CREATE_WORK_PROFILE".equals(action)) {
                // Begin profile creation; on recreation the provisioning screen is already open
                if (savedInstanceState == null)
                    createManagedProfile();
                // Returning here skips the warning log even when savedInstanceState is present and
                // provisioning is not requested again.
                return;
            }
            else
                errorMessage = "ProfileProvisioningActivity: Invalid action.";
        }
        else {
            errorMessage = "ProfileProvisioningActivity: Invalid intent.";
        }

        DebugLogger.logWarning("AndroidForWork", errorMessage);
    }// END onCreate

}// END ProfileProvisioningActivity
