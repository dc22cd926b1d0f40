/*
 * Drives work-profile enrollment as a step machine whose progress lives in persisted boolean flags
 * in ClientProperties. Each onHandleWork pass checks the flags in a fixed order and runs only the
 * first unfinished step: account creation on the enrollment server, environment preparation,
 * profile provisioning, token request, working-environment setup, adding the work account,
 * enabling the profile, then final check-in and policy processing. Most steps enqueue the service
 * again when they finish or fail, so the next pass picks up where this one stopped. Failed network
 * or callback steps wait up to a minute before that re-enqueue, which spaces out retries.
 */
package com.Android.Afaria.androidwork;

import android.accounts.Account;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.Android.Afaria.AfariaSessionThread;
import com.Android.Afaria.R;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.enrollment.CheckinAgent;
import com.Android.Afaria.policy.PolicyBundle;
import com.Android.Afaria.policy.PolicyManager;
import com.Android.Afaria.policy.PolicyType;
import com.Android.Afaria.security.AesUtil;
import com.Android.Afaria.security.DeviceAdminController;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.transport.httpconnection.HttpResponse;
import com.Android.Afaria.transport.httpconnection.PostRequest;
import com.Android.Afaria.transport.httpconnection.ServerType;
import com.google.android.apps.work.dpcsupport.AndroidForWorkAccountSupport;
import com.google.android.apps.work.dpcsupport.WorkAccountAddedCallback;
import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import unnamed.XmlUtils;

/**
 * JobIntentService runs onHandleWork on a background thread and handles queued work one item at a
 * time, so the blocking waits below hold up only this service's queue.
 */
public class ProfileProvisioningService extends JobIntentService {
    /**
     * Shared by both notification methods; the channel itself is created only in
     * showProvisioningNotification.
     */
    private final String channelId = "10003";

    /**
     * The numeric value is sent as the AndroidForWorkType request header and tells the server
     * which operation to perform on the same endpoint.
     */
    public enum AndroidForWorkType {
        
        CreateAfwAccount(0),
        GenerateAfwToken(1);

        private int value;

        AndroidForWorkType(int value) {
            this.value = value;
        }

        /**
         * This overload compares the numeric values and returns false for null; equals(Object) is
         * not overridden and keeps enum identity.
         */
        public boolean equals(AndroidForWorkType type) {
            return type != null && type.getValue() == value;
        }

        public int getValue() {
            return value;
        }
    }

    public ProfileProvisioningService() {
    }

    /**
     * Convenience entry point that enqueues a plain intent for this service.
     */
    public static void enqueueProvisioning(Context context) {
        enqueueSelf(context);
    }

    public static void enqueueProvisioning(Context context, Intent i) {
        // JobIntentService requires every enqueueWork call for one service class to use the same
        // job id, so all paths go through this overload.
        enqueueWork(context, ProfileProvisioningService.class, 1032, i);
    }

    /**
     * Called by the steps to schedule the next pass of the step machine.
     */
    private static void enqueueSelf(Context context) {
        Intent i = new Intent(context, ProfileProvisioningService.class);
        enqueueProvisioning(context, i);
    }

