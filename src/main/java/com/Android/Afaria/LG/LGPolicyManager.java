/*
 * Wraps the LG MDM manager to apply application policies for this app's device admin: install and
 * uninstall rules, per-package run, white and black list settings, wiping package data or cache,
 * and installing or removing packages. The constructor sets the inherited enabled flag only when
 * an LGMDMManager instance comes back, and most methods do nothing while it is false;
 * getManagedApplications and setApplicationStates do not check it. Per-package setters follow
 * read-modify-write: fetch the full application state list, find or append the package's entry,
 * change one field and write the whole list back. A NoSuchMethodError from the device library is
 * logged, not thrown, and getters then return false, -9000 or an empty list.
 */
package com.Android.Afaria.LG;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.Android.Afaria.samsung.SamsungConfig;
import com.Android.Afaria.security.DeviceAdminController;
import com.Android.Afaria.tools.DebugLogger;
import com.lge.mdm.LGMDMManager;
import com.lge.mdm.config.LGMDMApplicationState;

import java.util.ArrayList;
import java.util.List;

public class LGPolicyManager extends LgMdmBase{

	/**
	 * Stays null unless the constructor obtains an instance; methods guarded by enabled rely on it
	 * being set.
	 */
	private LGMDMManager lgManager = null;
	private Context context = null;
	
	/**
	 * Names this app's DeviceAdminController component and is passed to every LGMDMManager call.
	 */
	private ComponentName adminComponent 	= null;
	public LGPolicyManager(Context context) {
		adminComponent = new ComponentName(context, DeviceAdminController.class);
		// Reset first so that any failure below leaves the manager disabled.
		enabled = false;
		this.context = context;
		
		// On a device without the LG MDM classes this raises NoClassDefFoundError, which is logged
		// as a warning and leaves enabled false.
		try {
			lgManager = LGMDMManager.getInstance();
			if (lgManager != null) {
				enabled = true;
			}
		} catch (NullPointerException e) {
			DebugLogger.logError("LG", "NullPointerException: " + e.getMessage());
		} catch (NoClassDefFoundError noClassError) {
			DebugLogger.logWarning("LG", "NoClassDefFoundError: " + noClassError.getMessage());
		} catch (Exception e) {
			DebugLogger.logError("LG", "Exception: " + e.getMessage());
		}
	}
	
	/**
	 * Linear scan with exact, case-sensitive name matching; a null list or no match gives -1. For
	 * example, entries "a" and "b" with "b" give 1.
	 */
	private int findApplicationStateIndex(ArrayList<LGMDMApplicationState> appStateList, String packageName)
	{
		int index = -1;
		
		if (appStateList != null)
		{
			for (int i = 0; i < appStateList.size(); i++)
			{
				if ((appStateList.get(i).getPackageName()).equals(packageName))
				{
					index = i;
					break;
				}
			}
		}
		
		return index;
	}
	
	/**
	 * True only when the file parses as an APK and a package of that name is installed with an
	 * equal versionCode. For example, an archive at 12 against an installed 11 gives false, so
	 * installApp proceeds. A missing file or a package that is not installed also gives false.
	 */
	private boolean isApkAlreadyInstalled(String apkFilepath) {		
		
		PackageManager pm = this.context.getPackageManager();
		
		PackageInfo pckInfo = pm.getPackageArchiveInfo(apkFilepath, 0);
		if (pckInfo != null) {
			
			int newVersion = pckInfo.versionCode;

			try {
				int currentVersion = pm.getPackageInfo(pckInfo.packageName, 0).versionCode;
				pm.getApplicationInfo(pckInfo.packageName, 0);
				
				// Found the same version application, then return true.
				return newVersion == currentVersion;
			} catch (PackageManager.NameNotFoundException e) {
				DebugLogger.logInfo("LG", "NameNotFoundException: " + e.getMessage());
			}
		} else {
			DebugLogger.logInfo("LG", "Apk " + apkFilepath + " was not found.");
		}
		
		return false;
	}
	
	
	
