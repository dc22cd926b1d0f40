/*
 * Runs a device inventory scan and uploads it as a callback request, choosing the scan kind from
 * the stored InventoryPolicy property. prepare adds the request headers, opens an MMEP session
 * when available, runs the scan and sets the post data. handleAfariaException reacts to
 * authentication failures, and handleResponse logs completion. mOutput carries the scan bytes from
 * prepare to handleAfariaException, so a failed upload can be passed on inside an Authentication
 * policy bundle.
 */
package com.Android.Afaria.policy.inventory;

import android.content.Context;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.androidwork.AndroidWorkHelper;
import com.Android.Afaria.certificates.CertificatesAPI;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.core.request.InventoryScanRequest;
import com.Android.Afaria.core.request.InventoryScanner;
import com.Android.Afaria.enrollment.callback.CallbackAgent;
import com.Android.Afaria.exception.AfariaException;
import com.Android.Afaria.mmep.MmepManager;
import com.Android.Afaria.policy.PolicyBundle;
import com.Android.Afaria.policy.PolicyManager;
import com.Android.Afaria.policy.PolicyType;
import com.Android.Afaria.security.AuthenticationUI;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.transport.httpconnection.HttpResponse;
import com.Android.SamsungMMEP.SamsungMMEP.MmepSession;

public class InventoryAgent extends CallbackAgent
{
    // ----------------------------------------------------------------------------------------------------------------------------------
    private static final String TAG = "Inventory";

    /**
     * Holds the bytes from the last successful scan; it stays null when no policy is stored or the
     * scan fails, and that null is what handleAfariaException attaches.
     */
    private byte[] mOutput;

    // ----------------------------------------------------------------------------------------------------------------------------------
    public InventoryAgent(Context context, String callbackUri)
    {
        super(context, callbackUri);
    }

    // ----------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected String getDescription()
    {
        return TAG + "Agent";
    }

    // ----------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void prepare()
    {
        addHeader("Operation", "Inventory");
        addHeader("clientType", "-10");

        MmepSession mmepSession = null;
        try
        {
            Context context = AfariaMain.getAppContext();

            // The MMEP session is opened only when its service is installed; the finally block
            // disconnects it whether the scan succeeds, throws or is interrupted.
            if (MmepManager.isMmepInstalled(context))
            {
                mmepSession = new MmepSession(context);
                mmepSession.connect();
            }

            String inventoryPolicy = ClientProperties.getString("InventoryPolicy", null);
            // With no stored policy, no scan runs and no post data is set, though the two headers
            // above are already added.
            if (inventoryPolicy!=null)
            {
                // AdminEnableFlag is raised only when the device is neither admin-compliant nor
                // device admin through the Android Work helper.
                if(!SessionController.isDeviceAdminCompliant()&&!AndroidWorkHelper.isDeviceAdminForPackage())
                    ClientProperties.setEncryptedBoolean("AdminEnableFlag", true);

                DebugLogger.logInfo(TAG, "Starting inventory scan: Callback agent.");

                InventoryScanner.InventoryScanType scanType= InventoryScanner.InventoryScanType.Invalid;
                // Matching ignores case: "hardware" gives Hardware, "software" gives Both, and any
                // other text leaves Invalid, which is still passed to the scan request.
                if ("Hardware".equalsIgnoreCase(inventoryPolicy))
                {
                    scanType= InventoryScanner.InventoryScanType.Hardware;
                }
                else
                    if ("Software".equalsIgnoreCase(inventoryPolicy))
                    {
                        // both if scan type is Software
                        scanType= InventoryScanner.InventoryScanType.Both;
                    }

                InventoryScanRequest inventorySender=new InventoryScanRequest(scanType, true);
                DebugLogger.logInfo(TAG, "Scanning: "+inventorySender.getClassTypes());
                inventorySender.scan();

                boolean ok=inventorySender.isSuccess();
                DebugLogger.logDebug(TAG, "InventoryScanHttpPost.performScan: " + ok);
                // Post data is set only for a successful scan, so a failed scan sends no inventory
                // body.
                if (ok)
                {
                    mOutput = inventorySender.getData();
                    setPostData(mOutput);
                }
            }
        }
        catch (InterruptedException ex)
        {
            DebugLogger.logDebug(TAG, "InventoryAgent thread interrupted.");
            // The interruption is rethrown so it escapes prepare, while any other exception is
            // logged and swallowed, leaving the post data unset.
            throw rethrowUnchecked(ex);
        }
        catch (Exception ex)
        {
            DebugLogger.logError(TAG, "InventoryAgent.prepare(): " + ex.getMessage());
        }
        finally
        {
            if (mmepSession != null)
                mmepSession.disconnect();
        }
    }

    // ----------------------------------------------------------------------------------------------------------------------------------
    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
    {
        // T is inferred as RuntimeException at the call site, and the erased cast throws the
        // original exception object unchanged; the return type only lets callers write throw,
        // since this method never returns normally.
        throw (T) thrown;
    }

    // ----------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void handleAfariaException(AfariaException afException)
    {
        DebugLogger.logError(TAG, "sendInventory:", afException);

        // Mirrors the authentication handling in PolicyFetchTask.fetchPolicies, but tags the
        // failure as an inventory upload and attaches the scan bytes to the queued bundle.
        if (afException != null)
        {
            if (afException.getErrorCode() == AfariaException.E_AUTHENTICATION_FAILED)
            {
                if (afException.getSubErrorCode() == AfariaException.SE_AUTH_CERTIFICATE_FAILURE)
                {
                    CertificatesAPI.notifyRejected(AfariaMain.getAppContext());
                }
                else
                {
                    PolicyBundle policyBundle = new PolicyBundle(AuthenticationUI.AuthFailureCause.InventoryUploadRequest.getID(), PolicyType.Authentication);
                    policyBundle.setInt("StatusCode", afException.getErrorCode());
                    policyBundle.setBytes("InventoryData", mOutput);

                    PolicyManager.handlePolicy(AfariaMain.getAppContext(), policyBundle);
                }

                if (!SessionController.isSessionActive())
                    PolicyManager.handlePolicies(AfariaMain.getAppContext());
            }
        }
    }

    // ----------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected boolean handleResponse(HttpResponse response)
    {
        DebugLogger.logInfo(TAG, "Inventory scan upload complete");
        // The response content is not inspected; any response reaching here counts as handled.
        return true;
    }
}
