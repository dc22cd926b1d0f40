/*
 * Receives Knox container, SSO and package broadcasts and passes each one to a background
 * AsyncTask, so policy processing, inventory setup and config loading run off the main thread.
 * onReceive initializes ClientProperties before queuing the task, because the task reads and
 * writes those properties. The task sorts on the action. SSO actions toggle the
 * KnoxSsoServiceBound flag, account results are delegated and certificate failures are logged.
 * Container removal resets policies and restarts the worker. Container creation and package add or
 * replace fall through to KnoxConfig.loadVersionTwo.
 */
package com.Android.Afaria.samsung.knox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.core.request.InventoryScanner.InventoryScanType;
import com.Android.Afaria.policy.PolicyManager;
import com.Android.Afaria.policy.PolicyType;
import com.Android.Afaria.tools.DebugLogger;

public class KnoxContainerReceiver extends BroadcastReceiver
{	
	public KnoxContainerReceiver(){
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		
		// This runs on the calling thread before the task is queued, so every ClientProperties
		// read and write in doInBackground sees initialized storage.
		ClientProperties.init(context);
		
		new ContainerIntentTask(context, intent).execute();
	}

	
	/**
	 * Processor that handles container action intents.
	 *
	 */
	public static class ContainerIntentTask extends AsyncTask<Void, Void, Void>
	{
		Intent intent;
		Context context;
		
		public ContainerIntentTask(Context context, Intent intent)
		{
			this.intent = intent;
			this.context = context;
		}

		@Override
		protected Void doInBackground(Void... params) {
        	// If either reference is missing, the task ends without doing anything; the context is
        	// needed for KnoxConfig and for policy processing.
        	if (intent == null || context == null)
        		return null;
        	
			String action = intent.getAction();
			if (action == null)
				return null;
	
			DebugLogger.logDebug("Knox", "Afaria received Knox intent: " + action);
			
			// On devices without Knox nothing past this point runs, including the SSO flag updates
			// below.
			if (!KnoxPolicyBase.isKnoxAvailable())
				return null;
			
			KnoxConfig config = new KnoxConfig(context);	
			
			// Unlike the setup-success case, this branch does not return. With the same action
			// none of the later tests match, so control ends at the package-action check and
			// returns there.
			if( action.equals("sso.enterprise.container.disconnected") )
	        {
				DebugLogger.logDebug("Knox", "SSO Service Disconnect intent received for container: " + intent.getIntExtra("containerid",  -1));
				ClientProperties.setBoolean("KnoxSsoServiceBound", false);
	        }
			
			if( action.equals("sso.enterprise.container.setup.success") )
	        {			
				DebugLogger.logDebug("Knox", "SSO Service setup success intent received for container: " + intent.getIntExtra("containerid",  -1));
				ClientProperties.setBoolean("KnoxSsoServiceBound", true);
				return null;
	        }
	        else if (action.equals("enterprise.container.created.nonactive") || action.equals(96)) { 
				DebugLogger.logDebug("Knox", "Knox container setup success");
				
				// This branch has no return, so after the container policy and inventory step,
				// control falls through to config.loadVersionTwo() at the end. A stored
				// InventoryType other than Invalid is re-applied to the config with its encrypt
				// flag, which defaults to true. Otherwise the worker is started instead.
				PolicyManager.processPolicy(context, PolicyType.KnoxContainer);
				
				InventoryScanType type = InventoryScanType.fromInt(ClientProperties.getInt("InventoryType", InventoryScanType.Invalid.toInt()));
				if (type != InventoryScanType.Invalid)
				{
					config.upsertInventory(type, ClientProperties.getBoolean("InventoryEncrypt", true));
				}
				else
				{
					KnoxPolicyBase.startWorker();
				}
			}
			else if (action.equals("edm.intent.action.EXCHANGE_ACCOUNT_ADD_RESULT")
					|| action.equals("edm.intent.action.EXCHANGE_ACCOUNT_DELETE_RESULT")
					|| action.equals("edm.intent.action.EMAIL_ACCOUNT_ADD_RESULT")
					|| action.equals("edm.intent.action.EMAIL_ACCOUNT_DELETE_RESULT")) {
				KnoxAccountPolicy.processBroadcastResult(intent);
				return null;
			}
			else if (action.equals("edm.intent.certificate.action.certificate.failure")) {
				action = intent.getStringExtra("certificate_failure_module");
				DebugLogger.logError("Knox", "certificate failure, module: " + action);
				return null;
			}
			else if (action.equalsIgnoreCase("enterprise.container.unmountfailure")) {
				new KnoxNotifier(context).notifyRebootRequired();
				return null;
			}
			else if (action.equalsIgnoreCase("enterprise.container.cancelled") ||
					action.equalsIgnoreCase("enterprise.container.setup.failure")) {
				DebugLogger.logError("Knox", "Action: " + action);
				return null;
			} else if (action.equalsIgnoreCase("enterprise.container.uninstalled")) {
				DebugLogger.logDebug("Knox", "Action: " + action + " triggers container cleanup and inventory scan for container status");
				// The policies of the freshly loaded config are reset and the worker restarted, so
				// the following inventory scan picks up the container status.
				config.loadConfig().resetPolicies();
				KnoxPolicyBase.startWorker();
				return null;
			} else if (action.equalsIgnoreCase("enterprise.container.remove.progress")) {
				KnoxPolicyBase.setAllKnoxAppsUninstallEnabled();
				return null;
			}
			else if(!action.equals(Intent.ACTION_PACKAGE_ADDED) 
					&& !action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
				return null;
			}
			
			config.loadVersionTwo();
			
			return null;
		}
		
	}
}
