package com.Android.Afaria.nitrodesk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.Android.Afaria.tools.DebugLogger;

public class NitrodeskReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals("NITRODESK")){
			Intent newIntent = null;
			int function = 0;
			// We have determined the intent is from nitrodesk
			// Get Function
			Bundle extras = intent.getExtras();
			if(extras != null){
				function = extras.getInt("function");
			}
			
			// Switch based on function
			// If function is 11 this is a wipe
			if((11 == function)){
				newIntent = new Intent("Wipe_Data");
			}else if((12 == function)){
				// If function is 12 this is a wipe including the SD card
				newIntent = new Intent("Wipe_Data_with_SD");
			}else{
				// If the function is not expected quit the wipe
				DebugLogger.logWarning("Nitrodesk", "Something unexpected occured");
				return;
			}
					
			newIntent.setClass(context, NitrodeskWipeService.class);
			NitrodeskWipeService.enqueueWipe(context, newIntent);
		}
	}
}
