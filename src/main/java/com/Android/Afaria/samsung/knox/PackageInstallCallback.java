/*
 * Turns Knox container package-install status callbacks into app list updates and user-visible
 * error toasts, then always forwards the status to KnoxContainerCallback. The context and appKey
 * given at construction are used to resolve error strings, to post the toast on the UI thread and
 * to find the app list item that listeners receive.
 */
package com.Android.Afaria.samsung.knox;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.Android.Afaria.R;
import com.Android.Afaria.applist.AppListManager;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.ToastHelper;

public class PackageInstallCallback extends KnoxContainerCallback {
	Context context;
	String appKey;
	
	public PackageInstallCallback(Context context, String appKey) {
		this.context = context;
		this.appKey = appKey;
	}
	
	@Override
	public void updateStatus(int statusCode, Bundle data) {
		String pkgName = data.getString("packageName");
		// Callbacks without a package name skip the app list handling but still reach the
		// superclass call at the end.
		if (pkgName != null && !pkgName.isEmpty()) {
            switch(statusCode) {
			case 1006:
				AppListManager.sendMessage(2, pkgName);
				break;
			case 1007:
			case 1009:
				String errorMsg = null;
				String status = data.getString("packageInstallStatus");
				int errorCode = data.getInt("pmerrorcode");
				// Package manager codes -1 to -4 map to localized messages, and any other code is
				// shown as its number. For example, -3 gives the signature-mismatch text and 7
				// gives "7".
				switch (errorCode) {
					case -4:
						errorMsg = context.getString(R.string.knox_pm_error_signature_unknown_package);
						break;
					case -3:
						errorMsg = context.getString(R.string.knox_pm_error_signature_no_match);
						break;
					case -2:
						errorMsg = context.getString(R.string.knox_pm_error_signature_second_not_signed);
						break;
					case -1:
						errorMsg = context.getString(R.string.knox_pm_error_permission_denied);
						break;
					default:
						errorMsg = "" + errorCode;
				}
				errorMsg = context.getString(R.string.knox_app_setup_error) + " " + pkgName + " " + errorMsg + " " + (status == null ? "" : status);
				DebugLogger.logError("Knox",  errorMsg);
				AppListManager.notifyListeners(statusCode, pkgName, AppListManager.findItemById(appKey));
				
				final String toastMsg = errorMsg;
                ((Activity)context).runOnUiThread( new Runnable() {
                         @Override public void run()
                         {
                        	 ToastHelper.showToast(toastMsg, Toast.LENGTH_LONG);
                         }
                   });
				break;
			case 1008:
				AppListManager.sendMessage(4, pkgName);
				break;
			default:
					break;
            }	
		}
			
		super.updateStatus(statusCode, data);
	}
}
