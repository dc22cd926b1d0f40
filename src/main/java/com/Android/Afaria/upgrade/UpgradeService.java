package com.Android.Afaria.upgrade;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.AfariaSessionThread;
import com.Android.Afaria.LG.LGPolicyManager;
import com.Android.Afaria.LG.LgDevicePolicy;
import com.Android.Afaria.androidwork.AndroidWorkHelper;
import com.Android.Afaria.applist.AppListManager;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.mmep.MmepManager;
import com.Android.Afaria.policy.PolicyManager;
import com.Android.Afaria.policy.PolicyType;
import com.Android.Afaria.samsung.AppControlManager;
import com.Android.Afaria.samsung.SamsungPolicyHelper;
import com.Android.Afaria.security.AfariaAes.AesStore;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.SamsungMMEP.SamsungMMEP.MmepSession;

import java.util.ArrayList;

/**
 * The {@code UpgradeService} class is a job intent service that performs
 * upgrade activities when the package is replaced. The service will send an update
 * notification to the server. The broadcast receiver
 * {@code UpgradeBroadcastReceiver} enqueues the upgrade work to this service.
 */
public class UpgradeService extends JobIntentService
{

    /** List of previous client versions loaded from the {@code ClientProperties} */
    private final ArrayList<Integer> clientVersionHistory = new ArrayList<>();

    /** The version number of the client that just upgraded. */
    private int currentVersion = -1;

    /** The version number of the client previous to the upgrade. */
    private int previousVersion = -1;

    /** Flags relating to which previous upgrade code has run in order to aid in preventing rerunning upgrade code. */
    private long upgradeFlags = 0;

    /**
     * Enqueues work for this Intent Service
     * @param  context the calling context
     * @param  work the work intent to be enqueued
     */
    public static void enqueueUpgrade(Context context, Intent work) {
        // Enqueue this job with a unique job ID and the job scheduler will process it in the background.
        enqueueWork(context, UpgradeService.class, 1028, work);
    }

    /**
     * Detects if client is being upgraded from 3.1.
     *
     * @return if the client is being upgraded from 3.1
     */
    private boolean isUpgradeFromCr31()
    {
        // True only across the 7720 boundary: previous 7720 with current 7721 gives true, previous
        // 7721 gives false. A previous version of -1, the first-install value, also counts as at
        // or below 7720.
        DebugLogger.logDebug("Upgrade", "m_CurrentVersion(" + currentVersion
                             + ")  m_PreviousVersion(" + previousVersion + ")");
        return currentVersion > 7720
                && previousVersion <= 7720;
    }

    /**
     * Detects if the client was just upgraded out of version 8940 or earlier
     *
     * @return true if the client was just upgraded out of version 8940 or earlier
     */
    private boolean isUpgradeFromVersion8940()
    {
        // Same boundary test at 8940: previous 8940 with current 9000 gives true, and once
        // UpgradeClientVersion holds a value above 8940 it never fires again. A first install with
        // previous -1 also passes.
        return (currentVersion > 8940 && previousVersion <= 8940);
    }

