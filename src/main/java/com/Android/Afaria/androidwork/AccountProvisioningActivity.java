package com.Android.Afaria.androidwork;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PatternMatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.Android.Afaria.AfariaBaseActivity;
import com.Android.Afaria.R;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.tools.DebugLogger;

/**
 * This activity will configure the Afaria Android Work client environment if
 * the Play Store and Google Play Services installed on the device meet the
 * required versions.
 * <p>
 * The package ID for the Play store is com.android.vending.<br>
 * <b>The minimum supported version code in Afaria is 80711100</b>
 * </p>
 * <p>
 * The package ID for Google Play services is com.google.android.gms.<br>
 * <b>The minimum supported version in Afaria is 10200000</b> <br>
 * </p>
 * <p>
 * The version checks are performed on the device side. If a check fails:<br>
 * <ul>
 * <li>The user will be prompted to update the Play store and/or Play services.</li>
 * <li>The user will be redirected to the Play store to update.</li>
 * <li>The Play store and Play services must both be up to date
 * before Android for Work can be setup.</li>
 * </ul>
 * <p>
 */
public class AccountProvisioningActivity extends AfariaBaseActivity {

    /**
     * Created in onCreate, which runs before the first onResume, so both redirect methods can call
     * register on it without a null check.
     */
    private EnvironmentUpdateReceiver environmentReceiver;

    /**
     * This inner class is used to create a BroadcastReceiver that is notified
     * when a specific package is replaced. The package is indicated by the
     * data path provided.
     */
    private class EnvironmentUpdateReceiver extends BroadcastReceiver {

        /**
         * Registers the BroadcastReceiver for replacement of the given
         * package.
         */
        private void register(String packageName) {
            // Each redirect calls this, so it runs on every onResume that finds an outdated
            // package, with one literal package name per call. A registration failure is only
            // logged and the update dialog is still shown.
            try {

                IntentFilter iFilter = new IntentFilter();
                iFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
                iFilter.addDataScheme("package");
                iFilter.addDataPath(packageName, PatternMatcher.PATTERN_LITERAL);
                AccountProvisioningActivity.this.registerReceiver(this, iFilter);
            }
            catch (Exception e) {
                DebugLogger.logError("AndroidForWork", "EnvironmentUpdateReceiver.register: Exception: ", e);
            }

        }

        @Override
        public void onReceive (Context context, Intent intent) {

            DebugLogger.logDebug("AndroidForWork", "EnvironmentUpdateReceiver.onReceive: Environment was updated.");

            try {
                // Unregistering first keeps later package-replaced broadcasts from relaunching the
                // activity again. An exception here, such as the receiver already being
                // unregistered, is caught and does not stop the relaunch.
                AccountProvisioningActivity.this.unregisterReceiver(environmentReceiver);
            }
            catch (Exception e) {
                DebugLogger.logInfo("AndroidForWork", "EnvironmentUpdateReceiver.onReceive: Receiver unregistered.");
            }

            // The five-second pause runs before the activity is relaunched. If the sleep is
            // interrupted, the failure is only logged and the relaunch still happens.
            try {
                // Wait 5 seconds before resuming.
                Thread.sleep(5000);
            }
            catch (Exception e) {
                DebugLogger.logWarning("AndroidForWork", "EnvironmentUpdateReceiver: Failed to " +
                        "wait while resuming AccountProvisioningActivity.");
            }

            // Relaunching leads to onResume, which checks both package versions again.
            if (context != null) {
                start(context);
            }
            else {
                DebugLogger.logWarning("AndroidForWork", "Context is null");
            }
        }// END onReceive
    }// END EnvironmentUpdateReceiver


