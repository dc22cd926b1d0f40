/*
 * Enforces the stored password policy: when the password-required flag is on, applyPolicy builds a
 * fresh PasswordPolicy, pushes the stored values to the device, runs the session check, and then
 * forces a Knox password change if the Knox container reports the current password as
 * insufficient. isPasswordExpired separately asks the device policy manager for the password's due
 * time.
 */
package com.Android.Afaria.security;

import android.content.ComponentName;
import android.content.Context;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.samsung.knox.KnoxContainerNotReadyException;
import com.Android.Afaria.samsung.knox.KnoxPolicyBase;
import com.Android.Afaria.tools.DebugLogger;

public class PasswordPolicyEnforcer
{
    private Context context;

    public PasswordPolicyEnforcer(Context ctx)
    {
        // A null context falls back to the application context so the service lookups below always
        // have one.
        this.context = (ctx == null) ? AfariaMain.getAppContext() : ctx;
    }

    private boolean isKnoxPasswordSufficient() throws KnoxContainerNotReadyException
    {
        // Defaults to true, so a device without Knox is never asked for a password change.
        boolean result = true;
        
        if(KnoxPolicyBase.isKnoxAvailable())
        {
                KnoxPolicyBase knoxBase = new KnoxPolicyBase();
                result = knoxBase.getPasswordPolicy(context).isActivePasswordSufficient();
        }
        
        return result;
    }

    private void enforceKnoxPassword()
    {
        int status = -1;
        
        try
        {
            if(!isKnoxPasswordSufficient())
            {
                DeviceLockManager dlMgr = new DeviceLockManager(context);
                dlMgr.forceKnoxPasswordChange(context);
            }
        }
        catch(Exception e)
        {
            // Only the not-ready exception carries a container status; other failures log -1.
            // Every failure is swallowed so applyPolicy completes.
            if(e instanceof KnoxContainerNotReadyException)
            {
                KnoxContainerNotReadyException kcnre = (KnoxContainerNotReadyException)e;
                status = kcnre.getContainerStatus();
            }

            DebugLogger.logDebug("Knox", "isKnoxPasswordSufficient: " + status + " " + e.getMessage());
        }
    }

    public void applyPolicy(boolean expChanged)
    {
        if(ClientProperties.getFlag("PasswordSecurity.EnableRequired", false))
        {
            PasswordPolicy parser = new PasswordPolicy(context);

            // A fresh PasswordPolicy starts with expirationChanged false, so only a true argument
            // resends the expiration timeout.
            if(expChanged)
                parser.setExpirationChanged(expChanged);

            parser.applyToDevice();
            SessionController.checkPasswordPolicy();
            enforceKnoxPassword();
        }
    }

    public boolean isPasswordExpired()
    {
        boolean result = false;
        DevicePolicyHelper dpm = new DevicePolicyHelper(context.getSystemService(Context.DEVICE_POLICY_SERVICE));
        ComponentName cn = new ComponentName(context, DeviceAdminController.class);

        if (dpm.isManagerAvailable() && dpm.isAdminActive(cn)) 
        {
            long time = 0L;
            long dueTime = dpm.getPasswordExpiration(cn);

            // A due time of 0 means no expiration is set and never counts as expired; otherwise
            // the password is expired once the current time reaches the due time.
            if(System.currentTimeMillis() >= dueTime && dueTime != time)
                result = true;
        }

        return result;
    }
}
