/*
 * Runs enqueued restriction checks in the background. It acts only on the CHECK_RESTRICTIONS
 * action and only when the "PolicyRestriction" flag is set. It reads the stored list of
 * restriction reasons and tests each one. Under Password, the device admin must be active and the
 * password sufficient. If no reason is found to restrict, it starts an AfariaSessionThread for
 * policy restrictions, resuming the stored channel and transaction IDs.
 */
package com.Android.Afaria.security;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.AfariaSessionThread;
import com.Android.Afaria.core.ClientProperties;

import java.util.EnumSet;

public class PolicyRestrictionService extends
		JobIntentService {
	
	
    static void enqueueCheck(Context ctx, Intent work) {
        // JobIntentService requires the same job ID, here 1026, on every enqueue for this service
        // class.
        enqueueWork(ctx, PolicyRestrictionService.class, 1026, work);
    }
	
	@Override
	protected void onHandleWork(Intent intent) {
		boolean isRestricted=false;
		boolean startSession=true;
	
    	// A null intent or any other action does nothing. The action is compared without regard to
    	// case.
    	if(intent!=null&&"com.Android.Afaria.PolicyRestrictionService.CHECK_RESTRICTIONS".equalsIgnoreCase( intent.getAction() ) ){
    		Context context = getApplicationContext();
        	// Subsystems are set up before the ClientProperties reads below.
        	AfariaMain.initSubsystems(context);
        	
        	if(ClientProperties.getFlag("PolicyRestriction",
    				false)){
        		// parseList skips unknown names and returns an empty set for a null string. With
        		// no reasons listed, startSession stays true and a session starts.
        		EnumSet<PolicyRestrictionReasons> activeTypes = PolicyRestrictionReasons
        				.parseList(ClientProperties.getDecryptedString(
        						"PolicyRestrictionReason",null));
        		for(PolicyRestrictionReasons policyRestrictionReasons : activeTypes){
        			// One restriction is enough, so the loop stops at the first reason that
        			// restricts.
        			if(isRestricted)
        				break;
        			
        			switch(policyRestrictionReasons)
        			{
        				case Password:
        					DevicePolicyHelper devicePolicyHelper = new DevicePolicyHelper(
        							context.getSystemService(Context.DEVICE_POLICY_SERVICE));
        					ComponentName deviceAdminController = new ComponentName(context,
        							DeviceAdminController.class);

        					// An unavailable policy manager or an inactive admin component counts
        					// as restricted, and so does an insufficient password.
        					if (!devicePolicyHelper.isManagerAvailable()
        							|| !devicePolicyHelper
        									.isAdminActive(deviceAdminController)) {
        						isRestricted=true;
        						startSession=false;
        					} else if (devicePolicyHelper.isManagerAvailable()
        							&& !devicePolicyHelper.isPasswordSufficient()) {
        						isRestricted=true;
        						startSession=false;
        					}
        					break;
        				// Encryption and any other reason set no restriction.
        				default:
        					break;
        			}
        		}
        		
        		if(startSession){
        			// The resume channel defaults to 0 when it is not stored.
        			int ChannelID = ClientProperties.getInt(
        					"PolicyRestrictionResumeChannelID", 0);
        			String TransID = ClientProperties.getString(
        					"PolicyRestrictionResumeTransID", null);
    
        			AfariaSessionThread XECSessionThread;
        			// With no stored transaction ID, the session is built without one.
        			if ( TransID != null )
        			{
        				XECSessionThread = new AfariaSessionThread(context,
        						AfariaSessionThread.Reason.PolicyRestrictions,
        						ChannelID, TransID);
        			}
        			else
        			{
        				XECSessionThread = new AfariaSessionThread(context,
        						AfariaSessionThread.Reason.PolicyRestrictions,
        						ChannelID);
        			}
    
        			XECSessionThread.start();
        		}
        	}
    	}
	}

}
