/*
 * Applies the application entries of the inherited configMap to a container policy object, one key
 * at a time and in a fixed order: clear-cache/data lists, app disabling, re-enabling on a full
 * sync, installs, uninstalls, start/stop requests and home-screen shortcuts. Each handled key is
 * consumed with removeAndMark, and apply returns isMarked(). onPrepare sets fullSync, which makes
 * apply prune stored shortcut state and re-enable disabled packages. The clear policy must run
 * before the clear lists because it decides whiteList, and disabling must run before the full-sync
 * pass so the packages just disabled are kept disabled.
 */
package com.Android.Afaria.samsung.knox;

import android.content.Context;
import android.content.Intent;

import com.Android.Afaria.tools.DebugLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class KnoxApplicationPolicy extends KnoxConfigBase {

	/**
	 * Config key whose first value must be true for apply to proceed, unless shortcut entries are
	 * present.
	 */
	public static String enableKey = "Knox.KnoxApplicationPolicy.Enable";

	protected static String installPackageKey = "Knox.KnoxApplicationPolicy.InstallPackage";
	protected static String uninstallPackageKey = "Knox.KnoxApplicationPolicy.UninstallPackage";
	protected static String packageRequiredKey = "Knox.KnoxApplicationPolicy.PackageRequired";
	protected static String enableAppKey = "Knox.KnoxApplicationPolicy.EnableApp";
	protected static String startAppKey = "Knox.KnoxApplicationPolicy.StartApp";
	protected static String startAction = "start";
	
	private static String clearCacheDataKey = "Knox.KnoxApplicationPolicy.ClearCacheData";
	private static String clearCacheDataPolicyKey = "Knox.KnoxApplicationPolicy.ClearCacheDataPolicy";
	
	private static String dataType = "data";
	private static String cacheType = "cache";
	
	private static String addShortcutKey = "Knox.KnoxApplicationPolicy.AddShortcut";
	private static String delShortcutKey = "Knox.KnoxApplicationPolicy.DelShortcut";

    private static String addAction = "add";
    private static String deleteAction = "delete";
    private static String stopAction = "stop";
	
	/**
	 * Fetched once in the constructor and used for every container call in apply.
	 */
	ApplicationContainerPolicy container;
	
	Context context;

	/**
	 * Set only by onPrepare and never cleared here, so once set every later apply on this instance
	 * runs the full-sync steps.
	 */
	Boolean fullSync = false;
	
	/**
	 * Built lazily by getDefaultWhitelist and kept for the life of the instance.
	 */
	private Set<String> googlePackages;

	public KnoxApplicationPolicy(KnoxPolicyBase knox, Context context) {
	    super(knox);
	    this.context = context;
   		container = knox.getApplicationContainerPolicy(context);
	}

    /**
     * Empties the four clear-cache and clear-data black and white lists by removing each list's
     * current contents; any exception is swallowed, so a failure part way leaves the lists partly
     * reset.
     */
    private void applyContainerDefaults() {
        try {
            container.removeClearCacheBlackList(container.getClearCacheBlackList());
            container.removeClearCacheWhiteList(container.getClearCacheWhiteList());

            container.removeClearDataBlackList(container.getClearDataBlackList());
            container.removeClearDataWhiteList(container.getClearDataWhiteList());
        } catch (Exception e) {}
    }
    
    /**
     * Splits on commas with surrounding whitespace and returns the first token only when there are
     * at least two, e.g. "start, pkg.a, x" gives "start" but "pkg.a" alone gives "", which then
     * matches no action.
     */
    private String getFirstToken(String action) {
	    String[] values = action.split("\\s*,\\s*");
		if (values != null && values[0] != null) {
			if (values.length > 1) {
				return values[0];
			} 
	    } 
		return "";
	}
    
    /**
     * Package names that the full-sync pass leaves disabled on Knox 2 or later.
     */
    private Set<String> getDefaultWhitelist() {
    	if (googlePackages == null) {
    		String[] pkgs = { 
    				"com.google.android.street",
    				"com.google.android.apps.maps",
    				"com.google.android.gsf.login",
    				"com.google.android.gms",
    				"com.google.android.tts",
    				"com.google.android.syncadapters.calendar",
    				"com.google.android.setupwizard",
    				"com.google.android.backuptransport",
    				"com.google.android.configupdater",
    				"com.android.vending",
    				"com.google.android.gsf",
    				"com.google.android.syncadapters.contacts",
    				"com.google.android.feedback",
    				"com.google.android.gm"	};
    		
    		googlePackages = new HashSet<String>(Arrays.asList(pkgs));  
    	}
    	return googlePackages;
    }
	
	/**
	 * Returns the second token, or the sole token when there is just one, e.g. "delete, pkg.a"
	 * gives "pkg.a" and "pkg.a" gives "pkg.a".
	 */
	private String getSecondToken(String action) {
		String[] values = action.split("\\s*,\\s*");
		if (values != null && values[0] != null) {
			if (values.length > 1) {
				return values[1];
			} 
			return values[0];
	    } 
		
		return "";
	}
	
	/**
	 * Drops the "sec_container_1." prefix, so "sec_container_1.pkg.a" becomes "pkg.a"; other names
	 * pass through unchanged.
	 */
	private String stripContainerPrefix(String pkg) {
		if (pkg.startsWith("sec_container_1.")) {
			return pkg.substring("sec_container_1.".length());
		}
		
		return pkg;
	}
	
	/**
	 * Gives the third token or null when there are fewer than three, e.g. "start, pkg.a" gives
	 * null, which is then passed on to startApp as the argument.
	 */
	private String getThirdToken(String action) {
		String[] values = action.split("\\s*,\\s*");
		if (values.length > 2) {
			return values[2];
		} 
		
		return null;
	}
	
	@Override
	protected boolean apply() throws KnoxContainerNotReadyException {
	
		// On Knox 2 or later the hard-coded package is re-enabled on every apply if it is
		// disabled; any failure is ignored so it never stops the rest of the policy.
		try {
			if (KnoxPolicyBase.isKnox2OrLater()) {
				if (!container.isApplicationStateEnabled("com.android.chrome")) {
					container.enableApplication("com.android.chrome");
				}
			}
		} catch (Exception ex) {}
		
		// Without a shortcut entry, the policy must be present and enabled
	    if (!configMap.containsKey(addShortcutKey) && !configMap.containsKey(enableKey)) {
	    	return false;
	    }
	    
		// Only the first enable value is read, and get(0) is unguarded, so getValues must return
		// at least one entry here.
		if (!configMap.containsKey(addShortcutKey) && !isTrueValue(getValues(enableKey, configMap).get(0).trim())) {
			return false;
		}
		
		// Full sync: stored shortcut entries that the new config no longer lists are dropped; if
		// either the config or the store lacks the key, the whole stored key is cleared.
		if (fullSync) {
			HashMap<String, ArrayList<String>> appPolicyStore = PolicyStateStore.loadState(priority);

			if (configMap.containsKey(addShortcutKey) && appPolicyStore.containsKey(addShortcutKey)) {
				ArrayList<String> infoState = appPolicyStore.get(addShortcutKey);
				ArrayList<String> appInfo = configMap.get(addShortcutKey);
				
				for (String pkg : infoState) {
					if (!appInfo.contains(pkg)) {
						PolicyStateStore.removeValue(priority, addShortcutKey, pkg);
					}
				}
				
			} else {
				PolicyStateStore.clearKey(priority, addShortcutKey);
			}
		} 
		
		// Process clear cache / data policy
		boolean whiteList = false;
		if (configMap.containsKey(clearCacheDataPolicyKey)) {
			String policy = getValues(clearCacheDataPolicyKey, configMap).get(0).trim();
			
			// Any value other than "whitelist", compared case-insensitively, means black-list
			// mode.
			whiteList = policy.equalsIgnoreCase("whitelist");
			
			ArrayList<String> allPackages = new ArrayList<String>();
			// In white-list mode the pattern ".*" is black-listed for both cache and data after
			// the lists are reset; in black-list mode the add calls get an empty list.
			if (whiteList) {
				allPackages.add(".*");
			} 
			
			applyContainerDefaults();
			
			container.addClearCacheBlackList(allPackages);
			container.addClearDataBlackList(allPackages);
			
			removeAndMark(clearCacheDataPolicyKey);
		}
		
		if (configMap.containsKey(clearCacheDataKey)) { 
			ArrayList<String> dataValues = getValues(clearCacheDataKey, configMap);
			ArrayList<String> dataPackages = new ArrayList<String>();
			ArrayList<String> cachePackages = new ArrayList<String>();
	
			for (String entry : dataValues) {
				// Each entry is "type,package" with no trimming; a type containing both "data" and
				// "cache" puts the package in both lists, and an entry with other than two parts
				// is logged and skipped.
				String[] parts = entry.split(",");
				if (parts.length == 2) {
					String key = parts[0];
					String value = parts[1];
					if (key.contains(dataType)) {
						dataPackages.add(value);
					}				
					if (key.contains(cacheType)) {
						cachePackages.add(value);
					}
				} else {
					DebugLogger.logWarning("Knox", "Invalid clear cache/data whitelist/blacklist config: " + entry);
				}
			}
		
			String type  = "black list";
			// whiteList stays false when the policy key is absent from this config, so list
			// entries then go to the black lists.
			if (whiteList) {
				type = "white list";
			}
			
			boolean result = false;
			if (cachePackages.size() > 0) {
	
				if (whiteList) {
					result = container.addClearCacheWhiteList(cachePackages);
				} else {
					result = container.addClearCacheBlackList(cachePackages);
				}
				
				DebugLogger.logDebug("Knox", "Adding the following packages to Clear Cache " + type + ": " +  cachePackages.toString() + " result: " + result);
			}

			if (dataPackages.size() > 0) {
				if (whiteList) {
					result = container.addClearDataWhiteList(dataPackages);
				} else {
					result = container.addClearDataBlackList(dataPackages);
				}
				
				DebugLogger.logDebug("Knox", "Adding the following packages to Clear Data " + type + ": " +  dataPackages.toString() +  " result: " + result);
			}
			
			removeAndMark(clearCacheDataKey);
		}
		
		// Disable the listed apps; the ones that succeed are left alone by the full sync below
		ArrayList<String> advisoryPackages = new ArrayList<String>();
		if (configMap.containsKey(enableAppKey)) {
			ArrayList<String> appsToEnable = getValues(enableAppKey, configMap);

			for (String pkg : appsToEnable) {
				pkg = pkg.trim();
				
				boolean result = container.disableApplication(pkg);
				
				DebugLogger.logDebug("Knox", "Calling setDisableApplication with: " + pkg + " result: " + result);
				
				if (result) {
					advisoryPackages.add(pkg);
				}
			}
			
			removeAndMark(enableAppKey); 
		}
		
		// Enable disabled packages not in advisory list
		if (fullSync) {
			try {
				if (KnoxPolicyBase.isKnox2OrLater()) {
					// The default set is merged in so those packages are also left disabled if
					// they already are.
					advisoryPackages.addAll(getDefaultWhitelist());
				}
				
				// Every container package that is disabled and not in advisoryPackages gets
				// enabled; an exception anywhere ends the pass silently.
				String[] containerPackages = container.getPackages2();
	    		for (String pkg : containerPackages) {
	    			if (!container.isApplicationStateEnabled(pkg)) {
	    				if (!advisoryPackages.contains(pkg)) {
	    					container.enableApplication(pkg);
	    				}
	    			}
	    		}
			} catch (Exception e) {}
		} 
		
		if (configMap.containsKey(installPackageKey)) {
			ArrayList<String> packagesToInstall = getValues(installPackageKey, configMap);

			for (String pkg : packagesToInstall) {
				// When the required-package key is present, callback.configure(true, context) runs
				// before each install, not once for the batch.
				if (configMap.containsKey(packageRequiredKey)) {
					container.callback.configure(true, context);
				}
				boolean result = container.installApp(pkg, context);
			
				DebugLogger.logDebug("Knox", "Calling install package with: " + pkg + " result: " + result);
			}

			// The required-package key is dropped with removeKey rather than removeAndMark, since
			// it only modifies how the installs run.
			removeKey(packageRequiredKey);
			removeAndMark(installPackageKey);
		}

		if (configMap.containsKey(uninstallPackageKey)) {
			ArrayList<String> packages = getValues(uninstallPackageKey, configMap);

			for (String pkg : packages) {
				
				pkg = stripContainerPrefix(pkg);
			
				boolean result = container.uninstallApp(pkg);
			
				DebugLogger.logDebug("Knox", "Calling uninstall package with: " + pkg + " result: " + result);
			}

			removeAndMark(uninstallPackageKey);
		}

		
		if (configMap.containsKey(startAppKey)) {
			ArrayList<String> packagesToStart = getValues(startAppKey, configMap);

			for (String startOptions : packagesToStart) {
				
				// Entries are "action,package[,args]"; a single-token entry yields action "" and
				// is ignored by both branches below.
				String action = getFirstToken(startOptions);
				String app = getSecondToken(startOptions);
				String args = getThirdToken(startOptions);
				
				app = stripContainerPrefix(app);
				
				boolean result = false;

				Intent i;
				
				if (action.equalsIgnoreCase(startAction)) {
					
					result = container.startApp(app, args);
				
					DebugLogger.logDebug("Knox", "Calling startApp with: " + app + ", " + args + " result: " + result);
					
					// On success with Knox 2 or later, the bridge app's launch intent is started
					// if one exists, and the container fallback below is skipped.
					if (result && KnoxPolicyBase.isKnox2OrLater()) {
						 i = context.getPackageManager().getLaunchIntentForPackage("com.sec.knox.bridge");
						if (i != null) {
							try {
								context.startActivity(i); 
							} catch (Exception ex) {
								DebugLogger.logError("Knox", "Error", ex);
							}
						}
						continue;
					}
					
					// A failed start while the container status equals CONTAINER_ACTIVE falls back
					// to launchContainerAndStartApp with the same action, package and args.
					if (!result && container.getContainerStatus() == KnoxContainerNotReadyException.CONTAINER_ACTIVE) {
						container.launchContainerAndStartApp(startAction, app, args);
						DebugLogger.logDebug("Knox", "Couldn't launch app, launching container instead.");
					}
				} else if (action.equalsIgnoreCase(stopAction)) {
					
					result = container.stopApp(app);
					
					DebugLogger.logDebug("Knox", "Calling stopApp with: " + app + " result: " + result);
					
					if (!result && container.getContainerStatus() == KnoxContainerNotReadyException.CONTAINER_ACTIVE) {
						container.launchContainerAndStartApp(stopAction, app, args);
						DebugLogger.logDebug("Knox", "Couldn't stop app, launching container instead.");
					}
				}
			}

			removeAndMark(startAppKey);
		} 
		
		// Add app shortcut
		if (configMap.containsKey(addShortcutKey)) {
			ArrayList<String> shortcutsToAdd = getValues(addShortcutKey, configMap);
			ArrayList<String> shortcutsToPush = new ArrayList<String>();
			
			// action,package
			for (String shortcut : shortcutsToAdd) {
				boolean result;
				String action = getFirstToken(shortcut);
				String pkg = getSecondToken(shortcut);
				
				// An existing shortcut is deleted before adding; a failed add is kept as
				// "add,package".
				if (action.equalsIgnoreCase(addAction)) {
					container.deleteHomeShortcut(pkg);
					result = container.addHomeShortcut(pkg);
					if (!result) {
						shortcutsToPush.add(addAction + "," + pkg);
					}
					DebugLogger.logDebug("Knox", "Calling addHomeShortcut with: " + pkg + " result: " + result);
				} else if (action.equalsIgnoreCase(deleteAction)) {
					result = container.deleteHomeShortcut(pkg);
					DebugLogger.logDebug("Knox", "Calling deleteHomeShortcut with: " + pkg + " result: " + result);
				}
			}
			
			removeAndMark(addShortcutKey);
			// Failed adds are saved to PolicyStateStore under the same key after the key has been
			// consumed.
			if (shortcutsToPush.size() > 0) {
				PolicyStateStore.saveValues(addShortcutKey, shortcutsToPush); 
			}
		}

		if (configMap.containsKey(delShortcutKey)) {
			ArrayList<String> shortcutsToDelete = getValues(delShortcutKey, configMap);

			for (String pkg : shortcutsToDelete) {
				boolean result = container.deleteHomeShortcut(pkg);
			
				DebugLogger.logDebug("Knox", "Calling deleteHomeShortcut with: " + pkg + " result: " + result);
			}

			removeAndMark(delShortcutKey);
		}
		
	    // Consumed with removeKey rather than removeAndMark, like the required-package key.
	    removeKey(enableKey);
		
		return isMarked();
	}
	
	@Override
	public void onPrepare() {
		// Turns on the full-sync steps in apply; nothing in this class clears the flag again.
		fullSync = true;
	}
}