    /**
     * Performs whatever client specific functionality may be required when the client is
     * upgraded. This is called from onHandleWork on the service's background thread.
     */
    private void performUpgrade() throws PackageManager.NameNotFoundException
    {

        DebugLogger.logVerbose("Upgrade", "Beginning client upgrade.");

        // Load the historical and current client versions from ClientProperties
        currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        // Bits set in upgradeFlags during this run are written back only after the upgrade steps.
        // An exception escaping before that point saves neither the flags nor the new version, so
        // the same steps run again on the next upgrade.
        upgradeFlags = ClientProperties.getLong("UpgradeFlags", 0);
        // -1 when no version was ever stored; see the first-install branch below.
        previousVersion = ClientProperties.getInt("UpgradeClientVersion", -1);
        String upgradeHistory = ClientProperties.getString("ClientVersionHistory", null);
        if (upgradeHistory != null)
        {
            // The string is a comma delineated list of past client versions. Chop off the [ ] and parse the ints.
            String[] versionList = upgradeHistory.substring(1, upgradeHistory.length() - 1).split(", ");
            // For "[7720, 8940]" the loop parses 7720 and 8940. A stored "[]" leaves one empty
            // string, whose parseInt throws NumberFormatException and ends performUpgrade before
            // anything is saved.
            for (String v : versionList)
            {
                clientVersionHistory.add(Integer.parseInt(v));
            }
        }

        // Allow the client to be removed if its encryption is corrupted.
        fixBrokenEncryption();

        // Only logged; the version checks below still run, and with previous -1 both return true
        // for a current version above their boundary.
        if (previousVersion == -1) //first install
        {
            DebugLogger.logVerbose("Upgrade", "Previous client version not present.");
        }

        // The client version is and has been loaded. Output the details of the upgrade to the log.
        DebugLogger.logVerbose("Upgrade", "This device has upgraded though these clients: " + clientVersionHistory.toString());
        DebugLogger.logVerbose("Upgrade", "Previous client version: " + previousVersion + " Current client version: " + currentVersion);

        if (isUpgradeFromCr31())
        {
            DebugLogger.logVerbose("Upgrade", "Upgrade from CR3.1 version of the client.");
            // If the exchangeUserName is not encrypted yet, store it encrypted.
            String exchangeUserName = ClientProperties.getString("exchangeUserName", null);
            // The isEncrypted check keeps a value that is already encrypted from being encrypted
            // again when this block reruns.
            if (exchangeUserName != null && !AesStore.getInstance().isEncrypted(exchangeUserName))
            {
                ClientProperties.setEncryptedString("exchangeUserName", exchangeUserName);
            }
        }
        if (isUpgradeFromVersion8940())
        {
            Context appContext = AfariaMain.getAppContext();
            PackageManager packageManager = appContext.getPackageManager();
            // Throws NameNotFoundException when the package is not installed; that exception
            // leaves performUpgrade and is logged by onHandleWork.
            ApplicationInfo afariaInfo = packageManager.getApplicationInfo("com.Android.Afaria", 0);
            if (afariaInfo != null)
            {
                Intent launchIntent = packageManager.getLaunchIntentForPackage("com.Android.Afaria");
                if (launchIntent != null)
                {
                    // The shortcut is identified by its launch intent and the name "Afaria"; only
                    // launchers that handle UNINSTALL_SHORTCUT act on this broadcast.
                    Intent intent = new Intent();
                    intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
                    intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Afaria");
                    intent.putExtra("duplicate", false);
                    intent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
                    appContext.sendBroadcast(intent);
                }
            }
        }
        // Not gated by version: the device admin is removed on every upgrade where this package
        // holds it.
        if (AndroidWorkHelper.isDeviceAdminForPackage())
        {
            AndroidWorkHelper.removeDeviceAdmin(this);
        }
        // Failures here are logged and swallowed so the version is still saved and the server is
        // still contacted.
        try
        {
            clearAndroidWorkPolicies();
        }
        catch (Exception e)
        {
            DebugLogger.logError("Upgrade", "Error removing the android work configuration.", e);
        }
        // Done with upgrade code. Save the upgrade flags and updated client version, then re-initialize the client properties.
        ClientProperties.setLong("UpgradeFlags", upgradeFlags);
        // Storing the current version makes it the previous version on the next upgrade, which
        // stops the version-boundary steps from repeating.
        ClientProperties.setInt("UpgradeClientVersion", currentVersion);
        ClientProperties.init(AfariaMain.getAppContext());

        // Connect to the server in order to update its version information.
        DebugLogger.logDebug("Upgrade", "Let's update the server.");
        (new AfariaSessionThread(AfariaMain.getAppContext(), AfariaSessionThread.Reason.AutoConnect, 0)).start();
    }

    /**
     * Disables the AndroidWorkConfiguration and AndroidWorkEnrollment policies when they are
     * enabled. If the application context cannot be obtained, the error is logged and nothing is
     * changed.
     */
    private void clearAndroidWorkPolicies(){
        Context context =null;
        try
        {
            context = AfariaMain.getAppContext();
        }
        catch (Exception e)
        {
            DebugLogger.logError("Upgrade", "Error clearing Android For Work policies.", e);
        }

        if (context != null) {
            if (PolicyManager.isPolicyEnabled(context, PolicyType.AndroidWorkConfiguration)) {
                PolicyManager.setPolicyEnabled(context, PolicyType.AndroidWorkConfiguration, false);
            }
            if (PolicyManager.isPolicyEnabled(context, PolicyType.AndroidWorkEnrollment)) {
                PolicyManager.setPolicyEnabled(context, PolicyType.AndroidWorkEnrollment, false);
            }
        }
    }

