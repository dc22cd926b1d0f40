package com.google.android.apps.work.dpcsupport;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback.Error;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.InputStream;

/**
 * Prepares a working environment.
 * <p>
 * A working environment is one where Play Store and Play Services have the required versions,
 * enroller accounts are removed and, if requested, the work account authenticator is enabled.
 */
class EnvironmentPreparer {
    private final Context context;
    private final ComponentName adminComponent;
    private final Handler handler;
    private final DevicePolicyManager devicePolicyManager;
    private final DevicePolicyManagerHelper dpmHelper;
    private final boolean enableAuthenticator;
    private boolean contactsAdapterEnabled;

    private WorkingEnvironmentCallback callback;
    private PlayServicesAndStoreVersionUtils versionUtils;

    private static final String[] REQUIRED_PERMISSIONS = {
            "android.permission.DOWNLOAD_WITHOUT_NOTIFICATION",
            "android.permission.GET_ACCOUNTS",
            "android.permission.MANAGE_ACCOUNTS",
            "com.google.android.providers.gsf.permission.READ_GSERVICES",
    };

    EnvironmentPreparer(Context context, ComponentName adminComponent, Handler handler,
            boolean enableAuthenticator) {
        this.context = context;
        this.adminComponent = adminComponent;
        this.handler = handler;
        this.devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        this.dpmHelper = new DevicePolicyManagerHelper(context);
        this.enableAuthenticator = enableAuthenticator;
        this.versionUtils = new PlayServicesAndStoreVersionUtils(context);
    }