    /**
     * Creates the CreateAfwAccount account via the enrollment server. This must be done prior to
     * starting the provisioning profile activities.
     */
    private boolean createAccount() {
        boolean result = false;
        // Nothing waits on this latch from another thread; it is counted down only on success, so
        // the finally block can tell success from failure and sleep only when the request did not
        // succeed.
        CountDownLatch latch = new CountDownLatch(1);

        DebugLogger.logInfo("AndroidForWork", "createAccount: Start");
        try {
            PostRequest req = new PostRequest(ServerType.Enrollment, "android/forWorkAccounts");

            // Header value 0 selects account creation; generateToken posts the same body to the
            // same path with value 1.
            req.setHeader("AndroidForWorkType", Integer.toString(AndroidForWorkType.CreateAfwAccount.getValue()));

            // The stored security key both encrypts the request body and decrypts the reply, so a
            // missing or changed key makes the exchange fail and land in the retry path.
            String securityKey = ClientProperties.getDecryptedString("SecurityKey", null);
            String stringData = AesUtil.encryptString("<androidforwork />", securityKey);
            req.setStringData(stringData);

            HttpResponse response = new HttpResponse(req);
            if (response.execute()) {
                DebugLogger.logDebug("AndroidForWork", "createAccount: statusCode=" + response.getResponseCode());
                if (response.getResponseCode() == 200) {
                    // The reply is decrypted before parsing; a non-200 status skips parsing and
                    // leaves result false.
                    String responseString = AesUtil.decryptString(response.getResponseString(), securityKey);
                    Document xmlDoc = XmlUtils.parseDocument(responseString);
                    Element node = (Element) xmlDoc.getElementsByTagName("AccountAvailable").item(0);
                    String strResult = XmlUtils.getNodeText(node);
                    // parseBoolean yields true only for text equal to "true" ignoring case; null,
                    // "false" or "yes" all give false and send this pass to the one-minute wait.
                    result = Boolean.parseBoolean(strResult);

                    if (result) {
                        ClientProperties.setBoolean("com.Android.Afaria.androidwork.ACCOUNT_CREATED", true);
                        latch.countDown();
                        DebugLogger.logInfo("AndroidForWork", "createAccount: Done");
                    }
                }
            }
        } catch (Exception ex) {
            DebugLogger.logError("AndroidForWork", "createAccount: Exception: ", ex);
        } finally {
            // Example: the server answers 500, the latch stays at 1, the thread sleeps the full
            // minute, and the re-enqueued pass calls createAccount again because ACCOUNT_CREATED
            // is still unset.
            if (latch.getCount() > 0) {
                try {
                    DebugLogger.logWarning("AndroidForWork", "createAccount: Unable to generate token. Trying again in 60 seconds.");
                    latch.await(1L, TimeUnit.MINUTES);
                } catch (Exception ex) {
                    DebugLogger.logError("AndroidForWork", "createAccount: ", ex);
                }
            }
            // The service is enqueued again on success and failure alike; on success the next pass
            // moves to the environment step.
            enqueueSelf(this);
        }
        return result;
    }

    /**
     * Starts the account provisioning activity, once.
     */
    private void prepareEnvironment() {
        // Check if we have already prepared the environment
        if (!ClientProperties.getBoolean("com.Android.Afaria.androidwork.PREPARE_ENVIRONMENT_STARTED", false)) {
            DebugLogger.logInfo("AndroidForWork", "prepareEnvironment: Start");
            // The flag is set before the activity starts, so a later pass logs "In progress"
            // instead of launching a second activity.
            ClientProperties.setBoolean("com.Android.Afaria.androidwork.PREPARE_ENVIRONMENT_STARTED", true);
            AccountProvisioningActivity.start(this);
        } else {
            DebugLogger.logInfo("AndroidForWork", "prepareEnvironment: In progress.");
        }
    }

    /**
     * Same guard pattern as prepareEnvironment; no re-enqueue happens here.
     */
    private void provisionProfile() {
        // Check if profile provisioning has already started
        if (!ClientProperties.getBoolean("com.Android.Afaria.androidwork.PROFILE_PROVISIONING_STARTED", false)) {
            DebugLogger.logInfo("AndroidForWork", "provisionProfile: Start");
            ClientProperties.setBoolean("com.Android.Afaria.androidwork.PROFILE_PROVISIONING_STARTED", true);
            // Uses the application context rather than the service, since the call outlives this
            // job.
            AndroidWorkHelper.startProfileProvisioning(getApplicationContext());
        } else {
            DebugLogger.logInfo("AndroidForWork", "provisionProfile: In progress.");
        }
    }

    /**
     * Requests an authentication token with header value 1 and, on success, stores it encrypted
     * for addAccount, with the same one-minute wait and re-enqueue as createAccount.
     */
    private void generateToken() {
        DebugLogger.logInfo("AndroidForWork", "generateToken: Start");
        CountDownLatch latch = new CountDownLatch(1);
        try {
            PostRequest req = new PostRequest(ServerType.Enrollment, "android/forWorkAccounts");

            req.setHeader("AndroidForWorkType", Integer.toString(AndroidForWorkType.GenerateAfwToken.getValue()));

            String securityKey = ClientProperties.getDecryptedString("SecurityKey", null);
            String stringData = AesUtil.encryptString("<androidforwork />", securityKey);
            req.setStringData(stringData);

            HttpResponse response = new HttpResponse(req);
            if (response.execute()) {
                DebugLogger.logInfo("AndroidForWork", "generateToken: statusCode=" + response.getResponseCode());
                if (response.getResponseCode() == 200) {
                    Document xmlDoc = XmlUtils.parseDocument(response.getResponseString());
                    Element node = (Element) xmlDoc.getElementsByTagName("AuthenticationToken").item(0);
                    String token = XmlUtils.getNodeText(node);
                    // Only a non-null token sets TOKEN_GENERATED; otherwise the finally block
                    // waits and the next pass requests a token again.
                    if (token != null) {
                        ClientProperties.setBoolean("com.Android.Afaria.androidwork.TOKEN_GENERATED", true);
                        ClientProperties.setEncryptedString("com.Android.Afaria.androidwork.THE_TOKEN", token);
                        latch.countDown();
                        DebugLogger.logInfo("AndroidForWork", "generateToken: Done");
                    }
                }
            }
        } catch (Exception ex) {
            DebugLogger.logError("AndroidForWork", "generateToken: ", ex);
        } finally {
            if (latch.getCount() > 0) {
                try {
                    DebugLogger.logWarning("AndroidForWork", "generateToken: Unable to generate token. Trying again in 60 seconds.");
                    latch.await(1L, TimeUnit.MINUTES);
                } catch (Exception ex) {
                    DebugLogger.logError("AndroidForWork", "generateToken: ", ex);
                }
            }
            enqueueSelf(this);
        }
    }

