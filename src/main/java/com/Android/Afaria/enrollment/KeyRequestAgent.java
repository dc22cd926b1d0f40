/*
 * Fetches the server security key as a CallbackAgent. prepare supplies the TenantID header and a
 * freshly generated RSA public key as the request body. handleResponse decodes the returned key
 * according to its KeyType header and stores it as encrypted single-line base64 under SecurityKey.
 * handleAfariaException logs failures, and on an authentication failure queues and processes the
 * same Authentication policy as EnrollmentKeyTask.acquireKey.
 */
package com.Android.Afaria.enrollment;

import android.content.Context;
import android.util.Base64;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.enrollment.callback.CallbackAgent;
import com.Android.Afaria.exception.AfariaException;
import com.Android.Afaria.policy.PolicyBundle;
import com.Android.Afaria.policy.PolicyManager;
import com.Android.Afaria.policy.PolicyType;
import com.Android.Afaria.security.AuthenticationUI;
import com.Android.Afaria.security.RsaDecryptor;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.SessionLog;
import com.Android.Afaria.tools.TenantIdUtil;
import com.Android.Afaria.transport.httpconnection.HttpResponse;

public class KeyRequestAgent extends CallbackAgent
{
    public static String TAG = "Enrollment";

    public KeyRequestAgent(Context context, String szUrl)
    {
        super(context, szUrl);
    }

    @Override
    protected String getDescription()
    {
        return "KeyRequestAgent";
    }

    @Override
    protected void handleAfariaException(AfariaException ex)
    {
        DebugLogger.logError(TAG, "KeyRequestAgent: ", ex);
        SessionLog.logError("Failed to acquire key: " + ex.getLocalizedMessage());
        if (ex != null && ex.getErrorCode() == AfariaException.E_AUTHENTICATION_FAILED)
        {
            Context context = AfariaMain.getAppContext();
            PolicyBundle pb = new PolicyBundle(AuthenticationUI.AuthFailureCause.KeyRequest.getID(), PolicyType.Authentication);
            pb.putInt("StatusCode", 23);
            pb.putString("SessionType", AfariaMain.isAppForeground() ? "FGType" : "BGType");
            pb.putData("AuthXecInfo", SessionController.getXecData());
            PolicyManager.addPolicy(context, pb);
            PolicyManager.processPolicies(context);
        }
    }

    @Override
    protected boolean handleResponse(HttpResponse response) throws AfariaException
    {
        boolean ret = false;
        // Only the first KeyType value is used.
        String type = response.getHeader("KeyType").get(0);
        String respString = response.getResponseString();
        byte[] key = null;
        // If 'P', then key is base 64 encoded.
        if (type.equalsIgnoreCase("P"))
        {
            key = Base64.decode(respString.getBytes(), Base64.DEFAULT);
        }
        else // Otherwise the key is encrypted with our public key.
        {
            String binString = respString;
            // We remove the name from string.
            if (type.equalsIgnoreCase("B"))
            {
                binString = binString.substring(binString.indexOf("::") + 2);
            }
            try
            {
                byte[] enc = Base64.decode(binString.getBytes(), Base64.DEFAULT);
                // Uses the private half of the pair generated in prepare, so the response must be
                // handled by the same agent instance. The decrypted bytes are themselves base64
                // and are decoded once more.
                key = RsaDecryptor.decryptWithPrivateKey(enc, this.getPrivateKey());
                key = Base64.decode(key, Base64.DEFAULT);
            }
            catch (Exception e)
            {
                // Rewrapped with E_UNKNOWN, so a decode or decrypt error never carries the
                // authentication-failure code that handleAfariaException reacts to.
                throw new AfariaException(e.getMessage(), AfariaException.E_UNKNOWN);
            }
        }
        // The return value is whatever setEncryptedString reports.
        ret = ClientProperties.setEncryptedString ("SecurityKey", Base64.encodeToString(key, Base64.NO_WRAP));
        return ret;
    }

    /**
     * Sends the tenant ID and a fresh 2048-bit RSA public key. Failures here are only logged, not
     * rethrown.
     */
    @Override
    protected void prepare()
    {
        try
        {
            // The tenant ID is sent as a decimal string.
            this.addHeader("TenantID",Integer.toString(TenantIdUtil.getTenantId()));
            this.generateKeyPair(2048);
            this.setPublicKeyEntity();
        }
        catch (Exception e)
        {
            DebugLogger.logError(TAG, "Retrieving Server Key:", e);
        }
    }

}
