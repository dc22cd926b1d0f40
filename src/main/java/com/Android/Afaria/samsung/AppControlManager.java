/*
 * Forwards application-control requests to the inherited `service`, each tagged with the inherited
 * `policyId`: black and white lists, hiding, blocking, enabling, usage counters and built-in apps.
 * One shared instance comes from `getInstance`, which rebinds it to each new handle. No call
 * reaches the service until `policyId` is nonzero and `service` is set. A `RemoteException` is
 * logged under "Samsung" and becomes false, 0 or null, so callers cannot tell it from a real
 * negative answer. A few methods build on others: `addPackages` falls back to `setPackageAllowed`,
 * the clear methods remove entries one at a time, and the market methods also record a client
 * property.
 */
package com.Android.Afaria.samsung;

import android.os.RemoteException;

import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.tools.DebugLogger;

import java.util.List;

public class AppControlManager extends SamsungPolicyBase {

	/**
	 * These are instance fields, not static constants, so they are read through an instance.
	 * Nothing in this class compares a value against them.
	 */
	public final int MODE_BLACK = 0;
	public final int MODE_WHITE = 1;

	public AppControlManager(Object handle) {
		super(handle);
	}

	private static AppControlManager instance = null;

	/**
	 * The first call constructs the instance. Later calls reuse it and hand the new handle to
	 * `bind`, so every caller works on the same object.
	 */
	static AppControlManager getInstance(Object handle) {
		if (instance == null)
			instance = new AppControlManager(handle);
		else
			instance.bind(handle);
		return instance;
	}

