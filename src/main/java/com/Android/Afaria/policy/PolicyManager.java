/*
 * Runs the policy queue. Policies are stored in PolicyManagerDatabase, and onHandleWork, a
 * JobIntentService job, takes the single highest-priority queued policy and starts the activity,
 * service or installer its type needs. All static queue, view and dequeue methods run under one
 * shared lock and open a new database object per call. A policy stays queued until its handler, or
 * onHandleWork itself, removes it. Dequeueing enqueues another run while entries remain and
 * cancels the status notification once the queue is empty, so the queue is worked through one
 * policy per run. Many public methods are other names that forward to these.
 */
package com.Android.Afaria.policy;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.JobIntentService;
import android.util.Base64;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.ContainerType;
import com.Android.Afaria.R;
import com.Android.Afaria.androidwork.ProfileConfigurationService;
import com.Android.Afaria.androidwork.ProfileProvisioningService;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.mmep.MmepManager;
import com.Android.Afaria.nitrodesk.NitrodeskConfigurator;
import com.Android.Afaria.samsung.SamsungELMNotifyDialog;
import com.Android.Afaria.samsung.SamsungPolicy;
import com.Android.Afaria.samsung.SamsungPolicyHelper;
import com.Android.Afaria.samsung.SamsungWifiConfigData;
import com.Android.Afaria.samsung.knox.KnoxLicenseThread;
import com.Android.Afaria.samsung.knox.KnoxPolicyBase;
import com.Android.Afaria.samsung.KnoxLicenseHelper;
import com.Android.Afaria.knoxstandard.KnoxPolicyManager;
import com.Android.Afaria.knoxstandard.SamsungPolicyHandler;
import com.Android.Afaria.security.AfariaAes.AesStore;
import com.Android.Afaria.security.AuthenticationUI;
import com.Android.Afaria.security.DeviceAdminControllerService;
import com.Android.Afaria.security.DeviceEnableActivity;
import com.Android.Afaria.tem.EnrollmentNotificationViewer;
import com.Android.Afaria.tools.ANotifyDialog;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.StatusNotification;
import com.Android.SamsungMMEP.SamsungMMEP.MmepSession;

import java.util.ArrayList;
import java.util.List;

import unnamed.PolicyManagerDatabase;

public class PolicyManager extends JobIntentService {

    /**
     * Guards every PolicyManagerDatabase access in this class. onHandleWork holds it for a whole
     * dispatch and calls dequeue methods that take it again. Java monitors are reentrant, so the
     * same thread does not block itself, while other threads wait until the run ends.
     */
    private static final Object queueLock = new Object();

    public static void dequeueById(Context context, int policyId, PolicyType type) {
        dequeueByIdAndNotify(context, policyId, type, true);
    }

    public static void dequeueBundle(Context context, PolicyBundle policy) {
        // A null policy is ignored. Otherwise the entry is removed by the bundle's id and type,
        // and the next run starts if more remain.
        if (policy != null) {
            dequeueByIdAndNotify(context, policy.getId(), policy.getType(), true);
        }
    }

    public static boolean hasPolicyById(Context context, int policyId, PolicyType type) {
        // Loads the whole policy only to test whether it exists.
        synchronized (queueLock) {
            PolicyManagerDatabase pmdb = new PolicyManagerDatabase();
            PolicyBundle policy = pmdb.getPolicy3(policyId, type);
            return policy != null;
        }
    }

    public static boolean hasPolicyType(Context context, PolicyType type) {
        // Matches any queued policy of the type, whatever its id.
        synchronized (queueLock) {
            PolicyManagerDatabase pmdb = new PolicyManagerDatabase();
            PolicyBundle policy = pmdb.getPolicyByType(type);
            return policy != null;
        }
    }

    public static PolicyBundle getPolicy(Context context, PolicyType type) {
        // Id 0 is the id PolicyBundle(PolicyType) assigns, so this finds policies that were queued
        // by type alone.
        return viewPolicy(context, 0, type);
    }

