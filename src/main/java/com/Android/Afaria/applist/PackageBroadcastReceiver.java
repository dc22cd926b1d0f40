/*
 * Reacts to package added, replaced and removed broadcasts, reading the package name from the
 * intent's data URI. Each action sets a code (2, 3 or 4) and does its own work: launching startup
 * apps on add, rescheduling jobs after this app's own replacement, and clearing install flags on
 * removal. The change is then reported to AppListManager.sendMessage when the URI has the package
 * scheme. After changing an item's flags the visible list screen is reopened, and container
 * packages go to a Knox task last.
 */
package com.Android.Afaria.applist;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.mmep.MmepManager;
import com.Android.Afaria.policy.schedule.SchedulePolicy;
import com.Android.Afaria.policy.schedule.SchedulePolicyFactory;
import com.Android.Afaria.policy.schedule.Scheduler;
import com.Android.Afaria.samsung.knox.KnoxContainerReceiver;
import com.Android.Afaria.samsung.knox.KnoxPolicyBase;
import com.Android.Afaria.tools.DebugLogger;

import java.util.List;

import unnamed.StartupAppStore;

public class PackageBroadcastReceiver extends BroadcastReceiver 
{
	/**
	 * Reads a flag from the default shared preferences of the app context, false when it is
	 * absent.
	 */
	public static boolean getBooleanPreference(String key)
	{
		boolean value = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AfariaMain.getAppContext());
			
