package com.sec.enterprise.knox;

import android.os.Bundle;

import com.samsung.android.knox.SamsungDeviceStandIn;
import com.samsung.android.knox.StandInPolicy;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Samsung's ContainerApplicationPolicy (Knox container SDK, not served by any
 * registry): the container's packages (installing a file puts in the package a test registered
 * for it with SamsungDeviceStandIn.addPackageFile; an unknown file fails with error -4), their
 * enabled state, running apps, home shortcuts and the clear-cache/clear-data lists.
 */
public class ContainerApplicationPolicy extends StandInPolicy
{
	public boolean installPackage(String apkPath, int flags, EnterpriseContainerCallback callback)
	{
		String pkg = SamsungDeviceStandIn.packageOfFile(apkPath);
		Bundle data = new Bundle();
		data.putString("packageName", pkg == null ? apkPath : pkg);
		if (pkg == null) {
			data.putString("packageInstallStatus", "unknown package");
			data.putInt("pmerrorcode", -4);
			EnterpriseContainerManager.post(callback, 1007, data);
			return false;
		}
		if (!list("packages").contains(pkg)) list("packages").add(pkg);
		EnterpriseContainerManager.post(callback, 1006, data);
		return true;
	}

	public boolean uninstallPackage(String packageName, EnterpriseContainerCallback callback)
	{
		if (!list("packages").remove(packageName)) return false;
		list("running").remove(packageName);
		Bundle data = new Bundle();
		data.putString("packageName", packageName);
		EnterpriseContainerManager.post(callback, 1008, data);
		return true;
	}

	public String[] getPackages() { return this.<String>list("packages").toArray(new String[0]); }

	public boolean startApp(String packageName, String activity)
	{
		return list("packages").contains(packageName) && !list("disabled").contains(packageName)
				&& (list("running").contains(packageName) || list("running").add(packageName));
	}
	public boolean stopApp(String packageName) { return list("running").remove(packageName); }
	public boolean addHomeShortcut(String packageName) { return list("packages").contains(packageName) && list("shortcuts").add(packageName); }
	public boolean deleteHomeShortcut(String packageName) { return list("shortcuts").remove(packageName); }
	public boolean setDisableApplication(String packageName) { return list("packages").contains(packageName) && (list("disabled").contains(packageName) || list("disabled").add(packageName)); }
	public boolean setEnableApplication(String packageName) { return list("packages").contains(packageName) && (list("disabled").remove(packageName) | true); }
	public boolean getApplicationStateEnabled(String packageName) { return list("packages").contains(packageName) && !list("disabled").contains(packageName); }

	public boolean addPackagesToClearCacheBlackList(List<String> packages) { return addAll("clearCacheBlackList", packages); }
	public boolean addPackagesToClearCacheWhiteList(List<String> packages) { return addAll("clearCacheWhiteList", packages); }
	public boolean addPackagesToClearDataBlackList(List<String> packages) { return addAll("clearDataBlackList", packages); }
	public boolean addPackagesToClearDataWhiteList(List<String> packages) { return addAll("clearDataWhiteList", packages); }
	public List<String> getPackagesFromClearCacheBlackList() { return new ArrayList<String>(this.<String>list("clearCacheBlackList")); }
	public List<String> getPackagesFromClearCacheWhiteList() { return new ArrayList<String>(this.<String>list("clearCacheWhiteList")); }
	public List<String> getPackagesFromClearDataBlackList() { return new ArrayList<String>(this.<String>list("clearDataBlackList")); }
	public List<String> getPackagesFromClearDataWhiteList() { return new ArrayList<String>(this.<String>list("clearDataWhiteList")); }
	public boolean removePackagesFromClearCacheBlackList(List<String> packages) { return removeAll("clearCacheBlackList", packages); }
	public boolean removePackagesFromClearCacheWhiteList(List<String> packages) { return removeAll("clearCacheWhiteList", packages); }
	public boolean removePackagesFromClearDataBlackList(List<String> packages) { return removeAll("clearDataBlackList", packages); }
	public boolean removePackagesFromClearDataWhiteList(List<String> packages) { return removeAll("clearDataWhiteList", packages); }
}