	/**
	 * Returns the device's list as given, possibly null, and assumes it is an ArrayList.
	 */
	public ArrayList<LGMDMApplicationState> getManagedApplications() {
		ArrayList<LGMDMApplicationState> arrAppList = null;

		try {
			arrAppList = (ArrayList<LGMDMApplicationState>) lgManager.getApplicationState(adminComponent);
		} catch (NoSuchMethodError e) {
			DebugLogger.logInfo("LG", "No such method error on getManagedApplications. This is likely a newer device.", e);
		}

		return arrAppList;
	}
	
	public void wipeAppData(String packageName) {
		if (enabled)
		{
			try {
				lgManager.wipeApplicationData(adminComponent, packageName);
				
				// After the wipe, the NitroDesk config kept for the package through SamsungConfig
				// is deleted as well.
				SamsungConfig.deleteNitroDeskConfig(packageName);
				
				DebugLogger.logInfo("LG", "wipeApplicationData, packagename:" + packageName);
			} catch (NoSuchMethodError e) {
				DebugLogger.logInfo("LG", "No such method error on wipeApplicationData. This is likely a newer device.", e);
			}
		}
	}

	public void setAllowUninstall(String packageName, int value) {
		if (enabled)
		{
			try {
				
				// A null list from the device becomes an empty list so that a new entry can be
				// appended.
				ArrayList<LGMDMApplicationState> tempAppStateList = (ArrayList<LGMDMApplicationState>) lgManager.getApplicationState(adminComponent);
				if (tempAppStateList == null)
				{
					tempAppStateList = new ArrayList<LGMDMApplicationState>();
				}
				
				int index = findApplicationStateIndex(tempAppStateList, packageName);
				
				LGMDMApplicationState tempAppState = null;
				
				if (index == -1)
				{
					tempAppState = new LGMDMApplicationState();
					// The new entry is appended before its fields are set; it is the same object,
					// so the settings below still reach the list that gets written.
					tempAppStateList.add(tempAppState);							
				}
				else
				{
					tempAppState = tempAppStateList.get(index);
				}
				
				if (tempAppState != null)
				{
					tempAppState.setPackageName(packageName);
					tempAppState.setAllowUninstallation(value);
				}
				
				// The whole list is written back, so entries for other packages are resubmitted
				// unchanged.
				lgManager.setApplicationState(adminComponent, tempAppStateList);
				
				
			} catch (NoSuchMethodError e) {
				DebugLogger.logInfo("LG", "No such method error on setAllowUninstallSpecificApplication. This is likely a newer device.", e);
			}
			
			// Logged even after a NoSuchMethodError, so this line does not confirm that the
			// setting was applied.
			DebugLogger.logInfo("LG", "allowUninstall: " + value + " for packageName: " + packageName);
		}
	}

	public void setBlackListItem(String packageName, boolean value) {
		if (enabled)
		{
			try {
				
				ArrayList<LGMDMApplicationState> tempAppStateList = (ArrayList<LGMDMApplicationState>) lgManager.getApplicationState(adminComponent);
				
				// The index is taken before the null check; findApplicationStateIndex returns -1
				// for null, so a null list becomes a new list with one entry.
				int index = findApplicationStateIndex(tempAppStateList, packageName);
				
				if (tempAppStateList == null)
				{
					tempAppStateList = new ArrayList<LGMDMApplicationState>();
				}
				
				// Installation state 2 marks a blacklisted package, 0 clears it.
				LGMDMApplicationState tempApp = null;
				if (index == -1)
				{
                    tempApp = new LGMDMApplicationState();
                    tempApp.setPackageName(packageName);
                    if(value){
                		tempApp.setAllowInstallation(2);	
                    }
                    else{
                		tempApp.setAllowInstallation(0);
                    }
                    tempAppStateList.add(tempApp);
				}
				else
				{
					// An existing entry keeps its other fields; only its installation state
					// changes.
					tempApp = tempAppStateList.get(index);
					
					if(value){
                		tempApp.setAllowInstallation(2);	
                    }
                    else{
                		tempApp.setAllowInstallation(0);
                    }
				}

				lgManager.setApplicationState(adminComponent, tempAppStateList);
				
			} catch (NoSuchMethodError e) {
				DebugLogger.logInfo("LG", "No such method error on addOrRemoveFromBlacklist. This is likely a newer device.", e);
			}
			DebugLogger.logInfo("LG", "setBlackList, packagename:" + packageName + ", add item: " + value);
		}
	}
	