    /**
     * Factory method to launch the AccountProvisioningActivity activity.
     *
     * @param context
     *     The context used to launch the activity.
     */
    public static void start(Context context) {

        // FLAG_ACTIVITY_NEW_TASK is required because the context may not be an Activity, for
        // example the receiver's context in onReceive.
        Intent intent = new Intent(context, AccountProvisioningActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    /**
     * Checks the version of the Play Store package installed on the device.
     *
     * @return boolean
     *      True if the Play store version installed is new enough to
     *      Support work account setup.
     */
    private boolean isPlayStoreVersionSufficient() {

        final String playStoreTag = "AndroidForWork";
        final int playStoreMinVersion = 80711100;

        DebugLogger.logInfo(playStoreTag, "isPlayStoreVersionSufficient: Ensuring Play Store has required version.");
        try {
            PackageManager pm = getPackageManager();
            // A missing package throws NameNotFoundException. The catch below turns that into
            // false, so a missing Play Store is treated the same as an outdated one.
            PackageInfo pi = pm.getPackageInfo("com.android.vending", 0);

            int playStoreVersion = pi.versionCode;
            DebugLogger.logInfo(playStoreTag, "isPlayStoreVersionSufficient: playStoreVersion="
                            + playStoreVersion + " playStoreMinVersion=" + playStoreMinVersion);

            // The comparison is inclusive, so a versionCode of exactly 80711100 passes.
            if (playStoreVersion >= playStoreMinVersion) {
                return true;
            }
            else {
                DebugLogger.logInfo(playStoreTag, "isPlayStoreVersionSufficient: Play store needs to be updated.");
            }
        }
        catch (Exception e) {
            DebugLogger.logError(playStoreTag, "isPlayStoreVersionSufficient: ", e);
        }

        return false;
    }


    /**
     * Checks the version of the Google Play Services package installed on
     * the device.
     *
     * @return boolean
     *      True if the Play Services version installed is new enough to
     *      Support work account setup.
     */
    private boolean isPlayServicesVersionSufficient() {

        final String playServicesTag = "AndroidForWork";
        final int playServicesMinVersion = 10200000;

        DebugLogger.logInfo(playServicesTag, "isPlayServicesVersionSufficient: Ensuring Play Services has required version.");
        try {
            PackageManager pm = getPackageManager();
            // A missing Play Services package lands in the catch and returns false, so it is
            // handled like an outdated one.
            PackageInfo pi = pm.getPackageInfo("com.google.android.gms", 0);

            int playServicesVersion = pi.versionCode;
            DebugLogger.logInfo(playServicesTag, "isPlayServicesVersionSufficient: playServicesVersion="
                    + playServicesVersion + " playServicesMinVersion=" + playServicesMinVersion);

            // The comparison is inclusive, so a versionCode of exactly 10200000 passes.
            if (playServicesVersion >= playServicesMinVersion) {
                return true;
            }
            else {
                DebugLogger.logInfo(playServicesTag, "isPlayServicesVersionSufficient: Play Services needs to be updated.");
            }
        }
        catch (Exception e) {
            DebugLogger.logError(playServicesTag, "isPlayServicesVersionSufficient: ", e);
        }

        return false;
    }


    /**
     * Redirects the user to the Play store so they can update the package.
     */
    @SuppressLint("InflateParams")
    private void redirectToPlayStoreUpdate() {

        // The receiver is registered before the dialog is shown, so an update that finishes while
        // the store is open still relaunches this activity.
        environmentReceiver.register("com.android.vending");

        // Setup OK button text
        String OK = getString(R.string.ID_CAP_OK);

        // Setup alert dialog params
        AlertDialog.Builder warningDialog = new AlertDialog.Builder(this);
        // The dialog cannot be cancelled, so the only way out is OK, which opens the store
        // listing.
        warningDialog.setCancelable(false)
            .setPositiveButton(OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                try {
                    dialog.dismiss();

                    Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.android.vending"));
                    startActivity(storeIntent);
                }
                catch (Exception e) {
                    DebugLogger.logWarning("AndroidForWork", "redirectToPlayStoreUpdate.onClick: Unable to " +
                            "redirect to play store at this time.");
                }
                }// END onClick
            });// END OnClickListener

        // Get inflater and inflate view
        LayoutInflater li = getLayoutInflater ();
        View inflatedView = li.inflate(R.layout.dialog_title, null);

        // The title
        TextView textView = ((TextView)inflatedView.findViewById(R.id.dialog_title));
        textView.setText(R.string.app_name);
        // A measure spec of 0 is UNSPECIFIED, so the measured height is the text's natural height
        // before layout.
        textView.measure(0, 0);
        int titleHeight = textView.getMeasuredHeight();

        // The sub-title
        textView = ((TextView)inflatedView.findViewById(R.id.dialog_sub_title));
        textView.setVisibility(TextView.VISIBLE);
        textView.setText(R.string.android_work_accounts_activity_update_play_store_title);
        textView.measure(0, 0);

        // Add title + sub-title heights to get the views total height and set the icon height accordingly
        int tileHeight = titleHeight + textView.getMeasuredHeight();

        // Get the icon ImageView and set the height and width
        ImageView iconImageView = (ImageView) inflatedView.findViewById(R.id.dialog_icon);
        // The icon is made square, with its side equal to the title height plus the subtitle
        // height. For example, 40 + 30 gives a 70 by 70 icon.
        iconImageView.getLayoutParams().height = tileHeight;
        iconImageView.getLayoutParams().width = tileHeight;

        // Assign the custom inflated view to the dialogs custom title view
        warningDialog.setCustomTitle(inflatedView);

        // Set the message text and create/show the dialog
        warningDialog.setMessage(R.string.android_work_accounts_activity_update_play_store_body);
        warningDialog.create().show();
    }