    public static int countPolicies(Context context, PolicyType type) {
        synchronized (queueLock) {
            PolicyManagerDatabase pmdb = new PolicyManagerDatabase();
            return pmdb.countPolicies(type);
        }
    }

    public static void queuePolicy(Context context, PolicyBundle policy) {
        // A null policy is ignored without logging, and a database exception propagates to the
        // caller, unlike queuePolicyType.
        if (policy != null) {
            synchronized (queueLock) {
                DebugLogger.logVerbose("Core", "queuePolicy(): " + policy.getType().name());
                PolicyManagerDatabase pmdb = new PolicyManagerDatabase();
                pmdb.queuePolicy2(policy);
            }
        }
    }

    public static void queuePolicyType(Context context, PolicyType type) {
        // Queues an empty bundle with id 0 for the type. A null type is ignored, and any exception
        // from the database is logged and swallowed, so callers get no sign of failure.
        try {
            if (type != null) {
                synchronized (queueLock) {
                    DebugLogger.logVerbose("Core", "queuePolicy(): " + type.name());
                    PolicyManagerDatabase pmdb = new PolicyManagerDatabase();
                    pmdb.queuePolicy2(new PolicyBundle(type));
                }
            }
        } catch (Exception e) {
            DebugLogger.logError("Core", "We tried to queue a policy but failed.  Exception: " + e.toString(), e);
        }
    }

    public static void dequeueTypeAndNotify(Context context, PolicyType type) {
        dequeueType(context, type, true);
    }

    public static void clearQueue(Context context) {
        synchronized (queueLock) {
            DebugLogger.logVerbose("Core", "clearQueue()");
            PolicyManagerDatabase pmdb = new PolicyManagerDatabase();
            pmdb.clearQueue();
            // Done while still holding the lock, because the queue is now empty.
            cancelNotification(context);
        }
    }

    public static PolicyBundle viewPolicy(Context context, int policyId, PolicyType type) {
        // A null type returns null without opening the database. Otherwise the result is whatever
        // the database gives for this id and type, which is null when there is none.
        if (type != null) {
            synchronized (queueLock) {
                DebugLogger.logVerbose("Core", "viewPolicy(): " + type.name());
                PolicyManagerDatabase pmdb = new PolicyManagerDatabase();
                return pmdb.getPolicy3(policyId, type);
            }
        }
        return null;
    }

    /**
     * Starts the policy manager.
     *
     * @param context
     * @param onBoot true to only process password and Android for Work user policies, otherwise false
     */
    public static void startPolicyManager(Context context, boolean onBoot) {
        DebugLogger.logVerbose("Core", "Starting Policy Manager!");
        Intent intent = new Intent(context, PolicyManager.class);
        intent.setAction("com.Android.Afaria.policy.PolicyManager.START");
        // onHandleWork reads this extra back; it does not read the action string.
        intent.putExtra("onBoot", onBoot);
        enqueueIntent(context, intent);
    }


    static void enqueueIntent(Context context, Intent intent) {
        // JobIntentService requires the same job id for all work enqueued to one service class, so
        // every path here must use 1029. This method is package-private so that
        // PolicyManagerBroadcastReceiver can reach it.
        enqueueWork(context, PolicyManager.class, 1029, intent);
    }

    public static void startManager(Context context) {
        startPolicyManager(context, false);
    }

    public static void dequeueByIdAndNotify(Context context, int policyId, PolicyType type, boolean notifyNext) {
        synchronized (queueLock) {
            DebugLogger.logVerbose("Core", "dequeuePolicy(): " + policyId + "-" + type.name());
            PolicyManagerDatabase policyDatabase = new PolicyManagerDatabase();
            // Deletes one entry and then decides under the same lock. If more entries remain and
            // notifyNext is true, another run is enqueued. If the queue is empty, the notification
            // is cancelled. If more remain and notifyNext is false, neither happens. startManager
            // only enqueues work, so the next run waits on this lock if it begins before the lock
            // is released.
            policyDatabase.deletePolicy(policyId, type);
            if (policyDatabase.countQueued() > 0) {
                if (notifyNext)
                    startManager(context);
            } else
                cancelNotification(context);
        }
    }