    /**
     * Run from onHandleWork and also from the monitorEnvironment thread when the work account
     * disappears; in both cases it blocks up to a minute and then enqueues the service.
     */
    private void ensureWorkingEnvironment() {
        DebugLogger.logInfo("AndroidForWork", "ensureWorkingEnvironment: Start");
        CountDownLatch latch = new CountDownLatch(1);
        try {
            ComponentName deviceAdmin = DeviceAdminController.getComponentName();
            // The helper is bound to this app's device admin component, which must already be
            // active for the working environment to be prepared.
            AndroidForWorkAccountSupport support = new AndroidForWorkAccountSupport(getApplicationContext(), deviceAdmin);
            support.ensureWorkingEnvironment(new WorkingEnvironmentCallback() {
                @Override
                public void onSuccess() {
                    DebugLogger.logInfo("AndroidForWork", "ensureWorkingEnvironment.onSuccess: Working environment ensured.");
                    // Setting the flag inside the callback is what lets the next pass advance to
                    // addAccount.
                    ClientProperties.setBoolean("com.Android.Afaria.androidwork.WORKING_ENV_ENSURED", true);
                    latch.countDown();
                    DebugLogger.logInfo("AndroidForWork", "ensureWorkingEnvironment: Done");
                }

                @Override
                public void onError(Error error) {
                    DebugLogger.logError("AndroidForWork", "ensureWorkingEnvironment.onError: error=" + error);
                }
            });

            // onError does not count down, so a failure waits the full minute like a timeout.
            // The service is then enqueued again whatever the outcome, and the next run retries
            // this step until WORKING_ENV_ENSURED is set.
            latch.await(1L, TimeUnit.MINUTES);
            if (latch.getCount() > 0) {
                DebugLogger.logWarning("AndroidForWork", "ensureWorkingEnvironment: Timeout occured. Trying again.");
            }
        } catch (Exception ex) {
            DebugLogger.logError("AndroidForWork", "ensureWorkingEnvironment: ", ex);
        }
        // Re-enqueued with the application context so the call also works from the monitor thread
        // after this job's pass has ended.
        enqueueSelf(this.getApplicationContext());
    }

    /**
     * Adds the work account using the token saved by generateToken, after making sure the working
     * environment is ready again.
     */
    private void addAccount() {
        DebugLogger.logInfo("AndroidForWork", "addAccount: Start");
        try {
            ComponentName deviceAdmin = DeviceAdminController.getComponentName();
            AndroidForWorkAccountSupport support = new AndroidForWorkAccountSupport(getApplicationContext(), deviceAdmin);
            CountDownLatch latch = new CountDownLatch(1);

            DebugLogger.logInfo("AndroidForWork", "addAccount: Adding...");
            // Nothing can count the latch down yet, so this always sleeps the full 30 seconds
            // before the work starts.
            latch.await(30L, TimeUnit.SECONDS);
            DebugLogger.logInfo("AndroidForWork", "addAccount: Adding...");
            // The account is added only from inside onSuccess, so a failed environment check
            // leaves the latch untouched and the 70-second wait runs out.
            support.ensureWorkingEnvironment(new WorkingEnvironmentCallback() {
                @Override
                public void onSuccess() {
                    // Decrypts the token that generateToken stored under THE_TOKEN.
                    String token = ClientProperties.getDecryptedString("com.Android.Afaria.androidwork.THE_TOKEN", null);
                    support.addAndroidForWorkAccount(token, new WorkAccountAddedCallback() {
                        @Override
                        public void onAccountAdded(Account account, String details) {
                            Log.i("AndroidForWork", "addAndroidForWorkAccount.onAccountAdded: acount=" + account);
                            // A null account is only logged; ACCOUNT_ADDED stays unset and the
                            // next pass repeats this step.
                            if (account != null) {
                                ClientProperties.setBoolean("com.Android.Afaria.androidwork.ACCOUNT_ADDED", true);
                                ClientProperties.setEncryptedString("com.Android.Afaria.androidwork.THE_ADDED_ACCOUNT", account.name);
                                latch.countDown();
                                DebugLogger.logInfo("AndroidForWork", "addAccount: Done");
                            }
                        }

                        @Override
                        public void onError(Error error) {
                            DebugLogger.logError("AndroidForWork", "addAccount.onError: error=" + error);
                            // On an add failure, completion actions are registered while the wait
                            // below still runs to its timeout.
                            AndroidWorkHelper.registerCompletionActions();
                        }
                    });
                }

                @Override
                public void onError(Error error) {
                    DebugLogger.logError("AndroidForWork", "addAccount: Unable to add account. error=" + error);
                }
            });

            // Only onAccountAdded with a non-null account releases this wait. Both onError
            // callbacks leave it running for the full 70 seconds, and the service is enqueued
            // again either way.
            latch.await(70L, TimeUnit.SECONDS);
            if (latch.getCount() > 0) {
                DebugLogger.logWarning("AndroidForWork", "addAccount: Timeout occured. Trying again.");
            }
        } catch (Exception ex) {
            DebugLogger.logError("AndroidForWork", "addAccount: ", ex);
        }
        enqueueSelf(this);
    }