    /**
     * Determines if the client properties file is broken because of an encryption change and,
     * if so, enables the client to be removed.
     */
    private void fixBrokenEncryption()
    {
        // If upgrade code 4 has not been run yet...
        if ((upgradeFlags & 8) == 0)
        {
            // The bit is set before the KitKat test, so on older devices the check is recorded as
            // done without running. The flag reaches storage only when performUpgrade saves it.
            DebugLogger.logVerbose("Upgrade", "Check if the device is Kit-Kat and encryption is corrupted.");

            // Set the flag appropriately so this code is not rerun
            upgradeFlags |= 8;

            // If the device is Kit-Kat and the ClientGuid reads the same with and without decryption, the encryption is broken.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                // ClientGUID is read once as stored and once through decryption. Equal non-null
                // results mean decryption returned its input unchanged, which is taken as broken
                // encryption; a missing value skips the repair.
                String base64ClientGuid = ClientProperties.getString("ClientGUID", null);
                String decodedClientGuid = ClientProperties.getDecryptedString("ClientGUID", null);

                if (base64ClientGuid != null && decodedClientGuid != null && base64ClientGuid.equals(decodedClientGuid))
                {
                    DebugLogger.logVerbose("Upgrade", "Encryption broken. Enabling the client to be removed.");
                    // Use this client and its device manager to turn off the protection against uninstall
                    Context appContext = AfariaMain.getAppContext();
                    String afariaPackageName = appContext.getPackageName();
                    // LG policies are relaxed first so that installing, uninstalling this package
                    // and removing its device admin are allowed.
                    LGPolicyManager lg = new LGPolicyManager(this);
                    // If a policy is being used to protect the client, disable it.
                    lg.setAllowInstallApp(true);
                    lg.setAllowUninstallApp(true);
                    lg.setAllowUninstall(afariaPackageName, 1);
                    LgDevicePolicy lgDevicePolicy = new LgDevicePolicy(this);
                    lgDevicePolicy.setAllowRemoveDeviceAdmin(true);
                    // If MMEP is installed, also update the Samsung application controls for the client
                    if (MmepManager.isMmepInstalled(this))
                    {
                        // The MMEP session stays connected across the Samsung application control
                        // calls and is disconnected after them.
                        MmepSession samsungMMEP = new MmepSession(this);
                        samsungMMEP.connect();
                        SamsungPolicyHelper samsungPolicyHelper = new SamsungPolicyHelper();
                        if (samsungPolicyHelper.isAesSupported())
                        {
                            samsungPolicyHelper.setFeatureEnabled(true);
                            AppControlManager aesAdmin = samsungPolicyHelper.getAdminWrapper();
                            // Each package is unhidden before its enabled state is set to false,
                            // for both this client and the MMEP package.
                            aesAdmin.unhidePackage(afariaPackageName);
                            aesAdmin.setPackageEnabled(afariaPackageName, false);
                            aesAdmin.unhidePackage("com.Android.SamsungMMEP");
                            aesAdmin.setPackageEnabled("com.Android.SamsungMMEP", false);
                        }
                        samsungMMEP.disconnect();
                    }
                }
            }
        }
    }

    /**
     * Executed for each work intent enqueued to the Upgrade Service
     * @param  work upgrade service intent to be processed
     */
    @Override
    protected void onHandleWork(Intent work)
    {
        Log.d("Upgrade", "UpgradeService onHandleWork hit");

        // Ensure system is initialized.
        AfariaMain.initSubsystems(this.getApplicationContext());

        // Ensure the debug logger is initialized.
        DebugLogger.init(this.getApplicationContext());
        // Every exception from performUpgrade, including parse and package lookup failures, is
        // logged here so the job finishes normally.
        try
        {
            performUpgrade();
        }
        catch (Exception e)
        {
            DebugLogger.logError("Upgrade", "UpgradeBroadcastReceiver.onReceive():", e);
        }
        finally
        {
            // Runs on success and failure alike, so the auth-pending state is always cleared when
            // the job ends.
            AppListManager.setAuthPending(false);
        }
    }
}