	/**
	 * Replaces the device's state list with the caller's list, without checking enabled.
	 */
	public void setApplicationStates(ArrayList<LGMDMApplicationState> newAppStateList) {
		try {
			lgManager.setApplicationState(adminComponent, newAppStateList);
		} catch (NoSuchMethodError e) {
			DebugLogger.logInfo("LG", "No such method error on setApplicationState. This is likely a newer device.", e);
		}
	}
	
	public void setAllowInstallApp(boolean mode) {
		if (enabled)
		{
			try {
				lgManager.setAllowInstallApplication(adminComponent, mode);
				DebugLogger.logInfo("LG", "setAllowInstallApplication:" +mode);
			} catch (NoSuchMethodError e) {
				DebugLogger.logInfo("LG", "No such method error on setAllowInstallApplication. This is likely a newer device.", e);
			}
		}
	}
	
	/**
	 * Sets run 1, uninstall 1 and whitelist, in that order, for this app's own package; each call
	 * does its own fetch and write. The whitelist step turns a blacklist state of 2 on this
	 * package into 1.
	 */
	public void allowOwnPackage() {
		if (enabled && context != null)
		{
		    String packageName = context.getPackageName();
		    if(packageName != null && packageName.length() > 0){
		        setAllowRun(packageName, 1);
		        setAllowUninstall(packageName, 1);
		        setWhiteListItem(packageName, true);
		    }
		}
	}

	public void wipeAppCache(String packageName) {
		if (enabled)
		{
			try {
				lgManager.wipeApplicationCache(adminComponent, packageName);
				DebugLogger.logInfo("LG", "wipeApplicationCache, packagename:" + packageName);
			} catch (NoSuchMethodError e) {
				DebugLogger.logInfo("LG", "No such method error on wipeApplicationCache. This is likely a newer device.", e);
			}
		}
	}
	/**
	 * Same find-or-append pattern as setAllowUninstall, but sets the entry's enable value.
	 */
	public void setAllowRun(String packageName, int value) {
		if (enabled)
		{
			try {
				ArrayList<LGMDMApplicationState> tempAppStateList = (ArrayList<LGMDMApplicationState>) lgManager.getApplicationState(adminComponent);
				if (tempAppStateList == null)
				{
					tempAppStateList = new ArrayList<LGMDMApplicationState>();
				}
				
				int index = findApplicationStateIndex(tempAppStateList, packageName);
				
				LGMDMApplicationState tempAppState = null;
				
				if (index == -1)
				{
					tempAppState = new LGMDMApplicationState();
					tempAppStateList.add(tempAppState);							
				}
				else
				{
					tempAppState = tempAppStateList.get(index);
				}
				
				if (tempAppState != null)
				{
					tempAppState.setPackageName(packageName);
					tempAppState.setEnable(value);
				}
				
				lgManager.setApplicationState(adminComponent, tempAppStateList);
				
			} catch (NoSuchMethodError e) {
				DebugLogger.logInfo("LG", "No such method error on setAllowRunSpecificApplication. This is likely a newer device.", e);
			}
			DebugLogger.logInfo("LG", "allowRun: " + value + " for packageName: " + packageName);
		}
	}
	/**
	 * The white and black lists share one installation field (1 white, 2 black), so whitelisting a
	 * blacklisted package turns 2 into 1, and clearing either list sets 0 no matter which list
	 * held the package.
	 */
	public void setWhiteListItem(String packageName, boolean value) {
		if (enabled)
		{
			try {
				
	            ArrayList<LGMDMApplicationState> tempAppStateList = (ArrayList<LGMDMApplicationState>) lgManager.getApplicationState(adminComponent);
	            
				int index = findApplicationStateIndex(tempAppStateList, packageName);
				
				if (tempAppStateList == null)
				{
					tempAppStateList = new ArrayList<LGMDMApplicationState>();
				}
				
				// Installation state 1 marks a whitelisted package, 0 clears it.
				LGMDMApplicationState tempApp = null;
				
	            if(index == -1){
	                tempApp = new LGMDMApplicationState();
	                tempApp.setPackageName(packageName);
	                if(value){
	            			tempApp.setAllowInstallation(1);	
	                    	
	                }
	                else{
	                		tempApp.setAllowInstallation(0);
	                }
	                tempAppStateList.add(tempApp);
	            }
	            else{
					tempApp = tempAppStateList.get(index);
					
					if(value){
						tempApp.setAllowInstallation(1);	
	                    	
	                }
	                else{
	                		tempApp.setAllowInstallation(0);
	                }
	            }
				lgManager.setApplicationState(adminComponent, tempAppStateList);
			} catch (NoSuchMethodError e) {
				DebugLogger.logInfo("LG", "No such method error on addOrRemoveFromWhitelist. This is likely a newer device.", e);
			}
			DebugLogger.logInfo("LG", "setWhiteList, packagename:" + packageName + ", add item: "+value);
		}
	}
	
	
	public void setAllowUninstallApp(boolean mode) {
		if (enabled)
		{
			try {
				lgManager.setAllowUninstallApplication(adminComponent, mode);
				DebugLogger.logInfo("LG", "setAllowUninstallApplication:" +mode);
			} catch (NoSuchMethodError e) {
				DebugLogger.logInfo("LG", "No such method error on setAllowUninstallApplication. This is likely a newer device.", e);
			}
		}
	}
	
