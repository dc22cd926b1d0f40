/*
 * Runs enrollment on its own thread and posts completion message 1000 to a weakly held Handler,
 * whose owner then reads isSucceeded and getResult. With a CallbackAgent the work is delegated to
 * agent.execute(). Without one, the thread records whether an enrollment URL is stored, fetches a
 * server key when it is, sets the seed data flag, and may run an auto-connect session and wait for
 * it. run holds the class lock, so enrollments from different instances never overlap. After
 * requestStop, an InterruptedException ends the run without notifying the handler.
 */
package com.Android.Afaria.enrollment;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.AfariaSessionThread;
import com.Android.Afaria.R;
import com.Android.Afaria.SeedData;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.core.xecInfo;
import com.Android.Afaria.enrollment.callback.CallbackAgent;
import com.Android.Afaria.tools.DebugLogger;

import java.lang.ref.WeakReference;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

public class EnrollmentThread extends Thread
{

    /**
     * Receivers identify completion by comparing Message.what with this value.
     */
    private static int completionMessage = 1000;
    /**
     * volatile because requestStop is called from another thread while the worker polls the flag.
     */
    private volatile boolean stopRequested = false;
    private volatile boolean finished = false;
    private boolean succeeded = false;
    private String result = null;
    private CallbackAgent agent = null;

    private WeakReference<Handler> handlerRef = null;

    EnrollmentThread (Handler handler, CallbackAgent agent)
    {
        this.setHandler (handler);
        this.agent = agent;
    }

    void clearHandler()
    {
        this.handlerRef.clear();
    }

    void setHandler (Handler handler)
    {
        this.handlerRef = new WeakReference<Handler>(handler);
    }

    public void requestStop()
    {
        this.stopRequested = true;
    }

    public boolean isStopRequested()
    {
        return this.stopRequested;
    }

    protected void runEnrollment() throws InterruptedException
    {
        boolean ret = false;
        // Preset to the failure text; replaced by "Success" only if ret ends up true.
        this.result = AfariaMain.getAppContext().getString(R.string.ID_EC_ENROLLMENT_FAILED);
        try
        {
            if (this.agent != null)
            {
                // Removed before the agent runs, so a later run without an agent will not
                // auto-connect unless the key is set again.
                ClientProperties.removeKey("connectAfterInstall");
                ret = this.agent.execute();
            }
            else
            {
                String szServerUrl = ClientProperties.getDecryptedString("Enrollment_Url", null);
                // IsNewServer is true exactly when an enrollment URL is stored.
                ClientProperties.setBoolean("IsNewServer", null != szServerUrl);
                // The stop flag is checked here and again before auto-connect. The exception is
                // rethrown at the outer catch, so run skips notifyHandler.
                if (this.stopRequested)
                {
                    throw new InterruptedException();
                }

                // Get server key when an enrollment URL is configured.
                if (szServerUrl != null)
                {
                    try
                    {
                        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
                        
                        int size=2048;    
                        gen.initialize(size);
                        KeyPair pair = gen.generateKeyPair();
                        byte[] serverKey = EnrollmentAPI.getServerKey((RSAPublicKey)pair.getPublic(), (RSAPrivateKey)pair.getPrivate(), 256);
                        ClientProperties.setEncryptedString("SecurityKey", Base64.encodeToString(serverKey, Base64.NO_WRAP));
                    }
                    catch (Exception e)
                    {
                        // A key failure is only logged; enrollment still counts as successful
                        // because ret is set true below.
                        DebugLogger.logError("Enrollment", "Retrieving Server Key:", e);
                    }
                }

                SeedData.setSeedDataFlag(true);
                ret = true;

                try
                {
                    // Auto-connect needs connectAfterInstall to be "1" (default "0"), no stop
                    // request, and userPrompts "1" (default "1").
                    if (ClientProperties.getString("connectAfterInstall", "0").equals("1") && !this.stopRequested)
                    {
                        DevicePolicyManager dm = (DevicePolicyManager) AfariaMain.getAppContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
                        if (ClientProperties.getString("userPrompts", "1").equals("1"))
                        {
                            xecInfo xec = SessionController.getCurrentXecInfo();
                            
                            // Start an auto-connect session and wait for it to finish.
                            Thread sessionThread = new AfariaSessionThread(AfariaMain.getAppContext(), AfariaSessionThread.Reason.AutoConnect, xec);
                            sessionThread.start();
                            try
                            {
                                // Blocks this thread, while still holding the class lock, until
                                // the session ends, so completion is reported only after it.
                                sessionThread.join();
                            }
                            catch (Exception ex)
                            {
                                DebugLogger.logError("Enrollment", "EnrollmentTask.doInBackground#JOIN: " + ex.getMessage());
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    DebugLogger.logDebug("Enrollment", e.toString());
                }
            }

        }
        catch (InterruptedException e)
        {
            // Rethrown so the catch below cannot swallow it and run can skip the notification.
            throw e;
        }
        catch (Exception e)
        {
            DebugLogger.logDebug("Enrollment", e.toString());
        }

        if (ret)
        {
            this.result = "Success";
            this.succeeded = true;
        }

    }


    public void notifyHandler()
    {
        // If the handler was collected or cleared, no message is sent; the outcome is still
        // readable through the getters.
        Handler handler = this.handlerRef.get();
        if(handler != null)
        {
            Message cmpMsg = handler.obtainMessage();
            cmpMsg.what = EnrollmentThread.completionMessage;
            handler.sendMessage(cmpMsg);
        }
    }

    public boolean isSucceeded()
    {
        return this.succeeded;
    }

    public String getResult()
    {

        return this.result;
    }

    @Override
    public void run()
    {
        // A second instance started meanwhile waits here until this one finishes.
        synchronized (EnrollmentThread.class)
        {
            try
            {
                runEnrollment();
                notifyHandler();
            }
            catch (InterruptedException e)
            {
                DebugLogger.logDebug("Enrollment", "Enrollment thread interrupted.");
            }
            finally
            {
                // Set on every exit, including unchecked exceptions from runEnrollment.
                this.finished = true;
            }
        }
    }
}
