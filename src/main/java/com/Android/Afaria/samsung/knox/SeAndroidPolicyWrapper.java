/*
 * Wraps the Knox SEAndroidPolicy instance obtained for a context, forwarding each call and
 * returning its result unchanged. The enforce, log level and enforce query methods map to the
 * ams-prefixed platform calls, while the context and policy setters pass raw file bytes. The
 * constructor is protected, so instances come from this package or from subclasses.
 */
package com.Android.Afaria.samsung.knox;

import android.content.Context;

import com.sec.enterprise.knox.seandroid.SEAndroidPolicy;

public class SeAndroidPolicyWrapper extends KnoxPolicyBase
{
    /**
     * Assigned once in the constructor; every method dereferences it.
     */
    private SEAndroidPolicy policy = null;
    
    protected SeAndroidPolicyWrapper(Context context)
    {
        this.policy = SEAndroidPolicy.getInstance(context);
    }
    
    public int setLogLevel(int logLevel)
    {
        return policy.amsSetLogLevel(logLevel);
    }
    
    public int setEnforce(boolean enforce)
    {
        return policy.amsSetEnforce(enforce);
    }
    
    public int setFileContexts(byte[] fileBytes)
    {
        return policy.setFileContexts(fileBytes);
    }
    
    public boolean isEnforcing()
    {
        return policy.amsGetEnforce();
    }
    
    public int setPropertyContexts(byte[] fileBytes)
    {
        return policy.setPropertyContexts(fileBytes);
    }
    
    /**
     * Unlike the other setters this returns a boolean, which the handler maps to 1 or 0.
     */
    public boolean setSeLinuxEnforcing()
    {
        return policy.setSELinuxEnforcing();
    }
    
    public int revokeSeLinuxPolicy()
    {
        return policy.revokeSELinuxPolicy();
    }
    
    public int setSeAppContexts(byte[] fileBytes)
    {
        return policy.setSEAppContexts(fileBytes);
    }
    
    public int setSeLinuxPolicy(byte[] fileBytes)
    {
        return policy.setSELinuxPolicy(fileBytes);
    }
}
