/*
 * Obtains a server security key off the main thread. doInBackground goes through runAcquire to
 * acquireKey, which calls generateAndSendKey and turns any failure into false. On an
 * authentication failure it also queues an Authentication policy with the key-request cause,
 * status 23, the foreground or background session type and the current session data, then
 * processes the policies at once.
 */
package com.Android.Afaria.enrollment;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.exception.AfariaException;
import com.Android.Afaria.policy.PolicyBundle;
import com.Android.Afaria.policy.PolicyManager;
import com.Android.Afaria.policy.PolicyType;
import com.Android.Afaria.security.AuthenticationUI;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.SessionLog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

public class EnrollmentKeyTask extends AsyncTask<Void, Void, Boolean>
{
    /**
     * true only if generateAndSendKey returned without throwing.
     */
    public static boolean acquireKey()
    {
        boolean ret = false;
        try
        {
            generateAndSendKey();
            ret = true;
        }
        catch (AfariaException e)
        {
            DebugLogger.logError("EnrollmentAPI", "CntReturn, Acquire Key:", e);
            SessionLog.logError("Failed to acquire key: " + e.getLocalizedMessage());
            // Only the authentication-failure error code raises a policy; other error codes are
            // only logged.
            if (e != null && e.getErrorCode() == AfariaException.E_AUTHENTICATION_FAILED)
            {
                Context context = AfariaMain.getAppContext();
                PolicyBundle pb = new PolicyBundle(AuthenticationUI.AuthFailureCause.KeyRequest.getID(), PolicyType.Authentication);
                pb.putInt("StatusCode", 23);
                // Taken from the app's foreground state at the moment of failure.
                pb.putString("SessionType",  AfariaMain.isAppForeground() ? "FGType" : "BGType");
                pb.putData("AuthXecInfo", SessionController.getXecData());
                PolicyManager.addPolicy(context, pb);
                // Processing right after adding handles the authentication prompt now rather than
                // on a later policy pass.
                PolicyManager.processPolicies(context);
            }
        }
        catch (Exception e)
        {
            DebugLogger.logError("EnrollmentAPI", "CntReturn, Acquire Key:",e);
            SessionLog.logError("Failed to acquire key: " + e.getLocalizedMessage());
        }
        return ret;
    }
    
    /**
     * Creates a fresh 2048-bit RSA pair for the exchange and stores the returned key as
     * single-line base64. IsNewServer is set only after the key was stored. Every failure
     * propagates to the caller.
     */
    public static void generateAndSendKey() throws NoSuchAlgorithmException, AfariaException
    {
        int size=2048;    
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(size);
        KeyPair pair = gen.generateKeyPair();
        byte[] serverKey = EnrollmentAPI.getServerKey((RSAPublicKey)pair.getPublic(), (RSAPrivateKey)pair.getPrivate(), 256);
        
        ClientProperties.setEncryptedString("SecurityKey", Base64.encodeToString(serverKey, Base64.NO_WRAP));
        ClientProperties.setBoolean("IsNewServer", true);
    }
    
    protected Boolean runAcquire (Void... params)
    {
        return acquireKey();
    }

    @Override
    protected Boolean doInBackground (Void[] params)
    {      
       return runAcquire(params);
    }

}