	/**
	 * Returns null, not an empty list, when unbound or after a `RemoteException`. `type` and
	 * `filterType` go to the service unchecked.
	 */
	public List<SamsungAppInfo> getAppInfoList(int type, boolean filterType) {
		List<SamsungAppInfo> result = null;
		try {
			if (policyId != 0 && service != null) {
				result = service.getAppInfoList(policyId, type, filterType);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
		return result;
	}

	/**
	 * Example: for `packageNames` {a, b, c}, a batch result of {b} retries only b, and an empty
	 * result retries nothing. When unbound, `errors` stays null, so a, b and c each go to
	 * `setPackageAllowed`, which also does nothing while unbound.
	 */
	public void addPackages(String[] packageNames, boolean allowed) {
		try {
			String[] errors = null;
			if (policyId != 0 && service != null) {
				errors = service.addPackages(policyId, packageNames, allowed);
			}
			// when the batch call returned nothing, apply each package on its own; when it reported
			// failed packages, apply only those again
			if (errors == null || errors.length > 0) {
				// A null packageNames array throws NullPointerException here, which the catch does
				// not cover. A RemoteException from the batch call skips this loop entirely.
				for(String s : (errors == null) ? packageNames : errors){
					// Each retry is its own guarded service call. A `RemoteException` for one
					// package is logged inside `setPackageAllowed`, and the loop goes on to the
					// next package.
					setPackageAllowed(s, allowed);
				}
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
	}

	/**
	 * False covers a real "not enabled", an unbound instance and a failed call.
	 */
	public boolean isEnabled() {
		boolean result = false;
		try {
			if (policyId != 0 && service != null) {
				result = service.isEnabled(policyId);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
		return result;
	}

	/**
	 * Any int is forwarded unchanged; the method itself does not limit `mode` to `MODE_BLACK` or
	 * `MODE_WHITE`.
	 */
	public boolean checkMode(int mode) {
		boolean result = false;
		try {
			if (policyId != 0 && service != null) {
				result = service.checkMode(policyId, mode);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
		return result;
	}

	/**
	 * This is a separate service call from `isBlackListed`, even though both take a package name;
	 * neither method calls the other.
	 */
	public boolean isPackageBlackListed(String packageName) {
		boolean result = false;
		try {
			if (policyId != 0 && service != null) {
				result = service.isPackageBlackListed(policyId, packageName);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
		return result;
	}

	/**
	 * Returns true as soon as the service call comes back without `RemoteException`. No value from
	 * the service is read, so true does not confirm the package's new state.
	 */
	public boolean setPackageBlocked(String packageName, boolean blocked) {
		boolean result = false;
		try {
			if (policyId != 0 && service != null) {
				service.setPackageBlocked(policyId, packageName, blocked);
				result = true;
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
		return result;
	}

	/**
	 * Sends the package name and raw signature bytes together. Compare
	 * `addAppSignatureToBlackList`, which takes a single String.
	 */
	public boolean addAppSignature(String packageName, byte[] signature) {
		boolean result = false;
		try {
			if (policyId != 0 && service != null) {
				result = service.addAppSignature(policyId, packageName, signature);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
		return result;
	}

	/**
	 * Returns null when unbound or after a logged failure; callers must check before iterating.
	 */
	public List<SamsungAppInfo> getAppInfoByType(int type) {
		List<SamsungAppInfo> result = null;
		try {
			if (policyId != 0 && service != null) {
				result = service.getAppInfoByType(policyId, type);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
		return result;
	}

	/**
	 * Same arguments and null default as `getAppInfoList`, but it goes to a different service
	 * method.
	 */
	public List<SamsungAppInfo> getFilteredAppInfoList(int type, boolean filterType) {
		List<SamsungAppInfo> result = null;
		try {
			if (policyId != 0 && service != null) {
				result = service.getFilteredAppInfoList(policyId, type, filterType);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
		return result;
	}

	/**
	 * Walks the current black list and removes each named package in turn. A null list, null
	 * entries and null package arrays are skipped without error.
	 */
	public void clearBlackList() {
		List<SamsungAppControlInfo> blackList = getBlackList();
		if (blackList != null) {
			for (SamsungAppControlInfo info : blackList) {
				if (info != null && info.packages != null) {
					for (String packageName : info.packages) {
						// `removeFromBlackList` runs while this message is built. Taking out the
						// log call would also stop the removal, and the boolean result is only
						// logged.
						DebugLogger.logInfo("Samsung",
								"removeAppPackageNameFromBlackList: " + packageName
										+ " result: " + removeFromBlackList(packageName));
					}
				}
			}
		}
	}

	/**
	 * Returns nothing, so `addPackages` and other callers cannot see whether a package was
	 * applied. Unbound and failed calls differ only by the log line.
	 */
	public void setPackageAllowed(String packageName, boolean allowed) {
		try {
			if (policyId != 0 && service != null) {
				service.setPackageAllowed(policyId, packageName, allowed);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
	}

	/**
	 * False covers "not listed", unbound and failed calls alike.
	 */
	public boolean isPackageWhiteListed(String packageName) {
		boolean result = false;
		try {
			if (policyId != 0 && service != null) {
				result = service.isPackageWhiteListed(policyId, packageName);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
		return result;
	}

	/**
	 * Mirrors `clearBlackList` for the white list. It fetches `getWhiteList`, skips null entries
	 * and null package arrays, and removes each named package one at a time.
	 */
	public void clearWhiteList() {
		List<SamsungAppControlInfo> whiteList = getWhiteList();
		if (whiteList != null) {
			for (SamsungAppControlInfo info : whiteList) {
				if (info != null && info.packages != null) {
					for (String packageName : info.packages) {
						// The removal happens inside this string concatenation, so the log call
						// must stay for `removeFromWhiteList` to run.
						DebugLogger.logInfo("Samsung",
								"removeAppPackageNameFromWhiteList: " + packageName
										+ " result: " + removeFromWhiteList(packageName));
					}
				}
			}
		}
	}

	/**
	 * Void call; a failure shows only as the logged `RemoteException`.
	 */
	public void unblockPackage(String packageName) {
		try {
			if (policyId != 0 && service != null) {
				service.unblockPackage(policyId, packageName);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
	}

	/**
	 * Like `setPackageBlocked`, this returns true whenever the service call returns without
	 * `RemoteException`, whatever the service did.
	 */
	public boolean setPackageHidden(String packageName, boolean hidden) {
		boolean result = false;
		try {
			if (policyId != 0 && service != null) {
				service.setPackageHidden(policyId, packageName, hidden);
				result = true;
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
		return result;
	}

	/**
	 * A null result here makes `clearWhiteList` a no-op.
	 */
	public List<SamsungAppControlInfo> getWhiteList() {
		List<SamsungAppControlInfo> result = null;
		try {
			if (policyId != 0 && service != null) {
				result = service.getWhiteList(policyId);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
		return result;
	}

	/**
	 * This goes to its own service method, distinct from `removeFromWhiteList`, and reports no
	 * result.
	 */
	public void removeWhiteListed(String packageName) {
		try {
			if (policyId != 0 && service != null) {
				service.removeWhiteListed(policyId, packageName);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
	}

	/**
	 * No result comes back. Use `isPackageEnabledState` or `isPackageDisabled` to read state
	 * afterwards.
	 */
	public void setPackageEnabled(String packageName, boolean enabled) {
		try {
			if (policyId != 0 && service != null) {
				service.setPackageEnabled(policyId, packageName, enabled);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
	}

	/**
	 * A null result here makes `clearBlackList` a no-op.
	 */
	public List<SamsungAppControlInfo> getBlackList() {
		List<SamsungAppControlInfo> result = null;
		try {
			if (policyId != 0 && service != null) {
				result = service.getBlackList(policyId);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
		return result;
	}

	public boolean isBlackListed(String packageName) {
		boolean result = false;
		try {
			if (policyId != 0 && service != null) {
				result = service.isBlackListed(policyId, packageName);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
		return result;
	}

	/**
	 * The client property is written only after `disableMarket` returns without `RemoteException`.
	 * When unbound or on failure, the stored flag keeps its previous value.
	 */
	public void disableMarketOnBoot() {
		try {
			if (policyId != 0 && service != null) {
				service.disableMarket(policyId);
				// `enableMarketOnBoot` writes false to the same key, so the last of the two calls
				// that succeeds decides the stored value.
				ClientProperties.setBoolean("disableAndroidMarketOnBoot", true);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
	}

	/**
	 * This is a different service query from `isPackageEnabledState`; the two are not derived from
	 * each other here.
	 */
	public boolean isPackageDisabled(String packageName) {
		boolean result = false;
		try {
			if (policyId != 0 && service != null) {
				result = service.isPackageDisabled(policyId, packageName);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
		return result;
	}

	public void enableMarketOnBoot() {
		try {
			if (policyId != 0 && service != null) {
				service.enableMarket(policyId);
				ClientProperties.setBoolean("disableAndroidMarketOnBoot", false);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
	}

	public boolean isPackageEnabledState(String packageName) {
		boolean result = false;
		try {
			if (policyId != 0 && service != null) {
				result = service.isPackageEnabledState(policyId, packageName);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
		return result;
	}

	/**
	 * Returns bare package names from the service, unlike `getBlackList`'s info objects; the
	 * result is null when unbound or failed.
	 */
	public String[] getBlackListPackages() {
		String[] result = null;
		try {
			if (policyId != 0 && service != null) {
				result = service.getBlackListPackages(policyId);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
		return result;
	}

	/**
	 * `clearBlackList` calls this once per package. False covers a refusal, an unbound instance or
	 * a failed call.
	 */
	public boolean removeFromBlackList(String packageName) {
		boolean result = false;
		try {
			if (policyId != 0 && service != null) {
				result = service.removeFromBlackList(policyId, packageName);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
		return result;
	}

	/**
	 * One service call for the whole list, unlike `clearBlackList`, which removes and logs entries
	 * one by one.
	 */
	public void resetBlackList() {
		try {
			if (policyId != 0 && service != null) {
				service.resetBlackList(policyId);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
	}

	/**
	 * `clearWhiteList` calls this once per package, and its result is only logged there.
	 */
	public boolean removeFromWhiteList(String packageName) {
		boolean result = false;
		try {
			if (policyId != 0 && service != null) {
				result = service.removeFromWhiteList(policyId, packageName);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
		return result;
	}

	public void resetWhiteList() {
		try {
			if (policyId != 0 && service != null) {
				service.resetWhiteList(policyId);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
	}

	/**
	 * False when unbound or failed, as well as when the package is not restricted.
	 */
	public boolean isPackageRestricted(String packageName) {
		boolean result = false;
		try {
			if (policyId != 0 && service != null) {
				result = service.isPackageRestricted(policyId, packageName);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
		return result;
	}

	/**
	 * Void; together with `disableAppControl` it switches the feature. Success is not reported.
	 */
	public void enableAppControl() {
		try {
			if (policyId != 0 && service != null) {
				service.enableAppControl(policyId);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}

	}

	/**
	 * `hidePackage` and `unhidePackage` report nothing, unlike `setPackageHidden`, which returns a
	 * flag.
	 */
	public void hidePackage(String packageName) {
		try {
			if (policyId != 0 && service != null) {
				service.hidePackage(policyId, packageName);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}

	}

	public void disableAppControl() {
		try {
			if (policyId != 0 && service != null) {
				service.disableAppControl(policyId);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}

	}

	public void unhidePackage(String packageName) {
		try {
			if (policyId != 0 && service != null) {
				service.unhidePackage(policyId, packageName);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}

	}

	/**
	 * Void; no sign of whether anything was cleared.
	 */
	public void clearAppControlLog() {
		try {
			if (policyId != 0 && service != null) {
				service.clearAppControlLog(policyId);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
	}

	/**
	 * Returns null, not an empty array, when unbound or failed.
	 */
	public SamsungManagedAppInfo[] getManagedApps(String packageName) {
		SamsungManagedAppInfo[] result = null;
		try {
			if (policyId != 0 && service != null) {
				result = service.getManagedApps(policyId, packageName);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
		return result;
	}

	/**
	 * 0 is returned both for no usage and for an unbound or failed call. Otherwise the service's
	 * long comes back unchanged.
	 */
	public long getAppDataUsage(String packageName) {
		long result = 0;
		try {
			if (policyId != 0 && service != null) {
				result = service.getAppDataUsage(policyId, packageName);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
		return result;
	}

	/**
	 * A single service call; this class itself does not clear the lists or properties.
	 */
	public void resetAppControl() {
		try {
			if (policyId != 0 && service != null) {
				service.resetAppControl(policyId);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
	}

	/**
	 * Same 0 default as `getAppDataUsage`, which makes a zero reading ambiguous.
	 */
	public long getAppTraffic(String packageName) {
		long result = 0;
		try {
			if (policyId != 0 && service != null) {
				result = service.getAppTraffic(policyId, packageName);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
		return result;
	}

	/**
	 * Null when unbound or failed; an empty list would come only from the service.
	 */
	public List<SamsungNetworkStats> getNetworkStats() {
		List<SamsungNetworkStats> result = null;
		try {
			if (policyId != 0 && service != null) {
				result = service.getNetworkStats(policyId);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
		return result;
	}

	/**
	 * 0 means either no recorded time or a skipped or failed call.
	 */
	public long getAppUsageTime(String packageName) {
		long result = 0;
		try {
			if (policyId != 0 && service != null) {
				result = service.getAppUsageTime(policyId, packageName);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
		return result;
	}

	/**
	 * Null when unbound or failed, so check before iterating.
	 */
	public String[] getHiddenPackages() {
		String[] result = null;
		try {
			if (policyId != 0 && service != null) {
				result = service.getHiddenPackages(policyId);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
		return result;
	}

	/**
	 * 0 is the default, so a package the service counts as zero looks the same as a failure.
	 */
	public long getAppCount(String packageName) {
		long result = 0;
		try {
			if (policyId != 0 && service != null) {
				result = service.getAppCount(policyId, packageName);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
		return result;
	}

	/**
	 * Returns the service's array as-is, or null when unbound or failed.
	 */
	public String[] getAllowedPackages() {
		String[] result = null;
		try {
			if (policyId != 0 && service != null) {
				result = service.getAllowedPackages(policyId);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
		return result;
	}

	/**
	 * The package-state queries from here on all take a package name and return false unless the
	 * service answers true.
	 */
	public boolean isPackageFrozen(String packageName) {
		boolean result = false;
		try {
			if (policyId != 0 && service != null) {
				result = service.isPackageFrozen(policyId, packageName);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
		return result;
	}

	public boolean isPackageProtected(String packageName) {
		boolean result = false;
		try {
			if (policyId != 0 && service != null) {
				result = service.isPackageProtected(policyId, packageName);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
		return result;
	}

	public boolean isPackageBlocked(String packageName) {
		boolean result = false;
		try {
			if (policyId != 0 && service != null) {
				result = service.isPackageBlocked(policyId, packageName);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
		return result;
	}

	public boolean isPackageTrusted(String packageName) {
		boolean result = false;
		try {
			if (policyId != 0 && service != null) {
				result = service.isPackageTrusted(policyId, packageName);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
		return result;
	}

	public boolean isPackageUnknown(String packageName) {
		boolean result = false;
		try {
			if (policyId != 0 && service != null) {
				result = service.isPackageUnknown(policyId, packageName);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
		return result;
	}

	public boolean isPackageLocked(String packageName) {
		boolean result = false;
		try {
			if (policyId != 0 && service != null) {
				result = service.isPackageLocked(policyId, packageName);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
		return result;
	}

	/** Installs the APK at path; the name the application screens use for setPackageBlocked. */
	public boolean installPackage(String path, boolean b) {
		// Passes `path` as the package name and `b` as the blocked flag to `setPackageBlocked`.
		// The result is therefore true once that service call returns, and false when unbound or
		// failed.
		return setPackageBlocked(path, b);
	}

	/**
	 * Same delegation as `installPackage`; both reach the same service call with the same
	 * arguments.
	 */
	public boolean installApp(String path, boolean b) {
		return setPackageBlocked(path, b);
	}

	/**
	 * The permission string goes to the service unchanged. False means refused, unbound or failed.
	 */
	public boolean addAppPermissionToBlackList(String permission) {
		boolean result = false;
		try {
			if (policyId != 0 && service != null) {
				result = service.addAppPermissionToBlackList(policyId, permission);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
		return result;
	}

	/**
	 * Counterpart of `addAppPermissionToBlackList`, with the same false default.
	 */
	public boolean removeAppPermissionFromBlackList(String permission) {
		boolean result = false;
		try {
			if (policyId != 0 && service != null) {
				result = service.removeAppPermissionFromBlackList(policyId, permission);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
		return result;
	}

	/**
	 * Takes the signature as a String, unlike `addAppSignature`, which sends a byte array with a
	 * package name.
	 */
	public boolean addAppSignatureToBlackList(String signature) {
		boolean result = false;
		try {
			if (policyId != 0 && service != null) {
				result = service.addAppSignatureToBlackList(policyId, signature);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
		return result;
	}

	/**
	 * Counterpart of `addAppSignatureToBlackList`, with the same false default.
	 */
	public boolean removeAppSignatureFromBlackList(String signature) {
		boolean result = false;
		try {
			if (policyId != 0 && service != null) {
				result = service.removeAppSignatureFromBlackList(policyId, signature);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
		return result;
	}

	/**
	 * False when the service refuses, or when the call is skipped or fails.
	 */
	public boolean setAsManagedApp(String packageName) {
		boolean result = false;
		try {
			if (policyId != 0 && service != null) {
				result = service.setAsManagedApp(policyId, packageName);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
		return result;
	}

	/**
	 * This and the other enable or disable pairs below are void. The only trace of a failure is
	 * the logged `RemoteException`.
	 */
	public void enableAndroidBrowser() {
		try {
			if (policyId != 0 && service != null) {
				service.enableAndroidBrowser(policyId);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
	}

	public void disableAndroidBrowser() {
		try {
			if (policyId != 0 && service != null) {
				service.disableAndroidBrowser(policyId);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
	}

	public void enableYouTube() {
		try {
			if (policyId != 0 && service != null) {
				service.enableYouTube(policyId);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
	}

	public void disableYouTube() {
		try {
			if (policyId != 0 && service != null) {
				service.disableYouTube(policyId);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
	}

	public void enableVoiceDialer() {
		try {
			if (policyId != 0 && service != null) {
				service.enableVoiceDialer(policyId);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
	}

	/**
	 * Like its pair `enableVoiceDialer`, this reports no result.
	 */
	public void disableVoiceDialer() {
		try {
			if (policyId != 0 && service != null) {
				service.disableVoiceDialer(policyId);
			}
		} catch (RemoteException e) {
			DebugLogger.logError("Samsung",
					"RemoteException: " + e.getMessage());
		}
	}
}