    void start(WorkingEnvironmentCallback callback) {
        this.callback = callback;
        String errorMessage;
        if (hasArcDeviceManagement() || isDeviceProvisioned()) {
            if (dpmHelper.isDeviceOrProfileOwner() || dpmHelper.isDeviceAdmin()) {
                if (!new PreconditionsHelper(context, adminComponent, dpmHelper).checkPreconditions(REQUIRED_PERMISSIONS)) {
                    errorMessage = "Must have expected permissions in manifest for provisioning.";
                } else {
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && dpmHelper.isProfileOwner()) {
                        try {
                            if ((context.getPackageManager().getPackageInfo("com.android.chrome", PackageManager.GET_UNINSTALLED_PACKAGES).applicationInfo.flags & ApplicationInfo.FLAG_INSTALLED) == 0) {
                                Log.i("dpcsupport", "Enabling Chrome");
                                devicePolicyManager.enableSystemApp(adminComponent, "com.android.chrome");
                            }
                            Log.i("dpcsupport", "Prevent uninstall of Chrome");
                            devicePolicyManager.setUninstallBlocked(adminComponent, "com.android.chrome", true);
                        } catch (PackageManager.NameNotFoundException e) {
                            Log.w("dpcsupport", "Chrome not found.", e);
                        }
                    }
                    if (isContactsSyncAdapterPresent()) {
                        contactsAdapterEnabled = true;
                        dpmHelper.enableContactsSyncAdapter(adminComponent);
                    }
                    ensurePlayStoreVersion();
                    return;
                }
            } else {
                errorMessage = "Must be Device Owner, Profile Owner, or Device Admin to use this API.";
            }
        } else {
            errorMessage = "SetupWizard is still running. Please wait for onProfileProvisioningComplete before calling";
        }
        Log.e("dpcsupport", errorMessage);
        reportError(Error.FAILED_PRECONDITION);
    }

    /**
     * Install the Play Store, if it is out of date.
     * <p>
     * If Play Store install is out of date, downloads and installs the latest version of Play Store.
     * <p>
     * If we are not Device Owner or the device runs below API 23, we will call the callback with
     * {@link Error#PLAY_STORE_OUTDATED}.
     */
    private void ensurePlayStoreVersion() {
        Log.i("dpcsupport", "Ensuring Play Store has required version.");
        try {
            if (!versionUtils.isPlayStoreUpToDate()) {
                if (!dpmHelper.isDeviceOwner() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    reportError(Error.PLAY_STORE_OUTDATED);
                    return;
                } else {
                    reportProgress(0.05f);
                    downloadPlayStore();
                    return;
                }
            }
            reportProgress(0.4f);
            Log.i("dpcsupport", "Play Store is already up to date.");
            ensurePlayServicesVersion();
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("dpcsupport", "Play store not found.", e);
            reportError(Error.PLAY_STORE_NOT_FOUND);
        }
    }

    /** Downloads the play store APK and then installs it on the device. */
    private void downloadPlayStore() {
        Log.i("dpcsupport", "Downloading Play Store.");
        new PlayStoreDownloader(context, handler).start(new PlayStoreDownloader.DownloadCompleteListener() {
            @Override
            public void onProgress(float percentage) {
                reportProgress((percentage * 0.2f) + 0.05f);
            }

            @Override
            public void onDownloaded(InputStream is) {
                Log.i("dpcsupport", "Play Store download complete.");
                reportProgress(0.25f);
                installPlayStore(is);
            }

            @Override
            public void onFailure(Error error) {
                reportError(error);
            }
        });
    }

    /** Install the Play Store from an InputStream of the APK. */
    private void installPlayStore(InputStream is) {
        Log.i("dpcsupport", "Installing Play Store.");
        new PlayStoreInstaller(context, adminComponent, handler).start(is, new WorkingEnvironmentCallback() {
            @Override
            public void onSuccess() {
                Log.i("dpcsupport", "Play Store installation complete.");
                reportProgress(0.4f);
                ensurePlayServicesVersion();
            }

            @Override
            public void onError(Error error) {
                reportError(error);
            }
        });
    }

    /**
     * Ensure Play Services has at least the required version.
     * <p>
     * If Play Services does not have the required version, checks in the device and schedules a
     * Play Services update. If we are neither Device Owner nor Profile Owner, we will call the
     * callback with {@link Error#PLAY_SERVICES_OUTDATED}.
     * <p>
     * If Play services is not found, calls the callback with {@link Error#PLAY_SERVICES_NOT_FOUND}.
     */
    private void ensurePlayServicesVersion() {
        Log.i("dpcsupport", "Ensuring Play Services has required version.");
        try {
            if (versionUtils.isPlayServicesUpToDate()) {
                reportProgress(0.7f);
                Log.i("dpcsupport", "Play Services already has required version.");
                removeEnrollerAccounts();
                return;
            }
            int maxVersion = Math.max(10200000,
                    GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
            StringBuilder sb = new StringBuilder(60);
            sb.append("Need to update play services. Requested version: ");
            sb.append(maxVersion);
            Log.i("dpcsupport", sb.toString());
            if (dpmHelper.isDeviceOrProfileOwner()) {
                reportProgress(0.45f);
                updatePlayServices();
                return;
            }
            reportError(Error.PLAY_SERVICES_OUTDATED);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("dpcsupport", "Play services not found.", e);
            reportError(Error.PLAY_SERVICES_NOT_FOUND);
        }
    }

    /**
     * Checks in the device and then schedules a Play Services update.
     */
    private void updatePlayServices() {
        final WorkingEnvironmentCallback updateCallback = new WorkingEnvironmentCallback() {
            @Override
            public void onSuccess() {
                reportProgress(0.7f);
                removeEnrollerAccounts();
            }

            @Override
            public void onProgress(float percentage) {
                reportProgress((percentage * 0.25f) + 0.45f);
            }

            @Override
            public void onError(Error error) {
                reportError(error);
            }
        };
        new CheckinHelper(context, handler).checkIn(new WorkingEnvironmentCallback() {
            @Override
            public void onSuccess() {
                Log.i("dpcsupport", "Updating Play Services.");
                new PlayServicesUpdateScheduler(context, handler).start(updateCallback);
            }

            @Override
            public void onError(Error error) {
                reportError(error);
            }
        });
    }

    /** Removes any enroller accounts from the device. */
    private void removeEnrollerAccounts() {
        if (!dpmHelper.isDeviceOwner()) {
            reportProgress(0.8f);
            enableWorkAccountAuthenticator();
            return;
        }
        Log.i("dpcsupport", "Removing enroller accounts.");
        if (new EnrollerAccountRemover(context).removeEnrollerAccounts()) {
            reportProgress(0.8f);
            enableWorkAccountAuthenticator();
            return;
        }
        reportError(Error.FAILED_TO_REMOVE_ENROLLER_ACCOUNT);
    }

    /** Enables work account authenticator if {@link #enableAuthenticator} is true. */
    private void enableWorkAccountAuthenticator() {
        if (!enableAuthenticator) {
            reportSuccess();
            return;
        }
        Log.i("dpcsupport", "Enabling work account authenticator.");
        Error error = new WorkAccountAuthenticatorEnabler(context, adminComponent, dpmHelper).enable();
        if (error == null) {
            reportProgress(1.0f);
            reportSuccess();
            return;
        }
        reportError(error);
    }

    /**
     * Report error and (if necessary) disable contacts sync adapter.
     */
    private void reportError(Error error) {
        if (contactsAdapterEnabled) {
            dpmHelper.disableContactsSyncAdapter(adminComponent);
        }
        callback.onError(error);
    }

    /**
     * Report success and (if necessary) disable contacts sync adapter.
     */
    private void reportSuccess() {
        if (contactsAdapterEnabled) {
            dpmHelper.disableContactsSyncAdapter(adminComponent);
        }
        callback.onSuccess();
    }

    private void reportProgress(float fraction) {
        callback.onProgress(fraction);
    }

    /**
     * Returns true if we are Device Owner and the contacts sync adapter package is on the device.
     */
    private boolean isContactsSyncAdapterPresent() {
        if (!dpmHelper.isDeviceOwner()) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo("com.google.android.syncadapters.contacts",
                    PackageManager.MATCH_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns true if the device has the ARC device management system feature.
     */
    private boolean hasArcDeviceManagement() {
        return context.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
    }

    /**
     * Returns true if the device has been provisioned.
     */
    private boolean isDeviceProvisioned() {
        return Settings.Global.getInt(context.getContentResolver(), "device_provisioned", 0) == 1;
    }

}