    public static void dequeueType(Context context, PolicyType type, boolean notifyNext) {
        // Follows the same rule as dequeueByIdAndNotify, but removes every queued policy of the
        // type whatever its id. A null type does nothing.
        if (type != null) {
            synchronized (queueLock) {
                DebugLogger.logVerbose("Core", "dequeuePolicy(): " + type.name());
                PolicyManagerDatabase pmdb = new PolicyManagerDatabase();
                pmdb.deletePoliciesOfType(type);
                if (pmdb.countQueued() > 0) {
                    if (notifyNext)
                        startManager(context);
                } else {
                    cancelNotification(context);
                }
            }
        }
    }


    // Other names the callers use for the members above.

    public static void addPolicy(Context context, PolicyBundle policy) {
        queuePolicy(context, policy);
    }

    public static void storePolicy(Context context, PolicyBundle policy) {
        queuePolicy(context, policy);
    }

    public static void submitPolicy(Context context, PolicyBundle policy) {
        queuePolicy(context, policy);
    }

    public static void postPolicy(Context context, PolicyBundle policy) {
        queuePolicy(context, policy);
    }

    public static void handlePolicy(Context context, PolicyBundle policy) {
        queuePolicy(context, policy);
    }

    public static void reportPolicyFailure(Context context, PolicyBundle policy) {
        queuePolicy(context, policy);
    }

    public static void apply(Context context, PolicyBundle policy) {
        queuePolicy(context, policy);
    }

    public static void queuePolicy(Context context, PolicyType type) {
        // Passing a type rather than a bundle goes through queuePolicyType, so failures are logged
        // instead of thrown.
        queuePolicyType(context, type);
    }

    /**
     * Queues the policy and starts the manager for it.
     */
    public static void applyPolicy(Context context, PolicyBundle policy) {
        // The policy is written before the run is enqueued, so that the run can find it.
        queuePolicy(context, policy);
        startManager(context);
    }

    public static void dispatchPolicy(Context context, PolicyBundle policy) {
        applyPolicy(context, policy);
    }

    public static void applyPolicy(Context context, PolicyType type) {
        // queuePolicyType swallows errors, so the run is enqueued even when queueing failed.
        queuePolicyType(context, type);
        startManager(context);
    }

    public static void requestPolicy(Context context, PolicyType type) {
        applyPolicy(context, type);
    }

    public static void processPolicies(Context context) {
        startManager(context);
    }

    public static void applyPolicies(Context context) {
        startManager(context);
    }

    public static void handlePolicies(Context context) {
        startManager(context);
    }

    public static void processPending(Context context) {
        startManager(context);
    }

    public static void processPendingPolicies(Context context) {
        startManager(context);
    }

    public static void processQueuedPolicies(Context context) {
        startManager(context);
    }

    public static void start(Context context) {
        startManager(context);
    }

    public static void startProcessing(Context context) {
        startManager(context);
    }

    public static void refresh(Context context) {
        startManager(context);
    }

    public static void applyAll(Context context) {
        startManager(context);
    }

    public static void handleNoActiveSession(Context context) {
        startManager(context);
    }

    public static void startSession(Context context) {
        startManager(context);
    }

    public static void restartSession(Context context) {
        startManager(context);
    }

    public static void processPoliciesInBackground(Context context) {
        startManager(context);
    }

    public static void applyPendingPolicies(Context context) {
        startManager(context);
    }

    /**
     * Deferred: the next policy is shown as a notification and runs when the user taps it.
     */
    public static void applyDeferred(Context context) {
        showNextPolicy(context);
    }

