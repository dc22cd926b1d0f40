package android.app.enterprise;

import com.samsung.android.knox.SamsungDeviceStandIn;
import com.samsung.android.knox.StandInPolicy;
import com.samsung.android.knox.application.AppControlInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Samsung's ApplicationPolicy (Samsung SDK, not served by any registry): keeps the
 * black/white lists, installed, running, disabled and managed packages and the app settings it is
 * told, and answers from them. installApplication records the file and installs the package a test
 * registered for that file (SamsungDeviceStandIn.addPackageFile).
 */
public class ApplicationPolicy extends StandInPolicy
{
	private List<String> installed() { return list("installed"); }
	private Map<String, ManagedAppInfo> managed() { return map("managed"); }

	/** Test hook: a package already on the device, and whether it runs. */
	public void addInstalledPackage(String packageName, boolean running)
	{
		if (!installed().contains(packageName)) installed().add(packageName);
		if (running) list("running").add(packageName);
	}

	public Boolean installApplication(String apkPath, boolean installOnSdCard)
	{
		list("installedFiles").add(apkPath);
		String pkg = SamsungDeviceStandIn.packageOfFile(apkPath);
		if (pkg == null) return Boolean.FALSE;
		addInstalledPackage(pkg, false);
		return Boolean.TRUE;
	}
	public boolean updateApplication(String apkPath) { return installApplication(apkPath, false); }
	public Boolean uninstallApplication(String packageName, boolean keepData)
	{
		list("running").remove(packageName);
		return installed().remove(packageName);
	}
	public boolean isApplicationInstalled(String packageName) { return installed().contains(packageName); }
	public boolean isApplicationRunning(String packageName) { return list("running").contains(packageName); }
	public String[] getInstalledApplicationsIDList() { return installed().toArray(new String[0]); }
	public boolean stopApp(String packageName) { return list("running").remove(packageName); }
	public boolean wipeApplicationData(String packageName) { return isApplicationInstalled(packageName) && list("wiped").add(packageName); }
	public boolean changeApplicationIcon(String packageName, byte[] icon) { map("icons").put(packageName, icon); return true; }
	public String getApplicationVersion(String packageName) { return isApplicationInstalled(packageName) ? "1.0" : null; }
	public long getApplicationCodeSize(String packageName) { return 0L; }
	public long getApplicationDataSize(String packageName) { return 0L; }
	public long getApplicationCacheSize(String packageName) { return 0L; }
	public long getApplicationTotalSize(String packageName) { return 0L; }
	public List<AppInfoLastUsage> getAllAppLastUsage()
	{
		List<AppInfoLastUsage> result = new ArrayList<>();
		for (String p : installed()) {
			AppInfoLastUsage u = new AppInfoLastUsage();
			u.mPackageName = p;
			result.add(u);
		}
		return result;
	}

	public boolean setDisableApplication(String packageName) { return setApplicationState(packageName, false); }
	public boolean setEnableApplication(String packageName) { return setApplicationState(packageName, true); }
	public boolean setApplicationState(String packageName, boolean enable)
	{
		if (enable) list("disabled").remove(packageName);
		else if (!list("disabled").contains(packageName)) list("disabled").add(packageName);
		managedInfo(packageName).mAppDisabled = enable ? 0 : 1;
		return true;
	}
	public String[] setApplicationStateList(String[] packageNames, boolean enable)
	{
		for (String p : packageNames) setApplicationState(p, enable);
		return packageNames;
	}
	public void setApplicationUninstallationDisabled(String packageName) { setApplicationUninstallationDisabled(packageName, true); }
	public void setApplicationUninstallationEnabled(String packageName) { setApplicationUninstallationDisabled(packageName, false); }
	public boolean setApplicationUninstallationDisabled(String packageName, boolean disabled)
	{
		managedInfo(packageName).mAppUninstallationDisabled = disabled ? 1 : 0;
		return true;
	}
	public boolean setApplicationInstallationDisabled(String packageName)
	{
		managedInfo(packageName).mAppInstallationDisabled = 1;
		return true;
	}
	public boolean setApplicationInstallationEnabled(String packageName)
	{
		managedInfo(packageName).mAppInstallationDisabled = 0;
		return true;
	}
	public boolean setApplicationInstallationMode(int mode) { return put("installationMode", mode); }
	public boolean setAsManagedApp(String packageName) { managedInfo(packageName); return true; }
	public boolean deleteManagedAppInfo(String packageName) { return managed().remove(packageName) != null; }
	public Object[] getManagedApplicationStatus(String packageName)
	{
		if (packageName != null) {
			ManagedAppInfo info = managed().get(packageName);
			return info == null ? new Object[0] : new Object[]{info};
		}
		return managed().values().toArray();
	}
	private ManagedAppInfo managedInfo(String packageName)
	{
		ManagedAppInfo info = managed().get(packageName);
		if (info == null) {
			info = new ManagedAppInfo();
			info.mAppPkg = packageName;
			managed().put(packageName, info);
		}
		return info;
	}

	public boolean addAppPermissionToBlackList(String permission) { return addOne("permissionBlackList", permission); }
	public boolean removeAppPermissionFromBlackList(String permission) { return list("permissionBlackList").remove(permission); }
	public String[] getAppPermissionsBlackList() { return list("permissionBlackList").toArray(new String[0]); }
	public boolean addAppSignatureToBlackList(String signature) { return addOne("signatureBlackList", signature); }
	public boolean removeAppSignatureFromBlackList(String signature) { return list("signatureBlackList").remove(signature); }
	public String[] getAppSignaturesBlackList() { return list("signatureBlackList").toArray(new String[0]); }
	public boolean addAppPackageNameToBlackList(String packageName) { return addOne("packageBlackList", packageName); }
	public boolean removeAppPackageNameFromBlackList(String packageName) { return list("packageBlackList").remove(packageName); }
	public boolean addAppPackageNameToWhiteList(String packageName) { return addOne("packageWhiteList", packageName); }
	public boolean removeAppPackageNameFromWhiteList(String packageName) { return list("packageWhiteList").remove(packageName); }
	public List<AppControlInfo> getAppPackageNamesAllBlackLists() { return controlInfo("packageBlackList"); }
	public List<AppControlInfo> getAppPackageNamesAllWhiteLists() { return controlInfo("packageWhiteList"); }
	private boolean addOne(String listName, String item)
	{
		List<String> l = list(listName);
		return l.contains(item) || l.add(item);
	}
	private List<AppControlInfo> controlInfo(String listName)
	{
		List<AppControlInfo> result = new ArrayList<>();
		List<String> entries = list(listName);
		if (!entries.isEmpty()) {
			AppControlInfo info = new AppControlInfo();
			info.adminPackageName = "com.Android.Afaria";
			info.entries = new ArrayList<>(entries);
			result.add(info);
		}
		return result;
	}

	public boolean disableAndroidBrowser() { return put("androidBrowser", false); }
	public boolean enableAndroidBrowser() { return put("androidBrowser", true); }
	public boolean disableAndroidMarket() { return put("androidMarket", false); }
	public boolean enableAndroidMarket() { return put("androidMarket", true); }
	public boolean disableVoiceDialer() { return put("voiceDialer", false); }
	public boolean enableVoiceDialer() { return put("voiceDialer", true); }
	public boolean disableYouTube() { return put("youTube", false); }
	public boolean enableYouTube() { return put("youTube", true); }
}
