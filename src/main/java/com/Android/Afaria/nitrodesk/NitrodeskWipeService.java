/*
 * Runs wipe requests as background JobIntentService work. enqueueWipe queues an intent, and
 * onHandleWork then initializes the app subsystems and wipes the device, including external
 * storage or not depending on the intent action. It then deletes the stored account configuration
 * file and resets the shared condition signals.
 */
package com.Android.Afaria.nitrodesk;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.tools.ConditionSignalManager;
import com.Android.Afaria.tools.DebugLogger;

import java.io.File;

public class NitrodeskWipeService extends JobIntentService {

	/**
	 * JobIntentService needs every enqueueWork call for this service class to use this same id.
	 */
	static final int JOB_ID = 1013;
	
	 static void enqueueWipe(Context context, Intent work) {
		enqueueWork(context, NitrodeskWipeService.class, JOB_ID, work);
	}
	 
	private boolean isContextValid(Context context){
		if(context != null){
			DebugLogger.logInfo("Nitrodesk", "Context: " + "true");
			return true;
		}else{
			DebugLogger.logInfo("Nitrodesk", "Context: " + "false");
			return false;
		}
	}
	
	private boolean isIntentValid(Intent intent){
		if(intent != null){
			DebugLogger.logInfo("Nitrodesk", "Context: " + "true");
			return true;
		}else{
			DebugLogger.logInfo("Nitrodesk", "Context: " + "false");
			return false;
		}
	}
	
	public static void deleteAccountConfig(){
		try{
			// If the file is missing, delete returns false without throwing, so a repeated call
			// does nothing.
			String fullPath = SessionController.getFilesDir() + File.separator + "NitroAccountConfig.dat";
			File accountConfig = new File(fullPath);
			DebugLogger.logDebug("Nitrodesk", "Deleting " + fullPath);
			accountConfig.delete();
		}catch(Exception e){
			DebugLogger.logError("Nitrodesk", e.getMessage());
		}
	}

	@Override
	protected void onHandleWork(Intent intent) {
		// The application context is used rather than the service itself.
		Context context = getApplication().getApplicationContext();
		if(isContextValid(context) && isIntentValid(intent)){
			// Init Afaria subsystems
			AfariaMain.initSubsystems(context);
			try{
				// The wipe reads no settings file, so it leaves the shared config reader state alone.
				NitrodeskConfigurator nitroConfig = new NitrodeskConfigurator(context);
				// Any other action skips the wipe but still reaches deleteAccountConfig and the
				// signal reset.
				if(intent.getAction().equals("Wipe_Data")){
					DebugLogger.logDebug("Nitrodesk", "Performing Nitro Wipe.");
					// Wipe device
					nitroConfig.wipeDevice(false);
				}else if (intent.getAction().equals("Wipe_Data_with_SD")){
					DebugLogger.logDebug("Nitrodesk", "Performing Nitro Wipe with SD.");
					// Wipe device
					nitroConfig.wipeDevice(true);
				}
				
				// remove account config
				deleteAccountConfig();
				
				// Just in case trigger a reset of the handles that we used
				ConditionSignalManager.reset();
			}catch(Exception e){
				DebugLogger.logError("Nitrodesk", e.getMessage());
			}
		}
	}
}