    /**
     * The queue is written at once, so a commit only shows the next pending policy. Starting the
     * manager here could run a handler that queues its own type again without end.
     */
    public static void commitPolicies(Context context) {
        showNextPolicy(context);
    }

    public static void savePolicies(Context context) {
        showNextPolicy(context);
    }

    public static void removePolicy(Context context, PolicyType type) {
        dequeueTypeAndNotify(context, type);
    }

    public static void removePolicyType(Context context, PolicyType type) {
        dequeueTypeAndNotify(context, type);
    }

    public static void removePolicies(Context context, PolicyType type) {
        dequeueTypeAndNotify(context, type);
    }

    public static void clearPolicy(Context context, PolicyType type) {
        dequeueTypeAndNotify(context, type);
    }

    public static void completePolicy(Context context, PolicyType type) {
        dequeueTypeAndNotify(context, type);
    }

    public static void markPolicyHandled(Context context, PolicyType type) {
        dequeueTypeAndNotify(context, type);
    }

    public static void activatePolicy(Context context, PolicyType type) {
        dequeueTypeAndNotify(context, type);
    }

    /**
     * Called once the policy's work is done, for example when the Knox container is created.
     */
    public static void processPolicy(Context context, PolicyType type) {
        dequeueTypeAndNotify(context, type);
    }

    public static void removePolicy(Context context, int policyId, PolicyType type, boolean notifyNext) {
        dequeueByIdAndNotify(context, policyId, type, notifyNext);
    }

    public static void reportPolicyProcessed(Context context, int policyId, PolicyType type) {
        dequeueById(context, policyId, type);
    }

    public static void clearPolicies(Context context) {
        clearQueue(context);
    }

    public static PolicyBundle getNextPolicy(Context context, PolicyType type) {
        return getPolicy(context, type);
    }

    public static PolicyBundle getPolicyByType(Context context, PolicyType type) {
        return getPolicy(context, type);
    }

    public static PolicyBundle getPolicyOfType(Context context, PolicyType type) {
        return getPolicy(context, type);
    }

    public static PolicyBundle getPolicy(Context context, int policyId, PolicyType type) {
        return viewPolicy(context, policyId, type);
    }

    public static boolean hasPolicy(Context context, int policyId, PolicyType type) {
        return hasPolicyById(context, policyId, type);
    }

    public static boolean checkPolicy(Context context, int policyId, PolicyType type) {
        return hasPolicyById(context, policyId, type);
    }

    public static boolean checkAuthFailure(Context context, int policyId, PolicyType type) {
        return hasPolicyById(context, policyId, type);
    }

    public static boolean hasPolicyOfType(Context context, PolicyType type) {
        return hasPolicyType(context, type);
    }

    public static boolean containsPolicyType(Context context, PolicyType type) {
        return hasPolicyType(context, type);
    }

    public static boolean isPolicyEnabled(Context context, PolicyType type) {
        return hasPolicyType(context, type);
    }

    public static int getPolicyCount(Context context, PolicyType type) {
        return countPolicies(context, type);
    }

    /**
     * A queued policy is an enabled one: false removes every queued policy of the type without
     * starting the next, true queues the type.
     */
    public static void setPolicyEnabled(Context context, PolicyType type, boolean enabled) {
        if (enabled)
            queuePolicyType(context, type);
        else
            dequeueType(context, type, false);
    }

    /**
     * A policy that is not applied stays pending: false queues the type unless it is already
     * queued, true removes it.
     */
    public static void setPolicyApplied(Context context, PolicyType type, boolean applied) {
        if (applied)
            dequeueType(context, type, false);
        else if (!hasPolicyType(context, type))
            queuePolicyType(context, type);
    }

    public static void showNextPolicy(Context context) {
        PolicyBundle policy;
        // Reads the head of the queue under the lock but builds the notification outside it. An
        // empty queue shows nothing and does not cancel an existing notification.
        synchronized (queueLock) {
            PolicyManagerDatabase pmdb = new PolicyManagerDatabase();
            policy = pmdb.getHighestPriorityPolicy2();
        }
        showPolicyNotification(context, policy);
    }