    /**
     * Re-enqueues only when enabling succeeds; an exception is logged and this method queues no
     * further pass.
     */
    private void enableProfile() {
        try {
            AndroidWorkHelper.enableManagedProfile(this);
            ClientProperties.setBoolean("com.Android.Afaria.androidwork.PROFILE_ENABLED", true);
            enqueueSelf(this);
        } catch (Exception ex) {
            DebugLogger.logError("AndroidForWork", "Exception", ex);
        }
    }

    /**
     * Final step: checks in, starts a sync session, optionally runs a scheduled session, marks
     * enrollment done, applies configuration policy and starts account monitoring.
     */
    private void completeEnrollment() {
        DebugLogger.logInfo("AndroidForWork", "completeEnrollment: Start");

        // Looper.prepare throws if the thread already has a Looper, so it is called only when none
        // exists.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }

        // Checkin with the server
        CheckinAgent checkinAgent = new CheckinAgent(getApplicationContext(), CheckinAgent.CheckinType.AndroidWorkProvisioned);
        checkinAgent.start();

        // Sync with the server.
        AfariaSessionThread sessionThread = new AfariaSessionThread(this, AfariaSessionThread.Reason.AutoConnect, SessionController.getCurrentXecInfo());
        // The session runs on its own thread, so this method continues without waiting for the
        // sync to finish.
        sessionThread.start();

        // The scheduled session runs synchronously, and the key is removed afterwards so a later
        // completion does not run it again.
        if (ClientProperties.getBoolean("AndroidWorkRestartSchedule", false)) {
            int sessionstatus = SessionController.executeSession(AfariaSessionThread.Reason.Schedule, 0);
            DebugLogger.logInfo("AndroidForWork", "completeEnrollment: Process AW_CONFIGURE: session status:" + sessionstatus);
            ClientProperties.removeKey("AndroidWorkRestartSchedule");
        }

        // Once set, every later pass reaches the final branch of onHandleWork, even if the policy
        // steps below throw.
        ClientProperties.setBoolean("com.Android.Afaria.androidwork.ENROLLMENT_COMPLETE", true);

        // Process any AW_CONFIGURE commands
        PolicyBundle policyBundle = new PolicyBundle(PolicyType.AndroidWorkConfiguration);
        // The bundle carries one command entry, AW_CONFIGURE, under the AW_COMMAND key, and is
        // applied as AndroidWorkConfiguration policy.
        policyBundle.put(AndroidWorkCommand.AW_COMMAND.name(), AndroidWorkCommand.AW_CONFIGURE);
        PolicyManager.applyPolicy(this, policyBundle);

        // Remove all the user and enrollment policies.
        PolicyManager.removePolicy(this, PolicyType.AndroidWorkEnrollment);
        PolicyManager.removePolicy(this, PolicyType.AndroidWorkUser);

        // Save the policies
        PolicyManager.savePolicies(this);

        // Re-ensure the working environment if the work account goes missing
        monitorEnvironment();
        DebugLogger.logInfo("AndroidForWork", "completeEnrollment: Done");
    }

