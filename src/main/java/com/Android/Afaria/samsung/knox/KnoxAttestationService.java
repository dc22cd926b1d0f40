/*
 * Runs one Knox attestation per queued job on the job's worker thread. Each job binds to the
 * device's Knox attestation service and takes a nonce from the enrollment server or from the
 * intent. It then asks the device service to attest that nonce, waits for the result broadcast,
 * and sends the blob back to the server for verification. A per-job AttestationState is read and
 * written by every step and by the broadcast receiver. applyAttestationResult turns that state
 * into the stored passed flag, a container lock or a license activation, depending on the
 * requested action. Some server errors instead queue an authentication policy, and each wait for
 * the platform is capped at 15 seconds.
 */
package com.Android.Afaria.samsung.knox;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.JobIntentService;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.certificates.CertificatesAPI;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.enrollment.EnrollmentAPI;
import com.Android.Afaria.exception.AfariaException;
import com.Android.Afaria.policy.PolicyBundle;
import com.Android.Afaria.policy.PolicyManager;
import com.Android.Afaria.policy.PolicyType;
import com.Android.Afaria.security.AuthenticationUI;
import com.Android.Afaria.tools.DebugLogger;
import com.sec.enterprise.knox.IAttestationM;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class KnoxAttestationService extends JobIntentService {
    /**
     * Set to the service itself in onHandleWork before any step can reach handleError, which
     * passes it to the certificate and policy calls.
     */
    Context context;
    private IAttestationM attestationService;
    /**
     * Volatile because it is replaced on the worker thread in bindAttestationService and counted
     * down from onServiceConnected on the main thread.
     */
    private volatile CountDownLatch serviceConnected = new CountDownLatch(1);
    /**
     * True once a bind has been started, even if the connection never arrived, so
     * unbindAttestationService still releases it.
     */
    private boolean bound;
    /**
     * Created afresh for each job in onHandleWork, so nothing carries over from an earlier
     * attestation.
     */
    AttestationState attestation;

    // Service Impl
    private final ServiceConnection connection=new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName name, IBinder service){
            DebugLogger.logVerbose("Knox", "KnoxAttestationService.onServiceConnection");
            attestationService = IAttestationM.Stub.asInterface(service);
            // The interface is stored before the count-down, so it is set when the worker waiting
            // in bindAttestationService wakes.
            serviceConnected.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name){
            DebugLogger.logVerbose("Knox", "KnoxAttestationService.onServiceDisconnected");
            // With the field null again, the next job's bindAttestationService binds anew.
            attestationService = null;
        }
    };

    @Override
    public void onDestroy(){
        // Releases the binding when the service is torn down, so it does not outlive the queued
        // work.
        unbindAttestationService();
        super.onDestroy();
    }

    /**
     * Per-job state shared by the steps and the result receiver: action picks what
     * applyAttestationResult does, status starts at 2 and is replaced by the server's answer,
     * hasResult marks a recoverable device error, and finished marks that the blob holds error
     * text.
     */
    private class AttestationState {
        public int action = 0;
        private String nonce;
        private byte[] blob;
        public int status = 2;
        public boolean hasResult = false;
        public boolean finished = false;

        public void setNonce(String value) {
            nonce = value;
        }

        public void setBlob(byte[] value) {
            blob = value;
        }

        public byte[] getBlob() {
            return blob;
        }

        public String getNonce() {
            return nonce;
        }
    }

    /**
     * JobIntentService needs one job id for all work enqueued for a class, here 1033; the intent's
     * extras select the mode and action read in onHandleWork.
     */
    public static void submitAttestation(Context context, Intent intent) {
        enqueueWork(context, KnoxAttestationService.class, 1033, intent);
    }

    /**
     * Verifies an attestation blob with the enrollment server.
     *
     * @param blob
     *            the attestation data
     * @param nonce
     *            the nonce the attestation was started with
     * @return attestation status, 2 on error
     */
    private int verifyBlob(byte []  blob, String nonce, boolean followEMMstate) {
        // Stays 2 when the server call throws, which is also AttestationState's starting status.
        int result = 2;

        try {
            // followEMMstate carries attestation.finished, which is true only when the blob is
            // error text from a failed attestation.
            result = EnrollmentAPI.verifyAttestationBlob(blob, nonce, followEMMstate);
        } catch (AfariaException e) {
        DebugLogger.logError("Knox", "EnrollmentAPI.attestationVerifyBlob():", e);
        // Server errors may queue an authentication policy instead of only being logged; any other
        // exception just logs, and 2 is returned.
        handleError(e);
	    } catch (Exception e) {
            DebugLogger.logError("Knox", "Error with attestation");
        }
        return result;
    }

    private void handleError(AfariaException e) {
        // Code 110 with sub-code 1110 reports a rejection through CertificatesAPI; any other
        // sub-code of 110 queues an authentication-failure policy tagged with the current action,
        // and the queue is run at once only when no session is active.
        if (e.getErrorCode() == 110) {
            if (e.getSubErrorCode() == 1110) {
                CertificatesAPI.notifyRejected(context);
            } else {
                PolicyBundle bundle = new PolicyBundle(AuthenticationUI.AuthFailureCause.Attestation.getID(), PolicyType.Authentication);
                bundle.putInt("Knox.KnoxAttestationService.Extra.Action", attestation.action);
                PolicyManager.addPolicy(context, bundle);
                if (!SessionController.isSessionActive()) {
                    PolicyManager.processPolicies(context);
                }
            }
        } else {
            DebugLogger.logError("Knox", "Error communicating with EnrollmentServer: ", e);
        }
    }

    /**
     * Example: -3 is recoverable on any model; -2 returns true on a model containing SGH-I337 and
     * false elsewhere; 0, -1 and every other code are not recoverable.
     */
    private boolean isRecoverableResult(int result) {
        // Device is not compatible for attestation
        if(result == -3)
            return true;
        // Trust zone communication error, recoverable on the listed models only
        if(result == -2) {
            return isDeviceSupported();
        }

        return false;
    }

    /**
     * Maps the platform codes 0, -1, -2 and -3 to log text; every other code, including the -4
     * used when the result extra is missing, gets the unknown-error text.
     */
    private String describeResult(int result)  {

        String resultString;
        switch (result) {
            case 0:
                 resultString = "Attestation completed successfully.";
                 break;

            case -1:
                 resultString = "Only MDM partner client with appropriate permission can invoke this API.";
                 break;

            case -2:
                 resultString = "Error communicating with the trust zone.";
                 break;

            case -3:
                 resultString = "Device is not compatible for attestation.";
                 break;
            default:
                 resultString = "An unknown error occurred";
        }
        return resultString;
    }

    private synchronized void bindAttestationService(){
        // Skips binding when a connection from an earlier job is still live.
        if (attestationService==null){
            try{
                Intent bindService=new Intent("com.sec.enterprise.knox.intent.action.BIND_KNOX_ATTESTATION_SERVICE");
                // A service intent must be explicit: it names the service that answers the action.
                List<ResolveInfo> services = getPackageManager().queryIntentServices(bindService, 0);
                // With no matching service the method returns before binding, so
                // attestationService stays null and bound keeps its value.
                if (services == null || services.isEmpty()) {
                    DebugLogger.logError("Knox", "No Knox attestation service on this device");
                    return;
                }
                // Only the first service found is used when several answer the action.
                bindService.setClassName(services.get(0).serviceInfo.packageName, services.get(0).serviceInfo.name);

                // The connection arrives on the main thread; the work goes on once it is there.
                serviceConnected = new CountDownLatch(1);
                // The latch was just replaced because one counted down by an earlier connection
                // would let the await return at once.
                boolean bindStarted = bindService(bindService,connection,Context.BIND_AUTO_CREATE);
                // Or-ing keeps bound true from an earlier bind that has not been released yet.
                bound |= bindStarted;
                // The worker blocks up to 15 seconds for onServiceConnected; on timeout it only
                // logs, and the job goes on with attestationService possibly still null.
                if (bindStarted
                        && !serviceConnected.await(15L, TimeUnit.SECONDS)) {
                    DebugLogger.logError("Knox", "Knox attestation service did not connect");
                }
            }
            catch (Exception e) {
                DebugLogger.logError("Knox", "Trouble binding to service: ", e);
            }
        }
    }

    private synchronized void unbindAttestationService() {
        if (bound) {
            // Cleared before unbinding so a repeated call does nothing.
            bound = false;
            try {
                unbindService(connection);
            } catch (Exception e) {
                DebugLogger.logError("Knox", "Trouble unbinding to service: ", e);
                // On failure the interface is dropped, so the next job binds again.
                attestationService = null;
            }
        }
    }

    private void requestNonce() {
        try {
            // fetchNonce returns null on any server failure, and startAttestation then rejects
            // that null nonce.
            attestation.setNonce(fetchNonce());
        } catch (Exception e) {
            DebugLogger.logError("Knox", "Error retrieving nonce: ", e);
        }
    }

    private void startAttestation() {
        // A missing or empty nonce skips the device step entirely and leaves the blob unset.
        String nonce = attestation.getNonce();
        // If we have a nonce then start attestation for that nonce
        if(null != nonce && nonce.length() > 0) {
            try {
                runAttestationAndWait();
            } catch (Exception e) {
                // Any exception from the device step, including one from calling a service that
                // never connected, ends here with only a log.
                DebugLogger.logError("Knox", "Error in startAttestation_nonce: ", e);
                }
                } else {
            DebugLogger.logError("Knox", "Knox attestation request with no valid nonce");
        }
    }

    private void runAttestationAndWait() {
        // One permit, taken by this thread before the request, so the timed tryAcquire below
        // succeeds only after the receiver releases it.
        final Semaphore blobAvailable = new Semaphore(1, true);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("com.sec.enterprise.knox.intent.action.KNOX_ATTESTATION_RESULT")) {
                    // -4 is the fallback when the broadcast has no result extra; it is neither
                    // success nor recoverable.
                    int result = intent.getIntExtra("com.sec.enterprise.knox.intent.extra.RESULT", -4);
                    if(result == 0) {
                        byte[] blob = intent.getByteArrayExtra("com.sec.enterprise.knox.intent.extra.ATTESTATION_DATA");
                        // On success only the blob is stored; finished stays false.
                        attestation.setBlob(blob);
                    } else {
                        String errorMsg = intent.getStringExtra("com.sec.enterprise.knox.intent.extra.ERROR_MSG");
                        int networkErrorCode = intent.getIntExtra("com.sec.enterprise.knox.intent.extra.NETWORK_ERROR", -4);
                        String tmpString = "startAttestation_nonce results: "+result+" "+
                                           (null != errorMsg ? errorMsg+" " : "")+networkErrorCode+" "+
                                           describeResult(result);
                        DebugLogger.logError("Knox", tmpString);

                        // On a recoverable result the actions 1 and 3 go on
                        // without storing this failed attestation.
                        boolean abortAction = true;
                        // Example: result -3 during action 1 sets hasResult and leaves the blob
                        // null, so verifyAttestation logs a missing blob and status stays 2, yet
                        // applyAttestationResult still treats action 1 as passed because hasResult
                        // raises status to 1.
                        if(isRecoverableResult(result)) {
                            // Note this is a recoverable result for future actions
                            attestation.hasResult = true;
                            if (attestation.action == 1 ||
                                 attestation.action == 3) {
                                // Don't abort the action on a recoverable result
                                abortAction = false;
                            }
                        }
                        if(abortAction) {
                            // Otherwise keep the error text as the blob and mark it finished
                            try {
                                // The error text goes to the server as the blob, and finished
                                // makes verifyBlob pass true as followEMMstate.
                                attestation.setBlob(tmpString.getBytes("UTF-8"));
                                    }
                            catch (UnsupportedEncodingException e) {
                                attestation.setBlob(tmpString.getBytes());
                        }
                            attestation.finished = true;
                        }
                    }
                }
                // Released for every result, so the waiting worker wakes whatever the outcome.
                blobAvailable.release();
            }
        };

        // The result comes from the platform, so the receiver is exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Registered before the request so a quick result is not missed; from Android O on,
            // the overload with flags is used.
            registerReceiver(receiver, new IntentFilter("com.sec.enterprise.knox.intent.action.KNOX_ATTESTATION_RESULT"), Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(receiver, new IntentFilter("com.sec.enterprise.knox.intent.action.KNOX_ATTESTATION_RESULT"));
        }
        try {
            // Takes the only permit first; it is free here because the semaphore is new.
            blobAvailable.acquire();
            attestationService.startAttestation_nonce(attestation.getNonce());
            // Waits up to 15 seconds for the receiver's release; on timeout the permit is handed
            // back and the blob stays as it was.
            if (!blobAvailable.tryAcquire(15L, TimeUnit.SECONDS)) {
                blobAvailable.release();
                DebugLogger.logError("Knox", "Failed to get blob from startAttestation_nonce");
            }
        } catch (InterruptedException e){
        } catch (RemoteException e) {
            DebugLogger.logError("Knox", "Error in startAttestation_nonce: ", e);
        } finally {
            // Unregistered on every path, so a broadcast arriving after the timeout cannot reach
            // this job's state.
            unregisterReceiver(receiver);
        }
    }

    private boolean isDeviceSupported() {
        String model = Build.MODEL;
        // This is a substring match, so a model string such as SAMSUNG-SGH-I337 also counts.
        return(model.contains("GT-I9500")  || model.contains("SHV-E330") ||
               model.contains("GT-I9505")  ||
               model.contains("GT-I9506")  || model.contains("SGH-I337") ||
               model.contains("SGH-M919")  || model.contains("SCH-I545") ||
               model.contains("SPH-L720")  || model.contains("SCH-R970") ||
               model.contains("GT-I9508")  || model.contains("SCH-I959") ||
               model.contains("GT-I9502")  || model.contains("SGH-N045") );
    }

    private void verifyAttestation() {
        // Both blob and nonce must be non-empty; otherwise status keeps its earlier value, which
        // is 2 unless set before.
        if (attestation.getBlob() != null && attestation.getBlob().length > 0 &&
                attestation.getNonce() != null && attestation.getNonce().length() > 0) {
            try {
                attestation.status = verifyBlob(attestation.getBlob(), attestation.getNonce(), attestation.finished);
            }
            catch (Exception e) {
                DebugLogger.logError("Knox", "Error verifying attestation blob: ", e);
            }
        } else {
            DebugLogger.logError("Knox", "KNOX attestation verify called with no blob or nonce.");
        }
    }

    private String fetchNonce() {
        String nonce = null;
        try {
            nonce = EnrollmentAPI.getAttestationNonce();
        } catch (AfariaException e) {
            DebugLogger.logError("Knox", "EnrollmentAPI.attestationGetNonce():", e);
            handleError(e);
	    } catch (Exception e) {
            DebugLogger.logError("Knox", "Error with attestation");
        }
        // Logged at debug level even when null.
        DebugLogger.logDebug("Knox", "Nonce: " + nonce);

        return nonce;
    }

    private void applyAttestationResult() {
        int status = attestation.status;

        // Case 1 falls through into 2 and case 3 into 4: actions 1 and 3 first raise a recoverable
        // device error to status 1, then share the handling of 2 and 4.
        switch (attestation.action) {

            case 1:
                // A recoverable attestation result counts as passed
                if(attestation.hasResult)
                    status = 1;

            case 2:
                // Status 1 sets the stored passed flag, status 0 may lock the container below, and
                // the default 2 does neither.
                if (status == 1) {
                    ClientProperties.setBoolean("Knox_Attestation_Passed", true);
                }

                // Lock the container if attestation failed and locking applies
            try {
                    // The lock worker starts only when status is 0 and lockContainer() returns
                    // true; a container that is not ready is passed over.
                    if (status == 0 && new KnoxPolicyBase().lockContainer()){
                    // Start worker to kick off lock
                        KnoxPolicyBase.startWorker();
                    }
                }
                catch (KnoxContainerNotReadyException cnre) {
                }
            break;

            case 3:
                // A recoverable attestation result counts as passed
                if(attestation.hasResult)
                    status = 1;

            case 4:
                // Example: action 3 with hasResult raises status to 1, so the flag is stored and a
                // license activation runs with the application context.
                if (status == 1) {
                    ClientProperties.setBoolean("Knox_Attestation_Passed", true);
                    new KnoxLicenseActivator(getApplicationContext()).activate();
                }
                break;

            // Action 0, the default when the extra is absent, changes nothing.
            default:
                break;
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {

        // Initialises the app's subsystems before any server, policy or property call below.
        AfariaMain.initSubsystems(getApplicationContext());

        context = this;
        attestation = new AttestationState();
        attestation.action = intent.getIntExtra("Knox.KnoxAttestationService.Extra.Action", 0);
        // Binds in every mode, including mode 3, which never calls the device service.
        bindAttestationService();

        // However we are called we must have a nonce and blob
        // to verify with the server
        switch (intent.getIntExtra("Knox.KnoxAttestationService.Extra", 0)) {

            // Modes other than 1, 2 and 3, including the default 0, match no case, so only
            // applyAttestationResult runs, with status 2.
            case 1:
                // Regular attestation
                // Request Nonce from afaria server, get blob from trustzone
                // verify with server
                requestNonce();
                startAttestation();
                verifyAttestation();
                break;

            case 2:
                // Nonce given by the caller
                // get blob from trustzone, verify with server
                attestation.setNonce(intent.getStringExtra("Knox.KnoxAttestationService.Extra.Nonce"));
                startAttestation();
                verifyAttestation();
                break;

            case 3:
                // Blob and nonce given by the caller
                // verify with the server
                attestation.setBlob(intent.getByteArrayExtra("Knox.KnoxAttestationService.Extra.Blob"));
                attestation.setNonce(intent.getStringExtra("Knox.KnoxAttestationService.Extra.Nonce"));
                verifyAttestation();
                break;

        }

        // Updates container/activation states
        applyAttestationResult();
    }
}