    private static void showPolicyNotification(Context context, PolicyBundle policy) {

        if (policy != null) {

            // The id must match the one in cancelNotification, so that a single notification is
            // updated or cancelled. The builder gets the receiver class with broadcast enabled,
            // and PolicyManagerBroadcastReceiver forwards any intent it gets back to this service.
            // The text fills the type's display name into the content string.
            new StatusNotification.NotificationBuilder(context, 8328473)
                    .setActivityClass(PolicyManagerBroadcastReceiver.class)
                    .setTicker2(context.getString(R.string.policy_manager_ticker))
                    .setText(String.format(context.getString(R.string.policy_manager_content), PolicyType.getDisplayName(context, policy.getType())))
                    .setBroadcast(true)
                    .setPendingFlags(PendingIntent.FLAG_UPDATE_CURRENT)
                    .setFlags(37)
                    .build().show();
        }
    }

    private static void cancelNotification(Context context) {
        // Uses the same id as showPolicyNotification.
        StatusNotification.cancel3(context, 8328473);
    }


    private static boolean isActivityRunning(Context context, PolicyType type) {
        // Reports whether the foreground task's top activity belongs to the UI that a type opens,
        // so that a handler does not start that UI twice. Types without a case leave keywords null
        // and always give false.
        String[] keywords = null;
        switch (type) {
            case Password:
                keywords = new String[]{"com.android.settings.ChooseLockGeneric",
                        "com.android.settings.ChooseLockPassword",
                        "com.android.settings.ChooseLockPattern",
                        "com.android.settings.ChooseLockPatternTutorial",
                        "com.android.settings.ChooseLockSettingsHelper",
                        "com.android.settings.ConfirmLockPassword",
                        "com.android.settings.ConfirmLockPattern",
                        "com.Android.Afaria.security.PasswordDialogActivity"
                };
                break;
            case AfariaAdmin:
                keywords = new String[]{
                        "com.android.settings.DeviceAdminAdd"
                };
                break;
            case AndroidWorkConfiguration:
            case AndroidWorkEnrollment:
                keywords = new String[]{"com.android.managedprovisioning",
                        "com.google.android.gms.ui"
                };
                break;
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for at most one task, the foreground one.
        List<ActivityManager.RunningTaskInfo> list = manager.getRunningTasks(1);

        if (list.size() > 0 && keywords != null) {
            for (ActivityManager.RunningTaskInfo item : list) {
                String name = item.topActivity.getClassName();
                for (String keyword : keywords) {
                    // Matches by substring. For example, a top activity
                    // "com.android.settings.ChooseLockPassword" matches for Password, and any
                    // class name containing "com.android.managedprovisioning" matches for both
                    // AndroidWork types.
                    if (name.contains(keyword))
                        return true;
                }
            }
        }

        return false;
    }

    @Override
    protected void onHandleWork(Intent intent) {
        DebugLogger.logDebug("Core", "PolicyManager started!");

        Context context = getApplicationContext();
        // Subsystems are set up before any database access in this run.
        AfariaMain.initSubsystems(context);

        // Set by cases whose policy cannot be acted on or needs no action. It is checked once
        // after the switch and removes only this policy, by id and type.
        boolean dequeuePolicy = false;

        // The lock is held for the whole dispatch, including startActivity calls, so queue changes
        // from other threads wait until this run finishes.
        synchronized (queueLock) {
            PolicyManagerDatabase pmdb = new PolicyManagerDatabase();
            // Get the next highest priority policy
            PolicyBundle policy = pmdb.getHighestPriorityPolicy2();
            DebugLogger.logDebug("Core", "Next highest priority policy: " + ((policy == null) ? "None" : policy.getType().name()));

            // An empty queue ends the run with nothing else to do.
            if (policy != null) {

                ArrayList<PolicyBundle> policies;

                // Legacy types get the status notification before the onBoot filter, so it is
                // shown even when the run stops below.
                if (PolicyType.isLegacyType(policy.getType()))
                    showPolicyNotification(context, policy);
                // On boot only password and Android for Work user policies are processed
                if (intent.getBooleanExtra("onBoot", false)) {
                    switch (policy.getType()) {
                        case Password:
                        case AndroidWorkUser:
                            break;
                        default:
                            // Returning leaves the head policy queued and processes nothing else
                            // in this run, since only the head is looked at. The finishing log
                            // line is skipped.
                            return;
                    }
                }
                // Read once here; only the AndroidWork cases use it.
                ContainerType.Container container = ContainerType.getContainer();

                switch (policy.getType()) {


                    case AfariaAdmin:
                        // AfariaAdmin is not dequeued here, so it stays queued while the activity
                        // is open.
                        if (!isActivityRunning(context, PolicyType.AfariaAdmin)) {
                            intent = new Intent(context, DeviceEnableActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                        break;
                    case Password:
                        DebugLogger.logDebug("Core", "Processing password change request.  Let try to detect why we are here:");
                        // On Q and later the strength check is skipped, and the service always
                        // starts unless the lock-screen UI is on top.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            if (SessionController.isPasswordStrengthSufficient()) {
                                DebugLogger.logDebug("Core", "Password was inappropriately trying to be processed, so lets not do anything.");
                                // Removes every queued Password policy and starts the next run if
                                // any others remain.
                                dequeueTypeAndNotify(context, PolicyType.Password);
                                break;
                            }
                        }

                        if (!isActivityRunning(context, PolicyType.Password)) {
                            DebugLogger.logDebug("Core", "Begin background service to process password change request.");
                            intent = new Intent(context, DeviceAdminControllerService.class);
                            intent.setAction("DEVICE_ADMIN");
                            intent.putExtra("function", 9);
                            // The Password policy stays queued while the service runs.
                            DeviceAdminControllerService.start(context, intent);
                        } else {
                            DebugLogger.logDebug("Core", "Password dialog is already present, noop");
                        }
                        break;
                    case Encryption:
                        DebugLogger.logVerbose("Core", "PolicyManager.Encryption called.");
                        // Nothing acts on it, so it is removed rather than left to block every
                        // later type.
                        dequeuePolicy = true;
                        break;
                    case SamsungCert:
                    // There are two install paths. MmepManager is used when it is installed;
                    // otherwise KnoxPolicyManager is used when the SamsungElmActivated property is
                    // set. If neither applies, nothing happens. SamsungCert is never dequeued in
                    // this method.
                    if (MmepManager.isMmepInstalled(context)) {
                        MmepSession mmepSession = new MmepSession(context);
                        mmepSession.open();  // mmep session opened.

                        SamsungPolicyHelper spHelper = new SamsungPolicyHelper();
                        if (spHelper.isAesSupported()) {
                            SamsungPolicy sp = new SamsungPolicy(context, spHelper);

                            String certType = policy.getStringOrNull("Certificate_Type");
                            // The stored certificate is an encrypted string that is decrypted with
                            // AesStore and then Base64-decoded to bytes. The hash and the password
                            // are only decrypted.
                            byte[] cert = Base64.decode(AesStore.getInstance().decrypt( policy.getStringOrNull("Certificate_Cert")), Base64.DEFAULT);
                            String hash = AesStore.getInstance().decrypt(policy.getStringOrNull("Certificate_HashData"));
                            String privKey = AesStore.getInstance().decrypt(policy.getStringOrNull("Certificate_Pass"));
                            sp.installSamsungSecurityCertificate(certType, "", cert, privKey, hash);
                        }
                        // The session is closed after any install, whether or not AES was
                        // supported.
                        mmepSession.close(); // mmep session closed.
                    } else if (ClientProperties.getBoolean("SamsungElmActivated", false)) {
                        KnoxPolicyManager knoxPolicyManager = new KnoxPolicyManager();
                        if (knoxPolicyManager.isAvailable()) {
                            SamsungPolicyHandler sp = new SamsungPolicyHandler(context, knoxPolicyManager);
                            String certType = policy.getStringOrNull("Certificate_Type");
                            // Repeats the decryption steps of the MmepManager path for the
                            // KnoxPolicyManager handler.
                            byte[] cert = Base64.decode(AesStore.getInstance().decrypt( policy.getStringOrNull("Certificate_Cert")), Base64.DEFAULT);
                            String hash = AesStore.getInstance().decrypt(policy.getStringOrNull("Certificate_HashData"));
                            String privKey = AesStore.getInstance().decrypt(policy.getStringOrNull("Certificate_Pass"));
                            sp.installSamsungSecurityCertificate(certType, "", cert, privKey, hash);
                        }
                    }
                    break;
                    case SamsungWifi:
                        // Makes the same two-path choice as SamsungCert, with the wifi settings
                        // built from the Config string. The policy stays queued.
                        if (MmepManager.isMmepInstalled(context)) {
                            MmepSession mmepSession = new MmepSession(context);
                            mmepSession.open();  // mmep session opened.

                            SamsungPolicyHelper spHelper = new SamsungPolicyHelper();
                            if (spHelper.isAesSupported()) {
                                SamsungPolicy sp = new SamsungPolicy(context, spHelper);
                                SamsungWifiConfigData wifiConfigData = new SamsungWifiConfigData(policy.getStringOrNull("Config"));
                                sp.processWifiPolicy(wifiConfigData);
                            }
                            mmepSession.close(); // mmep session closed.
                        } else if (ClientProperties.getBoolean("SamsungElmActivated", false)) {
                            KnoxPolicyManager knoxPolicyManager = new KnoxPolicyManager();
                            if (knoxPolicyManager.isAvailable()) {
                                SamsungPolicyHandler sp = new SamsungPolicyHandler(context, knoxPolicyManager);
                                SamsungWifiConfigData wifiConfigData = new SamsungWifiConfigData(policy.getStringOrNull("Config"));
                                sp.processWifiPolicy(wifiConfigData);
                            }
                        }
                        break;
                    case Nitrodesk:
                        NitrodeskConfigurator nd = new NitrodeskConfigurator(context);
                        nd.applyPolicy(policy);
                        // The policy is applied synchronously, so the type is dequeued at once and
                        // the next run starts if others remain.
                        dequeueTypeAndNotify(context, PolicyType.Nitrodesk);
                        break;

                    case Authentication:
                        intent = new Intent(context, AuthenticationUI.class);
                        // Every queued Authentication policy, not just the head, goes to one
                        // AuthenticationUI in the AuthPolicies extra. The list is sent as a
                        // Serializable ArrayList of Serializable bundles, and the policies stay
                        // queued.
                        policies = pmdb.getPolicies2(policy.getType());
                        intent.putExtra("AuthPolicies", policies);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        break;

                    case TEM:
                        intent = new Intent(context, EnrollmentNotificationViewer.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        break;
                    case SamsungElm:
                        String elmUrl = ClientProperties.getString("Enrollment_Url", null);
                        // Without an enrollment URL the SamsungElm policy cannot proceed, so it is
                        // dropped.
                        if (elmUrl != null && elmUrl.length() > 0) {
                            boolean isKlms = policy.getBooleanData("isKlms", false);
                            String errorMsg = policy.getStringData("errorMsg", null);
                            // The checks run in order. A non-KLMS request with the license API
                            // usable is dropped. Otherwise a stored error message is shown in a
                            // dialog. Otherwise a license thread runs with the isKlms flag.
                            if (!isKlms && KnoxLicenseHelper.isKnoxLicenseApiUsable()) {
                                dequeuePolicy = true;
                            } else if (errorMsg != null && !errorMsg.isEmpty()) {
                                intent = new Intent(context, SamsungELMNotifyDialog.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("NotifyTitle", "Samsung ELM requires user interaction");
                                intent.putExtra("NotifyMsg", "Samsung licensing error: " + errorMsg);
                                intent.putExtra("isKLMS", isKlms);
                                // Cleared on this in-memory bundle before the dialog opens.
                                policy.putString("errorMsg", "");
                                context.startActivity(intent);
                            } else {
                                // The thread runs on its own; this job does not wait for it, and
                                // the policy stays queued.
                                new KnoxLicenseThread(isKlms, context).start();
                            }
                        } else {
                            dequeuePolicy = true;
                        }

                        break;
                    case KnoxContainer:
                        try {
                            // On success the policy stays queued. On a SecurityException,
                            // licensing is retried through KLMS when isKnoxAboveVersion1() is
                            // true; otherwise the policy is dropped.
                            KnoxPolicyBase.createContainer(context);
                        } catch (SecurityException e) {
                            if (KnoxPolicyBase.isKnoxAboveVersion1()) {
                                DebugLogger.logError("Core", "Knox createContainer securityException, trying KLMS again: ", e);
                                new KnoxLicenseThread(true, context).start();
                            } else {
                                DebugLogger.logError("Core", "Knox container is not supported on KNOX 1.0 SDK");
                                dequeuePolicy = true;
                            }
                        }
                        break;
                    case Notification:
                        intent = new Intent(context, ANotifyDialog.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // The policy's id is passed along with its title and message, and the
                        // policy itself stays queued.
                        intent.putExtra("NotifyPolicyID", policy.getId());
                        intent.putExtra("NotifyTitle", policy.getStringOrNull("NotifyTitle"));
                        intent.putExtra("NotifyMsg", policy.getStringOrNull("NotifyMsg"));
                        context.startActivity(intent);
                        break;

                    case AndroidWorkEnrollment: {
                        // Both Enrollment and User policies enqueue provisioning on an
                        // AndroidForWork container and are dropped on any other container.
                        if (container == ContainerType.Container.AndroidForWork) {
                            ProfileProvisioningService.enqueueProvisioning(context);
                        } else {
                            DebugLogger.logWarning("Core", "Attempted an AfW Enrollment without supporting Android for Work.");
                            dequeuePolicy = true;
                        }
                    }
                    break;
                    case AndroidWorkConfiguration: {
                        if (container == ContainerType.Container.AndroidForWork) {
                            // Skipped while a matching provisioning activity is on top. On an
                            // AndroidForWork container the policy stays queued either way.
                            if(!isActivityRunning(context, PolicyType.AndroidWorkConfiguration)) {
                                intent = new Intent(context, ProfileConfigurationService.class);
                                intent.setAction("DEVICE_ADMIN");
                                intent.putExtra("function", 21);
                                ProfileConfigurationService.start(context, intent);
                            }
                        } else {
                            DebugLogger.logWarning("Core", "Attempted an AfW Configuration without supporting Android for Work.");
                            dequeuePolicy = true;
                        }
                    }
                    break;
                    // No action is taken for it, so it is removed rather than left to block every
                    // later type.
                    case AndroidWorkUninstallPersonal:
                        dequeuePolicy = true;
                        break;
                    case AndroidWorkUser: {
                        if (container == ContainerType.Container.AndroidForWork) {
                            ProfileProvisioningService.enqueueProvisioning(context);
                        } else {
                            dequeuePolicy = true;
                        }
                    }
                    break;
                    default:
                        // Any other type is only logged and stays queued.
                        DebugLogger.logDebug("Core", "Unknown policy type:" + policy.getType().code);
                        break;
                }
                if (dequeuePolicy) {
                    // Removes the policy by id and type and starts another run if more policies
                    // remain, so a dropped policy does not stall the queue.
                    dequeueBundle(context, policy);
                }
            }
        }

        DebugLogger.logDebug("Core", "PolicyManager finished!");
    }
}