    /**
     * Polls on a separate thread so completeEnrollment can return; it watches the work account for
     * roughly two minutes after enrollment completes.
     */
    private void monitorEnvironment() {
        new Thread(new Runnable() {
            public void run() {
                DebugLogger.logInfo("AndroidForWork", "monitorEnvironment: Done");
                int attempts = 0;
                // Each check sleeps one second, so 120 checks that find the account give about 120
                // seconds of monitoring; the first check that finds none triggers
                // ensureWorkingEnvironment once and stops.
                while (attempts < 120) {
                    try {
                        if (AndroidWorkHelper.hasWorkAccount()) {
                            Thread.sleep(1000);
                            attempts++;
                        } else {
                            Thread.sleep(1000);
                            ensureWorkingEnvironment();
                            break;
                        }
                    } catch (InterruptedException ex) {
                        DebugLogger.logError("AndroidForWork", "monitorEnvironment:", ex);
                        break;
                    }
                }
                DebugLogger.logInfo("AndroidForWork", "monitorEnvironment: Done");
            }
        }).start();
    }


    /**
     * Uses the same notification id as showProvisioningNotification, so it replaces the ongoing
     * provisioning notice; progress (0, 0, false) removes the progress bar, and without
     * FLAG_NO_CLEAR the user can dismiss it.
     */
    private void showCompletionNotice() {
        try {
            //Create a default Notification Manager
            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

            //Build the notification
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);

            //Configure the notification
            builder.setContentTitle(getString(R.string.app_name))
                    .setContentText("Provisioning complete")
                    .setSmallIcon(R.drawable.ic_stat_notify_mobilesecure_white)
                    .setProgress(0,0,false);

            //Issue the notification
            notificationManager.notify(9500500, builder.build());
        } catch (Exception ex) {
            DebugLogger.logError("AndroidForWork", "stopNotifyingUser: Exception:", ex);
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {

        if (!ClientProperties.getBoolean("com.Android.Afaria.androidwork.ACCOUNT_CREATED", false)) {
            createAccount();
        } else if (!ClientProperties.getBoolean("com.Android.Afaria.androidwork.ENVIRONMENT_PREPARED", false)) {
            prepareEnvironment();
        } else if (!AndroidWorkHelper.isDeviceAdminForPackage()) {
            provisionProfile();
        } else if (!ClientProperties.getBoolean("com.Android.Afaria.androidwork.TOKEN_GENERATED", false)) {
            // The ongoing notice is shown on each token pass, just before the request that may
            // block for a minute.
            showProvisioningNotification();
            generateToken();
        } else if (!ClientProperties.getBoolean("com.Android.Afaria.androidwork.WORKING_ENV_ENSURED", false)) {
            ensureWorkingEnvironment();
        } else if (!ClientProperties.getBoolean("com.Android.Afaria.androidwork.ACCOUNT_ADDED", false)) {
            addAccount();
        } else if (!ClientProperties.getBoolean("com.Android.Afaria.androidwork.PROFILE_ENABLED", false)) {
            enableProfile();
        } else if (!ClientProperties.getBoolean("com.Android.Afaria.androidwork.ENROLLMENT_COMPLETE", false)) {
            // The completion notice is posted before the enrollment work, which then runs to its
            // end on this pass.
            showCompletionNotice();
            completeEnrollment();
        }
        else {
            DebugLogger.logInfo("AndroidForWork", "ProfileProvisioningService: Enrollment complete.");
        }
    }

    /**
     * Posts an ongoing notification with an indeterminate progress bar while the later
     * provisioning steps run.
     */
    public void showProvisioningNotification() {
        try {
            //Create a default Notification Manager
            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

            // Channels exist only from Android O, and the channel is created once and reused when
            // already registered.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(channelId) == null) {
                NotificationChannel notificationChannel = new NotificationChannel(channelId, "profile_provisioning_service_id_01", NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            //Build the notification
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);

            //Configure the notification
            builder.setContentTitle(getString(R.string.app_name))
                    .setContentText("Provisioning profile")
                    .setSmallIcon(R.drawable.ic_stat_notify_mobilesecure_white)
                    .setProgress(0,0,true);

            //Issue the notification
            Notification notification = builder.build();
            // Assigning the field replaces any flags the builder set, leaving only FLAG_NO_CLEAR
            // so a clear-all action does not remove the notice.
            notification.flags = Notification.FLAG_NO_CLEAR;
            notificationManager.notify(9500500, notification);
        } catch (Exception ex) {
            DebugLogger.logError("AndroidForWork", "startNotifyingUser: Exception:", ex);
        }
    }
}
