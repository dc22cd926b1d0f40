/*
 * Static helpers that move this client's state into and out of a managed work profile and report
 * enrollment and profile-owner status. buildAndroidWorkBundle packs client properties, policies,
 * the identity certificate, schedules and keystore certificates into a PersistableBundle.
 * processAndroidWorkBundle unpacks the same keys, including the nested BooleanSettings and
 * DataSettings layout. onProfileProvisioningComplete feeds it the admin extras of the provisioning
 * intent. Enrollment progress lives in ClientProperties flags: isEnrollmentPending and
 * isProvisioningInProgress read them, and registerActions and registerCompletionActions remove
 * them.
 */
package com.Android.Afaria.androidwork;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.ContainerType;
import com.Android.Afaria.certificates.CertificateKeyStore;
import com.Android.Afaria.certificates.PkcsCertificate;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.exception.AfariaException;
import com.Android.Afaria.policy.PolicyManager;
import com.Android.Afaria.policy.PolicyType;
import com.Android.Afaria.policy.schedule.ScheduleProcessor;
import com.Android.Afaria.policy.schedule.Scheduler;
import com.Android.Afaria.security.AfariaAes.AesStore;
import com.Android.Afaria.security.DeviceAdminController;
import com.Android.Afaria.security.DevicePolicyHelper;
import com.Android.Afaria.tools.DebugLogger;
import com.google.android.apps.work.dpcsupport.ManagedConfigurationsSupport;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import unnamed.PayloadEncoder;
import unnamed.PolicyDatabase;
import unnamed.ScheduleDatabase;
import unnamed.WorkEnvironment;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class AndroidWorkHelper {

    private static final String TAG = "AndroidForWork";

    /**
     * Content provider read by getGoogleServicesId, which takes the second column of the first row
     * it returns.
     */
    private static final Uri GOOGLE_SERVICES_URI = Uri.parse("content://com.google.android.gsf.gservices");


    /** Starts profile provisioning for Android for Work.
     */
    public static void startProfileProvisioning(Context context) {
        DebugLogger.logInfo(TAG, "ProfileProvisioningManager.provisionProfile: Start");
        // The explicit action lets ProfileProvisioningActivity tell a create-profile launch apart
        // from other starts.
        final Intent intent = new Intent(context, ProfileProvisioningActivity.class);
        intent.setAction("com.Android.Afaria.androidwork.ProfileProvisioningActivity.action.CREATE_WORK_PROFILE");
        // NEW_TASK is required because the given Context need not be an Activity. CLEAR_TOP brings
        // back an existing instance of the activity instead of stacking another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /** Called when Android for Work profile provisioning is complete.
     * <p>Writes all the managed profile configurations from intent.
     */
    public static void onProfileProvisioningComplete(Context context, Intent intent) {
        DebugLogger.logInfo(TAG, "ProfileProvisioningManager.onProfileProvisioningComplete: Start");
        // Order matters. The admin extras are imported before the work environment is refreshed
        // and before the enrollment policy is swapped for the user policy, so those later steps
        // run on the imported properties, policies and certificates.
        applyBundleToProfile(intent);
        commitProfileSettings();
        removeDeviceAdmin(context);
        // The Play Store's managed configurations reach the profile's apps through the proxy
        // under this admin.
        new ManagedConfigurationsSupport(context, new ComponentName(context, DeviceAdminController.class)).enableManagedConfigurations();
        ClientProperties.setBoolean("SamsungElmActivated", false);
        PolicyManager.removePolicy(context, PolicyType.AndroidWorkEnrollment);
        PolicyManager.applyPolicy(context, PolicyType.AndroidWorkUser);
        ProfileProvisioningService.enqueueProvisioning(context);
        DebugLogger.logInfo(TAG, "ProfileProvisioningManager.onProfileProvisioningComplete: Done");
    }

    /** Applies the configuration settings from the provisioning intent into the managed profile.
     * @param intent Intent passed to the method.
     */
    private static void applyBundleToProfile(Intent intent) {
        DebugLogger.logInfo(TAG, "ProfileProvisioningManager.applyBundleToProfile: Start");
        try {
            Bundle aw_bundle = intent.getExtras();
            // A null extras Bundle or a failing cast throws here. Everything in this block is
            // caught and only logged, so provisioning completion carries on with nothing imported.
            PersistableBundle persistableBundle = (PersistableBundle) aw_bundle.get(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
            persistableBundle = new PersistableBundle(persistableBundle);
            processAndroidWorkBundle(persistableBundle);
        }
        catch (Exception ex) {
            DebugLogger.logError(TAG, "ProfileProvisioningManager.applyBundleToProfile", ex);
        }
        DebugLogger.logInfo(TAG, "ProfileProvisioningManager.applyBundleToProfile: Done");
    }

    /** Processes the configuration settings from the provisioning intent into the managed profile.
     * @param aw_bundle Bundle passed to the method.
     */
    public static void processAndroidWorkBundle(PersistableBundle aw_bundle) {
        // Each of the five sections is optional and is processed only when its key is present.
        // Client properties come first, so properties set from the bundle are in place before
        // policies, certificates and schedules are stored.
        DebugLogger.logInfo(TAG, "AWH.processAndroidWorkBundle: Start");
        //Process Client Settings

        PersistableBundle persistableBundle = aw_bundle.getPersistableBundle("ClientProperties");
        if (persistableBundle != null) {
            DebugLogger.logInfo(TAG, "AWH: ClientProperties");
            applyClientProperties(persistableBundle);
        }

        persistableBundle = aw_bundle.getPersistableBundle("Policies");
        if (persistableBundle != null) {
            DebugLogger.logInfo(TAG, "AWH: Policies");
            PolicyDatabase pd = new PolicyDatabase();
            pd.savePoliciesFromBundle(persistableBundle);
        }

        //Process Keystore Certificates
        PersistableBundle certBundle = aw_bundle.getPersistableBundle("KeystoreCertificates");
        if (certBundle != null) {
            DebugLogger.logInfo(TAG, "AWH: KeystoreCertificates");
            // A missing KeystoreCertificatesString key passes null to importKeyStore.
            String keyStoreEnc = certBundle.getString("KeystoreCertificatesString");

            CertificateKeyStore.importKeyStore(keyStoreEnc);
        }

        //Process identity Certificate
        persistableBundle = aw_bundle.getPersistableBundle("IdentityCertificate");
        if (persistableBundle != null) {
            DebugLogger.logInfo(TAG, "AWH: IdentityCertificate");
            importIdentityCertificate(persistableBundle);
        }


        //Process schedule bundle.
        persistableBundle = aw_bundle.getPersistableBundle("Schedule");
        if (persistableBundle != null) {
            DebugLogger.logInfo(TAG, "AWH: Processing Work Schedule.");
            // The current schedule policy is removed before the imported schedules are saved, so
            // old and new schedules are not mixed. The scheduler is then restarted under "work",
            // and AndroidWorkRestartSchedule is set; registerActions later clears that flag.
            new ScheduleProcessor().removePolicy();
            new ScheduleDatabase().saveSchedulesFromBundle(persistableBundle);
            Scheduler.initializeScheduler("work");
            ClientProperties.setBoolean("AndroidWorkRestartSchedule", true);
        }
    }

    /** Removes the applied work device admin. */
    public static void removeDeviceAdmin(Context context) {
        ComponentName _admin = new ComponentName(context, DeviceAdminController.class);
        Object _deviceManager = context
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        DevicePolicyHelper dph = new DevicePolicyHelper(_deviceManager);
        dph.setBluetoothContactSharingDisabled2(_admin);

    }

    /** Applies client properties extracted from persistable bundle and applies them to client properties.*/
    private static void applyClientProperties(PersistableBundle bundle)  {
        if (bundle != null) {
            PersistableBundle persistableBundle = bundle.getPersistableBundle("BooleanSettings");
            // Booleans travel as ints, matching buildClientProperties. 1 gives true, and any other
            // Integer (0, 2 or -1) gives false. Values of other types are skipped.
            if (persistableBundle != null) {
                Set<String> keys = persistableBundle.keySet();
                for (String key : keys) {
                    Object obj = persistableBundle.get(key);
                    if (obj != null && obj instanceof Integer) {
                        boolean val = (int) obj == 1;
                        ClientProperties.setBoolean(key, val);
                    }
                }
            }

            persistableBundle = bundle.getPersistableBundle("DataSettings");
            // buildClientProperties places decrypted values here, so they are stored again through
            // setEncryptedString rather than as plain strings.
            if (persistableBundle != null) {
                Set<String> keys = persistableBundle.keySet();
                for (String key : keys) {
                    Object obj = persistableBundle.get(key);
                    if (obj != null && obj instanceof String) {
                        ClientProperties.setEncryptedString(key, String.valueOf(obj));
                    }
                }
            }

            // The top-level pass keeps only String, Integer and Long entries. The nested
            // BooleanSettings and DataSettings bundles are none of these, so they are not written
            // as properties.
            Set<String> keys = bundle.keySet();
            for (String key : keys) {
                Object obj = bundle.get(key);
                if (obj != null) {
                    if (obj instanceof String) {
                        ClientProperties.setString(key, String.valueOf(obj));
                    }
                    else if (obj instanceof Integer) {
                        ClientProperties.setInt(key, (int)obj);
                    }
                    else if (obj instanceof Long) {
                        ClientProperties.setLong(key, (long)obj);

                    }
                }
            }
        }
    }

    /** Returns true if profile provisioning is in progress.
     * @return True if profile provisioning is in progress.
     */
    public static boolean isProvisioningInProgress() {
        // True only after the account is created, before enrollment completes, and while this
        // package is not yet profile owner. isEnrollmentPending is the same test without the
        // profile-owner check.
        return ClientProperties.getBoolean("com.Android.Afaria.androidwork.ACCOUNT_CREATED", false)
                && !ClientProperties.getBoolean("com.Android.Afaria.androidwork.ENROLLMENT_COMPLETE", false)
                && !AndroidWorkHelper.isDeviceAdminForPackage();
    }

    /** Enables the current managed profile. */
    public static void enableManagedProfile(Context context) {
        DebugLogger.logInfo(TAG, "ProfileProvisioningManager.enableManagedProfile: Enabling managed profile.");
        DevicePolicyHelper dph = new DevicePolicyHelper(context.
                getSystemService(Context.DEVICE_POLICY_SERVICE));
        ComponentName admin = new ComponentName(context, DeviceAdminController.class);
        dph.setProfileEnabled(admin);
    }



    /**
     * Refreshes the shared WorkEnvironment instance. It is called only after the bundle import in
     * onProfileProvisioningComplete.
     */
    private static void commitProfileSettings() {
        WorkEnvironment.getInstance().refresh();
    }

    /**
     * Takes the identity certificate and its private key from the Android for Work
     * bundle and saves it to the certificate key store.
     * @param bundle Bundle holding the certificate, private key and expiration date.
     */
    private static void importIdentityCertificate(PersistableBundle bundle) {
        // This is the default message. Success returns before the log call, and every caught type
        // except InvalidKeySpecException overwrites it, so it is logged only for an invalid key
        // spec.
        String logMessage = "Invalid private key.";
        try {
            byte[] sslCert = PayloadEncoder.decode(bundle.getString("Certificate"));
            // The expiry is parsed with the Date(String) constructor;
            // buildIdentityCertificateBundle writes this field with Date.toString().
            Date sslExpiry = new Date(bundle.getString("ExpirationDate"));
            PkcsCertificate ssoCert = new PkcsCertificate(sslCert, null, sslExpiry);

            KeyFactory keyFactory = KeyFactory.getInstance("RSA");

            byte[] keyText = PayloadEncoder.decode(
                        bundle.getString("PrivateKey"));

            // The decoded key bytes are read as a PKCS#8 spec by an RSA KeyFactory, so the result
            // can be cast to RSAPrivateKey below.
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyText);
            PrivateKey privateKey = keyFactory.generatePrivate(keySpec);


            ssoCert.setPrivateKey((RSAPrivateKey) privateKey);


            CertificateKeyStore.saveCertToKeyStore("Identity"
                    , ssoCert);
            // Returning here skips the error log at the end.
            return;
        } catch (AfariaException ex) {
            logMessage = "Failed to parse SSO cert from Android for Work bundle.";
        } catch (IOException ex) {
            logMessage = "Failed to convert encoded string into SSO Cert private key.";
        } catch (NoSuchAlgorithmException ex) {
            logMessage = "RSA algorithm could not be found.";
        } catch (InvalidKeySpecException ignore) {
        }
        DebugLogger.logError(TAG, logMessage);
    }

    /**
     * Returns the enrollment status of Android for Work.
     * @return True if the process has yet to complete.
     */
    public static boolean isEnrollmentPending() {
        return ClientProperties.getBoolean("com.Android.Afaria.androidwork.ACCOUNT_CREATED", false) &&
                !ClientProperties.getBoolean("com.Android.Afaria.androidwork.ENROLLMENT_COMPLETE", false);
    }

    /**
     * Resets all enrollment progress: every step flag, the stored account and token, and the
     * schedule-restart flag are removed. Afterwards isEnrollmentPending and
     * isProvisioningInProgress both read false, because ACCOUNT_CREATED is gone.
     */
    public static void registerActions() {
        ClientProperties.remove("AndroidWorkInflate");
        ClientProperties.remove("com.Android.Afaria.androidwork.ACCOUNT_CREATED");
        ClientProperties.remove("com.Android.Afaria.androidwork.ENVIRONMENT_PREPARED");
        ClientProperties.remove("com.Android.Afaria.androidwork.PREPARE_ENVIRONMENT_STARTED");
        ClientProperties.remove("com.Android.Afaria.androidwork.PROFILE_PROVISIONING_STARTED");
        ClientProperties.remove("com.Android.Afaria.androidwork.TOKEN_GENERATED");
        ClientProperties.remove("com.Android.Afaria.androidwork.WORKING_ENV_ENSURED");
        ClientProperties.remove("com.Android.Afaria.androidwork.ACCOUNT_ADDED");
        ClientProperties.remove("com.Android.Afaria.androidwork.PROFILE_ENABLED");
        ClientProperties.remove("com.Android.Afaria.androidwork.ENROLLMENT_COMPLETE");
        ClientProperties.remove("com.Android.Afaria.androidwork.THE_ADDED_ACCOUNT");
        ClientProperties.remove("com.Android.Afaria.androidwork.THE_TOKEN");
        ClientProperties.remove("AndroidWorkRestartSchedule");

    }

    /**
     * Removes only a subset of the keys that registerActions removes, leaving ACCOUNT_CREATED,
     * ENVIRONMENT_PREPARED, PROFILE_ENABLED and the other step flags in place. If ACCOUNT_CREATED
     * was set, isEnrollmentPending reads true afterwards, because ENROLLMENT_COMPLETE is removed
     * here.
     */
    public static void registerCompletionActions() {
        ClientProperties.remove("com.Android.Afaria.androidwork.TOKEN_GENERATED");
        ClientProperties.remove("com.Android.Afaria.androidwork.WORKING_ENV_ENSURED");
        ClientProperties.remove("com.Android.Afaria.androidwork.ACCOUNT_ADDED");
        ClientProperties.remove("com.Android.Afaria.androidwork.ENROLLMENT_COMPLETE");
        ClientProperties.remove("com.Android.Afaria.androidwork.THE_ADDED_ACCOUNT");
        ClientProperties.remove("com.Android.Afaria.androidwork.THE_TOKEN");
    }

    /** Returns true if the device has a work or Google account.
     * @return True if the device has a work or Google account.
     */
    public static boolean hasWorkAccount() {
        String accountName = getAccountName();
        return accountName != null;
    }

    /**
     * Prefers the first com.google.work account. Only when there is none does it fall back to the
     * first com.google account, and it returns null when neither type exists. hasWorkAccount is
     * therefore true for either account type.
     */
    public static String getAccountName() {
        AccountManager accountManager = AccountManager.
                get(AfariaMain.getAppContext());
        Account[] accounts = accountManager.
                getAccountsByType("com.google.work");
        String accountName = null;
        if (accounts.length > 0) {
            accountName = accounts[0].name;
        }
        if (accountName == null) {
            accounts = accountManager.getAccountsByType("com.google");
            if (accounts.length > 0) {
                accountName = accounts[0].name;
            }
        }
        return accountName;
    }

    /** Retrieves the Google Services ID.
     * @return The Google Services ID.
     */
    public static String getGoogleServicesId() {
        Cursor cursor = null;
        try {
            final String[] projection = {"android_id"};
            // If query returns null, moveToFirst throws NullPointerException, which is logged as a
            // warning below and yields null.
            cursor = AfariaMain.getAppContext().getContentResolver().query(GOOGLE_SERVICES_URI, null, null, projection, null);
            // An empty cursor or fewer than two columns falls through to return null.
            if (cursor.moveToFirst() && cursor.getColumnCount() >= 2) {
                String result = cursor.getString(1);
                // The stored value is read as a decimal long and returned in lowercase hex, so
                // "255" becomes "ff". Non-numeric or null text throws NumberFormatException and
                // yields null.
                result = Long.toHexString(Long.parseLong(result));
                return result;
            }
        } catch (NullPointerException e) {
            DebugLogger.logWarning(TAG, "Attempted to read Google services ID and the value was null.");
        } catch (NumberFormatException e) {
            DebugLogger.logError(TAG, "Failed to retrieve Google services ID. Error: " + e.getMessage());
        } catch (Exception e) {
            DebugLogger.logError(TAG, "Failed to retrieve Google services ID.");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     *
     * @return True if the Afaria is the profile owner of the currently running package.
     */
    public static boolean isDeviceAdminForPackage() {
        // Returns false outside the AndroidForWork container, when the policy manager is
        // unavailable, or when any check throws. Otherwise it returns whether this package is the
        // profile owner.
        boolean isManaged = false;
        ContainerType.Container container;
        container = ContainerType.getContainer();
        Context context = AfariaMain.getAppContext();
        if (container == ContainerType.Container.AndroidForWork) {
            try {
                DevicePolicyHelper dph = new DevicePolicyHelper(context.getSystemService(Context.DEVICE_POLICY_SERVICE));
                if (dph.isManagerAvailable()) {
                    isManaged = dph.isProfileOwnerApp(AfariaMain.getAppContext().getPackageName());
                }
            } catch (Exception ignore) { }
        }
        return isManaged;
    }

    /** The name the core uses for isDeviceAdminForPackage. */
    public static boolean isManaged() {
        return isDeviceAdminForPackage();
    }

    public static PersistableBundle buildAndroidWorkBundle() {
        DebugLogger.logInfo(TAG,"AWH.buildAndroidWorkBundle: Start");
        PersistableBundle persistableBundle = new PersistableBundle();
        // ClientProperties and Policies are always present. IdentityCertificate, Schedule and
        // KeystoreCertificates are added only when their builders return non-null, which is why
        // processAndroidWorkBundle treats each section as optional.
        persistableBundle.putPersistableBundle("ClientProperties",buildClientProperties());
        persistableBundle.putPersistableBundle("Policies",(new PolicyDatabase()).exportPolicies());
        if (buildIdentityCertificateBundle() != null) {
            persistableBundle.putPersistableBundle("IdentityCertificate",buildIdentityCertificateBundle());
        }
        PersistableBundle sb = (new ScheduleDatabase()).exportSchedules();
        if (sb != null) {
            persistableBundle.putPersistableBundle("Schedule",sb);
        }

        PersistableBundle kb = buildKeystoreCertificatesBundle();
        if (kb != null) {
            persistableBundle.putPersistableBundle("KeystoreCertificates",kb);
        }
        return persistableBundle;
    }


    private static PersistableBundle buildClientProperties() {
        Map<String, ?> clientProperties = ClientProperties.getAll2();

        PersistableBundle persistableBundle = new PersistableBundle();
        PersistableBundle dataProperties = new PersistableBundle();
        PersistableBundle booleanProperties = new PersistableBundle();

        Set clientPropertyKeys = clientProperties.keySet();
        for (Object o : clientPropertyKeys) {
            String key = (String) o;
            Boolean saveProperty = true;
            // These keys are never exported. Neither are DatabaseKey or null values, which are
            // excluded just below.
            if (key.equals("gcm_registration_id")
                    || key.equals("appVersion")
                    || key.equals("osVersion")) {
                saveProperty = false;
            }
            Object clientProperty = clientProperties.get(key);
            if (key.equals("DatabaseKey") || clientProperty == null) {
                saveProperty = false;
            }
            if (saveProperty) {
                if (clientProperty instanceof String) {
                    String value = (String) clientProperty;
                    // Encrypted values are decrypted and stored separately
                    if (value.startsWith("!###@1@")) {
                        String decoded = AesStore.getInstance().decrypt(value);
                        dataProperties.putString(key, decoded);
                    }
                    else {
                        persistableBundle.putString(key, value);
                    }
                }
                else if (clientProperty instanceof Integer) {
                    int value = (Integer) clientProperty;
                    persistableBundle.putInt(key, value);
                }
                else if (clientProperty instanceof Boolean) {
                    Boolean value = (Boolean) clientProperty;
                    // Booleans are stored as ints under BooleanSettings: true becomes 1 and false
                    // becomes 0, the form applyClientProperties reads back. Properties of any type
                    // other than String, Integer, Boolean or Long are dropped.
                    int val = (value) ? 1 : 0;
                    booleanProperties.putInt(key, val);
                }
                else if (clientProperty instanceof Long) {
                    Long value = (Long) clientProperty;
                    persistableBundle.putLong(key, value);
                }

            }
        }

        // The nested bundles are added after the loop, so a client property named BooleanSettings
        // or DataSettings would be replaced by them.
        persistableBundle.putPersistableBundle("BooleanSettings", booleanProperties);
        persistableBundle.putPersistableBundle("DataSettings", dataProperties);
        return persistableBundle;
    }

    private static PersistableBundle buildIdentityCertificateBundle() {
        PersistableBundle persistableBundle = null;
        PkcsCertificate ssoCert = (PkcsCertificate) CertificateKeyStore
                .loadCertFromKeyStore("Identity");


        // Returns null when no Identity certificate is stored. Otherwise the bundle has the
        // Certificate, PrivateKey and ExpirationDate keys that importIdentityCertificate reads.
        if (ssoCert != null) {
            persistableBundle = new PersistableBundle();

            String sslCertEncoded = ssoCert.getEncodedBase64();
            persistableBundle.putString("Certificate", sslCertEncoded);

            byte[] privateKeyStream = ssoCert.getPrivateKey().getEncoded();
            // Encoded with PayloadEncoder.encode so that importIdentityCertificate can reverse it
            // with PayloadEncoder.decode.
            String encodedKey = PayloadEncoder.encode(privateKeyStream);
            persistableBundle.putString("PrivateKey", encodedKey);

            String sslExpiry = ssoCert.getDate().toString();
            persistableBundle.putString("ExpirationDate", sslExpiry);
        }
        return persistableBundle;
    }

    private static PersistableBundle buildKeystoreCertificatesBundle() {
        PersistableBundle persistableBundle = null;
        String val = CertificateKeyStore.exportKeyStore();
        // A null or empty export returns null, so buildAndroidWorkBundle omits the
        // KeystoreCertificates key.
        if (val != null && !val.isEmpty()) {
            persistableBundle = new PersistableBundle();
            persistableBundle.putString("KeystoreCertificatesString", val);
        }
        return persistableBundle;
    }
}