	public void wipeAppDefault(String packageName) {
		if (enabled)
		{
			try {
				lgManager.wipeApplicationDefault(adminComponent, packageName);
				DebugLogger.logInfo("LG", "wipeApplicationDefault, packagename:" + packageName);
			} catch (NoSuchMethodError e) {
				DebugLogger.logInfo("LG", "No such method error on wipeApplicationDefault. This is likely a newer device.", e);
			}
		}
	}
	
	public void setAllowUnsignedApp(boolean mode) {
		if (enabled)
		{
			try {
				lgManager.setAllowUnsignedApplication(adminComponent, mode);
				DebugLogger.logInfo("LG", "setAllowUnsignedApplication:" +mode);
			} catch (NoSuchMethodError e) {
				DebugLogger.logInfo("LG", "No such method error on setAllowUnsignedApplication. This is likely a newer device.", e);
			}
		}
	}
	
	/**
	 * Returns false both when disabled and when the call is unsupported, so those cases cannot be
	 * told apart from a real false.
	 */
	public boolean getAllowInstallApp() {
		
		boolean status = false;
		
		if (enabled) {
			try {
				
				status = lgManager.getAllowInstallApplication(adminComponent);
				
			} catch (NoSuchMethodError e) {
				DebugLogger.logInfo("LG", "No such method error on getAllowInstallApplication. This is likely a newer device.", e);
			}
		}
		
		return status;
	}
	
	/**
	 * Does nothing while disabled; otherwise the version check decides whether the install call
	 * runs.
	 */
	public void installApp(String fileName) {
		if (enabled) {
			
			// Skip the installation when the same version is already installed.
			if (!isApkAlreadyInstalled(fileName)) {
				
				try {					
					lgManager.installApplication(adminComponent, fileName);
					DebugLogger.logInfo("LG", "installApplication, path:" + fileName);
				} catch (NoSuchMethodError e) {
					DebugLogger.logInfo("LG", "No such method error on installApplication. This is likely a newer device.", e);
				}
				
			} else {
				DebugLogger.logInfo("LG", "installApplication, App already installed, path:" + fileName);
			}
		}
	}
	public void setAllowUnknownSourceInstall(boolean mode) {
		if (enabled)
		{
			try {
				lgManager.setAllowUnknownSourceInstallation(adminComponent, mode);
				DebugLogger.logInfo("LG", "setAllowUnknownSourceInstallation:"+mode);
			} catch (NoSuchMethodError e) {
				DebugLogger.logInfo("LG", "No such method error on setUnknownSourceInstallationPolicy. This is likely a newer device.", e);
			}
		}
	}
	
	
	public boolean getAllowUninstallApp() {
		
		boolean status = false;
		
		if (enabled) {
			try {
				
				status = lgManager.getAllowUninstallApplication(adminComponent);
				
			} catch (NoSuchMethodError e) {
				DebugLogger.logInfo("LG", "No such method error on getAllowUninstallApplication. This is likely a newer device.", e);
			}
		}
		
		return status;
	}
	

