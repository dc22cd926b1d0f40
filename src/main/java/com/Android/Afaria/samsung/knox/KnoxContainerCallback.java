/*
 * Receives status updates from the Knox container, logs every entry of the result bundle and
 * reacts to a few status codes. When configure has been called with removal enabled and a context,
 * a package reported as installed is blocked from uninstallation. Each such report also reloads
 * the Knox configuration.
 */
package com.Android.Afaria.samsung.knox;

import android.content.Context;
import android.os.Bundle;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.samsung.AppControlManager;
import com.Android.Afaria.samsung.SamsungPolicyHelper;
import com.Android.Afaria.tools.DebugLogger;
import com.sec.enterprise.knox.EnterpriseContainerCallback;

public class KnoxContainerCallback extends EnterpriseContainerCallback {

	private static String tag = "Knox";
	private Context context;
	/**
	 * Stays false, with context null, until configure runs, so status 1006 then only reloads the
	 * configuration.
	 */
	private boolean containerRemovalEnabled = false;
	
	public void configure(boolean isContainerRemovalEnabled, Context ctx) {
		context = ctx;
		containerRemovalEnabled = isContainerRemovalEnabled;
	}

	@Override
    public void updateStatus(int reason, Bundle result) {
		
		DebugLogger.logVerbose(tag, "Callback Status: " + reason);
        for (String key : result.keySet()) {
            String statusMsg = "KnoxCallback: " + key + ": " + result.get(key).toString();
            DebugLogger.logVerbose(tag,statusMsg);
        }

        switch(reason) {
        	case 1003: // container removed
        		DebugLogger.logDebug(tag, "Knox container removed");
				break;

        	case 1006: // package installed in the container
        		if (containerRemovalEnabled && context != null) {
        			String packageName = result.getString("packageName");
    	    		AppControlManager appControlManager = new SamsungPolicyHelper().getAdminWrapper();
    	    		new KnoxPolicyBase().getApplicationContainerPolicy(context).applyUninstallPolicy(packageName, true, appControlManager);
        		}

        		// Runs whether or not the uninstall block was applied, and uses the application
        		// context rather than the configured one.
        		new KnoxConfig(AfariaMain.getAppContext()).loadVersionTwo();
				break;

        	case 1016: // container creation cancelled
        		DebugLogger.logDebug(tag, "Knox container creation cancelled");
        		break;

        	default:
                break;
        }
	}
}