    /**
     * Redirects the user to the Play store so they can update the
     * Google Play Services package.
     */
    @SuppressLint("InflateParams")
    private void redirectToPlayServicesUpdate() {

        // The receiver is registered before the dialog is shown, so replacing Play Services while
        // the store is open relaunches this activity.
        environmentReceiver.register("com.google.android.gms");

        // Setup OK button text
        String OK = getString(R.string.ID_CAP_OK);

        // Setup alert dialog params
        AlertDialog.Builder warningDialog = new AlertDialog.Builder(this);
        // The dialog cannot be cancelled, so OK is the only way to leave it.
        warningDialog.setCancelable(false).setPositiveButton(OK, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                try {
                    dialog.dismiss();

                    Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms"));
                    startActivity(storeIntent);
                }
                catch (Exception e) {
                    DebugLogger.logWarning("AndroidForWork", "redirectToPlayServicesUpdate.onClick: Unable to " +
                            "redirect to play store at this time.");
                }
            }// END onClick
        });// END OnClickListener

        // Get inflater and inflate view
        LayoutInflater li = getLayoutInflater();
        View inflatedView = li.inflate(R.layout.dialog_title, null);

        // The title
        TextView textView = ((TextView) inflatedView.findViewById(R.id.dialog_title));
        textView.setText(R.string.app_name);
        textView.measure(0, 0);
        int titleHeight = textView.getMeasuredHeight();

        // The sub-title
        textView = ((TextView) inflatedView.findViewById(R.id.dialog_sub_title));
        textView.setVisibility(TextView.VISIBLE);
        textView.setText(R.string.android_work_accounts_activity_update_play_services_title);
        textView.measure(0, 0);

        // Add title + sub-title heights to get the views total height and set the icon height accordingly
        int tileHeight = titleHeight + textView.getMeasuredHeight();

        // Get the icon ImageView and set the height and width
        ImageView iconImageView = (ImageView) inflatedView.findViewById(R.id.dialog_icon);
        iconImageView.getLayoutParams().height = tileHeight;
        iconImageView.getLayoutParams().width = tileHeight;

        // Assign the custom inflated view to the dialogs custom title view
        warningDialog.setCustomTitle(inflatedView);

        // Set the message text and create/show the dialog
        warningDialog.setMessage(R.string.android_work_accounts_activity_update_play_services_body);
        warningDialog.create().show();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The orientation is locked to portrait only below API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            //noinspection SourceLockedOrientationActivity
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Mark the environment preparation as started
        ClientProperties.setBoolean("com.Android.Afaria.androidwork.PREPARE_ENVIRONMENT_STARTED", true);
        DebugLogger.logDebug("AndroidForWork", "AccountProvisioningActivity.onCreate");
        // This must run before onResume, because the redirect methods call register on this field.
        environmentReceiver = new EnvironmentUpdateReceiver();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Paired with the true set in onCreate, so the flag stays true only while this activity
        // instance exists.
        ClientProperties.setBoolean("com.Android.Afaria.androidwork.PREPARE_ENVIRONMENT_STARTED", false);
    }


    @Override
    public void onResume() {
        super.onResume();

        // The Play Store is checked first, and Play Services only once the store is sufficient, so
        // at most one update dialog is shown per resume.
        if (!isPlayStoreVersionSufficient()) {
            redirectToPlayStoreUpdate();
        }
        else if (!isPlayServicesVersionSufficient()) {
            redirectToPlayServicesUpdate();
        }
        else {
            // The flag is set before enqueueing, so later resumes do not enqueue provisioning
            // again while it stays true.
            boolean preparedEnvironment = ClientProperties.getBoolean("com.Android.Afaria.androidwork.ENVIRONMENT_PREPARED", false);
            if (!preparedEnvironment) {
                // Start the profile provisioning service to
                // configure the environment.
                ClientProperties.setBoolean("com.Android.Afaria.androidwork.ENVIRONMENT_PREPARED", true);
                ProfileProvisioningService.enqueueProvisioning(this);
            }

            // The activity finishes only when both packages are sufficient. Otherwise it stays
            // open behind the dialog until a relaunch or resume passes both checks.
            finish();
        }
    }

}// END AccountProvisioningActivity