	/**
	 * -9000 means disabled or unsupported; otherwise 1 means allowed and 0 means not.
	 */
	public int getAllowUnsignedApp() {
		int status = -9000;
		if(enabled){
			try{
				status = lgManager.getAllowUnsignedApplication(adminComponent) ? 1 : 0;
			}catch (NoSuchMethodError e)
			{
				DebugLogger.logInfo("LG", "No such method error on getAllowUnsignedApplication. This is likely a newer device.", e);
			}
		}
		
		return status;
	}
	
	public void uninstallApp(String packageName) {
		if (enabled)
		{
			try {			    
				// Any Exception from the call is caught and logged with the same message as the
				// other methods.
				lgManager.uninstallApplication(adminComponent,packageName); 
				DebugLogger.logInfo("LG", "uninstallApplication, packageName:" + packageName);
			} catch (Exception e) {
				DebugLogger.logInfo("LG", "No such method error on uninstallApplication. This is likely a newer device.", e);
			}
		}
	}
	
	/**
	 * Same -9000, 1 or 0 encoding as getAllowUnsignedApp.
	 */
	public int getAllowUnknownSourceInstall() {
		int status = -9000;
		if(enabled){
			try{
				status = lgManager.getAllowUnknownSourceInstallation(adminComponent) ? 1 : 0;
			}catch (NoSuchMethodError e)
			{
				DebugLogger.logInfo("LG", "No such method error on getUnknownSourceInstallationPolicy. This is likely a newer device.", e);
			}
		}
		
		return status;
	}
	
	/**
	 * Collects package names whose installation state is 1; null entries are skipped, and the list
	 * is empty when disabled or unsupported.
	 */
	public List<String> getWhiteList() {
		
		List<String> listToReturn = new ArrayList<String>();
		if(enabled){
			try{
                ArrayList<LGMDMApplicationState> tempAppStateList = (ArrayList<LGMDMApplicationState>) lgManager.getApplicationState(adminComponent);
                
                for(int i=0; tempAppStateList!=null && i<tempAppStateList.size(); i++){
                	LGMDMApplicationState tempApp = tempAppStateList.get(i);
                	if (tempApp != null && tempApp.getAllowInstallation() == 1) {
						listToReturn.add(tempApp.getPackageName());
					}
                }
			}catch (NoSuchMethodError e)
			{
				DebugLogger.logInfo("LG", "No such method error on getWhiteList. This is likely a newer device.", e);
			}
		}
		
		return listToReturn;
	}
	
	/**
	 * Collects package names whose installation state is 2, using the same null handling as
	 * getWhiteList.
	 */
	public List<String> getBlackList() {
		
		List<String> listToReturn = new ArrayList<String>();
		if(enabled){
			try{

				ArrayList<LGMDMApplicationState> tempAppStateList = (ArrayList<LGMDMApplicationState>) lgManager.getApplicationState(adminComponent);
                
				for(int i=0; tempAppStateList!=null && i<tempAppStateList.size(); i++){
					LGMDMApplicationState tempApp = tempAppStateList.get(i);
					if (tempApp != null && tempApp.getAllowInstallation() == 2) {
						listToReturn.add(tempApp.getPackageName());
					}
				}
			}catch (NoSuchMethodError e)
			{
				DebugLogger.logInfo("LG", "No such method error on getBlackList. This is likely a newer device.", e);
			}
		}
		
		return listToReturn;
	}
}
