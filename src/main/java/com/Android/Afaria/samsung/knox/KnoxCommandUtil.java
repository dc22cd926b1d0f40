/*
 * Runs Knox container commands given as text: password reset, lock, unlock and removal, each
 * matched case-insensitively against a fixed name. processCommand builds a fresh KnoxPolicyBase
 * for each call and returns whether the operation counts as done. Lock and unlock also count as
 * done when the container is already in the requested state, and a successful lock or unlock
 * starts the worker. isKnoxCommand only tests for the "KNOX" prefix.
 */
package com.Android.Afaria.samsung.knox;

import android.annotation.SuppressLint;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.tools.DebugLogger;

public class KnoxCommandUtil {
    /**
     * Asks the SSO policy to force reauthentication, swallowing any exception and reporting false.
     * processCommand only logs this result, so it never stops a command.
     */
    private static boolean checkReauthenticate(KnoxPolicyBase base) {
        boolean result = false;
        try {
            result = base.getKnoxSsoPolicy().forceReauthenticate();
        } catch (Exception ex) {
        }
        return result;
    }
 
    public static boolean processCommand(String command) {
        KnoxPolicyBase base = new KnoxPolicyBase();
        boolean result = false;
        try
        {
	        if (command.equalsIgnoreCase("KNOXCONTAINERRESETPASSWORD")) {
	        	DebugLogger.logDebug("Knox", "processCommand KnoxContainerResetPassword: ssoPolicy.forceReauthenticate returned: " + checkReauthenticate(base));
		        DebugLogger.logInfo("Knox", "Knox command " + command + " called");
	        	KnoxPasswordPolicy settings = base.getPasswordPolicy(AfariaMain.getAppContext());
	        	result = settings.resetPassword2();
	        }
	        if(command.equalsIgnoreCase("KNOXCONTAINERLOCK")) {
	        	DebugLogger.logDebug("Knox", "processCommand KnoxContainerLock: ssoPolicy.forceReauthenticate returned: " + checkReauthenticate(base));
	        	result = base.lockContainer();
	        	// A failed lock still succeeds when isContainerLocked reports true; the worker
	        	// starts only after an actual lock.
	        	if(!result){
	        		if(base.isContainerLocked())
	        			result = true; // it's locked, we can lock it again
	        	}else
	        		KnoxPolicyBase.startWorker();
	        }
	        if (command.equalsIgnoreCase("KNOXCONTAINERUNLOCK")) {
	        	result = base.unlockContainer();
	        	if(!result){
	        		int err = base.getContainerStatus();
	        		// A failed unlock is treated as success when the container status is active or
	        		// inactive.
	        		if(err == KnoxContainerNotReadyException.CONTAINER_ACTIVE || err == KnoxContainerNotReadyException.CONTAINER_INACTIVE)
	        			result = true; // already unlocked it, we can call it again successfully
	        	}else
	        		KnoxPolicyBase.startWorker();
	        }
	        if (command.equalsIgnoreCase("KNOXCONTAINERREMOVE")) {
	            result = base.removeOwnContainer();
	        }
	        // An unrecognised command matches no branch and leaves result false, so it is logged
	        // as failed.
	        if (!result) {
	        	DebugLogger.logInfo("Knox", "Knox command " + command + " failed");
	        }
        }
        catch(KnoxContainerNotReadyException kcnre)
        {
        	// Returns the result reached before the exception was thrown.
        	DebugLogger.logInfo("Knox", "Knox command " + command + " failed, container not ready exception: " + kcnre.getMessage());
        }
        return  result;
    }
    
    @SuppressLint("DefaultLocale")
    public static boolean isKnoxCommand(String command) {
    	// Upper-cases with the default locale before the prefix test, so "knoxContainerLock" gives
    	// true.
    	boolean retBool = command.toUpperCase().startsWith("KNOX");
    	DebugLogger.logInfo("Knox", "isKnoxCommand for command " + command + " returning: " + retBool );
    	return retBool;
    }
}