		value = prefs.getBoolean(key, false);
		return value;
	}
	
	
    @Override
    public void onReceive(final Context context, final Intent intent) 
    {
	    String whatItIs;
	    // -1 marks a broadcast with no usable package name; otherwise the action's code, passed to
	    // sendMessage.
	    int whatHappenedCode=-1;
	    boolean fromKnox = false;
	    
		String whyWasLaunched = intent.getAction();
		// For example "package:com.example.app", whose scheme-specific part "com.example.app" is
		// the package name.
		String whatItWas = intent.getDataString();
		Uri    uri = null;
		String applicationName = "";
		  
		// Get the application name from the URI.
	    try
    	{
	    	// If parsing throws, whatItIs becomes empty and uri stays null, which skips the
	    	// replaced work and the report below.
	    	uri = Uri.parse(whatItWas);
	    	whatItIs = uri.getSchemeSpecificPart();
	    	// A failed Knox check is logged and only leaves fromKnox false.
	    	try
	    	{
	    		// Package from the Knox container
	    		if (KnoxPolicyBase.isKnoxAvailable() && whatItIs.startsWith("sec_container_1."))
	    		{
	    			fromKnox = true;
	    		}
	    	}
	    	catch (final Exception e)
	    	{
	    		DebugLogger.logError("Apps", "Exception processing package name. Exception: " + e.getLocalizedMessage(), e);
	    	}
    	} 
    	catch (final Exception e)
    	{
    		DebugLogger.logError("Apps", "Exception processing package name. Exception: " + e.getLocalizedMessage(), e);
    		whatItIs = "";
    	}
	    
	    DebugLogger.logDebug("Apps", "whatHappened = " + whyWasLaunched);
	    if (whyWasLaunched.equals(Intent.ACTION_PACKAGE_ADDED))
	    {
	    	whatHappenedCode = 2;
	    	if (whatItIs != null && !whatItIs.isEmpty())
	    	{
				try {
					// Packages listed by StartupAppStore are launched on install when they have a
					// launch intent.
					if (new StartupAppStore().getStartupApps().contains(whatItIs)) {
						Intent startupIntent = context.getPackageManager().getLaunchIntentForPackage(whatItIs);
						if (startupIntent != null) context.startActivity(startupIntent);
					}
				} catch (NullPointerException nullPointerException) {
					DebugLogger.logWarning("Apps","Error accessing database, application may not have properly completed startup? " +
							"Unable to determine if we should start this application. " +
							"Exception: "+ nullPointerException.getLocalizedMessage(), nullPointerException);
				}
	    	}
	    	else
	    	{
	    		DebugLogger.logWarning("Apps", "No package name provided for added application! No action taken.");
	    		whatHappenedCode = -1;
	    	}
	    }
	    else if (whyWasLaunched.equals(Intent.ACTION_PACKAGE_REPLACED))
	    {
	    	whatHappenedCode = 3;
	    	if(uri != null)
	    	{
	    		applicationName = uri.getSchemeSpecificPart();
	    		// Only a replacement of this app itself reschedules jobs and sets auth pending;
	    		// other packages are just reported.
	    		if ("com.Android.Afaria".equals(applicationName)) 
	    		{
	    			boolean isInstalled = MmepManager.isMmepInstalled(AfariaMain.getAppContext());
	    			if (isInstalled) {
	    				PreferenceManager.getDefaultSharedPreferences(AfariaMain.getAppContext()).edit().putBoolean("UPGRADE_PREFS_String", true).apply();
	    				getBooleanPreference("UPGRADE_PREFS_String");
	    			}
					//Reschedule any scheduled jobs
					SchedulePolicy sp = SchedulePolicyFactory.loadPolicy(context);
					if (sp != null) {
						Scheduler scheduler = new Scheduler(context, sp);
						scheduler.runSchedule(false);
					}
					AppListManager.setAuthPending(true);
	    		}
	    	}
	    	else
	    	{
	    		DebugLogger.logWarning("Apps", "No uri provided for replaced application! No action taken.");
	    		whatHappenedCode = -1;
	    	}
	    }
	    else if (whyWasLaunched.equals(Intent.ACTION_PACKAGE_REMOVED))
	    {
	    	// Removal clears the install flags on the first item with this package name.
	    	whatHappenedCode = 4;

	    	// Reset button state on uninstall
	        List<AppListItem> applicationItemList = AppListManager.getAppList();
	        boolean didFindAtleastOne = false;

	        if ((applicationItemList != null))
	        {
	            for (final AppListItem item : applicationItemList)
	            {
	            	// Items without a package name are skipped; a null whatItIs skips them all.
	            	if (item.mPackageName == null || whatItIs == null) {
                        DebugLogger.logWarning("Apps", "PackageName or item.PackageName is unavailable, cannot reset UI to stop the indeterminate progress bar.");
                        continue;
                    }
                    if (item.mPackageName.equals(whatItIs)) {
                        item.mInstalling = false;
                        item.mInstalled = false;
                        didFindAtleastOne = true;
                        break;
                    }
                }

                // If an installed package is removed, update the view.
	            if (didFindAtleastOne) {
					ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
					// Check which activity is currently active/in the foreground
					List<ActivityManager.RunningTaskInfo> runningTasks = manager.getRunningTasks(1);
					String currentActivityName = runningTasks.isEmpty() ? null : runningTasks.get(0).topActivity.getClassName();
					if (currentActivityName == null || AppListPageActivity.class.getCanonicalName() == null) {
						DebugLogger.logWarning("Apps", "Attempted to determine how we're displaying information but failed.");  // no null pointer
					} else {
						Intent i = null;
						// A list page on top is started again with CLEAR_TOP; otherwise a
						// foreground main screen gets the UpdateAppList extra; else nothing is
						// launched.
						if (AppListPageActivity.class.getCanonicalName().equals(currentActivityName)) {
							i = new Intent(context, AppListPageActivity.class);
							i.addFlags((Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
						} else if (AfariaMain.isAppForeground()) {
							i = new Intent(context, AfariaMain.class);
							i.putExtra("com.Android.Afaria.AfariaMain.UpdateAppList", true);
							i.addFlags((Intent.FLAG_ACTIVITY_NEW_TASK));
						}
						if (i != null)
							context.startActivity(i);
					}
				}
		    }
    	}
	    else
	    {
	    	// Other actions return before the report and the Knox handling.
	    	return;
	    }
	    
	    // Report the package change to the app list
	    if ((uri != null) &&
	    	(whatItWas != null) && (whatItWas.length() > 0) && 
	    	("package".equals(uri.getScheme())))
	    {
	    	AppListManager.sendMessage(whatHappenedCode, uri.getSchemeSpecificPart());
	    }

	    // After the report, the first item matching an added package is marked installed and not
	    // installing, then screens refresh as for removal.
	    if (whyWasLaunched.equals(Intent.ACTION_PACKAGE_ADDED)) {
			// Send appropriate intent back to UI.
			List<AppListItem> applicationItemList = AppListManager.getAppList();
			boolean didFindAtleastOne = false;

			if ((applicationItemList != null)) {
				for (final AppListItem item : applicationItemList) {
					if (item.mPackageName == null || whatItIs == null) {
						DebugLogger.logWarning("Apps", "PackageName or item.PackageName is unavailable, cannot reset UI to stop the indeterminate progress bar.");  // no null pointer
			    		continue;
			    	}
					if (item.mPackageName.equals(whatItIs)) {
						item.mInstalling = false;
						item.mInstalled = true;
						didFindAtleastOne = true;
						break;
					}
				}

				// If an installed package is updated, update the view.
				if (didFindAtleastOne) {
					ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
					// Check which activity is currently active/in the foreground
					List<ActivityManager.RunningTaskInfo> runningTasks = manager.getRunningTasks(1);
					String currentActivityName = runningTasks.isEmpty() ? null : runningTasks.get(0).topActivity.getClassName();
					if (currentActivityName == null || AppListPageActivity.class.getCanonicalName() == null) {
						DebugLogger.logWarning("Apps", "Attempted to determine how we're displaying information but failed.");  // no null pointer
					} else {
						Intent i = null;
						if (AppListPageActivity.class.getCanonicalName().equals(currentActivityName)) {
							i = new Intent(context, AppListPageActivity.class);
							i.addFlags((Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
						} else if (AfariaMain.isAppForeground()) {
							i = new Intent(context, AfariaMain.class);
							i.putExtra("com.Android.Afaria.AfariaMain.UpdateAppList", true);
							i.addFlags((Intent.FLAG_ACTIVITY_NEW_TASK));
						}
						if (i != null)
							context.startActivity(i);
					}
				}
			}
		}
	    // Runs last, after the report, for packages from the container.
	    if(fromKnox)
	    {
	    	new KnoxContainerReceiver.ContainerIntentTask(context, intent).execute();
	    }
    }
}
